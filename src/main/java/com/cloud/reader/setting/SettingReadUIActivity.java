/*
 * Previews the reading-page header and footer options: three toggles each flip a ReadSettings flag
 * and show or hide the matching sample view in the container. On the first global layout, the
 * status bar, chapter name and read detail samples are sized to the container's inner width, and
 * then the listener removes itself. A row and its checkbox share one handler, which inverts the
 * checkbox's current selection so that both give the same result.
 */
package com.cloud.reader.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.layout.HeaderFooterDrawer;
import com.cloud.reader.bookread.text.layout.PageView;
import com.toutiao.reader.R;

public class SettingReadUIActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_ui);
		initData();
		initView();
	}

	private void initData() {

	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

		final View container = findViewById(R.id.container);
		// Width is known only after layout, so sizing waits for it; removing the listener first
		// stops every later layout from running it again.
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (container != null) {
							container.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							// Inner width is the width minus left and right padding; for example,
							// 720 with 24 on each side gives 672.
							setLayoutParams(
									container.findViewById(R.id.state_bar),
									container.getWidth()
											- container.getPaddingLeft()
											- container.getPaddingRight());

							setLayoutParams(
									container.findViewById(R.id.chapter_name),
									container.getWidth()
											- container.getPaddingLeft()
											- container.getPaddingRight());

							setLayoutParams(
									container.findViewById(R.id.read_detail),
									container.getWidth()
											- container.getPaddingLeft()
											- container.getPaddingRight());
						}
					}
				});

		// A set screen-control flag hides the status bar, while the other two flags show their
		// views when set, so the meanings are opposite.
		container.findViewById(R.id.state_bar).setVisibility(
				ReadSettings.getInstance().isScreenControl() ? View.GONE
						: View.VISIBLE);
		container.findViewById(R.id.chapter_name).setVisibility(
				ReadSettings.getInstance().isChapterNameControl() ? View.VISIBLE
						: View.GONE);
		container.findViewById(R.id.read_detail).setVisibility(
				ReadSettings.getInstance().isReadDetailControl() ? View.VISIBLE
						: View.GONE);

		findViewById(R.id.screen_control).setOnClickListener(onClickListener);
		findViewById(R.id.screen_checkbox).setOnClickListener(onClickListener);
		findViewById(R.id.screen_checkbox).setSelected(
				ReadSettings.getInstance().isScreenControl());

		findViewById(R.id.chapter_name_control).setOnClickListener(
				onClickListener);
		findViewById(R.id.chapter_name_checkbox).setOnClickListener(
				onClickListener);
		findViewById(R.id.chapter_name_checkbox).setSelected(
				ReadSettings.getInstance().isChapterNameControl());

		findViewById(R.id.read_detail_control).setOnClickListener(
				onClickListener);
		findViewById(R.id.read_detail_checkbox).setOnClickListener(
				onClickListener);
		findViewById(R.id.read_detail_checkbox).setSelected(
				ReadSettings.getInstance().isReadDetailControl());

	}

	/**
	 * Views that are missing or have no layout params are left unchanged.
	 */
	private void setLayoutParams(View view, int width) {
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null) {
				params.width = width;
				view.setLayoutParams(params);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isSelected = false;
			switch (v.getId()) {

			case R.id.screen_control:
			case R.id.screen_checkbox: {
				View screen_checkbox = findViewById(R.id.screen_checkbox);
				if (screen_checkbox != null) {
					// The new state comes from the checkbox rather than from the tapped view, so a
					// row tap and a box tap toggle alike.
					isSelected = !screen_checkbox.isSelected();
					screen_checkbox.setSelected(isSelected);
					ReadSettings.getInstance().setScreenControl(isSelected);

					View state_bar = findViewById(R.id.state_bar);
					if (state_bar != null) {
						state_bar
								.setVisibility(ReadSettings.getInstance()
										.isScreenControl() ? View.GONE
										: View.VISIBLE);
					}
				}
				break;
			}

			case R.id.chapter_name_control:
			case R.id.chapter_name_checkbox: {
				View chapter_name_checkbox = findViewById(R.id.chapter_name_checkbox);
				if (chapter_name_checkbox != null) {
					isSelected = !chapter_name_checkbox.isSelected();
					chapter_name_checkbox.setSelected(isSelected);
					ReadSettings.getInstance().setChapterNameControl(isSelected);

					View chapter_name = findViewById(R.id.chapter_name);
					if (chapter_name != null) {
						chapter_name.setVisibility(ReadSettings.getInstance()
								.isChapterNameControl() ? View.VISIBLE : View.GONE);
					}
				}
				break;
			}

			case R.id.read_detail_control:
			case R.id.read_detail_checkbox: {
				View read_detail_checkbox = findViewById(R.id.read_detail_checkbox);
				if (read_detail_checkbox != null) {
					isSelected = !read_detail_checkbox.isSelected();
					read_detail_checkbox.setSelected(isSelected);
					ReadSettings.getInstance().setReadDetailControl(isSelected);

					View read_detail = findViewById(R.id.read_detail);
					if (read_detail != null) {
						read_detail.setVisibility(ReadSettings.getInstance()
								.isReadDetailControl() ? View.VISIBLE : View.GONE);
					}
				}
				// Only the read-detail toggle updates PageView's static top margin from the header
				// height, after the new flag has been saved.
				PageView.topMargin = HeaderFooterDrawer.getHeaderHeight();
				break;
			}
			}
		}
	};
}
