/*
 * Checks the reader's read-aloud menu against Robolectric's TextToSpeech shadow. Opening the menu
 * pauses speech, a voice tab sets the engine's language, tapping outside closes the menu and
 * resumes reading, and listen reopens the menu and pauses again. The book has 300 numbered lines,
 * so there is more than one page to read. The synthesizer's listener is wrapped so that utterances
 * start but never report done, which keeps speech in progress for the rest of the test. The reader
 * is kept in a field because clickListen and find both use it.
 */
package com.cloud.reader.bookread.text;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.toutiao.reader.R;
import com.toutiao.reader.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	private Activity reader;

	@Test
	public void theReadAloudMenuPausesTakesTheChosenVoiceAndComesBackWhileReading() throws Exception {
		File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "aloud.txt");
		FileOutputStream out = new FileOutputStream(book);
		for (int i = 0; i < 300; i++) {
			out.write(("这是用来朗读的第" + i + "段文字。\n").getBytes("UTF-8"));
		}
		out.close();
		// zh-TW is registered as available, so that picking the second voice tab can set it as the
		// engine's language, as asserted below.
		ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-TW"));
		reader = Launcher.launch(Launcher.launchIntent(book.getPath()));

		clickListen();
		// the speech service of the synthesizer comes up after the menu has asked for a pause
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The app's own listener is kept so the wrapper below can forward onStart to it.
		final UtteranceProgressListener synthesizer = shadowOf(speech).getUtteranceProgressListener();
		speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				synthesizer.onStart(utteranceId);
			}

			@Override
			public void onDone(String utteranceId) {
				// still speaking: a page takes longer than the test
			}

			@Override
			public void onError(String utteranceId) {
			}
		});
		// Init reports success only now, after the menu has asked for a pause, so the assertion
		// checks that the pause still holds once the engine is ready.
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(100);
		assertTrue("the pause holds", shadowOf(speech).isStopped());

		// The voice tabs sit under the tab strip's tabcontent; child 1 is the second tab.
		ViewGroup tabs = (ViewGroup) find(R.id.speakerTabStrip).findViewById(android.R.id.tabcontent);
		tabs.getChildAt(1).performClick();
		idle(500);
		assertEquals(Locale.forLanguageTag("zh-TW"), shadowOf(speech).getCurrentLanguage());

		// Tapping space_bar dismisses the menu. Reading should then resume, so the engine must no
		// longer report itself stopped.
		find(R.id.space_bar).performClick();
		idle(500);
		assertNull("the menu is closed", find(R.id.speakerTabStrip));
		assertFalse("reading goes on", shadowOf(speech).isStopped());
		clickListen();
		assertNotNull("listen shows the menu again", find(R.id.speakerTabStrip));
		assertTrue("and pauses", shadowOf(speech).isStopped());

		// a file read on its own has no next chapter: the button says so
		find(R.id.btn_next_chapter).performClick();
		idle(500);
		// The toast must match the app's last_chapter string exactly.
		assertEquals(reader.getString(R.string.last_chapter), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the reading menu and gives its window 500 ms to come up before tapping listen. Listen
	 * is found by searching the windows from the top down, so the menu has to be shown first.
	 */
	private void clickListen() {
		((TextViewerActivity) reader).onMenuRequested();
		idle(500);
		find(R.id.listen).performClick();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The view with the id in the topmost window that has one (the reader's menus are windows of their own). */
	private View find(int id) {
		WindowManager windows = (WindowManager) reader.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// Walks the windows from the last added to the first, so a menu over the reader wins over
		// a view with the same id underneath. It returns null when no window has the id, which the
		// test uses to check that the menu closed.
		for (int i = views.size() - 1; i >= 0; i--) {
			View view = views.get(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}
}
