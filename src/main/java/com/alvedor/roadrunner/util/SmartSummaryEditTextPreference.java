package com.alvedor.roadrunner.util;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

public class SmartSummaryEditTextPreference extends EditTextPreference {

    /**
     * The summary set at construction (for example from XML), kept as a format template so that
     * repeated formatting always starts from the original text.
     */
    private final CharSequence DEFAULT_SUMMARY;

    public SmartSummaryEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFAULT_SUMMARY = getSummary();
    }

    public SmartSummaryEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFAULT_SUMMARY = getSummary();
    }

    public SmartSummaryEditTextPreference(Context context) {
        super(context);
        DEFAULT_SUMMARY = getSummary();
    }

    public void setFormattedSummary(String preferenceValue) {
        // For example, the template "Sensitivity: %s" with the value "5" gives "Sensitivity: 5". A
        // preference without a summary has no template, and this call fails.
        String summary = String.format(DEFAULT_SUMMARY.toString(), preferenceValue);
        super.setSummary(summary);
    }

    @Override
    public CharSequence getSummary() {
        return super.getSummary();
    }

}
