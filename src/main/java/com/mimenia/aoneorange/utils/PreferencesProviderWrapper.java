/*
 * Reads and writes single SIP settings one at a time, and each write is applied at once through
 * its own editor. It opens the private store named by PreferencesWrapper.PREFS_NAME, so values set
 * through either class are seen by the other.
 */
package com.mimenia.aoneorange.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes single SIP settings in the "sip_config" store. */
public class PreferencesProviderWrapper {

    private final SharedPreferences prefs;

    public PreferencesProviderWrapper(Context context) {
        prefs = context.getSharedPreferences(PreferencesWrapper.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so a read right
        // after this already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getPreferenceBooleanValue(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String getPreferenceStringValue(String key, String def) {
        return prefs.getString(key, def);
    }
}
