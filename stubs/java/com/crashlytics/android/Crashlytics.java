package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting service, which can't run here: it only logs.
 */
public class Crashlytics {

	public static void start(Context context) {
		Log.d("Crashlytics", "start " + context.getClass().getName());
	}

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "logException", throwable);
	}
}
