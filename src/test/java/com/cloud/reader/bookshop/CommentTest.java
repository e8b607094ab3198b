package com.cloud.reader.bookshop;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.cloud.reader.common.widget.slidingmenu.SlidingMenu;
import com.cloud.reader.zone.session.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/** The page of a book, opened from the store tab. */
	private static Activity bookPage(Activity main, Data.Book book) throws Exception {
		Clicks.tap(main, book.name);
		Activity page = Clicks.next(main);
		Screens.waitForText(page, "作者：" + book.author, 10000);
		return page;
	}

	@Test
	public void aCommentPostedOnABookComesBackOnItsPageAndAmongTheUsersComments() throws Exception {
		Activity main = Clicks.start(1);
		Data.Book book = server.data.books.get(1);
		Activity page = bookPage(main, book);
		Clicks.tap(page, "写书评");
		final Activity write = Clicks.next(page);
		final String comment = "灯塔的光照亮了夜航 " + System.nanoTime();
		((EditText) write.findViewById(R.id.editText_title)).setText(comment);
		write.findViewById(R.id.send).performClick();
		assertTrue("the comment is sent", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return write.isFinishing();
			}
		}, 10000));
		page.finish();

		final Activity again = bookPage(main, book);
		final RecyclerView list = again.findViewById(com.obnoren.shop.R.id.shop_recyclerview);
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.scrollBy(0, 500);
				return Screens.texts(again).contains(comment);
			}
		}, 10000);
		String texts = Screens.texts(again);
		assertTrue(texts, texts.contains(comment + "\n"));
		assertTrue(texts, texts.contains(SessionManager.getCurrentUser().getNickname()));

		((SlidingMenu) main.findViewById(R.id.sliding_menu)).showMenu(false);
		Clicks.tap(main, "我的书评");
		Activity mine = Clicks.next(main);
		texts = Screens.waitForText(mine, comment, 10000);
		assertTrue(texts, texts.contains(comment));
		assertTrue(texts, texts.contains("《" + book.name + "》"));
	}

	@Test
	public void spendingCoinsOnARewardIsRefusedAsUnpaid() throws Exception {
		Activity main = Clicks.start(1);
		Data.Book book = server.data.books.get(2);
		Activity page = bookPage(main, book);
		Clicks.tap(page, "打赏");
		Activity reward = Clicks.next(page);
		Data.User user = server.data.users.get(SessionManager.getUserId());
		float coins = user.coins;
		assertTrue(Screens.waitForText(reward, "余额：", 10000).contains((int) coins + "\n"));

		Clicks.tap(reward, "50");
		reward.findViewById(R.id.send).performClick();
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000);
		assertEquals("支付未完成，未扣除书币", ShadowToast.getTextOfLatestToast());
		assertEquals(coins, user.coins, 0);
	}
}
