/*
 * Builds the settings screen from the preferences resource and keeps it in step with the stored
 * values. On creation it walks the whole preference tree once to fill in summaries. It then
 * listens to the shared preferences, so each change is first pushed into ConfigurationParameters
 * and then shown again as a summary. The listener is added in onCreatePreferences and removed in
 * onDestroy.
 */
package com.alvedor.roadrunner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.SmartSummaryEditTextPreference;

/**
 * The settings tab: shows the user preferences and applies each change to the configuration at
 * once.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        showSummaries(getPreferenceScreen());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreatePreferences, so a destroyed fragment stops
        // handling preference changes.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The configuration is updated before the summary, and for every key. If the key has no
        // preference on this screen, findPreference returns null and showSummary ignores it.
        ConfigurationParameters.updateParameterFromPreference(sharedPreferences, key);
        showSummary(findPreference(key));
    }

    private void showSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Categories and nested screens are walked recursively; only leaf preferences get a
            // summary.
            if (preference instanceof PreferenceGroup) {
                showSummaries((PreferenceGroup) preference);
            } else {
                showSummary(preference);
            }
        }
    }

    private void showSummary(Preference preference) {
        if (preference instanceof SmartSummaryEditTextPreference) {
            SmartSummaryEditTextPreference textPreference = (SmartSummaryEditTextPreference) preference;
            // A preference with no stored text gets an empty summary, so the formatter never
            // receives null.
            textPreference.setFormattedSummary(textPreference.getText() == null ? "" : textPreference.getText());
        }
    }
}
