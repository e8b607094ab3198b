/*
 * Edits a signed-in account through the account card and checks that each change reaches the test
 * server's user record. The password test first enters a wrong old password, expecting an error
 * toast and no change, then the right one, expecting success. The nickname test saves a name
 * containing a space and waits for the edit screen to finish. The avatar test picks the gallery
 * entry and answers the pick and crop requests with a red 200×200 bitmap. It then waits until the
 * side menu's head-image URL carries a version derived from the stored bytes, which must begin
 * with the JPEG marker.
 */
package com.cloud.reader.zone.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountEditTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/**
	 * The account card's rows live in this list, which both clickRow and the avatar click go
	 * through.
	 */
	private static ListView rows(Activity card) {
		return (ListView) card.findViewById(R.id.listView);
	}

	/**
	 * Requires the whole toast text to match, not just a prefix.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	@Test
	public void thePasswordChangesOnTheServerOnlyWithTheRightOldOne() throws Exception {
		Data.User user = server.data.newGuest();
		// Set on the server record before start, so the test knows which old password is right.
		user.password = "old-pass1";
		UserCardActivity card = UserScreens.accountCard(UserScreens.start(user));
		UserScreens.clickRow(rows(card), "修改密码");
		EditPasswordActivity edit = UserScreens.next(EditPasswordActivity.class);
		((EditText) edit.findViewById(R.id.input_old_pwd)).setText("old-pass2");
		((EditText) edit.findViewById(R.id.input_new_pwd)).setText("new-pass1");
		edit.findViewById(R.id.login).performClick();
		assertTrue(Screens.runUntil(toast("原密码错误"), 15000));
		// The refused change must leave the server's record untouched.
		assertEquals("old-pass1", user.password);

		((EditText) edit.findViewById(R.id.input_old_pwd)).setText("old-pass1");
		// Only the old-password field was corrected, and the new field still holds new-pass1.
		edit.findViewById(R.id.login).performClick();
		assertTrue(Screens.runUntil(toast("密码修改成功"), 15000));
		assertEquals("new-pass1", user.password);
	}

	@Test
	public void aNicknameWithASpaceReachesTheServerIntact() throws Exception {
		CloudReader main = UserScreens.start(null);
		Data.User user = server.data.users.get(SessionManager.getUserId());
		UserScreens.clickRow(rows(UserScreens.accountCard(main)), "昵称");
		EditNameActivity edit = UserScreens.next(EditNameActivity.class);
		((EditText) edit.findViewById(R.id.input_nickname)).setText("书虫 小林");
		edit.findViewById(R.id.login).performClick();
		// The edit screen finishing is taken as the sign that the save returned, and only then is
		// the server's nickname compared.
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		}, 15000));
		assertEquals("书虫 小林", user.nickname);
	}

	@Test
	public void aPictureFromTheGalleryIsKeptByTheServerAndShownInTheSideMenu() throws Exception {
		CloudReader main = UserScreens.start(null);
		final Data.User user = server.data.users.get(SessionManager.getUserId());
		UserCardActivity card = UserScreens.accountCard(main);
		rows(card).getChildAt(0).findViewById(R.id.avatar).performClick();
		ListView items = UserScreens.list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		items.performItemClick(items.getChildAt(1), 1, 1); // the gallery

		ShadowActivity shadow = shadowOf(card);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick is answered with a media URI, and the card is expected to follow with a crop
		// request, which is answered with the bitmap as "data".
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));

		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return user.avatar != null && PersonalDataHolder.getInstance().getPersonalData() != null
						&& PersonalDataHolder.getInstance().getPersonalData().userHeadImgUrl.endsWith("?v=" + Arrays.hashCode(user.avatar));
			}
		}, 20000));
		assertEquals((byte) 0xFF, user.avatar[0]); // a JPEG
		assertEquals((byte) 0xD8, user.avatar[1]);
	}
}
