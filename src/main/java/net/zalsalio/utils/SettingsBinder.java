/*
 * Walks a PreferenceActivity's screen and copies each list and text preference's current value
 * into its summary. Nested groups are visited too, and summaries are set once for each bindAll
 * call.
 */
package net.zalsalio.utils;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

/**
 * Shows each list and text preference's current value as its summary.
 */
public final class SettingsBinder {
    private SettingsBinder() {
    }

    public static void bindAll(PreferenceActivity activity) {
        bind(activity.getPreferenceScreen());
    }

    private static void bind(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                // Categories and sub-screens are PreferenceGroups, so recursion reaches their
                // children.
                bind((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                // The entry label is shown, not the stored value; when no entry matches, the
                // summary becomes null.
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if (preference instanceof EditTextPreference) {
                preference.setSummary(((EditTextPreference) preference).getText());
            }
        }
    }
}
