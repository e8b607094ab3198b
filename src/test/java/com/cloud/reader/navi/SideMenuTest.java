/*
 * Checks the side menu for a signed-in user. The first test saves reader1's id and token with
 * auto-login before launch and polls until the session's user has that nickname. It then opens the
 * sliding menu and expects the nickname and whole-number coin balance. The second test starts
 * through UserScreens, taps feedback in the menu and checks the browser's URL extra against the
 * feedback page with the current session id.
 */
package com.cloud.reader.navi;

import android.app.Activity;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.widget.slidingmenu.SlidingMenu;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.account.UserScreens;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.toutiao.reader.launcher.Launcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	@Test
	public void aDeviceSignedInBeforeStartsSignedInAndItsSideMenuShowsTheServersNicknameAndBalance() throws Exception {
		final Data.User user = server.data.users.get("reader1");
		UserInfo2 saved = new UserInfo2();
		saved.setUserId(user.id);
		saved.setToken(user.token);
		// The account is stored before the activity is built, so the launch finds it and can sign
		// in on its own.
		saved.setAutoLogin(1);
		LoginUtils.saveAccount(saved, RuntimeEnvironment.getApplication());

		Activity main = Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")).setup().visible().get();
		assertTrue("signed in at the start", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The nickname is compared from the user's side, so a null current user or a null
				// nickname just gives false.
				return user.nickname.equals(SessionManager.getCurrentUser() == null ? null : SessionManager.getCurrentUser().getNickname());
			}
		}, 20000));

		((SlidingMenu) main.findViewById(R.id.sliding_menu)).showMenu(false);
		String menu = Screens.waitForText(main, user.nickname, 10000);
		assertTrue(menu, menu.contains(user.nickname));
		// The balance is expected without a fraction: 120.0 coins must appear as "120".
		assertTrue(menu, menu.contains(String.valueOf((int) user.coins)));
	}

	@Test
	public void feedbackInTheSideMenuOpensTheBrowserOnTheFeedbackPageWithTheSession() throws Exception {
		CloudReader main = UserScreens.start(null);
		UserScreens.menu(main, SessionManager.getCurrentUser().getNickname());
		UserScreens.idle(1100);
		main.findViewById(R.id.feedback).performClick();
		ShowInfoBrowserActivity browser = UserScreens.next(ShowInfoBrowserActivity.class);
		// The session id is read at check time and must match the one the click put into the URL.
		assertEquals("http://content.reader.example/NewPanda/Common/ProductFeedBack.aspx?sessionid=" + SessionManager.getSessionId(main),
				browser.getIntent().getStringExtra("code_visit_url"));
	}
}
