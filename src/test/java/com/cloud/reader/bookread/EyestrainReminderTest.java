/*
 * Opens a plain-text book the way a file viewer would and checks that the eyestrain reminder
 * screen starts once the set reading time has passed. The reminder interval at index 1 is shrunk
 * to 2000 ms for this run and put back in the finally block, because the array is static and would
 * otherwise carry over to later tests in the same sandbox. OpenFileActivity only hands the file
 * on, so its started intent is built as the reader. The test then waits in real time, running the
 * main looper as it goes, until a started activity appears or 10 s pass.
 */
package com.cloud.reader.bookread;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cloud.reader.OpenFileActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.setting.ReadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EyestrainReminderTest {

	@Test
	public void readingPastTheSetTimeOpensTheReminder() throws Exception {
		// the reminder's java.util.Timer keeps the wall clock, not the looper's: its 5 minutes last 2 s here
		long fiveMinutes = EyestrainManager.intervalsMs[1];
		EyestrainManager.intervalsMs[1] = 2000;
		try {
			// a reader of an earlier test may have left its timer or a read-aloud pause (statics last)
			EyestrainManager.cancelTimer();
			EyestrainManager.setSuspended(false);
			// The settings object is a singleton, so this value is set here rather than left to
			// whatever an earlier test stored.
			ReadSettings.getInstance().setEyestrainCumulate(1);
			File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eyes.txt");
			FileOutputStream out = new FileOutputStream(book);
			out.write("第一章\n护眼提醒。\n".getBytes("UTF-8"));
			out.close();
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain");
			Activity opener = Robolectric.buildActivity(OpenFileActivity.class, view).setup().get();
			Intent read = shadowOf(opener).getNextStartedActivity();
			assertEquals(TextViewerActivity.class.getName(), read.getComponent().getClassName());

			Activity reader = Robolectric.buildActivity(TextViewerActivity.class, read).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			// This is checked right after setup, before any real time has passed, so a started
			// activity here would mean the reminder did not wait for the interval.
			assertNull("not before the set time", shadowOf(reader).getNextStartedActivity());
			Intent next = null;
			// The 10 s deadline leaves room for the 2 s timer. Each round sleeps 50 ms of wall
			// time for the Timer thread, then advances the looper 50 ms so that main-thread work
			// queued meanwhile runs before the started intent is read.
			long deadline = System.currentTimeMillis() + 10000;
			while (next == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
				next = shadowOf(reader).getNextStartedActivity();
			}
			assertNotNull("the reminder started", next);
			assertEquals(EyestrainActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// This runs even when an assertion fails, so later tests always see the original
			// interval.
			EyestrainManager.intervalsMs[1] = fiveMinutes;
		}
	}
}
