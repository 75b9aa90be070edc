/*
 * Full-screen image viewer that takes '|'-joined image addresses and a start index from extras. It
 * loads each address into its own view and pages through them with a ViewPager that opens on the
 * given index. Each image gets pinch zoom once it has loaded.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.solvelio.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.AfinalImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoBrowserActivity extends Activity {
    private ViewPager viewPager;
    private int defaultIndex;
    private List<View> imageViews;
    private FinalBitmap imageLoader ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_browser);
        viewPager=(ViewPager)findViewById(R.id.viewPager);
        imageLoader = FinalBitmap.create(this);
        defaultIndex=getIntent().getExtras().getInt("defaultIndex");
        String imgUrlStrArr=getIntent().getExtras().getString("imgUrlStrArr");
        // The bar is escaped because split takes a regex. "a.jpg|b.jpg" gives two entries, and an
        // empty string gives one empty entry.
        String imgUrlArr[] =imgUrlStrArr.split("\\|");

        imageViews=new ArrayList<View>();
        //图片初始化
        for(int i=0;i<imgUrlArr.length;i++){
            final AfinalImageView imageView=new AfinalImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setSuccessListener(new AfinalImageView.a_2() {
                @Override
                public void a() {
                    // The attacher is created only after a successful load, so update computes its
                    // zoom from the loaded picture.
                    PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                    attacher.update();
                }
            });
            imageLoader.display(imageView, imgUrlArr[i]);
            this.imageViews.add(imageView);
        }
        // 设置viewpage的适配器
        viewPager.setAdapter(new PhotoPagerAdapter());
        // All views exist before this call, so it can jump straight to defaultIndex; getInt gives
        // 0 when the extra is absent.
        viewPager.setCurrentItem(defaultIndex);
    }

    /**
     * Reuses the views built in onCreate, so destroyItem only detaches a view and the same
     * instance returns when the page comes back.
     */
    public class PhotoPagerAdapter extends PagerAdapter {



        public PhotoPagerAdapter() {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imageViews.get(position));

        }

        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageViews.get(position), 0);
            return imageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
