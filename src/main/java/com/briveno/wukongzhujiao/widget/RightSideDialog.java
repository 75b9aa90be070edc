/*
 * Base for dialogs that slide in from the right. Subclasses name a layout through getLayoutId, and
 * onCreate sets that layout as content, then pins the window to the right edge. The window takes
 * two thirds of the host activity's content width and its full height. Subclasses must call
 * super.onCreate before using findViewById.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.briveno.wukongzhujiao.R;

public abstract class RightSideDialog extends Dialog {
    protected Context context;

    public RightSideDialog(Context context) {
        super(context, R.style.select_dlg_style);
        this.context = context;
    }

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setCanceledOnTouchOutside(true);
        Window win = getWindow();
        win.setGravity(Gravity.RIGHT);
// 设置显示动画
        win.setWindowAnimations(R.style.right_dlg_anim);
        WindowManager.LayoutParams wl = win.getAttributes();
        Rect r = new Rect();
        ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(r);
        wl.x = 0;
        wl.y = 0;
// 以下这两句是设置dialog大小,在浏览框中的大小
        wl.width = 2 * r.width() / 3;
        wl.height = r.height();
        win.setAttributes(wl);
    }
}
