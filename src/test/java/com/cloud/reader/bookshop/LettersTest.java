/*
 * Tests the letters screens against a local book service that is started once for the whole class.
 * One test opens a conversation from the side menu and sends a reply; two others check how paging
 * failures are handled. Each paging test makes the service answer pages 2 and 3 of one query with
 * a 503 and records the page numbers asked for, then expects page 2 to be asked for twice, meaning
 * that a failure does not advance the page. Extra letters are put at the front of the service's
 * list so that more than one page is needed, and the list is cut back to its earlier content
 * afterwards because the tests share the service.
 */
package com.cloud.reader.bookshop;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.usergrade.SmsDetailActivity;
import com.cloud.reader.zone.account.UserScreens;
import com.cloud.reader.zone.personal.SmsDbHelper;
import com.obnoren.protocol.binary.NdMessageData;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.BookServer;
import server.Data;
import server.Reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LettersTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/**
	 * The side menu's "我的消息" opens the book-chat tab's letters ("私信"); reading a conversation with unread letters
	 * keeps the letters of other conversations that the phone holds; a reply sent there is listed by the server.
	 */
	@Test
	public void theLettersListOpensAConversationWhoseReplyIsThenListed() throws Exception {
		// A letter to another party is stored on the phone first, so the test can check that
		// reading this conversation leaves it in place.
		final Data.User user = server.data.users.get("reader1");
		Data.User partner = server.data.users.get("reader2");
		NdMessageData.Entry held = new NdMessageData.Entry();
		held.sendId = user.id;
		held.recId = "10086";
		held.content = "早先寄出的一封信";
		held.sendTime = System.currentTimeMillis();
		held.flag = 2;
		new SmsDbHelper().insertEntry(held);
		CloudReader main = UserScreens.start(user);
		UserScreens.menu(main, user.nickname);
		UserScreens.idle(1100);
		main.findViewById(R.id.msg_layout).performClick();
		assertTrue(Screens.waitForText(main, partner.nickname, 15000).contains(partner.nickname));
		UserScreens.click(main, partner.nickname);
		SmsDetailActivity chat = UserScreens.next(SmsDetailActivity.class);
		assertTrue(Screens.waitForText(chat, "周末读完", 15000).contains("结尾怎么样"));
		// Polls for 5 s for the stored letter to disappear; a false result means it stayed the
		// whole time.
		assertFalse("the phone's other letters are kept", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new SmsDbHelper().queryMessages(user.id, "10086", 2) == null;
			}
		}, 5000));

		// The service's letter count is taken before sending, so exactly one new letter shows that
		// the reply arrived.
		final int letters = server.data.letters.size();
		String reply = "结尾很动人 " + System.nanoTime();
		((EditText) chat.findViewById(R.id.sms_edit)).setText(reply);
		chat.findViewById(R.id.panel_bottom).findViewById(R.id.btn_send).performClick();
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.data.letters.size() == letters + 1;
			}
		}, 15000));
		// Closing the chat returns to the letters list, which must then show the reply.
		chat.finish();
		assertTrue(Screens.waitForText(main, reply, 15000).contains(reply));
	}

	/** An older page that does not arrive ends the wait, and the next "load old" asks for the same page. */
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void anOlderPageThatFailsIsAskedForAgain() throws Exception {
		Data.User user = server.data.users.get("reader1");
		Data.User partner = server.data.users.get("reader2");
		// A copy of the list is kept so that retainAll at the end can drop the added letters.
		List<Object> before = new ArrayList<Object>(server.data.letters);
		// Adds 60 letters, numbered 10 to 69, from the partner to the user, each one put at the
		// front of the list.
		for (int i = 10; i < 70; i++) {
			((List) server.data.letters).add(0, letter("old" + i, partner.id, user.id, "2024-04-01 10:00:" + i, "旧信 " + i));
		}
		final List<String> asked = new CopyOnWriteArrayList<String>();
		for (String page : new String[] {"2", "3"}) {
			// Each handler matches a qt value that carries a pi of 2 or 3. It records the pi asked
			// for and answers with a 503 and an empty body.
			server.on("AccountInfoService.aspx", "qt", "1014&pi=" + page, request -> {
				asked.add(request.param("pi"));
				return new Reply(503, "text/plain", new byte[0]);
			});
		}
		CloudReader main = UserScreens.start(user);
		UserScreens.menu(main, user.nickname);
		UserScreens.idle(1100);
		main.findViewById(R.id.msg_layout).performClick();
		Screens.waitForText(main, partner.nickname, 15000);
		UserScreens.click(main, partner.nickname);
		final SmsDetailActivity chat = UserScreens.next(SmsDetailActivity.class);
		Screens.waitForText(chat, "结尾怎么样", 15000);
		// the chat is the phone's top task, where the app shows its waiting overlay
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = chat.getComponentName();
		shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		// The test taps load old twice. Each tap must raise the waiting overlay, end with the
		// network error toast, and clear the overlay. Toasts are reset first so that the wait sees
		// only this tap's toast.
		for (int tap = 0; tap < 2; tap++) {
			ShadowToast.reset();
			chat.findViewById(R.id.load_old).performClick();
			assertTrue(chat.isWaiting());
			Screens.runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			}, 10000);
			assertEquals(chat.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
			assertFalse("the wait ends with the error", chat.isWaiting());
		}
		// Both taps asked for page 2, so the failed page was not counted as loaded.
		assertEquals(Arrays.asList("2", "2"), asked);
		// Removes the added letters by keeping only the ones present before.
		server.data.letters.retainAll(before);
	}

	/** A next page of conversations that fails is asked for again on the next scroll, not skipped. */
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void aNextPageOfConversationsThatFailsIsAskedForAgain() throws Exception {
		Data.User user = server.data.users.get("reader1");
		List<Object> before = new ArrayList<Object>(server.data.letters);
		// Adds 45 conversations, each from its own sender pen10 to pen54, which pushes the
		// conversation list past one page.
		for (int i = 10; i < 55; i++) {
			((List) server.data.letters).add(0, letter("pen" + i, "pen" + i, user.id, "2024-04-01 10:00:" + i, "来信 " + i));
		}
		final List<String> asked = new CopyOnWriteArrayList<String>();
		for (String page : new String[] {"2", "3"}) {
			server.on("AccountInfoService.aspx", "qt", "1013&pi=" + page, request -> {
				asked.add(request.param("pi"));
				return new Reply(503, "text/plain", new byte[0]);
			});
		}
		try {
			CloudReader main = UserScreens.start(user);
			UserScreens.menu(main, user.nickname);
			UserScreens.idle(1100);
			main.findViewById(R.id.msg_layout).performClick();
			Screens.waitForText(main, server.data.users.get("reader2").nickname, 15000);
			final ListView conversations = (ListView) main.findViewById(R.id.lv_more);
			View parent = conversations;
			// Climbs from the list up to the enclosing MultipleRefreshLayout, whose error state
			// marks a failed page.
			while (!(parent instanceof MultipleRefreshLayout)) {
				parent = (View) parent.getParent();
			}
			final MultipleRefreshLayout refresh = (MultipleRefreshLayout) parent;
			// scrolled to the end, once before the failure and once after it
			for (final int ask : new int[] {1, 2}) {
				Screens.runUntil(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						if (asked.size() < ask) {
							conversations.setSelection(conversations.getCount() - 2);
						}
						return asked.size() >= ask && refresh.isErrorShown();
					}
				}, 15000);
			}
			// The first two requests must both be for page 2. The subList is capped at the log's
			// size, so a shorter log fails the equality check instead of throwing.
			assertEquals(Arrays.asList("2", "2"), asked.subList(0, Math.min(2, asked.size())));
		} finally {
			// This runs even if the test fails, so the shared service gets back its earlier
			// letters.
			server.data.letters.retainAll(before);
		}
	}

	/** A letter of the replacement service (its class is the service's own). */
	private static Object letter(String id, String from, String to, String time, String text) throws Exception {
		// Looks up the service's nested letter class by name, takes its five-string constructor,
		// and opens it with setAccessible so the test can build letters of the type the service's
		// list holds.
		Constructor<?> letter = Class.forName("server.MessageService$Letter").getDeclaredConstructor(
				String.class, String.class, String.class, String.class, String.class);
		letter.setAccessible(true);
		return letter.newInstance(id, from, to, time, text);
	}
}
