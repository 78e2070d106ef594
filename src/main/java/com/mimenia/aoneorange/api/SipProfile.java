/*
 * Maps one SIP account between its Java fields and the accounts rows served by DBProvider. A
 * profile is built from a cursor row, looked up by id through the content resolver, or turned back
 * into ContentValues for an insert or update. The proxy list is stored as one string joined by '|'
 * and split again on read, and the booleans are stored as 1 or 0.
 */
package com.mimenia.aoneorange.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/** A SIP account as stored by db.DBProvider. */
public class SipProfile {

    public static final Uri ACCOUNT_URI = Uri.parse("content://com.mimenia.aoneorange.db/accounts");
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.mimenia.aoneorange.db/accounts/");
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://com.mimenia.aoneorange.db/accounts_status");

    /**
     * -1 marks a profile that is not yet stored, and getDbContentValues then leaves the id out.
     */
    public long id = -1;
    public String wizard;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String username;
    public String data;
    public String scheme;
    public int datatype = 0;
    public int transport = 0;
    public boolean use_rfc5626 = true;
    public String rfc5626_instance_id;
    public boolean active = true;

    public SipProfile() {
    }

    /** Reads the columns present in the cursor's current row; the others keep their defaults. */
    public SipProfile(Cursor c) {
        int i;
        if ((i = c.getColumnIndex("id")) >= 0) id = c.getLong(i);
        // Only a stored 1 counts as true; any other number reads as false.
        if ((i = c.getColumnIndex("active")) >= 0) active = c.getInt(i) == 1;
        if ((i = c.getColumnIndex("wizard")) >= 0) wizard = c.getString(i);
        if ((i = c.getColumnIndex("acc_id")) >= 0) acc_id = c.getString(i);
        if ((i = c.getColumnIndex("reg_uri")) >= 0) reg_uri = c.getString(i);
        // A null or empty proxy column leaves proxies null rather than an empty array, and "a|b"
        // splits to {"a", "b"}. The pipe is escaped because split takes a regex.
        if ((i = c.getColumnIndex("proxy")) >= 0) {
            String proxy = c.getString(i);
            proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
        }
        if ((i = c.getColumnIndex("realm")) >= 0) realm = c.getString(i);
        if ((i = c.getColumnIndex("username")) >= 0) username = c.getString(i);
        if ((i = c.getColumnIndex("data")) >= 0) data = c.getString(i);
        if ((i = c.getColumnIndex("scheme")) >= 0) scheme = c.getString(i);
        if ((i = c.getColumnIndex("datatype")) >= 0) datatype = c.getInt(i);
        if ((i = c.getColumnIndex("transport")) >= 0) transport = c.getInt(i);
        if ((i = c.getColumnIndex("use_rfc5626")) >= 0) use_rfc5626 = c.getInt(i) == 1;
        if ((i = c.getColumnIndex("rfc5626_instance_id")) >= 0) rfc5626_instance_id = c.getString(i);
    }

    /** The stored account with this id, or a new profile (id -1) when there is none. */
    public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
        // A negative id skips the query, so an unsaved profile causes no lookup.
        if (id >= 0) {
            // Columns left out of the projection keep their field defaults. A null cursor or an
            // empty result falls through to the blank profile.
            Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id),
                    projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return new SipProfile(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return new SipProfile();
    }

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // DBProvider's insert and update remove the id anyway, so the URI or the database decides
        // the row.
        if (id != -1) {
            cv.put("id", id);
        }
        cv.put("active", active ? 1 : 0);
        cv.put("wizard", wizard);
        cv.put("acc_id", acc_id);
        cv.put("reg_uri", reg_uri);
        // Null proxies are stored as an empty string, which the cursor constructor reads back as
        // null.
        cv.put("proxy", proxies == null ? "" : TextUtils.join("|", proxies));
        cv.put("realm", realm);
        cv.put("username", username);
        cv.put("data", data);
        cv.put("scheme", scheme);
        cv.put("datatype", datatype);
        cv.put("transport", transport);
        cv.put("use_rfc5626", use_rfc5626 ? 1 : 0);
        cv.put("rfc5626_instance_id", rfc5626_instance_id);
        return cv;
    }
}
