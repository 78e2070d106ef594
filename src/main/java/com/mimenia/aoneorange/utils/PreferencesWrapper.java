/*
 * Writes SIP settings to the private "sip_config" store, either one at a time or collected in one
 * shared editor. Between startEditing and endEditing every set call lands in that editor, and
 * nothing is stored until endEditing applies it; outside that window each set call applies
 * immediately.
 */
package com.mimenia.aoneorange.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Writes SIP settings to the "sip_config" store, batched between startEditing and endEditing. */
public class PreferencesWrapper {

    static final String PREFS_NAME = "sip_config";

    private final SharedPreferences prefs;
    /**
     * Non-null only between startEditing and endEditing. A second startEditing replaces it, so
     * puts made to the first editor are never applied.
     */
    private SharedPreferences.Editor editor;

    public PreferencesWrapper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void startEditing() {
        editor = prefs.edit();
    }

    public void endEditing() {
        if (editor != null) {
            editor.apply();
            // Clearing it sends later set calls back to immediate writes.
            editor = null;
        }
    }

    public void setPreferenceStringValue(String key, String value) {
        if (editor != null) {
            editor.putString(key, value);
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        if (editor != null) {
            editor.putBoolean(key, value);
        } else {
            prefs.edit().putBoolean(key, value).apply();
        }
    }
}
