package com.cloud.reader;

import android.app.Activity;
import android.os.Looper;

import com.toutiao.reader.launcher.Launcher;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Lets the app run as the launcher does (main looper and real time going on) and reads what its screens show. */
public final class Screens {
	private Screens() {
	}

	/** Runs the main looper until the condition holds or the time is up; true when it held. */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Runs until the activity shows the text; the texts it shows then. */
	public static String waitForText(final Activity activity, final String text, long millis) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(activity).contains(text);
			}
		}, millis);
		return texts(activity);
	}

	public static String texts(Activity activity) {
		return Launcher.texts(activity.getWindow().getDecorView());
	}
}
