/*
 * Drives a store book's page through three flows against the local book service. A posted review
 * must reappear when the page is opened again, and two payments, a reward and a monthly ticket,
 * must be refused as unpaid. For the payments, the helper makes the screen the top task so the app
 * shows its waiting overlay, then expects the refusal toast and the overlay to clear. The reward
 * test also records every user's coin balance beforehand and checks that none of them changed.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.toutiao.reader.R;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentTest extends ScreenTest {
	@Test
	public void aCommentPostedOnABookComesBackOnItsPage() throws Exception {
		Activity main = start(1);
		Data.Book book = server.data.books.get(1);
		Activity page = bookPage(main, book);
		tap(page, "写书评");
		final Activity write = next(page);
		final String comment = "灯塔的光照亮了夜航 " + System.nanoTime();
		((EditText) write.findViewById(R.id.editText_title)).setText(comment);
		write.findViewById(R.id.send).performClick();
		assertTrue("the comment is sent", closes(write));
		// The old page is closed before the same book is opened again.
		page.finish();

		final Activity again = bookPage(main, book);
		final RecyclerView list = again.findViewById(com.obnoren.shop.R.id.shop_recyclerview);
		// Each check scrolls the list 500 px further, because the comment may lie below what is
		// laid out; the checks run for up to 10 s.
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.scrollBy(0, 500);
				return Screens.texts(again).contains(comment);
			}
		}, 10000);
		String texts = Screens.texts(again);
		// Expects a line break right after the comment in the screen's texts, so the comment must
		// end a line and not just appear inside a longer text.
		assertTrue(texts, texts.contains(comment + "\n"));
	}

	@Test
	public void spendingCoinsOnARewardIsRefusedAsUnpaid() throws Exception {
		Activity main = start(1);
		Data.Book book = server.data.books.get(2);
		Activity page = bookPage(main, book);
		tap(page, "打赏");
		Activity reward = next(page);
		// Balances are recorded by user id before the tap, so any coins taken by the refused
		// payment would show up as a difference.
		Map<String, Float> balances = new HashMap<String, Float>();
		for (Data.User user : server.data.users.values()) {
			balances.put(user.id, user.coins);
		}
		assertTrue(Screens.waitForText(reward, "余额：", 10000).contains("余额："));

		tap(reward, "50");
		sendIsRefusedAsUnpaid(reward);
		for (Map.Entry<String, Float> balance : balances.entrySet()) {
			// A delta of 0 demands equal floats, and the user id serves as the failure message.
			assertEquals(balance.getKey(), balance.getValue(), server.data.users.get(balance.getKey()).coins, 0);
		}
		assertTrue("the waiting state ends", waitingEnds(reward));
	}

	@Test
	public void aMonthlyTicketRefusedAsUnpaidEndsTheWaiting() throws Exception {
		Activity main = start(1);
		Activity page = bookPage(main, server.data.books.get(2));
		tap(page, "月票");
		final Activity ticket = next(page);
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ticket.findViewById(R.id.send).isShown();
			}
		}, 10000));
		sendIsRefusedAsUnpaid(ticket);
		assertTrue("the waiting state ends", waitingEnds(ticket));
	}

	/**
	 * Sends the screen's payment with the screen as the phone's top task (the app is in the foreground, where it shows
	 * its waiting overlay): the overlay shows, and the server's refusal comes as a toast.
	 */
	private static void sendIsRefusedAsUnpaid(Activity screen) throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen.getComponentName();
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		screen.findViewById(R.id.send).performClick();
		// The overlay must already be showing straight after the click, before the looper runs.
		assertTrue(((BaseActivity) screen).isWaiting());
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000);
		assertEquals("支付未完成，未扣除书币", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns true once the overlay clears within 5 s and false on a timeout; the callers assert
	 * on the result.
	 */
	private static boolean waitingEnds(final Activity screen) throws Exception {
		return Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !((BaseActivity) screen).isWaiting();
			}
		}, 5000);
	}
}
