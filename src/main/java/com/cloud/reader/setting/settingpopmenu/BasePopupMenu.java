/*
 * Base for the reading-settings popup menus: it opens with the transparent popup theme, keeps the
 * settings listener that subclasses notify, and asks that listener to refresh when any menu
 * closes.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.content.Context;

import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.menu.AbsPopupMenu;
import com.cloud.reader.menu.MenuListeners;
import com.toutiao.reader.R;

public abstract class BasePopupMenu extends AbsPopupMenu {

	protected ReadSettingListener controller;

	public BasePopupMenu(Context context, ReadSettingListener controller) {
		super(context, R.style.Theme_PopupMenu_Transparent);
		this.controller = controller;
	}

	@Override
	public void onDismiss(MenuListeners listeners) {
		if (controller != null) {
			controller.onRefresh();
		}
	}

}
