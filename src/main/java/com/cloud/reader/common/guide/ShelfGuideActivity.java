/*
 * Full-screen two-page tutorial: a ViewPager with two inflated pages and a row of two dots that
 * follow the selected page. The start button on the second page finishes the activity with no
 * transition animation. onPause marks the guide as shown through GuideManager, so the
 * version-based check stops asking for it. The TAG_TUTORIALS extra picks the mode; in
 * FLAG_SHELF_GUIDE mode, which is the default, Back is swallowed so the user must reach the
 * button.
 */
package com.cloud.reader.common.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.setting.ReadSettings;
import com.toutiao.reader.R;

public class ShelfGuideActivity extends BaseActivity implements OnPageChangeListener {
	public final static int FLAG_SHELF_GUIDE = 0;
	public final static int FLAG_UPGRADE = 1;

	public final static String TAG_TUTORIALS = "tutorials";
	/**
	 * Read from the intent in onCreate. Only FLAG_SHELF_GUIDE changes behavior, in onKeyDown.
	 */
	private int flagShelfGuide = FLAG_SHELF_GUIDE;

	private ViewPager viewPager;

	private ImageView[] tips;

	private View.OnClickListener mOnStartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableFlingExit();

		settingContent = ReadSettings.getInstance();
		flagShelfGuide = getIntent().getIntExtra(TAG_TUTORIALS, FLAG_SHELF_GUIDE);

		setContentView(R.layout.layout_shelf_guide);

		viewPager = (ViewPager) findViewById(R.id.guid_view_flow);
		ViewGroup indicator = (ViewGroup) findViewById(R.id.viewGroup);

		float padding = 6f;
		// Converts 6 dp to pixels for the left and right margin of each dot; at a density of 2
		// this gives 12 px.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding,
				getBaseContext().getResources().getDisplayMetrics());

		// Two dots to match the two pages of ViewPagerAdapter. The first starts focused because
		// the pager opens at item 0.
		tips = new ImageView[2];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);

			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = size;
			layoutParams.rightMargin = size;
			indicator.addView(imageView, layoutParams);
			tips[i] = imageView;
		}

		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs whenever the activity leaves the foreground, including on finish, so the version
		// code is saved even if the user never reached the last page.
		GuideManager.getInstance().markGuideShown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only in shelf-guide mode; FLAG_UPGRADE or any other value falls
			// through to the default handling.
			if (flagShelfGuide == FLAG_SHELF_GUIDE) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.none, R.anim.none);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// The modulo maps the position onto the two dots; with two pages it leaves 0 and 1
		// unchanged.
		int currentPosition = (position % 2);

		setImageBackground(currentPosition);
	}

	/**
	 * Focuses the dot at position and unfocuses all the others. A position outside the array
	 * leaves every dot unfocused.
	 */
	private void setImageBackground(int position) {
		if (tips != null) {
			for (int i = 0; i < tips.length; i++) {
				if (null != tips[i]) {
					if (i == position) {
						tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
					} else {
						tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages on notifyDataSetChanged instead of
			// keeping the existing views.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (null != object && object instanceof View) {
				container.removeView((View) object);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = null;
			// Any position other than 0 gets the last page, which carries the start button.
			switch (position) {
			case 0:
				page = View.inflate(container.getContext(), R.layout.pager_guide_0, null);
				break;
			case 1:
			default:
				page = View.inflate(container.getContext(), R.layout.pager_guide_1, null);
				page.findViewById(R.id.btn_start).setOnClickListener(mOnStartClickListener);
				break;
			}

			if (null != page) {
				container.addView(page);
			}
			return page;
		}
	}
}
