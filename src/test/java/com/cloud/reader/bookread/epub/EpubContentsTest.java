/*
 * Builds a two-chapter EPUB by hand, opens it in the text reader, and goes through the reading
 * menu's contents entry to the chapter list screen. It then picks the second chapter and checks
 * that the reader reopens on that chapter's text. The zip holds only a container.xml that points
 * at the package file, and a spine that orders item a before item b. The list screen and the
 * reader were built separately, so the list's result is handed back to the reader by hand with
 * receiveResult. The activity the reader then starts is brought up through Launcher.
 */
package com.cloud.reader.bookread.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.layout.PageView;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpubContentsTest {

	@Test
	public void theReadersContentsListTheChaptersOfAnEpubAndJumpToOne() throws Exception {
		File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book));
		entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>");
		entry(zip, "book.opf", "<package><metadata/><manifest>"
				+ "<item id=\"a\" href=\"a.html\"/><item id=\"b\" href=\"b.html\"/></manifest>"
				+ "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
		entry(zip, "a.html", "<html><body><p>The first chapter.</p></body></html>");
		entry(zip, "b.html", "<html><body><p>The second chapter.</p></body></html>");
		zip.close();
		Activity reader = Launcher.launch(Launcher.launchIntent(book.getPath()));

		// 目录 in the reading menu, a window of its own
		((TextViewerActivity) reader).onMenuRequested();
		idle(500);
		// The menu is added as a window of its own, so it is the last view the shadow window
		// manager holds, and the contents item is looked up there.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(reader.getSystemService(Context.WINDOW_SERVICE))).getViews();
		windows.get(windows.size() - 1).findViewById(R.id.text_menu_item_2).performClick();
		Intent asked = shadowOf(reader).getNextStartedActivity();
		assertEquals(EpubInfoActivity.class.getName(), asked.getComponent().getClassName());

		Activity contents = Robolectric.buildActivity(EpubInfoActivity.class, asked).setup().get();
		ListView list = contents.findViewById(R.id.listView);
		// The adapter is set some time after setup. This loop runs the looper and sleeps until an
		// adapter exists or 10 s pass; if none ever came, the next assert fails on a null adapter.
		for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null && System.currentTimeMillis() < end; ) {
			idle(50);
			Thread.sleep(20);
		}
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 must be the second spine entry, which is shown as b.
		assertEquals("b", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
		// Clicking row 1 (position and id both 1) must set a result and finish the list screen.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(contents.isFinishing());

		shadowOf(reader).receiveResult(asked, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
		Activity chapter = Launcher.launch(shadowOf(reader).getNextStartedActivity());
		PageView page = (PageView) ((ViewGroup) chapter.findViewById(R.id.page_container)).getChildAt(0);
		// The page text also serves as the failure message, so a wrong page shows what it held.
		assertTrue(page.getPageText(100), page.getPageText(100).contains("The second chapter."));
	}

	/**
	 * Writes one entry with the text's UTF-8 bytes and closes it, so the next call can start a
	 * fresh entry.
	 */
	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/**
	 * Advances the main looper's clock by millis and runs the tasks that fall due in that span,
	 * with no real sleep.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
