package com.talvevik.android.support.app;

import android.app.Application;

/**
 * Base of the application class. ApplicationInit installs MultiDex itself in attachBaseContext,
 * so this stays a plain Application.
 */
public class SupportApplication extends Application {
}
