/*
 * Keeps mutable process-wide state in public static fields, which any class reads and writes
 * directly, with no locking. Until something assigns them, the strings are null, the ints 0 and
 * the booleans false, so readers must cope with those defaults. Only FILTER_URI is fixed. SERVICE
 * holds an ISipService reference for callers to use.
 */
package com.mimenia.aoneorange.api;

import android.net.Uri;

/** Settings shared by the app at run time, loaded from MyPrefs and the dialer settings. */
public final class SipManager {

    public static final Uri FILTER_URI = Uri.parse("content://com.mimenia.aoneorange.db/outgoing_filters");

    public static ISipService SERVICE;
    public static String CALLEE;
    public static String PUBLIC_IP;
    public static String USERNAME;

    // Servers and ports
    public static String IP_ADDRESS;
    public static String PORT_NUM;
    public static String SIP_IP_ADDRESS;
    public static String SIP_PORT;
    public static String OPERATORCODE;
    public static String DIALER_NAME;
    public static String USER_AGENT;
    public static String CODECCONFIG;

    // Links
    public static String BALANCE_LINK;
    public static String CDR_LINK;
    public static String TRANFERFUND_LINK;
    public static String RECHARGE_LINK;
    public static String DISPLAYNUMUPDATE_LINK;
    public static String UPD_LINK;
    public static String OTP_LINK;
    public static String LOGSYNC_LINK;
    public static String ACL_LINK;

    // Flags
    public static int CONSOLE_LOGLEVEL;
    public static int ENC_VALUE;
    public static int COMP_VALUE;
    public static int SIP_ENC_VALUE;
    public static int SIP_COMP_VALUE;
    public static boolean LOCALCDRDB;
    public static boolean HIBRIDCDR;
    public static boolean LOG_SYNC;
    public static boolean ACL_LOG;

    /**
     * Private constructor: only static state lives here, so the class is never instantiated.
     */
    private SipManager() {
    }
}
