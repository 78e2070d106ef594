/*
 * Holds the key names of the SIP settings and one static helper that writes a boolean setting. The
 * helper builds a new PreferencesProviderWrapper on each call and passes the key and value
 * straight to it.
 */
package com.mimenia.aoneorange.api;

import android.content.Context;

import com.mimenia.aoneorange.utils.PreferencesProviderWrapper;

/** Keys of the SIP settings store ("sip_config") that the SIP service reads. */
public final class SipConfigManager {

    public static final String USE_3G_IN = "use_3g_in";
    public static final String USE_3G_OUT = "use_3g_out";
    public static final String USE_GPRS_IN = "use_gprs_in";
    public static final String USE_GPRS_OUT = "use_gprs_out";
    public static final String USE_EDGE_IN = "use_edge_in";
    public static final String USE_EDGE_OUT = "use_edge_out";
    public static final String USER_AGENT = "user_agent";
    public static final String SND_PTIME = "snd_ptime";
    /** Comma-separated codec names in priority order. */
    public static final String CODECS = "codecs";

    /**
     * Private constructor: the class holds only constants and a static method, so it is never
     * instantiated.
     */
    private SipConfigManager() {
    }

    /**
     * Any key string is accepted, not only those declared here; for example
     * setPreferenceBooleanValue(ctx, USE_3G_IN, true) hands true to the wrapper under "use_3g_in".
     */
    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        new PreferencesProviderWrapper(ctx).setPreferenceBooleanValue(key, value);
    }
}
