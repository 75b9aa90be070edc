// Stand-in for afinal's AfinalImageView (net.tsz.afinal, no registry serves it): an ImageView that tells its
// listener (a_2.a()) once FinalBitmap has shown the picture.
package net.tsz.afinal.annotation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AfinalImageView extends ImageView {

    public interface a_2 {
        void a();
    }

    private a_2 successListener;

    public AfinalImageView(Context context) {
        super(context);
    }

    public AfinalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuccessListener(a_2 listener) {
        successListener = listener;
    }

    public void onLoaded() {
        if (successListener != null) {
            successListener.a();
        }
    }
}
