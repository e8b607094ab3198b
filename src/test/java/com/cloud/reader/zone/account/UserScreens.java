package com.cloud.reader.zone.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.common.widget.slidingmenu.SlidingMenu;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens as a user reaches them: the start signed in, the side menu, the user card and its rows. */
public final class UserScreens {
	private UserScreens() {
	}

	/** The app started on a device that signed in as the user before (null: a new device, which gets a new guest account). */
	public static CloudReader start(Data.User user) throws Exception {
		isolate();
		final Set<String> known = new HashSet<String>(BookServer.startForApp().data.users.keySet());
		if (user != null) {
			UserInfo2 saved = new UserInfo2();
			saved.setUserId(user.id);
			saved.setToken(user.token);
			saved.setAutoLogin(1);
			LoginUtils.saveAccount(saved, RuntimeEnvironment.getApplication());
		}
		final String id = user == null ? null : user.id;
		CloudReader main = Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")).setup().visible().get();
		boolean ok = Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				UserInfo2 current = SessionManager.getCurrentUser();
				return current != null && current.getNickname() != null
						&& (id == null ? !known.contains(current.getUserId()) : id.equals(current.getUserId()));
			}
		}, 20000);
		assertTrue("signed in at the start", ok);
		return main;
	}

	/** Forgets the user of an earlier test in this JVM (SessionManager keeps it in a static field). */
	public static void isolate() {
		SessionManager.setSession(null, null);
	}

	/** Opens the side menu and waits until it shows the text. */
	public static String menu(Activity main, String text) throws Exception {
		((SlidingMenu) main.findViewById(R.id.sliding_menu)).showMenu(false);
		return Screens.waitForText(main, text, 10000);
	}

	/** The side menu's "个人中心": the account card of the signed-in user. */
	public static UserCardActivity accountCard(CloudReader main) throws Exception {
		menu(main, SessionManager.getCurrentUser().getNickname());
		idle(1100);
		main.findViewById(R.id.account_layout).performClick();
		UserCardActivity card = next(UserCardActivity.class);
		Screens.waitForText(card, "切换账号", 10000);
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) card.findViewById(R.id.listView)).getCount() > 1;
			}
		}, 10000));
		return card;
	}

	/** The next activity of the type that the app started (those of other types are passed over), created and shown. */
	public static <T extends Activity> T next(final Class<T> type) throws Exception {
		final Intent[] started = new Intent[1];
		assertTrue("started " + type.getSimpleName(), Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (intent != null && type.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
					started[0] = intent;
				}
				return started[0] != null;
			}
		}, 15000));
		return Robolectric.buildActivity(type, started[0]).setup().visible().get();
	}

	/** Lets the app run for a while (the side menu takes a click only a second after the last one). */
	public static void idle(long millis) throws Exception {
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	/** Clicks the row of the list that shows the text, whether it is scrolled into view or not. */
	public static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Clicks the view that shows the text (or the nearest of its parents that takes clicks, or its row of a list). */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("shown: " + text, view);
		while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		}
	}

	/** The first list shown in the view (a screen, a dialog). */
	public static ListView list(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
