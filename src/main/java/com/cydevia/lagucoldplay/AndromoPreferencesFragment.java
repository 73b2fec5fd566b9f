package com.cydevia.lagucoldplay;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        OneSignalPreferences.bind(this);
    }
}
