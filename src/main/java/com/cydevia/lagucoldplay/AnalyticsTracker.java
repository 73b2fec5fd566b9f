package com.cydevia.lagucoldplay;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the analytics instance that events are logged through.
 */
public class AnalyticsTracker {
	static FirebaseAnalytics firebaseAnalytics;
}
