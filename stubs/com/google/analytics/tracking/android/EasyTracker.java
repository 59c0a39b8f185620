/*
 * Stand-in for Google Analytics' EasyTracker, which no package registry serves.
 * It keeps the calls the app makes and sends nothing anywhere: analytics is not part of
 * what the app does for the shop.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	/**
	 * The context is ignored here; the real EasyTracker uses it to build its single tracker.
	 */
	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
