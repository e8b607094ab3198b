/*
 * Robolectric tests of online books, driven by store actions such as ndaction:readonline
 * dispatched from a started CloudReader. The activities the app starts are followed by taking
 * their intents from the shadow and building them. The tests then check the reader's page text,
 * the chapter list's rows, files under the download path, and the shelf's badge. They compare
 * these against the books and users of a BookServer started once for the class. Waits poll
 * Screens.runUntil for up to 20 seconds. next stores its last controller in started so a test can
 * pause that activity. Tests also change server data, and the badge test resets the guide
 * singleton when it ends.
 */
package com.cloud.reader.zone.novelzone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.guide.GuideManager;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.cloud.reader.download.DownloadManagerService;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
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
	/**
	 * Shared by all tests. Its books, chapters, users and purchases are what the assertions
	 * compare against, and tests add purchases and chapters to them.
	 */
	private static BookServer server;
	/** The activity that next() built last. */
	private static ActivityController<? extends Activity> started;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	private static Activity startApp() {
		// Each call builds a new main activity from the launcher intent, and tests call it again
		// to start the app anew.
		return Robolectric.buildActivity(CloudReader.class, Launcher.launchIntent("")).setup().visible().get();
	}

	/** The reader that a store page's "read online" link opens for the book, once it shows a page. */
	private static TextViewerActivity openOnline(Data.Book book) throws Exception {
		return openOnline(startApp(), book);
	}

	private static TextViewerActivity openOnline(Activity main, Data.Book book) throws Exception {
		// as a click on a store page dispatches it
		ActionDispatcher.create(main).dispatchWithParams("ndaction:readonline(" + book.catalogUrl() + ")", null, true);
		// Waits for the reader that the action starts, then for the first chapter's title on its
		// page.
		final TextViewerActivity reader = (TextViewerActivity) next(main, TextViewerActivity.class);
		waitForPage(reader, book.chapters.get(0).title);
		return reader;
	}

	/** The activity of that class that the one given starts (built as Android would). */
	private static Activity next(final Activity from, final Class<? extends Activity> type) throws Exception {
		// A one-element array lets the polling callable hand the matching intent out.
		final Intent[] intent = new Intent[1];
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Takes started intents in order and stops at the first whose component class is
				// exactly type. Subclasses do not match, and intents of other classes taken before
				// it are consumed.
				for (Intent launched = shadowOf(from).getNextStartedActivity(); launched != null && intent[0] == null;
						launched = shadowOf(from).getNextStartedActivity()) {
					intent[0] = type.getName().equals(launched.getComponent().getClassName()) ? launched : null;
				}
				return intent[0] != null;
			}
		}, 20000);
		// The runUntil result is not checked, so a missing intent is reported here instead.
		assertNotNull(type.getSimpleName() + " started", intent[0]);
		// Kept in the static field so a test can pause this activity later.
		started = Robolectric.buildActivity(type, intent[0]).setup().visible();
		return started.get();
	}

	private static PageView page(Activity reader) {
		// The reader's page view is the first child of the page container.
		return (PageView) ((ViewGroup) reader.findViewById(R.id.page_container)).getChildAt(0);
	}

	private static String waitForPage(Activity reader, final String text) throws Exception {
		final PageView page = page(reader);
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The text is returned even if the wait timed out, so callers make their own
				// assertions on it.
				return page.getPageText(200).contains(text);
			}
		}, 20000);
		return page.getPageText(200);
	}

	/** The chapter list that the reader's menu opens. */
	private static ROChapterActivity chapterList(TextViewerActivity reader) throws Exception {
		// Opens the reader's menu and lets the app run 500 ms so the menu window is shown. It then
		// clicks the menu item that starts the chapter list.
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
		// Searches every root view, so views in dialogs and popup menus are found as well as the
		// activity's. The first shown match wins.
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
				// Waits until the adapter exists and the first row starts with the expected
				// chapter name, so rows of an earlier page are not read.
				return view.getAdapter() != null && rows(view).startsWith(first);
			}
		}, 20000);
		return rows(view);
	}

	private static String rows(ListView view) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Rows come from the adapter, not the views on screen, so rows outside the visible
			// area are included. Each line is the name, a space and the state.
			View row = view.getAdapter().getView(i, null, view);
			rows.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.state)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void theChapterListShowsTheServersChaptersTwentyAPageAndAChapterPickedThereReadsOnOnline() throws Exception {
		Data.Book book = server.data.book("10004");
		TextViewerActivity reader = openOnline(book);
		ROChapterActivity list = chapterList(reader);
		String first = rows(list, book.chapters.get(0).title);
		// The first page holds exactly 20 rows, ending with chapter index 19.
		assertEquals(first, 20, first.split("\n").length);
		assertTrue(first, first.contains(book.chapters.get(19).title + " "));
		list.findViewById(R.id.btn_page_next).performClick();
		String second = rows(list, book.chapters.get(20).title);
		// The second page of this book holds only chapter indices 20 and 21, both marked 免费.
		assertEquals(second, book.chapters.get(20).title + " 免费\n" + book.chapters.get(21).title + " 免费\n", second);

		ListView view = (ListView) list.findViewById(R.id.listView);
		// Picks the first row of the second page, which is chapter index 20.
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.isFinishing();
			}
		});
		// the list's result goes back to the reader that asked for it, as Android hands it on
		shadowOf(reader).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The reader then shows the picked chapter and must stay open.
		waitForPage(reader, book.chapters.get(20).title);
		assertFalse(reader.isFinishing());
		// Moving on must show chapter index 21 with the start of its text, not only its title.
		reader.nextChapter();
		String next = waitForPage(reader, book.chapters.get(21).title);
		assertTrue(next, next.contains(book.chapters.get(21).text.substring(0, 10)));
	}

	@Test
	public void theFirstFreeChapterShowsItsTextAndTheReaderFetchesTheNextAndThePrevious() throws Exception {
		Data.Book book = server.data.book("10001");
		TextViewerActivity reader = openOnline(book);
		// openOnline has already waited for the first title, so its text is checked at once.
		assertTrue(page(reader).getPageText(200).contains(book.chapters.get(0).text.substring(0, 10)));
		reader.nextChapter();
		String second = waitForPage(reader, book.chapters.get(1).title);
		assertTrue(second, second.contains(book.chapters.get(1).text.substring(0, 10)));
		// Going back must show the first chapter's title again.
		reader.previousChapter();
		String first = waitForPage(reader, book.chapters.get(0).title);
		assertTrue(first, first.contains(book.chapters.get(0).title));
	}

	/** The dialog shown last, once it shows the text. */
	private static AlertDialog dialog(final String text) throws Exception {
		// Only the latest alert dialog is checked, so an older dialog with the same text still on
		// screen does not count.
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && Launcher.texts(dialog.getWindow().getDecorView()).contains(text);
			}
		}, 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Repeats the check after the wait, because the runUntil result is not asserted.
		assertTrue(text, dialog != null && dialog.isShowing() && Launcher.texts(dialog.getWindow().getDecorView()).contains(text));
		return dialog;
	}

	@Test
	public void aChargedChapterIsOfferedAndTheServerAnswersNotPaidSoItStaysLocked() throws Exception {
		Data.Book book = server.data.book("10002");
		// In this book index 2 is charged, and index 3 is the chapter the user will hold.
		Data.Chapter charged = book.chapters.get(2);
		Data.Chapter held = book.chapters.get(3);
		// a user who holds the last chapter (as only a test can give it) starts signed in
		final Data.User user = server.data.users.get("reader2");
		// The purchase is put straight into the server's record of reader2.
		user.purchased.add(held.id());
		UserInfo2 saved = new UserInfo2();
		saved.setUserId(user.id);
		saved.setToken(user.token);
		saved.setAutoLogin(1);
		// The account is saved before startApp, so the app signs in as reader2 at start.
		LoginUtils.saveAccount(saved, RuntimeEnvironment.getApplication());
		Activity main = startApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return user.id.equals(SessionManager.getUserId());
			}
		});
		ROChapterActivity list = chapterList(openOnline(main, book));
		String rows = rows(list, book.chapters.get(0).title);
		// The held chapter's row reads 已购买, and the charged one shows its price.
		assertTrue(rows, rows.contains(held.title + " 已购买"));
		assertTrue(rows, rows.contains(charged.title + " " + charged.price));

		ListView view = (ListView) list.findViewById(R.id.listView);
		// Picks the charged chapter's row, at position 2.
		view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
		// The payment dialog names the price. After confirming it, the server's not-paid answer
		// must lead to the dialog that offers 充值.
		dialog("需支付 " + charged.price).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("充值");
		// The row still shows the price, and no file was written for the chapter.
		assertTrue(rows(list, book.chapters.get(0).title).contains(charged.title + " " + charged.price));
		assertFalse(chapterFile(charged).exists());
	}

	private static File chapterFile(Data.Chapter chapter) {
		// A chapter's file is download/<book name>/<chapter title>.txt, resolved by PathUtil.
		return new File(PathUtil.resolvePath("/download/" + chapter.book.name + "/" + chapter.title + ".txt"));
	}

	@Test
	public void theBatchDownloadOfTheChapterMenuLeavesTheFreeChapterFilesAndNoChargedOne() throws Exception {
		Data.Book book = server.data.book("10002");
		ROChapterActivity list = chapterList(openOnline(book));
		rows(list, book.chapters.get(0).title);
		// Opens the chapter menu and picks its charge entry. The dialog that lists what is not
		// bought is then confirmed.
		list.findViewById(R.id.right_view2).performClick();
		windowView(R.id.charge).performClick();
		dialog("未购买").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Data.Chapter second = book.chapters.get(1);
		// Waits for the second free chapter's file. The wait's result is not asserted; the file
		// checks below are.
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chapterFile(second).exists();
			}
		}, 20000);
		assertTrue(chapterFile(book.chapters.get(0)).exists() && chapterFile(second).exists());
		// Indices 2 and 3 are charged in this book, so neither file may exist.
		assertFalse(chapterFile(book.chapters.get(2)).exists() || chapterFile(book.chapters.get(3)).exists());
	}

	@Test
	public void downloadingTheFreeChaptersFromTheChapterMenuSavesEachAndTheListMarksThemDownloaded() throws Exception {
		final Data.Book book = server.data.book("10004");
		ROChapterActivity list = chapterList(openOnline(book));
		rows(list, book.chapters.get(0).title);
		list.findViewById(R.id.right_view2).performClick();
		// The free entry downloads every chapter of this book, since all of its chapters are free.
		windowView(R.id.free).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Data.Chapter chapter : book.chapters) {
					if (!chapterFile(chapter).exists()) {
						return false;
					}
				}
				return true;
			}
		});
		final ListView view = (ListView) list.findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until no row reads free any more, so every row on the page shows its new
				// state.
				return !rows(view).contains("免费");
			}
		});
		// Splitting on the downloaded marker gives 20 parts only if all 20 rows end with it. With
		// 20 lines each ending " 已下载\n", split drops the trailing empty part and yields 20.
		assertEquals(rows(view), 20, rows(view).split(" 已下载\n").length);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Same 20-second poll as elsewhere, but a timeout fails the test.
		assertTrue(Screens.runUntil(condition, 20000));
	}

	/** The badge that the shelf shows on the book of that name, or null. */
	private static String badge(View view, String name) {
		// Finds the book's name view, then climbs its parents until one contains a book_tips view.
		// The badge text counts only while that view is shown, and null is returned otherwise.
		if (view.getId() == R.id.book_name && name.equals(((TextView) view).getText().toString())) {
			for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
				TextView tips = (TextView) item.findViewById(R.id.book_tips);
				if (tips != null) {
					return tips.isShown() ? tips.getText().toString() : null;
				}
			}
		}
		// Otherwise searches the children depth first, and the first non-null badge wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String badge = badge(((ViewGroup) view).getChildAt(i), name);
			if (badge != null) {
				return badge;
			}
		}
		return null;
	}

	@Test
	public void addingAnOnlineBookToTheShelfFetchesItThroughTheDownloadService() throws Exception {
		// Android starts the download service that the app binds to
		Application app = RuntimeEnvironment.getApplication();
		// The app's bind to DownloadManagerService receives the binder of an instance created
		// here, so the bind reaches a running service under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadManagerService.class),
				Robolectric.buildService(DownloadManagerService.class).create().get().onBind(null));
		Activity main = startApp();
		final Data.Book book = server.data.book("10003");
		// The book name is URL-encoded inside the action's parameters, ahead of the download URL
		// and a comma.
		ActionDispatcher.create(main).dispatchWithParams("ndaction:addshelfbook(" + URLEncoder.encode(book.name, "UTF-8") + ","
				+ book.downloadUrl() + ")", null, true);
		final File file = new File(PathUtil.getRootDir(), book.name + ".txt");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends on a toast that names the book, and the file is read only after
				// it.
				return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(book.name);
			}
		});
		// The downloaded file must hold the second chapter's text in full.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(book.chapters.get(1).text));
		// A new start must find the downloaded file on the shelf.
		startApp();
		assertTrue(BookShelf.containsItem(file.getAbsolutePath()));
	}

	@Test
	public void aNewerChapterOnTheServerPutsTheUpdateBadgeOnTheShelfBook() throws Exception {
		Data.Book book = server.data.book("10003");
		// past the first start's guide, the shelf checks its online books for new chapters
		Activity main = startApp();
		// The first start shows ShelfGuideActivity. It is built, then paused through the stored
		// controller.
		next(main, ShelfGuideActivity.class);
		started.pause();
		try {
			// read from a store page, the online book goes on the shelf and into the reading history
			openOnline(main, book);
			// The shelf entry of an online book is a .cro file named after the book in the root
			// directory.
			final File shelfBook = new File(PathUtil.getRootDir(), book.name + ".cro");
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shelfBook.exists();
				}
			});
			// started now holds the reader that openOnline built, so this pauses the reader before
			// the next start.
			started.pause();
			// Adds a chapter numbered one past the current count on the server. For example, a
			// book of five chapters gets 第6章.
			book.addChapter("第" + (book.chapters.size() + 1) + "章 新的航线", "飞船掉头，朝着一颗从没见过的蓝色星星飞去。", 0);

			final Activity shelf = startApp();
			final String name = book.name;
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// One new chapter must show a badge of 1.
					return "1".equals(badge(shelf.getWindow().getDecorView(), name));
				}
			});
		} finally {
			// the guide's state is kept for the process: the next app of the tests starts anew
			Field guide = GuideManager.class.getDeclaredField("instance");
			guide.setAccessible(true);
			guide.set(null, null);
		}
	}

	@Test
	public void aChapterWithoutAFileOfTheServiceIsAskedOfThePartnerSdkWhichIsSignedOutAndGivesNothing() throws Exception {
		// A chapter built by hand for a book id with no file from the service. loadContent must
		// return code -9 and leave no file at the path.
		ChapterItem chapter = new ChapterItem();
		chapter.setBookId("10001001");
		chapter.setChapterId("1");
		String path = "/download/partner/1.txt";
		assertEquals(-9, LoaderFacade.loadContent(chapter, "", path).getCode());
		assertFalse(new File(PathUtil.resolvePath(path)).exists());
	}
}
