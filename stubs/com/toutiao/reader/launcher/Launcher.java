/*
 * Stand-in for Android itself when the app is started from a shell (not part of the app): boots the app under
 * Robolectric from its manifest as a device would (the Application of the manifest, then the activity that the
 * launcher intent resolves to, or, given a file, the activity that takes its VIEW intent as another app's "open with"
 * would send it), starts the activities that the app starts in turn, lets the main looper run (its clock going with
 * the real one), prints the texts that are visible on the screen (and on the screens below it)
 * and writes a screenshot to target/screen.png.
 * Before the app starts it mounts the phone's shared storage on target/sdcard (DeviceStorage) and brings up the
 * replacement book service (stubs/server), which the app then reaches through the JVM's proxy settings.
 * Run: mvn test-compile exec:exec [-Dfile=path/to/book]
 */
package com.toutiao.reader.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.BookServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private static final String FILE = "launcher.file";
	private static final long RUN_MILLIS = 4000;
	private static final long STEP_MILLIS = 50;
	/** The activities started so far, the top one last. */
	private static final List<Activity> SCREENS = new ArrayList<Activity>();

	/** Where the launcher mounts the phone's shared storage; the app's book folder is CloudReader below it. */
	public static final String STORAGE = "target/sdcard";

	public static void main(String[] args) {
		System.setProperty(DeviceStorage.PROPERTY, STORAGE);
		if (args.length > 0) {
			System.setProperty(FILE, args[0]);
		}
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The book service comes up before the app, inside Robolectric's sandbox (whose TLS provider it then uses). */
	@BeforeClass
	public static void startServer() throws Exception {
		BookServer.startForApp();
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch(launchIntent(System.getProperty(FILE, "")));
		for (Activity below : SCREENS.subList(0, SCREENS.size() - 1)) {
			System.out.println("== screen below: " + below.getClass().getName());
			System.out.print(texts(below.getWindow().getDecorView()));
		}
		System.out.println("== screen: " + screen.getClass().getName());
		System.out.print(texts(screen.getWindow().getDecorView()));
		File png = new File("target/screen.png");
		screenshot(screen.getWindow().getDecorView(), png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/** The launcher's intent, or the VIEW intent that "open with" sends for a file. */
	public static Intent launchIntent(String path) {
		Context app = RuntimeEnvironment.getApplication();
		if (path == null || path.isEmpty()) {
			return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		}
		File file = new File(path).getAbsoluteFile();
		String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		return intent.setPackage(app.getPackageName());
	}

	/** Starts the activity the intent resolves to, then each activity that the app starts from there, as Android would. */
	public static Activity launch(Intent intent) throws Exception {
		Activity top = null;
		while (intent != null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("No activity of the manifest takes " + intent);
			}
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			top = Robolectric.buildActivity(type, intent).setup().visible().get();
			SCREENS.add(top);
			intent = null;
			long end = System.currentTimeMillis() + RUN_MILLIS;
			while (intent == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(STEP_MILLIS, TimeUnit.MILLISECONDS);
				intent = shadowOf(top).getNextStartedActivity();
				Thread.sleep(STEP_MILLIS);
			}
		}
		return top;
	}

	/** The texts visible in the view, a line each, as the screen shows them. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	private static void screenshot(View view, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
