/*
 * Stand-in for the phone's shared storage (part of Android's side of the start, not of the app): before the app
 * is created, as a device would have it, the external storage is mounted on the folder that the launcher names
 * (system property launcher.storage). Without that property Robolectric's default stays (storage removed).
 * Robolectric finds this class through META-INF/services.
 */
package com.toutiao.reader.launcher;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class DeviceStorage implements TestEnvironmentLifecyclePlugin {
	public static final String PROPERTY = "launcher.storage";

	@Override
	public void onSetupApplicationState() {
		String path = System.getProperty(PROPERTY);
		if (path != null && !path.isEmpty()) {
			File dir = new File(path).getAbsoluteFile();
			dir.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
	}
}
