/*
 * Robolectric tests of the phone-number flows against a BookServer started once: signing in by a
 * text-message code, and binding a phone to a guest. Both go from the phone-entry screen to the
 * code screen. The code the app should accept is read from server.data.smsCodes after each
 * request. enterCode clears the field before typing, because a refused code has to be edited
 * before it can be sent again.
 */
package com.cloud.reader.zone.account;

import android.widget.EditText;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;
import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/** Types the phone number and asks for a code: the code screen, once the server sent one. */
	private static CheckPhoneNumberActivity askCode(InputPhoneNumberActivity input, String phone) throws Exception {
		((EditText) input.findViewById(R.id.input_phone)).setText(phone);
		input.findViewById(R.id.next).performClick();
		// Returns only once the app has started CheckPhoneNumberActivity, that is, once the code
		// request went through.
		return UserScreens.next(CheckPhoneNumberActivity.class);
	}

	/** Types the code (after clearing the field, as a rejected code must be edited first) and confirms it. */
	private static void enterCode(CheckPhoneNumberActivity check, String code) {
		((EditText) check.findViewById(R.id.input_code)).setText("");
		((EditText) check.findViewById(R.id.input_code)).setText(code);
		// A non-empty code must have enabled the confirm button, or the click would do nothing.
		assertTrue(check.findViewById(R.id.next).isEnabled());
		check.findViewById(R.id.next).performClick();
	}

	@Test
	public void signingInByTextMessageTakesOnlyTheCodeTheServerSentLast() throws Exception {
		final Data.User user = server.data.users.get("reader1");
		UserScreens.isolate();
		ChangeAccountActivity login = Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get();
		login.findViewById(R.id.sms_login).performClick();
		final CheckPhoneNumberActivity check = askCode(UserScreens.next(InputPhoneNumberActivity.class), user.phone);
		// The code sent for the first request, kept to try again after a resend.
		String first = server.data.smsCodes.get(user.phone);

		// A code sure to differ from the sent one: "1234", unless that was the code sent, in which
		// case "4321".
		enterCode(check, first.equals("1234") ? "4321" : "1234");
		assertTrue(Screens.waitForText(check, "验证码错误", 15000).contains("验证码错误"));
		check.findViewById(R.id.resend_code).performClick(); // over https
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The resend counts as done once the screen stops waiting and shows its countdown.
				return !check.isWaiting() && check.findViewById(R.id.countdown).isShown();
			}
		}, 15000));
		// The first code has been replaced by the resend, so it must be refused too.
		enterCode(check, first);
		assertTrue(Screens.waitForText(check, "验证码错误", 15000).contains("验证码错误"));
		// Read again after the resend, so this is the newest code.
		enterCode(check, server.data.smsCodes.get(user.phone));
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Passes once the phone's owner is signed in and the code screen is closing.
				return SessionManager.getCurrentUser() != null && user.id.equals(SessionManager.getUserId()) && check.isFinishing();
			}
		}, 15000));
	}

	@Test
	public void aGuestBindsAPhoneWithTheCodeTheServerSent() throws Exception {
		CloudReader main = UserScreens.start(null);
		Data.User user = server.data.users.get(SessionManager.getUserId());
		// The number is 139 followed by eight digits. For example, nextInt returns 0 to 89999999,
		// and adding 10000000 gives 10000000 to 99999999, so runs rarely reuse a bound number.
		String phone = "139" + (10000000 + new Random().nextInt(90000000));
		UserScreens.click(UserScreens.accountCard(main), "绑定手机");
		CheckPhoneNumberActivity check = askCode(UserScreens.next(InputPhoneNumberActivity.class), phone);
		enterCode(check, server.data.smsCodes.get(phone));
		// Binding ends on EditAccountActivity, and only then is the server's record of the guest
		// checked.
		UserScreens.next(EditAccountActivity.class);
		assertEquals(phone, user.phone);
	}
}
