package com.cloud.reader;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Each test's app starts as in a process of its own: the support library's LocalBroadcastManager keeps its receivers
 * in a static instance, which Robolectric's reused sandbox would hand on to the next test with the screens of the
 * earlier tests still registered (they then react to the new app's events, signing in again with their own
 * accounts). Robolectric finds this class through META-INF/services.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
