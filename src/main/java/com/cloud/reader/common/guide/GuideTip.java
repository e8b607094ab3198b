/*
 * Shows a full-screen guide overlay for one of a fixed set of tip types, in a PopupWindow over the
 * activity's decor view, and records in the "setting_wizards" preferences whether each tip type
 * has been seen. Callers build an instance with of, may check isFirstShow, and then call show. A
 * click anywhere, or the Back or Menu key, dismisses the overlay. The popup is built on the first
 * show of an instance and reused by later calls.
 */
package com.cloud.reader.common.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.toutiao.reader.R;

public class GuideTip {

	public enum TipType {
		// Don't forget to add new types into method createTipView
		main_tab_chat(""), mobile_bind(""), sliding_back(""), sliding_menu(""), mix_chat_menu(
				""), text_viewer_lr("text_viewer_wizard_lr_wizard"), text_viewer_ud(
				"text_viewer_wizard_ud_wizard");

		public final String key;

		private TipType(String key) {
			this.key = key;
		}

		public String getKey() {
			// A type with an empty key is stored under its enum name, so mobile_bind uses
			// "mobile_bind" while text_viewer_lr uses its own key.
			return !TextUtils.isEmpty(key) ? key : name();
		}
	}

	private PopupWindow popupWindow;
	private TipType tipType;
	private Activity activity;

	private GuideTip(@NonNull Activity activity, @NonNull TipType tipType) {
		this.activity = activity;
		this.tipType = tipType;
	}

	/**
	 * main_tab_chat, sliding_menu and mix_chat_menu share one layout and hide different parts of
	 * it. A type with no case here yields null, and show then displays nothing.
	 */
	private View createTipView() {
		View root = null;
		switch (tipType) {
		case main_tab_chat:
			root = View.inflate(activity, R.layout.wizard_mix_chat_menu, null);
			root.findViewById(R.id.menu).setVisibility(View.GONE);
			break;
		case mobile_bind:
			root = View.inflate(activity, R.layout.wizard_mobile_bind, null);
			break;
		case sliding_back:
			root = View.inflate(activity, R.layout.wizard_sliding_back, null);
			break;
		case sliding_menu:
			root = View.inflate(activity, R.layout.wizard_mix_chat_menu, null);
			root.findViewById(R.id.chat_tips).setVisibility(View.GONE);
			root.findViewById(R.id.chat_tab_strip).setVisibility(View.GONE);
			break;
		case text_viewer_lr:
			root = View.inflate(activity, R.layout.wizard_text_view_lr, null);
			break;
		case text_viewer_ud:
			root = View.inflate(activity, R.layout.wizard_text_view_ud, null);
			break;
		case mix_chat_menu:
			root = View.inflate(activity, R.layout.wizard_mix_chat_menu, null);
			break;
		default:
			break;
		}
		return root;
	}

	public void show() {
		if (popupWindow == null) {
			final View root = createTipView();
			if (root != null) {
				// Focus lets the key listener below receive Back and Menu presses.
				root.setFocusable(true);
				root.setFocusableInTouchMode(true);
				root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				root.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						if (keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_MENU) {
							dismiss();
							handled = true;
						}

						return handled;
					}
				});
				// The final true makes the popup focusable, so it takes key events away from the
				// activity while it is shown.
				popupWindow = new PopupWindow(root, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT, true);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popupWindow.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
					}
				});
			}
		}
		// Showing needs an attached window. Until the decor view has a window token the call is
		// skipped, and a later show can display the same popup.
		View rootParent = activity.getWindow().getDecorView();
		if (popupWindow != null && rootParent.getWindowToken() != null) {
			popupWindow.showAtLocation(rootParent, Gravity.CENTER, 0, 0);
		}
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 是否第一次显示
	 * 
	 * @param context
	 * @param tipType
	 * @return true 第一次 false 不是第一次
	 */
	public static boolean isFirstShow(@NonNull Context context,
			@NonNull TipType tipType) {
		// Reading the flag also sets it: the first call for a type stores 1 and returns true, and
		// every later call for that key returns false.
		boolean isFirst = true;
		String key = tipType.getKey();
		SharedPreferences sp = context.getSharedPreferences("setting_wizards",
				Context.MODE_PRIVATE);
		if (sp.getInt(key, 0) != 1) {
			sp.edit().putInt(key, 1).commit();
		} else {
			isFirst = false;
		}
		return isFirst;
	}

	public static GuideTip of(Activity activity, TipType tipType) {
		return new GuideTip(activity, tipType);
	}
}
