/*
 * Reads and writes startup flags and counters in the private "initial" preferences file. The
 * redirect checks are one-shot: each returns true on its first call and records its key, so later
 * calls return false. The init state is cached in a static field after the first nonzero read, and
 * setInitState writes both the file and the cache.
 */
package com.cloud.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cloud.reader.ApplicationInit;

import java.util.Locale;

public class InitPrefs {

	/**
	 * Caches "hasInit". Zero means not read yet, so a stored 0 is read again on every call.
	 * setInitState updates this cache.
	 */
	public static int initState = 0;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("initial",
				Context.MODE_PRIVATE);
	}

	private static Editor getPrefsEditor(Context context) {
		return getPrefs(context).edit();
	}

	/**
	 * The flag is written with commit before returning, so a second call right after already sees
	 * true and returns false.
	 */
	public static boolean isFirstTabRedirect(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("initial",
				Context.MODE_PRIVATE);

		boolean isFirst = false;
		if (prefs.getBoolean("redirect_tab", false) == false) {
			prefs.edit().putBoolean("redirect_tab", true).commit();
			isFirst = true;
		} else {
			isFirst = false;
		}
		return isFirst;
	}

	/**
	 * Keeps a separate flag per position; for example, pos 2 uses the key "redirect_sub_tab_2".
	 */
	public static boolean isFirstSubTabRedirect(Context context, int pos) {
		SharedPreferences prefs = context.getSharedPreferences("initial",
				Context.MODE_PRIVATE);

		boolean isFirst = false;

		String key = String.format(Locale.getDefault(),
				"redirect_sub_tab_%1$d", pos);
		if (prefs.getBoolean(key, false) == false) {
			prefs.edit().putBoolean(key, true).commit();
			isFirst = true;
		} else {
			isFirst = false;
		}
		return isFirst;
	}

	public static boolean matchesInitState(int compareState) {
		return compareState == getInitState();
	}

	/**
	 * Reads through ApplicationInit.appContext rather than a passed context, so callers need no
	 * context to check the state.
	 */
	public static int getInitState() {
		if (initState == 0)
			initState = getPrefs(ApplicationInit.appContext).getInt("hasInit", 0);
		return initState;

	}

	public static void setInitState(Context context, int state) {
		Editor edit = getPrefsEditor(context);
		edit.putInt("hasInit", state);
		edit.commit();
		initState = state;
	}

	public static void setLoadingTimes(Context context, int loadingTime) {
		Editor edit = getPrefsEditor(context);
		edit.putInt("loadingtimes", loadingTime);
		edit.commit();
	}

	public static int getLoadingTimes(Context context) {
		return getPrefs(context).getInt("loadingtimes", 0);
	}
}
