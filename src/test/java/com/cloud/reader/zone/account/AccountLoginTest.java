/*
 * Robolectric tests of signing in with an account and password. Each test drives the account
 * screens or a ChangeAccountActivity built directly, against a BookServer started once for the
 * class. It then checks SessionManager's current user, the latest toast, or a shown dialog that
 * carries the server's error text. The sign-in result is not there right after the click, so
 * checks poll Screens.runUntil for up to 15 seconds. All tests share the server's data and the
 * app's static session. Tests that must begin signed out call UserScreens.isolate first, and tests
 * that begin signed in go through UserScreens.start or a saved account.
 */
package com.cloud.reader.zone.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cloud.logging.Crypto;
import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.obnoren.dialog.CommonDialog;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;
import server.Frame;
import server.Reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
	/**
	 * Shared by every test of the class. Its data holds the ids, passwords and nicknames the
	 * assertions compare against, and tests change it (a password) or register canned replies on
	 * it.
	 */
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test reads server.data.
		server = BookServer.startForApp();
	}

	/**
	 * Returns a condition rather than a result, so Screens.runUntil can poll it or a test can call
	 * it once. A missing session reads as false instead of throwing.
	 */
	private static Callable<Boolean> signedInAs(final String id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SessionManager.getCurrentUser() != null && id.equals(SessionManager.getCurrentUser().getUserId());
			}
		};
	}

	/** The dialog on the screen that shows the text, or null. */
	private static CommonDialog dialogShowing(String text) {
		// Only dialogs still showing count, so a dismissed dialog with the same text from an
		// earlier step does not match. The first shown match in the shadow's list wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && Launcher.texts(dialog.getWindow().getDecorView()).contains(text)) {
				// The cast assumes the match is a CommonDialog, since callers need its getButton.
				return (CommonDialog) dialog;
			}
		}
		return null;
	}

	/** Waits until a dialog that shows the text is on the screen. */
	private static boolean waitForDialog(final String text) throws Exception {
		// Returns false rather than throwing when no such dialog shows within 15 seconds, so
		// callers wrap it in assertTrue.
		return Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialogShowing(text) != null;
			}
		}, 15000);
	}

	/**
	 * Goes through the whole UI. A start with no saved account signs in as a new guest. The user
	 * card's change button leads to ChangeAccountActivity, where the known user's id and password
	 * are typed.
	 */
	@Test
	public void aKnownUserSignsInFromTheUserCardAndTheSideMenuShowsThatUser() throws Exception {
		Data.User user = server.data.users.get("reader1");
		CloudReader main = UserScreens.start(null);
		UserCardActivity card = UserScreens.accountCard(main);
		card.findViewById(R.id.btn_change).performClick();
		// a guest account is asked to bind a phone first; the user changes the account anyway
		((CommonDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// UserScreens.next waits for the started intent, passing over intents of other activity
		// types, and builds the activity from it.
		ChangeAccountActivity login = UserScreens.next(ChangeAccountActivity.class);
		((EditText) login.findViewById(R.id.input_account)).setText(user.id);
		((EditText) login.findViewById(R.id.input_password)).setText(user.password);
		login.findViewById(R.id.login).performClick();

		// The session changes from the guest to the typed user only after the server has answered,
		// so this is polled.
		assertTrue(Screens.runUntil(signedInAs(user.id), 15000));
		// The nickname must appear in the side menu's text, which shows the menu picked up the new
		// session and not only SessionManager.
		String menu = UserScreens.menu(main, user.nickname);
		assertTrue(menu, menu.contains(user.nickname));
	}

	/**
	 * The client-side rule is checked first. With only the account filled the button is disabled,
	 * and the four-character "lamp" gets the password-length toast. Only then is a longer, wrong
	 * password sent and refused by the server.
	 */
	@Test
	public void aWrongPasswordShowsTheServersErrorAndAnEmptyOrShortOneIsNotSent() throws Exception {
		// Drops any session left by an earlier test, so the last assertion is about this sign-in
		// only.
		UserScreens.isolate();
		ChangeAccountActivity login = Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get();
		EditText account = (EditText) login.findViewById(R.id.input_account);
		EditText password = (EditText) login.findViewById(R.id.input_password);
		account.setText("reader2");
		assertFalse("no password, no sign-in", login.findViewById(R.id.login).isEnabled());
		password.setText("lamp");
		login.findViewById(R.id.login).performClick();
		// Lets the app run 200 ms so the toast is raised before the latest toast is read.
		UserScreens.idle(200);
		assertEquals(login.getString(R.string.session_message_password_limit_alert), ShadowToast.getTextOfLatestToast());

		password.setText("lantern23");
		login.findViewById(R.id.login).performClick();
		assertTrue(waitForDialog("账号或密码错误"));
		// Passes when no one is signed in or when someone other than reader2 is.
		assertFalse(SessionManager.getCurrentUser() != null && "reader2".equals(SessionManager.getUserId()));
	}

	/** A sign-in that the service refuses with another code shows the sign-in failure, not the session id that came with it. */
	@Test
	public void aRefusalWithASessionIdShowsTheSignInFailure() throws Exception {
		// Makes the server answer this account's sign-in with a canned frame that carries a
		// session id next to a refusal code.
		server.on("Api.ashx", "act", "6011&username=reader9", request -> Reply.frame(new Frame().i(1).begin().act()
				.s("a1b2c3d4e5").s("").s("").s("").s("").i(0).s("").i(0).s("").i(0).s("").i(2).s("").end().formInfo().ok()));
		UserScreens.isolate();
		ChangeAccountActivity login = Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get();
		((EditText) login.findViewById(R.id.input_account)).setText("reader9");
		((EditText) login.findViewById(R.id.input_password)).setText("lantern23");
		// Clears earlier toasts, so the wait below ends only on a toast raised by this click.
		ShadowToast.reset();
		login.findViewById(R.id.login).performClick();
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 15000));
		assertEquals(login.getString(R.string.session_message_loginFail), ShadowToast.getTextOfLatestToast());
	}

	/** A wrong password on the change-account screen leaves the signed-in user signed in. */
	@Test
	public void aWrongPasswordKeepsTheSignedInUser() throws Exception {
		// Starts signed in as reader1 from a saved account. It then tries reader2 with a wrong
		// password on a change-account screen built on its own.
		Data.User user = server.data.users.get("reader1");
		UserScreens.start(user);
		ChangeAccountActivity login = Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get();
		((EditText) login.findViewById(R.id.input_account)).setText("reader2");
		((EditText) login.findViewById(R.id.input_password)).setText("lantern23");
		login.findViewById(R.id.login).performClick();
		assertTrue(waitForDialog("账号或密码错误"));
		// Called once rather than polled, because the refusal dialog is already shown by now.
		assertTrue(signedInAs(user.id).call());
	}

	/** After the login-error dialog of a login-gated action, its button signs in again with the saved account, not as a new guest. */
	@Test
	public void theRetryAfterALoginErrorSignsInWithTheSavedAccount() throws Exception {
		// A new guest whose server password is first-pass, while the device saves second-pass. The
		// automatic sign-in that requireLogin starts therefore fails first.
		Data.User user = server.data.newGuest();
		user.password = "first-pass";
		UserInfo2 saved = new UserInfo2();
		saved.setUserId(user.id);
		saved.setPassword(Crypto.getInstance().encrypt("YOUR_ENCRYPTION_KEY", "second-pass"));
		saved.setFlag(1);
		saved.setAutoLogin(1);
		UserScreens.isolate();
		// Saved after isolate, so SessionManager has no user and requireLogin has to sign in with
		// this saved account.
		LoginUtils.saveAccount(saved, RuntimeEnvironment.getApplication());

		// A one-element array lets the anonymous callback record the id. It stays null until
		// onSessionReady runs.
		final String[] ready = new String[1];
		LoginGate.getInstance().requireLogin(Robolectric.buildActivity(ChangeAccountActivity.class).setup().visible().get(),
				new LoginGate.LoginCallback() {
					@Override
					public void onSessionReady() {
						ready[0] = SessionManager.getUserId();
					}
				});
		assertTrue(waitForDialog("账号或密码错误"));
		user.password = "second-pass"; // changed meanwhile, e.g. on another device
		// The positive button retries the sign-in. The id check below shows it used the saved
		// guest id rather than creating another guest.
		dialogShowing("账号或密码错误").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ready[0] != null;
			}
		}, 15000));
		assertEquals(user.id, ready[0]);
	}
}
