// Stand-in for afinal's FinalBitmap (net.tsz.afinal, no registry serves it): shows a picture from a URL or a file
// in a view, through the cached loader a_2.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.annotation.view.AfinalImageView;

public class FinalBitmap {

    private final Context context;

    private FinalBitmap(Context context) {
        this.context = context;
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public void display(final View view, final String uri) {
        view.setTag(uri);
        a_2.a(context).a(uri, new a_2.f() {
            @Override
            public void a(Bitmap bitmap) {
                if (bitmap == null || uri == null || !uri.equals(view.getTag())) {
                    return;
                }
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                }
                if (view instanceof AfinalImageView) {
                    ((AfinalImageView) view).onLoaded();
                }
            }
        });
    }
}
