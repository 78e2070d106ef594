/*
 * Serves two kinds of data under one authority: account rows kept in SQLite, and per-account
 * registration state kept only in a map in memory, which is lost when the process ends. A URI
 * matcher sorts each request into the whole table, one row by id, or the status list, and each
 * method throws for any other URI. For an id URI, an "id=?" clause is put in front of the caller's
 * own selection. Each write notifies the matching base URI, and returned cursors watch that same
 * URI, so they see every change.
 */
package com.mimenia.aoneorange.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.mimenia.aoneorange.api.SipProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIP accounts (SQLite) and their registration state (in memory, published by the SIP service).
 */
public class DBProvider extends ContentProvider {

    private static final String AUTHORITY = "com.mimenia.aoneorange.db";
    private static final String DATABASE_NAME = "com.mimenia.aoneorange.accounts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String ACCOUNTS_TABLE = "accounts";

    /**
     * Every column of the accounts table, for callers that want a complete SipProfile.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "id", "active", "wizard", "acc_id", "reg_uri", "proxy", "realm", "username", "data",
            "scheme", "datatype", "transport", "use_rfc5626", "rfc5626_instance_id"
    };
    /**
     * Columns of the in-memory status cursor; each row is built from one stored ContentValues.
     */
    private static final String[] STATUS_COLUMNS = {
            "id", "acc_id", "status_code", "status_text", "pjsua_id", "active"
    };

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final int ACCOUNTS_STATUS = 3;
    /**
     * With NO_MATCH, unregistered URIs fall to each method's default branch and an
     * IllegalArgumentException. "accounts/#" matches only a numeric last segment.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
        URI_MATCHER.addURI(AUTHORITY, "accounts/#", ACCOUNTS_ID);
        URI_MATCHER.addURI(AUTHORITY, "accounts_status", ACCOUNTS_STATUS);
    }

    // account id -> last published state
    private final Map<Long, ContentValues> accountsStatus = new LinkedHashMap<Long, ContentValues>();
    /**
     * Created in onCreate; the database file opens lazily on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER DEFAULT 1, wizard TEXT, "
                    + "acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT, username TEXT, data TEXT, "
                    + "scheme TEXT, datatype INTEGER, transport INTEGER, use_rfc5626 INTEGER DEFAULT 1, "
                    + "rfc5626_instance_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards every stored account.
            db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Returning true reports that the provider loaded; no database file is touched yet.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.com.mimenia.aoneorange.account";
            case ACCOUNTS_ID:
                return "vnd.android.cursor.item/vnd.com.mimenia.aoneorange.account";
            case ACCOUNTS_STATUS:
                return "vnd.android.cursor.dir/vnd.com.mimenia.aoneorange.account_status";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
            case ACCOUNTS_ID: {
                // The caller's array is left untouched; for an id URI, argsWithId builds a new
                // array with the id first.
                String[] args = selectionArgs;
                if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
                    selection = whereWithId(selection);
                    args = argsWithId(selectionArgs, ContentUris.parseId(uri));
                }
                Cursor c = mOpenHelper.getReadableDatabase().query(ACCOUNTS_TABLE, projection,
                        selection, args, null, null, sortOrder);
                // List and single-row cursors both watch the base accounts URI, so any account
                // write refreshes either kind.
                c.setNotificationUri(getContext().getContentResolver(), SipProfile.ACCOUNT_URI);
                return c;
            }
            case ACCOUNTS_STATUS: {
                MatrixCursor c = new MatrixCursor(STATUS_COLUMNS);
                // Locked because status inserts and deletes can run on other threads. Copying into
                // the MatrixCursor makes the returned cursor independent of later changes to the
                // map.
                synchronized (accountsStatus) {
                    for (ContentValues cv : accountsStatus.values()) {
                        // Missing values get defaults (status_code 0, pjsua_id -1, active 0), for
                        // which SipProfileState.isValidForCall is false. Rows come out in
                        // first-publish order, since the map is linked and putting a key again
                        // keeps its place.
                        c.addRow(new Object[] {
                                cv.getAsLong("id"), cv.getAsString("acc_id"),
                                intOr(cv, "status_code", 0), cv.getAsString("status_text"),
                                intOr(cv, "pjsua_id", -1), intOr(cv, "active", 0)
                        });
                    }
                }
                c.setNotificationUri(getContext().getContentResolver(), SipProfile.ACCOUNT_STATUS_URI);
                return c;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // Copied so that removing the id leaves the caller's values unchanged; the
                // database always assigns or keeps the id itself.
                ContentValues cv = new ContentValues(values);
                cv.remove("id");
                long rowId = -1;
                // One account per wizard: a second insert updates that row
                String wizard = cv.getAsString("wizard");
                if (wizard != null) {
                    // If several rows share the wizard, ordering by id picks the oldest one.
                    Cursor c = db.query(ACCOUNTS_TABLE, new String[] {"id"}, "wizard=?",
                            new String[] {wizard}, null, null, "id");
                    try {
                        if (c.moveToFirst()) {
                            rowId = c.getLong(0);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (rowId >= 0) {
                    // The update count is not checked; the returned URI names the existing row
                    // either way.
                    db.update(ACCOUNTS_TABLE, cv, "id=?", new String[] {String.valueOf(rowId)});
                } else {
                    rowId = db.insert(ACCOUNTS_TABLE, null, cv);
                    // A failed insert returns null and sends no change notification.
                    if (rowId < 0) {
                        return null;
                    }
                }
                getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
                return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
            }
            case ACCOUNTS_STATUS: {
                Long id = values.getAsLong("id");
                if (id == null) {
                    // State without an id could not be keyed in the map, so the call fails.
                    throw new IllegalArgumentException("Account status needs an id");
                }
                synchronized (accountsStatus) {
                    // A later publish for the same id replaces the whole earlier state; fields are
                    // not merged.
                    accountsStatus.put(id, new ContentValues(values));
                }
                getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_STATUS_URI, null);
                return ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        // Status entries cannot be updated here; they are replaced by inserting again.
        if (match != ACCOUNTS && match != ACCOUNTS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues cv = new ContentValues(values);
        // Removing the id keeps an update from changing a row's primary key.
        cv.remove("id");
        if (match == ACCOUNTS_ID) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(selectionArgs, ContentUris.parseId(uri));
        }
        int count = mOpenHelper.getWritableDatabase().update(ACCOUNTS_TABLE, cv, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
            case ACCOUNTS_ID: {
                if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
                    selection = whereWithId(selection);
                    selectionArgs = argsWithId(selectionArgs, ContentUris.parseId(uri));
                }
                // "1" makes SQLite count the rows deleted by an empty selection
                int count = mOpenHelper.getWritableDatabase().delete(ACCOUNTS_TABLE,
                        selection == null ? "1" : selection, selectionArgs);
                getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
                return count;
            }
            case ACCOUNTS_STATUS: {
                // Any selection is refused rather than ignored, so a partial clear cannot silently
                // become a full one.
                if (selection != null) {
                    throw new UnsupportedOperationException("Account status is only cleared whole");
                }
                int count;
                synchronized (accountsStatus) {
                    // The count returned is the number of accounts whose state was dropped.
                    count = accountsStatus.size();
                    accountsStatus.clear();
                }
                getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_STATUS_URI, null);
                return count;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String whereWithId(String selection) {
        // For example, id 5 with the selection "active=1" gives "id=? AND (active=1)". The
        // parentheses stop an OR in the caller's clause from escaping the id test.
        return TextUtils.isEmpty(selection) ? "id=?" : "id=? AND (" + selection + ")";
    }

    private static String[] argsWithId(String[] selectionArgs, long id) {
        // Null args count as none, so the result is just the id, for example {"5"}, followed by
        // any caller args in order.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(id);
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    private static int intOr(ContentValues cv, String key, int def) {
        // getAsInteger converts numbers and numeric strings; a missing key, or a value it cannot
        // convert, gives null and so the default.
        Integer v = cv.getAsInteger(key);
        return v == null ? def : v;
    }
}
