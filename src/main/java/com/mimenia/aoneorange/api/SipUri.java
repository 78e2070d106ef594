package com.mimenia.aoneorange.api;

import java.nio.charset.StandardCharsets;

public final class SipUri {

    // RFC 3261 user part: alphanum, mark and user-unreserved stay as they are
    private static final String USER_ALLOWED = "-_.!~*'()&=+$,;?/";

    private SipUri() {
    }

    /** Percent-encodes the characters not allowed in the user part of a SIP URI. */
    public static String encodeUser(String user) {
        if (user == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || USER_ALLOWED.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
