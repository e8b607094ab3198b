/*
 * Starts the app as a launcher would under Robolectric and follows its first run: the manifest's
 * application class and launcher activity, the first-run guide started once the shelf has loaded,
 * the built-in book on the shelf, and the overflow menu opening a file browser that lists the
 * storage. A second test long-presses a book in the shelf list and expects a delete prompt instead
 * of the book opening. Shared storage points at a temporary folder for the whole class.
 */
package com.cloud.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.browser.filebrowser.FileBrowserActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.obnoren.shelf.ShelfPreferences;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.DeviceStorage;
import com.toutiao.reader.launcher.Launcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The launcher's phone: its shared storage mounted (here on a folder of this test) before the app starts. */
	@BeforeClass
	public static void mountStorage() throws Exception {
		// Set once before any test, so the launcher finds the storage on this folder from the
		// app's first start.
		System.setProperty(DeviceStorage.PROPERTY, Files.createTempDirectory("sdcard").toString());
	}

	@AfterClass
	public static void unmountStorage() {
		// Cleared so test classes run later in the same JVM do not see this folder.
		System.clearProperty(DeviceStorage.PROPERTY);
	}

	@Test
	public void theAppStartsFromItsManifestAndShowsTheFirstRunGuide() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationInit);
		// The application object already exists here, so these static values are expected to be
		// set during its start.
		assertEquals("official", ApplicationInit.channelId);
		assertEquals("1.0.1", ApplicationInit.appVersion);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(CloudReader.class.getName(), info.activityInfo.name);

		// setup drives the activity from create through resume; the loop then idles the main
		// looper and sleeps, for up to 20 seconds, until the activity starts another one.
		Activity main = Robolectric.buildActivity(CloudReader.class, launch).setup().visible().get();
		Intent next = null;
		long deadline = System.currentTimeMillis() + 20000;
		while (next == null && System.currentTimeMillis() < deadline) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			next = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull("the shelf finished loading and the launcher went on", next);
		assertEquals(ShelfGuideActivity.class.getName(), next.getComponent().getClassName());
		// The built-in book's path is built from the root directory, so it follows wherever
		// PathUtil placed that root.
		assertTrue("the built-in book is on the shelf", BookShelf.containsItem(new File(PathUtil.getRootDir(), "阅读指南.txt").getAbsolutePath()));

		main.findViewById(R.id.overflow).performClick();
		View fileBrowser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_filebrower);
		assertEquals("the shelf's menu offers the file browser", View.VISIBLE, fileBrowser.getVisibility());
		fileBrowser.performClick();
		// The click only records the started intent; the test then builds the browser from that
		// same intent.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
		Activity files = Robolectric.buildActivity(FileBrowserActivity.class, browser).setup().visible().get();
		assertTrue("it lists the storage", Screens.waitForText(files, "CloudReader", 5000).contains("CloudReader"));
	}

	@Test
	public void holdingABookInTheShelfListAsksToDeleteItWithoutOpeningIt() throws Exception {
		// Written before the activity is built, so the shelf starts in mode 2.
		ShelfPreferences.setShelfMode(RuntimeEnvironment.getApplication(), 2);
		final Activity main = Robolectric.buildActivity(CloudReader.class).setup().visible().get();
		// The shelf is added once the app's start-up work, run in the background, is done.
		assertTrue("the shelf lists the built-in book", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecyclerView shelf = (RecyclerView) main.findViewById(R.id.shelf_recycler_view);
				return shelf != null && shelf.getChildCount() > 0;
			}
		}, 20000));

		View row = ((RecyclerView) main.findViewById(R.id.shelf_recycler_view)).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// The press lands at (5, 5) inside the row, and the looper is idled for twice the
		// long-press timeout so the long-press callback fires before the up event arrives.
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

		assertFalse("the book is not opened", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(main).getNextStartedActivity();
				// The first-run guide may still be started, so only a different activity counts as
				// opening the book; filterEquals compares action, data, type, package, component
				// and categories, not extras.
				return next != null && !next.filterEquals(new Intent(main, ShelfGuideActivity.class));
			}
		}, 3000));
		// The long press is expected to leave a showing dialog whose text includes the delete
		// prompt.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Launcher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.shelf_delete_book_tips)));
	}
}
