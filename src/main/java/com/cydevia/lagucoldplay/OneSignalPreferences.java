/*
 * Attaches change listeners to two settings switches. The push switch passes its new value to
 * OneSignal.setSubscription; the analytics switch passes the negated value to
 * AndromoApplication.applyAnalyticsSetting. Returning true lets each preference store the new
 * value.
 */
package com.cydevia.lagucoldplay;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.onesignal.OneSignal;

/**
 * Joins the settings screen's switches to the push service and to analytics.
 */
public class OneSignalPreferences {
	public static void bind(PreferenceFragmentCompat fragment) {
		// Both keys must exist in the fragment's preference screen, because findPreference returns
		// null otherwise.
		fragment.findPreference("onesignal_push_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				OneSignal.setSubscription((Boolean) value);
				return true;
			}
		});
		fragment.findPreference("enable_analytics_fa").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// A true argument turns analytics off.
				AndromoApplication.applyAnalyticsSetting(!(Boolean) value);
				return true;
			}
		});
	}
}
