package com.cloud.reader.bookshop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.launcher.Launcher;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests of the store's screens: the app against the book service, started and used as a user would (taps on what
 * a screen shows, the screens that a tap opens); the screens that a test opened are closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<ActivityController<? extends Activity>>();

	private static Activity open(ActivityController<? extends Activity> screen) {
		OPEN.add(0, screen);
		return screen.setup().visible().get();
	}

	/** Closes the screens that the test opened, as leaving the app does (their receivers of the app's events go). */
	@After
	public void close() {
		for (ActivityController<? extends Activity> screen : OPEN) {
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen.pause().stop().get());
		}
		OPEN.clear();
	}

	/**
	 * The app started from the launcher, signed in (anonymously on a first start) and showing its shelf, as it does
	 * once it has set itself up; then on its main tab number tab.
	 */
	static Activity start(int tab) throws Exception {
		// a new process: no user in memory from an earlier start (the saved account stays)
		SessionManager.setSession(null, null);
		Activity main = open(Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")));
		final View shelf = ((ViewGroup) main.findViewById(R.id.tab_strip)).getChildAt(0);
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SessionManager.getCurrentUser() != null && shelf.isSelected();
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
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The screen that the activity started last (the first-run guide aside), brought up as Android would. */
	static Activity next(final Activity activity) throws Exception {
		Intent intent = started(activity);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return open(Robolectric.buildActivity(type, intent));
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

	/** The page of a book, opened from the store tab. */
	static Activity bookPage(Activity main, Data.Book book) throws Exception {
		tap(main, book.name);
		Activity page = next(main);
		String texts = Screens.waitForText(page, "作者：" + book.author, 10000);
		assertTrue(texts, texts.contains("作者：" + book.author));
		return page;
	}

	/** Waits for the screen to close itself (as one that has sent what it was for). */
	static boolean closes(final Activity screen) throws Exception {
		return Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}, 10000);
	}
}
