package com.cydevia.lagucoldplay;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the settings screen's switches to the push service and to analytics.
 */
public class OneSignalPreferences {
	public static void bind(PreferenceFragmentCompat fragment) {
	}
}
