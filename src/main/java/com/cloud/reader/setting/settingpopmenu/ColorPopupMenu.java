/*
 * Popup for editing the text and page colours of the editable theme through a two-part colour
 * picker. The constructor calls beginDismiss to copy the theme's current colours into colors and
 * clear the change flags, then beginShow to bind the picker to those colours, scales and points.
 * Each picker change records the colour, point and scale for its index. The changed colours are
 * then written back to the editable theme at once and reported as a scheme change. On close, the
 * controller's colour-editing state is switched off before the base refresh.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;

import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.common.view.ColorPickerView;
import com.cloud.reader.menu.MenuListeners;
import com.cloud.reader.setting.theme.EditableTheme;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.toutiao.reader.R;

public class ColorPopupMenu extends BasePopupMenu {
	private View bottomBar;
	private View topBar;

	private boolean textColorChanged;
	private boolean backgroundColorChanged;
	private boolean colorChanged;
	/**
	 * Index 0 holds the text colour and index 1 the page colour, matching the index the picker
	 * reports.
	 */
	private int[] colors = new int[2];
	private PointF[] colorPoints = {
			new PointF(-99999.0F, -99999.0F),
			new PointF(-99999.0F, -99999.0F) };
	private float[] pickerScales = new float[] { 0, 0 };

	private ColorPickerView colorPicker;

	private ColorPickerView.OnColorChangedListener colorChangeListener = new ColorPickerView.OnColorChangedListener() {

		@Override
		public void onColorChanged(int index, int argb, float scale,
				PointF point) {
			setColor(index, argb);
			colorPoints[index] = point;
			pickerScales[index] = scale;
			applyScheme();
		}
	};

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Reports whether any colour was changed since beginDismiss last reset the flags.
	 */
	public boolean removeFromWindow() {
		return colorChanged;
	}

	public void beginShow() {
		topBar = findView(R.id.top_bar);
		topBar.setOnClickListener(closeClickListener);

		bottomBar = findView(R.id.bottom_bar);

		colorPicker = (ColorPickerView) findView(R.id.color_picker);
		colorPicker.loadPickerBitmaps(R.drawable.text_color_picker,
				R.drawable.text_color_selected, R.drawable.text_color_rector);
		colorPicker.loadSliderBitmaps(R.drawable.ground_color_picker,
				R.drawable.ground_color_selected, R.drawable.ground_color_rector);
		colorPicker.setPoints(colors, pickerScales, colorPoints);

		colorPicker.setOnColorChangedListener(colorChangeListener);

	}

	public void beginDismiss() {
		// The flags are reset here so that only changes made after this point count as edits.
		backgroundColorChanged = false;
		textColorChanged = false;
		colorChanged = false;
		EditableTheme editableTheme = ReadThemeManager.getInstance()
				.getEditableTheme();
		int textColor = editableTheme.getTextColor();
		int pageColor = editableTheme.getPageColor();

		colors[0] = textColor;
		colors[1] = pageColor;

	}

	public ColorPopupMenu(Context context, ReadSettingListener controller) {
		super(context, controller);
		this.setContentViewRes(R.layout.layout_color_popmenu);
		beginDismiss();
		beginShow();
	}

	@Override
	public void onDismiss(MenuListeners listeners) {
		controller.setColorEditing(false);
		super.onDismiss(listeners);
	}

	/**
	 * Any index other than 0 is treated as the page colour.
	 */
	private void setColor(int index, int color) {
		colors[index] = color;
		if (index == 0) {
			textColorChanged = true;
			colorChanged = true;
		} else {
			backgroundColorChanged = true;
			colorChanged = true;
		}
	}

	private void applyScheme() {
		// The flags stay set once raised, so after one text colour change every later change
		// rewrites the text colour too, using the value held in colors[0]. The scheme change is
		// reported even when no flag is set.
		if (backgroundColorChanged || textColorChanged) {
			EditableTheme editableTheme = ReadThemeManager.getInstance()
					.getEditableTheme();
			if (textColorChanged) {
				editableTheme.setTextColor(colors[0]);
			}
			if (backgroundColorChanged) {
				editableTheme.setPageColor(colors[1]);
			}
		}
		controller.onChangeType(ReadSettingListener.ChangeType.schemeChange);
	}

	@Override
	protected void onShowStart() {
		// The bar is made visible before it slides in; on dismiss it is set GONE before sliding
		// out.
		bottomBar.setVisibility(View.VISIBLE);

		Animation bottomBarAnim = slideFromBottom();
		bottomBarAnim
				.setAnimationListener(new ViewAnimationListener(bottomBar));
		bottomBar.startAnimation(bottomBarAnim);

	}

	@Override
	protected void onDismissStart() {
		bottomBar.setVisibility(View.GONE);
		Animation bottomBarAnim = slideToBottom();
		bottomBarAnim
				.setAnimationListener(new ViewAnimationListener(bottomBar));
		bottomBar.startAnimation(bottomBarAnim);

	}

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

}
