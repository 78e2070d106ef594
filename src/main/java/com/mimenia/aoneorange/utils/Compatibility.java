package com.mimenia.aoneorange.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mimenia.aoneorange.api.SipConfigManager;

import java.util.LinkedHashSet;
import java.util.Set;

/** Applies the dialer settings' audio values to the SIP settings store. */
public final class Compatibility {

    private Compatibility() {
    }

    public static void updateptime(Context ctx, String ptime) {
        new PreferencesProviderWrapper(ctx).setPreferenceStringValue(SipConfigManager.SND_PTIME, ptime);
    }

    /** Stores the server's codec string ("G729", "G729, PCMU", ...) as a clean comma list. */
    public static void updateCodec(Context ctx, PreferencesWrapper prefs, String codec) {
        Set<String> codecs = new LinkedHashSet<String>();
        if (codec != null) {
            for (String name : codec.split("[,\\s]+")) {
                if (name.length() > 0) {
                    codecs.add(name);
                }
            }
        }
        prefs.startEditing();
        prefs.setPreferenceStringValue(SipConfigManager.CODECS, TextUtils.join(",", codecs));
        prefs.endEditing();
    }
}
