/*
 * Drives the store's search screen from end to end. It opens the shop from the main screen and
 * then search from the hint, and checks that an empty keyword is refused with a toast. It types
 * the first two characters of a server book's name, runs the search and waits for that book's
 * intro. Clearing the input must then show the keyword in the history. Reopening search must list
 * it first, and clearing the history removes it.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.widget.EditText;

import com.obnoren.shop.R;
import com.cloud.reader.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends ScreenTest {
	@Test
	public void aSearchRefusesNoKeywordFindsABookKeepsTheKeywordAndShowsItWhenSearchOpensAgain() throws Exception {
		Activity main = start(1);
		main.findViewById(com.toutiao.reader.R.id.shop_menu).performClick();
		Activity page = next(main);
		Screens.waitForText(page, "热门搜索", 10000);
		page.findViewById(R.id.search_hint).performClick();
		Activity search = next(page);
		Data.Book book = server.data.books.get(1);
		// The search screen opens on hot searches, and the test waits until book 1's name is among
		// them.
		assertTrue(Screens.waitForText(search, book.name, 10000).contains("热门搜索"));

		search.findViewById(R.id.search).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

		EditText input = search.findViewById(R.id.input);
		// The keyword is the first two characters of book 1's name, and the history checks later
		// look for this same string.
		String keyword = book.name.substring(0, 2);
		input.setText(keyword);
		// Typing alone is expected to bring up the book, so the test waits for its author before
		// pressing search.
		Screens.waitForText(search, book.author, 5000);
		search.findViewById(R.id.search).performClick();
		String texts = Screens.waitForText(search, book.intro, 10000);
		assertTrue(texts, texts.contains(book.intro));

		input.setText("");
		texts = Screens.waitForText(search, "清除搜索历史", 5000);
		assertTrue(texts, texts.contains(keyword));
		search.finish();

		page.findViewById(R.id.search_hint).performClick();
		Activity again = next(page);
		texts = Screens.waitForText(again, "清除搜索历史", 10000);
		// On a fresh search screen the history comes first: the title line, an embedded-object
		// placeholder line, then the keyword as the newest entry.
		assertTrue(texts, texts.startsWith("搜索\n￼\n" + keyword + "\n"));
		tap(again, "清除搜索历史");
		texts = Screens.waitForText(again, "热门搜索", 5000);
		// The trailing newline matches the keyword only at the end of a line, because hot searches
		// still show the book whose name begins with it.
		assertFalse(texts, texts.contains(keyword + "\n"));
	}
}
