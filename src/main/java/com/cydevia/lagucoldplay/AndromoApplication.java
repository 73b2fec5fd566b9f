/*
 * Sets up process-wide state when the app process starts. onCreate stores the resources and
 * application context in static fields, calls StartupInitializer.init and configures the AppRate
 * prompt. It then records a first-install time and a launch counter in a private preferences file
 * and finally calls ServiceStarter.start. getContext and applyAnalyticsSetting read the static
 * context, so they see null until onCreate has run.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;

	public static Context getContext() {
		return appContext;
	}

	// A true argument turns analytics off, a false one turns it on.
	static void applyAnalyticsSetting(boolean disable) {
		// Before onCreate sets appContext, disabling only calls AnalyticsManager.disable and
		// leaves the "enable_analytics_fa" flag unwritten.
		if (disable) {
			AnalyticsManager.disable();
			if (appContext != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
				if (preferences != null) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("enable_analytics_fa", false);
					editor.apply();
				}
			}
		} else {
			// Enabling writes no preference and passes appContext as is, which is null if this
			// runs before onCreate.
			AnalyticsManager.enable(appContext);
			AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext, because MultiDex needs the base context attached
		// before onCreate loads further classes.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		appContext = getApplicationContext();

		StartupInitializer.init(this);

		// Configured with 1 install day, 0 launches and a 7-day reminder interval.
		AppRate appRate = AppRate.with(this);
		appRate.setInstallDays(1);
		appRate.setLaunchTimes(0);
		appRate.setRemindInterval(7);
		appRate.setMessage(R.string.rate_popup_text);

		SharedPreferences ratePreferences = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);

		// Store the install date on the first launch
		if (ratePreferences.getLong("android_rate_install_date", 0L) == 0L) {
			// A stored 0 counts as unset, so the install date is written once and kept on later
			// launches.
			SharedPreferences.Editor editor = ratePreferences.edit();
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}

		// Count this launch
		// Counted on every process start, because Application.onCreate runs once per process.
		int launchTimes = ratePreferences.getInt("android_rate_launch_times", 0) + 1;
		SharedPreferences.Editor launchEditor = ratePreferences.edit();
		launchEditor.putInt("android_rate_launch_times", launchTimes);
		launchEditor.apply();

		// Called last, after both counters have been queued for saving.
		ServiceStarter.start(this);
	}
}
