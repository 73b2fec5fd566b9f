/*
 * Reads the analytics preference at start, defaulting to true when unset, and passes its negation
 * to applyAnalyticsSetting.
 */
package com.cydevia.lagucoldplay;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Applies the stored analytics choice at every start.
 */
public class StartupInitializer {
	public static void init(Application application) {
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("enable_analytics_fa", true);
		AndromoApplication.applyAnalyticsSetting(!enabled);
	}
}
