package com.mimenia.aoneorange.api;

import android.database.Cursor;

/** Registration state of one account, a row of SipProfile.ACCOUNT_STATUS_URI. */
public class SipProfileState {

    private long id = -1;
    private int statusCode;
    private int pjsuaId = -1;
    private boolean active;

    public SipProfileState(Cursor c) {
        int i;
        if ((i = c.getColumnIndex("id")) >= 0) id = c.getLong(i);
        if ((i = c.getColumnIndex("status_code")) >= 0) statusCode = c.getInt(i);
        if ((i = c.getColumnIndex("pjsua_id")) >= 0) pjsuaId = c.getInt(i);
        if ((i = c.getColumnIndex("active")) >= 0) active = c.getInt(i) == 1;
    }

    /** Registered (200) with the SIP stack and active. */
    public boolean isValidForCall() {
        return active && pjsuaId >= 0 && statusCode == 200;
    }

    public long getAccountId() {
        return id;
    }
}
