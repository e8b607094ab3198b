package com.cloud.reader.bookshop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.launcher.Launcher;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Taps on what a screen shows, and follows the screen that a tap opens, as a user would. */
final class Clicks {
	private Clicks() {
	}

	/** The app started from the launcher, signed in (anonymously on a first start), on its main tab number tab. */
	static Activity start(int tab) throws Exception {
		Activity main = Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")).setup().visible().get();
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SessionManager.getCurrentUser() != null;
			}
		}, 20000);
		tab(main, tab);
		return main;
	}

	/**
	 * Taps the main screen's tab number tab (shelf, store, book chat) and waits for it; a tab that did not take the
	 * tap (the chat's, until the sign-in has gone through) is tapped again a few seconds later, as a user would.
	 */
	static void tab(Activity main, int tab) throws Exception {
		final View view = ((ViewGroup) main.findViewById(R.id.tab_strip)).getChildAt(tab);
		for (int k = 0; k < 5 && !view.isSelected(); k++) {
			view.performClick();
			Screens.runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return view.isSelected();
				}
			}, 3000);
		}
	}

	/** The shown text view whose text is the given one, or null. */
	static TextView find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
				TextView found = find(((ViewGroup) view).getChildAt(k), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the text on the screen and taps the nearest view around it that takes taps. */
	static void tap(final Activity activity, final String text) throws Exception {
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(activity.getWindow().getDecorView(), text) != null;
			}
		}, 10000);
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " not on the screen:\n" + Screens.texts(activity), view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			ViewParent parent = view.getParent();
			view = (View) parent;
		}
		view.performClick();
	}

	/** The screen that the activity started last (the first-run guide aside), brought up as the launcher does. */
	static Activity next(final Activity activity) throws Exception {
		return Launcher.launch(started(activity));
	}

	/** What the activity started last (the first-run guide aside). */
	static Intent started(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
						intent = shadowOf(activity).getNextStartedActivity()) {
					boolean guide = intent.getComponent() != null && intent.getComponent().getClassName().equals(ShelfGuideActivity.class.getName());
					started[0] = guide ? started[0] : intent;
				}
				return started[0] != null;
			}
		}, 10000);
		assertNotNull("no screen opened from " + activity, started[0]);
		return started[0];
	}
}
