/*
 * Holds custom permission name strings as constants, so code can refer to these permissions
 * without repeating the literal text.
 */
package com.mimenia.aoneorange;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mimenia.aoneorange.permission.C2D_MESSAGE";
       
        public static final String CONFIGURE_SIP = "android.permission.com.mimenia.aoneorange.CONFIGURE_SIP";
       
        public static final String USE_SIP = "android.permission.com.mimenia.aoneorange.USE_SIP";
    }
}
