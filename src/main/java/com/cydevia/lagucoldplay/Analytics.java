/*
 * Logs a Firebase Analytics event carrying category, action and label, but only while
 * AnalyticsManager is enabled and a tracker instance is set.
 */
package com.cydevia.lagucoldplay;

import android.os.Bundle;

/**
 * Logs app events while analytics is on.
 */
public class Analytics {
	public static void track(String category, String action, String label) {
		if (!AnalyticsManager.isEnabled() || AnalyticsTracker.firebaseAnalytics == null) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("category", category);
		params.putString("action", action);
		params.putString("label", label);
		// For the category "Audio", the event is logged as "audio_event".
		AnalyticsTracker.firebaseAnalytics.logEvent(category.toLowerCase() + "_event", params);
	}
}
