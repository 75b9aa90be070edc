/*
 * Shows a swipeable series of guide images whose drawable resource ids arrive as a JSON array in
 * the guideList extra. Control passes to a subclass through openNextScreen once the last image is
 * reached. The page indicator gets the image count but stays hidden.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvelio.CusWidget.PointContainer;
import com.solvelio.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class GuideActivity extends Activity {


	private ViewPager viewPager;
	private List<View> pages = new ArrayList<View>();
	private PointContainer pointContainer;

	// 滑到最后一页引导图时调用
	protected abstract void openNextScreen(Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pointContainer = (PointContainer) findViewById(R.id.pointContainer);
		pointContainer.setVisibility(View.GONE);
		Bundle b = getIntent().getExtras();
		String guideList = b.getString("guideList");
		try {
			JSONArray guideImageIds = new JSONArray(guideList);
			pointContainer.setPoints(guideImageIds.length());
			// Every element must be an int resource id; a non-int throws and skips the rest of
			// setup, the adapter included.
			for (int i = 0; i < guideImageIds.length(); i++) {
				ImageView img = new ImageView(this);// 往viewpage加引导图片
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// 设置图片
				img.setImageResource(guideImageIds.getInt(i));
				pages.add(img);
			}

			// 设置viewpage的适配期
			viewPager.setAdapter(new GuidePagerAdapter(pages));
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// With three images, selecting position 2 calls openNextScreen, and it is
					// called again each time the user swipes back to that page.
					if (position == pages.size() - 1) {
						openNextScreen(getIntent());
					}

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// 只有一张引导图时它就是最后一页, 不会再触发页面选中
			if (pages.size() <= 1) {
				openNextScreen(getIntent());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serves the views built in onCreate. instantiateItem returns the view itself, which is why
	 * isViewFromObject compares identity.
	 */
	private class GuidePagerAdapter extends PagerAdapter {

		private List<View> views;

		public GuidePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
