package com.cloud.reader.bookshop;

import android.app.Activity;
import android.widget.TextView;

import com.cloud.reader.Screens;
import com.cloud.reader.zone.session.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookPageTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	@Test
	public void aBookOpenedFromTheStoreShowsItsPageAndTakesAFavouriteAndALike() throws Exception {
		Activity main = Clicks.start(1);
		Data.Book book = server.data.books.get(0);
		Clicks.tap(main, book.name);
		Activity page = Clicks.next(main);
		String texts = Screens.waitForText(page, "作者：" + book.author, 10000);
		assertTrue(texts, texts.contains(book.category));

		Clicks.tap(page, "加入收藏");
		texts = Screens.waitForText(page, "取消收藏", 10000);
		assertTrue(texts, texts.contains("取消收藏"));
		assertTrue(server.data.favourites.get(SessionManager.getUserId()).contains(book.id));

		TextView like = page.findViewById(com.obnoren.shop.R.id.praise);
		int likes = Integer.parseInt(like.getText().toString().split(" ")[0]);
		like.performClick();
		String liked = (likes + 1) + " 朵鲜花";
		texts = Screens.waitForText(page, liked, 10000);
		assertTrue(texts, texts.contains(liked));
	}
}
