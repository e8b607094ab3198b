/*
 * Opens a store book's page from the store tab and checks that its category is shown, then adds
 * the book to favourites and gives it a like. The favourite is checked in the server's data across
 * every user, since the test does not fix which account is signed in. The like count is read from
 * the label and must rise by exactly one.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.widget.TextView;

import com.cloud.reader.Screens;

import org.junit.Test;

import java.util.Set;

import server.Data;

import static org.junit.Assert.assertTrue;

public class BookPageTest extends ScreenTest {
	@Test
	public void aBookOpenedFromTheStoreShowsItsPageAndTakesAFavouriteAndALike() throws Exception {
		Activity main = start(1);
		Data.Book book = server.data.books.get(0);
		Activity page = bookPage(main, book);
		assertTrue(Screens.texts(page).contains(book.category));

		tap(page, "加入收藏");
		String texts = Screens.waitForText(page, "取消收藏", 10000);
		assertTrue(texts, texts.contains("取消收藏"));
		boolean kept = false;
		for (Set<String> favourites : server.data.favourites.values()) {
			kept |= favourites.contains(book.id);
		}
		assertTrue("the server keeps the favourite", kept);

		TextView like = page.findViewById(com.obnoren.shop.R.id.praise);
		// The label starts with the count and a space: for a text such as 12 followed by a word,
		// the split gives 12, and 13 is then expected.
		int likes = Integer.parseInt(like.getText().toString().split(" ")[0]);
		like.performClick();
		String liked = (likes + 1) + " 朵鲜花";
		texts = Screens.waitForText(page, liked, 10000);
		assertTrue(texts, texts.contains(liked));
	}
}
