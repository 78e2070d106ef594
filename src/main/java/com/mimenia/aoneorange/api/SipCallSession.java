package com.mimenia.aoneorange.api;

/** One call as the SIP service sees it in the SIP stack. */
public class SipCallSession {

    private final int callId;
    private final String remoteContact;
    private final String callType;
    private final long callStart;
    private final boolean afterEnded;
    private final boolean localHeld;

    public SipCallSession(int callId, String remoteContact, String callType, long callStart,
                          boolean afterEnded, boolean localHeld) {
        this.callId = callId;
        this.remoteContact = remoteContact;
        this.callType = callType;
        this.callStart = callStart;
        this.afterEnded = afterEnded;
        this.localHeld = localHeld;
    }

    public int getCallId() {
        return callId;
    }

    /** The callee (remote contact) of the call. */
    public String getRemoteContact() {
        return remoteContact;
    }

    /** The X-calltype header value the call was placed with ("pstn" or "apptoapp"). */
    public String getCallType() {
        return callType;
    }

    /** Start time in ms. */
    public long getCallStart() {
        return callStart;
    }

    public boolean isAfterEnded() {
        return afterEnded;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }
}
