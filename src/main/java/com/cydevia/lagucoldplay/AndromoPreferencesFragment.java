/*
 * Preference screen that inflates the one_signal_preferences resource and then passes itself to
 * OneSignalPreferences.bind, once the preferences exist.
 */
package com.cydevia.lagucoldplay;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        OneSignalPreferences.bind(this);
    }
}
