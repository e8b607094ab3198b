/*
 * Checks daily sign-in against the test server from two entry points. The first test signs a fresh
 * guest in from the side menu, expecting a success toast and 5 more gift coins. A second tap must
 * then give the already-signed toast with the coins unchanged. The second test fires the next
 * scheduled alarm and takes the content intent of notification 1235. It launches
 * SignDispatcherActivity with that intent and expects success, with the user's sign day set to
 * today.
 */
package com.cloud.reader.home;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.zone.account.UserScreens;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailySignInTest {
	/**
	 * Started once for the class, and each test takes a new guest so their sign-in records never
	 * overlap.
	 */
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/**
	 * The condition holds once the latest toast begins with the prefix, and is false while no
	 * toast has been shown.
	 */
	private static Callable<Boolean> toast(final String start) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String text = ShadowToast.getTextOfLatestToast();
				return text != null && text.startsWith(start);
			}
		};
	}

	@Test
	public void theSideMenuSignsInOnceADayAsTheServerRecordsIt() throws Exception {
		Data.User user = server.data.newGuest();
		CloudReader main = UserScreens.start(user);
		UserScreens.menu(main, user.nickname);
		float coins = user.giftCoins;
		UserScreens.idle(1100);
		main.findViewById(R.id.sign_layout).performClick();
		assertTrue(Screens.runUntil(toast("签到成功"), 15000));
		// The delta of 0.001 allows for float rounding, so starting from 10 coins the guest must
		// end with 15.
		assertEquals(coins + 5, user.giftCoins, 0.001);

		UserScreens.idle(1100);
		main.findViewById(R.id.sign_layout).performClick();
		assertTrue(Screens.runUntil(toast("今天已经签到过了"), 15000));
		// The refused second sign-in must not add coins again.
		assertEquals(coins + 5, user.giftCoins, 0.001);
	}

	@Test
	public void theReminderNotificationSignsIn() throws Exception {
		Data.User user = server.data.newGuest();
		UserScreens.start(user);
		Context app = RuntimeEnvironment.getApplication();
		// the day's alarm goes off, the reminder is posted and the user taps it
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		UserScreens.idle(200);
		Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1235);
		Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
		Robolectric.buildActivity(SignDispatcherActivity.class, tap).setup();
		assertTrue(Screens.runUntil(toast("签到成功"), 15000));
		// The sign day is compared as yyyy-MM-dd in the local date at the moment of the check.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()), user.signDay);
	}
}
