/*
 * Checks how the store tab fails, retries and pages. The HTTP proxy is pointed at a closed port so
 * that the first load fails and offers a retry, and then the proxy is restored. After the retry
 * every server book name must appear, but the last book's author must not yet be shown. Scrolling
 * until that author appears proves the next page was fetched.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.cloud.reader.Screens;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import server.Data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoreTabTest extends ScreenTest {
	@Test
	public void theStoreTabRetriesAfterAFailedLoadListsTheServersBooksAndLoadsTheNextPageOnScroll() throws Exception {
		final Activity main = start(0);
		String proxyPort = System.getProperty("http.proxyPort");
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// requests through that proxy are refused and the load fails.
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		String texts;
		try {
			tab(main, 1);
			texts = Screens.waitForText(main, "重试", 10000);
		} finally {
			// Restored in finally so that a timed-out wait cannot leave later requests pointed at
			// the dead port.
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertTrue(texts, texts.contains("加载失败"));

		tap(main, "重试");
		final Data.Book last = server.data.books.get(server.data.books.size() - 1);
		texts = Screens.waitForText(main, server.data.books.get(0).author, 10000);
		for (Data.Book book : server.data.books) {
			assertTrue(texts, texts.contains(book.name));
		}
		assertFalse("one page of rows before scrolling:\n" + texts, texts.contains(last.author));

		final RecyclerView list = main.findViewById(com.obnoren.shop.R.id.shop_recyclerview);
		// Scrolls down 1000 pixels on each poll until the last book's author is rendered, for up
		// to 10 seconds.
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.scrollBy(0, 1000);
				return Screens.texts(main).contains(last.author);
			}
		}, 10000);
		texts = Screens.texts(main);
		assertTrue("the next page after scrolling:\n" + texts, texts.contains(last.author));
	}
}
