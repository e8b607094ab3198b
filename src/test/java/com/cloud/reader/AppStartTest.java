package com.cloud.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.browser.filebrowser.FileBrowserActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.toutiao.reader.R;
import com.toutiao.reader.launcher.DeviceStorage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The launcher's phone: its shared storage mounted (here on a folder of this test) before the app starts. */
	@BeforeClass
	public static void mountStorage() throws Exception {
		System.setProperty(DeviceStorage.PROPERTY, Files.createTempDirectory("sdcard").toString());
	}

	@AfterClass
	public static void unmountStorage() {
		System.clearProperty(DeviceStorage.PROPERTY);
	}

	@Test
	public void theAppStartsFromItsManifestAndShowsTheFirstRunGuide() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationInit);
		assertEquals("official", ApplicationInit.channelId);
		assertEquals("1.0.1", ApplicationInit.appVersion);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(CloudReader.class.getName(), info.activityInfo.name);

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
		assertTrue("the built-in book is on the shelf", BookShelf.containsItem(new File(PathUtil.getRootDir(), "阅读指南.txt").getAbsolutePath()));

		main.findViewById(R.id.overflow).performClick();
		View fileBrowser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_filebrower);
		assertEquals("the shelf's menu offers the file browser", View.VISIBLE, fileBrowser.getVisibility());
		fileBrowser.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
		Activity files = Robolectric.buildActivity(FileBrowserActivity.class, browser).setup().visible().get();
		assertTrue("it lists the storage", Screens.waitForText(files, "CloudReader", 5000).contains("CloudReader"));
	}
}
