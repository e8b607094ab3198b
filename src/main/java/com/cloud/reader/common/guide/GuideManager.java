/*
 * Decides whether the guide should be shown by comparing the installed version code with the one
 * saved under "code_guide" in the "SYSTEM_SETTING" preferences. The singleton computes this once
 * in its constructor and isNeedGuide reports it. markGuideShown clears the flag and saves the
 * current version code, so later checks stay false until the version code grows.
 */
package com.cloud.reader.common.guide;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cloud.reader.ApplicationInit;
import com.obnoren.util.AppInfoUtils;

public final class GuideManager {

	// true while the installed version code is newer than the one stored when the guide was last shown
	private boolean needGuide;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public static GuideManager getInstance() {
		if (instance == null) {
			synchronized (GuideManager.class) {
				if (instance == null) {
					instance = new GuideManager();
				}
			}
		}
		return instance;
	}

	public void markGuideShown() {
		needGuide = false;
		SharedPreferences.Editor editor = getEditor();
		editor.putInt("code_guide", AppInfoUtils.getVersionCode(ApplicationInit.appContext));
		editor.commit();
	}

	public boolean isNeedGuide() {
		return needGuide;
	}

	private void checkNeedGuide() {
		// With nothing saved the default is 1000, so version code 1005 gives 1005 > 1000 and the
		// guide is needed.
		needGuide = AppInfoUtils.getVersionCode(ApplicationInit.appContext) > getPrefs().getInt("code_guide", 1000);
	}

	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = ApplicationInit.appContext.getSharedPreferences("SYSTEM_SETTING",
					Activity.MODE_PRIVATE);
		}
		return prefs;
	}

	private SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = getPrefs().edit();
		}
		return editor;
	}

	private GuideManager() {
		checkNeedGuide();
	}

	private static volatile GuideManager instance = null;
}
