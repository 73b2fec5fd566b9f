/*
 * Keeps the on/off flag that Analytics.track checks and passes it on to Firebase collection;
 * enabling sets the flag and needs a context.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns analytics collection on and off.
 */
public class AnalyticsManager {
	/**
	 * Volatile, so a change made on one thread is seen by track on every other thread.
	 */
	private static volatile boolean enabled;

	public static void enable(Context context) {
		enabled = true;
		// Enabling sets only the flag, so events are still dropped until
		// AnalyticsTracker.firebaseAnalytics holds an instance.
		if (context != null) {
			FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
		}
	}

	public static void disable() {
		enabled = false;
		if (AnalyticsTracker.firebaseAnalytics != null) {
			AnalyticsTracker.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
