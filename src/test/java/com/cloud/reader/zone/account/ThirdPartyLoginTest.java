/*
 * Checks that each third-party sign-in button on ChangeAccountActivity ends in the app's own
 * login-failed toast and leaves no session, on a test device without the partner apps.
 */
package com.cloud.reader.zone.account;

import com.cloud.reader.Screens;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

	/** With no QQ or WeChat app on the device, both buttons end in the app's own "login failed", not signed in. */
	@Test
	public void qqAndWechatSignInEndNotSignedInWithTheAppsMessage() throws Exception {
		UserScreens.isolate();
		ChangeAccountActivity login = Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get();
		final String failed = login.getString(R.string.session_message_loginFail);
		// Both buttons take the same steps. The toast is reset each round so the previous button's
		// toast cannot end the wait.
		for (int button : new int[] {R.id.qq_login, R.id.wechat_login}) {
			ShadowToast.reset();
			login.findViewById(button).performClick();
			assertTrue(Screens.runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return failed.equals(ShadowToast.getTextOfLatestToast());
				}
			}, 5000));
			// isolate at the start means any session here came from this click.
			assertNull(SessionManager.getCurrentUser());
		}
	}
}
