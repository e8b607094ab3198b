package com.cloud.reader.zone.novelzone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online books as the store opens them (ndaction:readonline), against the replacement book service. */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadingTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/** The reader that a store page's "read online" link opens for the book, once it shows a page. */
	private static TextViewerActivity openOnline(Data.Book book) throws Exception {
		Activity main = Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")).setup().visible().get();
		ActionDispatcher.create(main).dispatch("ndaction:readonline(" + book.catalogUrl() + ")", false);
		final TextViewerActivity reader = (TextViewerActivity) next(main, TextViewerActivity.class);
		waitForPage(reader, book.chapters.get(0).title);
		return reader;
	}

	/** The activity that the one given started last (built as Android would), of the expected class. */
	private static Activity next(Activity from, Class<? extends Activity> type) throws Exception {
		Intent intent = null;
		for (Intent started = shadowOf(from).getNextStartedActivity(); started != null; started = shadowOf(from).getNextStartedActivity()) {
			if (type.getName().equals(started.getComponent().getClassName())) {
				intent = started;
			}
		}
		assertNotNull(type.getSimpleName() + " started", intent);
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	private static PageView page(Activity reader) {
		return (PageView) ((ViewGroup) reader.findViewById(R.id.page_container)).getChildAt(0);
	}

	private static String waitForPage(Activity reader, final String text) throws Exception {
		final PageView page = page(reader);
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.getPageText(200).contains(text);
			}
		}, 20000);
		return page.getPageText(200);
	}

	/** The chapter list that the reader's menu opens. */
	private static ROChapterActivity chapterList(TextViewerActivity reader) throws Exception {
		reader.onMenuRequested();
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 500);
		windowView(R.id.text_menu_item_2).performClick();
		return (ROChapterActivity) next(reader, ROChapterActivity.class);
	}

	/** A view of any window shown (dialogs, menus). */
	private static View windowView(int id) {
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no view " + id + " shown");
	}

	/** The rows of the chapter list's page, as its list draws them: name and state. */
	private static String rows(final ROChapterActivity list, final String first) throws Exception {
		final ListView view = (ListView) list.findViewById(R.id.listView);
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getAdapter() != null && rows(view).startsWith(first);
			}
		}, 20000);
		return rows(view);
	}

	private static String rows(ListView view) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			rows.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.state)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void theChapterListShowsTheServersChaptersTwentyAPageWithPaging() throws Exception {
		Data.Book book = server.data.book("10004");
		ROChapterActivity list = chapterList(openOnline(book));
		String first = rows(list, book.chapters.get(0).title);
		assertEquals(first, 20, first.split("\n").length);
		assertTrue(first, first.contains(book.chapters.get(19).title + " "));
		list.findViewById(R.id.btn_page_next).performClick();
		String second = rows(list, book.chapters.get(20).title);
		assertEquals(second, book.chapters.get(20).title + " 免费\n" + book.chapters.get(21).title + " 免费\n", second);
	}

	@Test
	public void theFirstFreeChapterShowsItsTextAndTheReaderFetchesTheNextAndThePrevious() throws Exception {
		Data.Book book = server.data.book("10001");
		TextViewerActivity reader = openOnline(book);
		assertTrue(page(reader).getPageText(200).contains(book.chapters.get(0).text.substring(0, 10)));
		reader.nextChapter();
		String second = waitForPage(reader, book.chapters.get(1).title);
		assertTrue(second, second.contains(book.chapters.get(1).text.substring(0, 10)));
		reader.previousChapter();
		String first = waitForPage(reader, book.chapters.get(0).title);
		assertTrue(first, first.contains(book.chapters.get(0).title));
	}
}
