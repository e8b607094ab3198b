package com.cloud.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.guide.ShelfGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
	}
}
