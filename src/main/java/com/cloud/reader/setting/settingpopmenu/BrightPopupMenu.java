/*
 * Reading-settings popup that changes font size, line spacing, screen brightness and the day
 * theme, and can open the colour editor or the scroll-screen mode. The constructor first loads the
 * current theme page, font size and line space from the settings singletons, then binds every view
 * and listener using those values. Font and line-space changes are written to ReadSettings and
 * reported to the controller as change types. Brightness is applied to the owner activity's window
 * and persisted through BrightnessSetting. Themes are shown four per page in a ViewPager, and its
 * left and right arrows follow the current page index.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.screen.BrightnessController;
import com.cloud.reader.setting.screen.BrightnessSetting;
import com.cloud.reader.setting.theme.ReadThemeItem;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.toutiao.reader.R;

import java.util.List;

public class BrightPopupMenu extends BasePopupMenu {
	private View topBar;
	private View bottomBar;
	private View fontSubButton;
	private View fontAddButton;
	private ViewPager themePager;
	private View turnLeftView;
	private View turnRightView;
	private View systemBrightButton;
	private View maxBrightnessButton;
	private View minBrightnessButton;
	private View scrollScreenButton; // 滚屏
	private View lineSpaceAddView;
	private View lineSpaceReduceView;
	private SeekBar brightnessBar;
	private SeekBar lineSpaceBar;

	private final int minFontSize = 12;
	private final int maxFontSize = 60;

	/**
	 * Held as a point size between minFontSize and maxFontSize; ReadSettings stores it offset by
	 * minFontSize, so a stored 4 is held here as 16.
	 */
	private int fontSize = 0;

	private final int minLineSpace = 1;
	private final int maxLineSpace = 30;

	/**
	 * Kept between minLineSpace and maxLineSpace; the line-space seek bar shows it as progress
	 * lineSpace - 1.
	 */
	private int lineSpace = 0;

	/**
	 * Page of the theme pager currently shown; the page-change listener updates it, and the arrow
	 * buttons and arrow visibility read it.
	 */
	private int themePageIndex;

	private View.OnClickListener optionsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_system_bright:
				// 如果之前是选中，点击之后置于未选中，反之
				boolean isFollow = !systemBrightButton.isSelected();
				// Each tap flips the follow-system state. While it is on, the manual brightness
				// bar and buttons are disabled, the choice is stored, and the activity's
				// brightness mode is switched to match.
				systemBrightButton.setSelected(isFollow);
				//恢复亮度条
				setBrightnessEnabled(!isFollow);
				BrightnessSetting.setFollowSystem(getContext(), isFollow);
				BrightnessController.setBrightnessMode(getOwnerActivity(),isFollow,true); 
				break;
			case R.id.btn_scrollScreen_brightness: 
				// The menu is closed before control is handed to the controller through onDetach.
				dismiss();
				controller.onDetach();
				break;
			default:
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener lineSpaceChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags are handled, so the setProgress calls made by the line-space buttons
			// do not save a second time. Progress 0 maps to line space 1, and the value is saved
			// only while the menu is showing.
			if (fromUser) {
				if (lineSpace != (progress + 1)) {
					lineSpace = progress + 1;
					if (isShowing()) {
						saveLineSpace();
					}
				}
			}
		}
	};
	private View.OnClickListener fontClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.font_sub:
				// A decrease is applied only when the result stays at or above minFontSize: at 12
				// the computed size is 11, so the click changes and saves nothing.
				int size = fontSize - 1;
				if (size >= minFontSize) {
					fontSize = fontSize - 1;
					if (fontSize < minFontSize) {
						fontSize = minFontSize;
					}
					saveFontSize();
				}
				break;
			case R.id.font_add:
				// The same rule applies upward: at 60 the computed 61 exceeds maxFontSize, so the
				// click is ignored.
				size = fontSize + 1;
				if (size <= maxFontSize) {
					fontSize = fontSize + 1;
					if (fontSize > maxFontSize) {
						fontSize = maxFontSize;
					}
					saveFontSize();
				}
				break;
			case R.id.line_space_reduce:
				// The line-space buttons clamp instead of ignoring the click, so a reduce at 1
				// still saves 1. The seek bar is then moved to match without triggering another
				// save.
				lineSpace--;
				if (lineSpace < minLineSpace) {
					lineSpace = minLineSpace;
				}
				saveLineSpace();
				lineSpaceBar.setProgress(lineSpace - 1);
				break;
			case R.id.line_space_add:
				lineSpace++;
				if (lineSpace > maxLineSpace) {
					lineSpace = maxLineSpace;
				}
				saveLineSpace();
				lineSpaceBar.setProgress(lineSpace - 1);
				break;
			}

		}
	};
	private View.OnClickListener minBrightnessClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Steps brightness down by 10 and clamps at 0, so 5 becomes 0. The value is persisted
			// at once and mirrored on the seek bar, and the button states and window brightness
			// follow.
			int brightness = getBrightness();
			brightness -= 10;
			if (brightness <= 0) {
				brightness = 0;
			}
			setBrightness(brightness);
			if (brightnessBar != null) {
				brightnessBar.setProgress(brightness);
			}
			updateBrightnessButtons(brightness);
		}

	};

	private View.OnClickListener maxBrightnessClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Steps brightness up by 10 and clamps at 255, so 250 becomes 255.
			int brightness = getBrightness();
			brightness += 10;
			if (brightness >= 255) {
				brightness = 255;
			}
			setBrightness(brightness);
			if (brightnessBar != null) {
				brightnessBar.setProgress(brightness);
			}
			updateBrightnessButtons(brightness);
		}
	};

	private SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The dragged value is persisted only when the touch ends; during the drag,
			// onProgressChanged only applies it to the window.
			int progress = seekBar.getProgress();
			setBrightness(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				Log.e("percent", progress + "");
				BrightnessController.setWindowBrightnessAdjusted(getOwnerActivity(), progress);
				updateBrightnessButtons(progress);
			}
		}
	};
	private View.OnClickListener pageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_bar:
				dismiss();
				break;
			case R.id.turnLeft:
				previousThemePage();
				break;
			case R.id.turnright:
				nextThemePage();
				break;
			default:
				break;
			}
		}
	};

	public void removeFromWindow() {
		// Loads the state that beginShow reads. The page holding the current day theme comes from
		// integer division by four, so index 5 gives page 1. The font size is shifted up by
		// minFontSize, and the stored line space is taken as is.
		themePageIndex = ReadThemeManager.getInstance().getDayThemeIndex(
				getContext())
				/ ReadThemeAdapter.perPageThemeCount;
		fontSize = ReadSettings.getInstance().getCurrentFontSize() + minFontSize;
		lineSpace = ReadSettings.getInstance().getCurrentVSpace();
	}

	public void beginDismiss() {
		// A fresh adapter makes the pager rebuild every page, so the selected highlight follows
		// the current theme tag, and the pager then returns to the stored page.
		ReadThemeAdapter adapter = new ReadThemeAdapter(ReadThemeManager
				.getInstance().getThemes());
		themePager.setAdapter(adapter);
		themePager.setCurrentItem(themePageIndex);
	}

	public void beginShow() {
		scrollScreenButton = findView(R.id.btn_scrollScreen_brightness);
		scrollScreenButton.setOnClickListener(optionsClickListener);
		scrollScreenButton.setVisibility(View.VISIBLE);
		topBar = findView(R.id.top_bar);
		topBar.setOnClickListener(pageClickListener);
		bottomBar = findView(R.id.bottom_bar);

		fontSubButton = findView(R.id.font_sub);
		fontSubButton.setOnClickListener(fontClickListener);

		fontAddButton = findView(R.id.font_add);
		fontAddButton.setOnClickListener(fontClickListener);

		minBrightnessButton = findView(R.id.btn_minish_brightness);
		minBrightnessButton.setOnClickListener(minBrightnessClickListener);

		maxBrightnessButton = findView(R.id.btn_maxish_brightness);
		maxBrightnessButton.setOnClickListener(maxBrightnessClickListener);

		themePager = (ViewPager) findView(R.id.bg_choose);
		ReadThemeAdapter adapter = new ReadThemeAdapter(ReadThemeManager
				.getInstance().getThemes());
		themePager.setAdapter(adapter);
		themePager.setCurrentItem(themePageIndex);
		themePager.setOnPageChangeListener(new MyOnPageChangeListener());

		turnLeftView = findView(R.id.turnLeft);
		// Starts hidden; updatePageArrows sets the real visibility for the current page further
		// down.
		turnLeftView.setVisibility(View.INVISIBLE);
		turnLeftView.setOnClickListener(pageClickListener);
		turnRightView = findView(R.id.turnright);
		turnRightView.setOnClickListener(pageClickListener);

		systemBrightButton = findView(R.id.btn_system_bright);
		systemBrightButton.setOnClickListener(optionsClickListener);
		systemBrightButton.setSelected(BrightnessSetting
				.isFollowSystem(getContext()));

		brightnessBar = (SeekBar) findView(R.id.bar_brightness);
		brightnessBar.setOnSeekBarChangeListener(brightnessChangeListener);
		// Manual brightness controls are enabled only when not following the system brightness.
		setBrightnessEnabled(!BrightnessSetting.isFollowSystem(getContext()));
		int brightness = getBrightness();
		if (brightnessBar != null) {

			brightnessBar.setProgress(brightness);
		}
		updatePageArrows();
		// 行间距
		lineSpaceBar = (SeekBar) findView(R.id.bar_font_space);
		lineSpaceBar.setOnSeekBarChangeListener(lineSpaceChangeListener);
		// A max of 29 lets progress 0 to 29 cover line space 1 to 30.
		lineSpaceBar.setMax(maxLineSpace - 1);
		lineSpaceBar.setProgress(lineSpace - 1);
		lineSpaceAddView = findView(R.id.line_space_add);
		lineSpaceReduceView = findView(R.id.line_space_reduce);
		lineSpaceAddView.setOnClickListener(fontClickListener);
		lineSpaceReduceView.setOnClickListener(fontClickListener);
	}

	private void updateBrightnessButtons(int brightness) {
		// Both step buttons are enabled except at the ends. At 0 the minus button is selected and
		// disabled, and at 255 the plus button is. The given value is also applied to the owner
		// activity's window.
		if (maxBrightnessButton == null || minBrightnessButton == null) {
			return;
		}
		if (brightness <= 0) {
			minBrightnessButton.setSelected(true);
			minBrightnessButton.setEnabled(false);
			maxBrightnessButton.setSelected(false);
			maxBrightnessButton.setEnabled(true);
		} else if (brightness >= 255) { 
			maxBrightnessButton.setSelected(true);
			maxBrightnessButton.setEnabled(false);
			minBrightnessButton.setSelected(false);
			minBrightnessButton.setEnabled(true);
		} else {
			maxBrightnessButton.setSelected(false);
			maxBrightnessButton.setEnabled(true);
			minBrightnessButton.setSelected(false);
			minBrightnessButton.setEnabled(true);
		}
		BrightnessController.setWindowBrightnessAdjusted(getOwnerActivity(), brightness);
	}

	public BrightPopupMenu(Context context, ReadSettingListener controller) {
		super(context, controller);
		setContentViewRes(R.layout.popup_menu_bright);
		// 此处顺序不可乱
		removeFromWindow();
		beginShow();
	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The index is kept in step with the pager so that the arrows and the next and
			// previous clicks work from the page actually shown.
			themePageIndex = position;
			updatePageArrows();
		}
	}

	private void previousThemePage() {
		// Clamps at the first page, so a previous click on page 0 stays on page 0.
		themePager.setCurrentItem(themePageIndex > 0 ? themePageIndex - 1 : 0);
	}

	private void nextThemePage() {
		PagerAdapter adapter = themePager.getAdapter();
		// Clamps at the last page reported by the adapter, so a next click on the last page stays
		// there.
		themePager
				.setCurrentItem(themePageIndex < (adapter.getCount() - 1) ? themePageIndex + 1
						: (adapter.getCount() - 1));
	}

	private void setBrightnessEnabled(boolean brightnessEnabled) {
		if (brightnessBar != null) {
			brightnessBar.setEnabled(brightnessEnabled);
		}
		if (maxBrightnessButton != null) {
			maxBrightnessButton.setEnabled(brightnessEnabled);
		}
		if (minBrightnessButton != null) {
			minBrightnessButton.setEnabled(brightnessEnabled);
		}
	}

	private void setBrightness(int value) {
		BrightnessSetting.setBrightness(getContext(), value);
	}

	private void saveLineSpace() {
		// Stores the line space and tells the controller to lay out again for the new spacing.
		ReadSettings.getInstance().setVSpace(lineSpace);
		controller.onChangeType(ReadSettingListener.ChangeType.lineSpaceChange);
	}

	public void saveFontSize() {
		// Converts back to the stored offset, so a held 16 is saved as 4, and then reports a text
		// size change.
		ReadSettings.getInstance().setFontSize(
				fontSize - minFontSize, false);
		controller.onChangeType(ReadSettingListener.ChangeType.textSizeChange);
	}

	private int getBrightness() {
		return BrightnessSetting.getBrightness(getContext());
	}

	private void updatePageArrows() {
		// The left arrow is hidden on the first page and the right arrow on the last, so with a
		// single page both are hidden.
		if (themePageIndex == 0) {
			turnLeftView.setVisibility(View.INVISIBLE);
		} else {
			turnLeftView.setVisibility(View.VISIBLE);
		}

		PagerAdapter adapter = themePager.getAdapter();
		if (themePageIndex < (adapter.getCount() - 1)) {
			turnRightView.setVisibility(View.VISIBLE);
		} else {
			turnRightView.setVisibility(View.INVISIBLE);
		}
	}

	private class ThemeClickListener implements View.OnClickListener {
		private ReadThemeItem theme;

		public ThemeClickListener(ReadThemeItem theme) {
			super();
			this.theme = theme;
		}

		@Override
		public void onClick(View v) {
			// Choosing a theme turns night mode off, stores the theme as the day theme and
			// notifies the controller. beginDismiss then rebuilds the pager so the highlight moves
			// to the new theme.
			v.setSelected(true);
			ReadThemeManager.getInstance().setNightEnabled(getContext(), false);
			ReadThemeManager.getInstance().setDayTheme(getContext(), theme);
			controller.onChangeType(ReadSettingListener.ChangeType.schemeChange);
			beginDismiss();
			// The editable theme opens the color editor in place of this menu.
			if (theme == ReadThemeManager.getInstance().getEditableTheme()) {
				dismiss();
				controller.setColorEditing(true);
				new ColorPopupMenu(getContext(), controller).show();
			}
		}
	}

	class ReadThemeAdapter extends PagerAdapter {
		public ReadThemeAdapter(List<ReadThemeItem> themels) {
			super();
			mReadThemels = themels;
		}

		private List<ReadThemeItem> mReadThemels;

		protected static final int perPageThemeCount = 4;

		@Override
		public int getCount() {
			// Counts pages of four, rounding up: 9 themes give 2 full pages plus 1, so 3 pages. A
			// null or empty list gives 0.
			if (mReadThemels != null && !mReadThemels.isEmpty()) {
				int size = mReadThemels.size();
				return (size % perPageThemeCount == 0 ? size
						/ perPageThemeCount : size / perPageThemeCount + 1);
			}
			return 0;
		}

		/**
		 * Return the Position of the views
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed, so pages are recreated
			// rather than reused when its data is refreshed.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only view objects are removed, matching what instantiateItem adds and returns.
			if (object == null || !(object instanceof View)) {
				return;
			}
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Fills the four slots of a page starting at index position * 4. Slot 0 is read
			// directly because every counted page has at least one theme. Slots 1 to 3 go through
			// themeAt and are hidden past the end, so with 9 themes page 2 shows only index 8.
			View pagerView = View.inflate(getContext(),
					R.layout.pager_item_read_theme, null);
			// 0
			ReadThemeItem theme0 = mReadThemels.get(position
					* perPageThemeCount + 0);
			ImageView bg0 = (ImageView) pagerView.findViewById(R.id.bg_0);
			bindUI(bg0, theme0);
			// 1
			ReadThemeItem theme1 = themeAt(position
					* perPageThemeCount + 1);
			ImageView bg1 = (ImageView) pagerView.findViewById(R.id.bg_1);
			bindUI(bg1, theme1);
			// 2
			ReadThemeItem theme2 = themeAt(position
					* perPageThemeCount + 2);
			ImageView bg2 = (ImageView) pagerView.findViewById(R.id.bg_2);
			bindUI(bg2, theme2);
			// 3
			ReadThemeItem theme3 = themeAt(position
					* perPageThemeCount + 3);
			ImageView bg3 = (ImageView) pagerView.findViewById(R.id.bg_3);
			bindUI(bg3, theme3);
			container.addView(pagerView);
			return pagerView;
		}

		private ReadThemeItem themeAt(int index) {
			// Returns null past the end of the list, which bindUI turns into a hidden slot.
			return index < mReadThemels.size() ? mReadThemels.get(index) : null;
		}

		private void bindUI(ImageView imageView, ReadThemeItem theme) {
			if (theme == null) {
				imageView.setVisibility(View.INVISIBLE);
				return;
			}
			imageView.setImageDrawable(theme.getBackground());
			// The slot is marked selected when its theme's tag matches the current tag.
			imageView.setSelected(theme.getTag() == ReadThemeManager
					.getInstance().getCurrentTag(getContext()));
			imageView.setOnClickListener(new ThemeClickListener(theme));
		}
	}

	/*
	 * 动画事件
	 */

	class ViewAnimationListener implements Animation.AnimationListener {

		private View animatedView;

		public ViewAnimationListener(View animatedView) {
			this.animatedView = animatedView;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Only a repeat clears the animation from the bar; start and end do nothing.
			animatedView.clearAnimation();
		}
	}

	@Override
	protected void onShowStart() {
		// The bar is made visible before it slides in from the bottom.
		bottomBar.setVisibility(View.VISIBLE);

		Animation bottomBarAnim = slideFromBottom();
		bottomBarAnim
				.setAnimationListener(new ViewAnimationListener(bottomBar));
		bottomBar.startAnimation(bottomBarAnim);

	}
	

	@Override
	protected void onDismissStart() {
		// On dismiss the bar is set GONE first and then given the slide-out animation.
		bottomBar.setVisibility(View.GONE);

		Animation bottomBarAnim = slideToBottom();
		bottomBarAnim
				.setAnimationListener(new ViewAnimationListener(bottomBar));
		bottomBar.startAnimation(bottomBarAnim);
	}
	
}
