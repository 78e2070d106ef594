package com.mimenia.aoneorange.models;

import android.content.ContentValues;

/** An outgoing call filter of an account, stored at SipManager.FILTER_URI. */
public class Filter {

    public int account = -1;

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        return cv;
    }
}
