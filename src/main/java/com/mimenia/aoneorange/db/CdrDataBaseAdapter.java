/*
 * Wraps one SQLite table of calls. The constructor opens a writable database once, and every read,
 * insert and delete runs on that handle until close releases it through the helper. Reads turn
 * cursor rows into CalllogModel objects through one shared reader, which also closes the cursor.
 * Pruning compares start dates as strings against a cutoff thirty days back.
 */
package com.mimenia.aoneorange.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mimenia.aoneorange.ui.calllog.CalllogModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The local call log. Dates are stored as "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd HH:mm" from the
 * server's CDRs), so ordering and comparing them as text follows time.
 */
public class CdrDataBaseAdapter {
    private static final String DATABASE_NAME = "calllog.db";
    private static final int DATABASE_VERSION = 1;
    private static final String CALLLOG_TABLE = "calllog";
    private static final String ID = "_id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String DURATION = "duration";
    private static final String COST = "cost";
    private static final String CALLTYPE = "calltype";
    private static final int KEEP_DAYS = 30;

    /**
     * Every column except the id and the call type is text, so durations and costs come back
     * exactly as they were stored.
     */
    private static final String CREATE_CALLLOG = "create table " + CALLLOG_TABLE +
            "( " + ID + " integer primary key autoincrement," +
            NUMBER + " text," +
            NAME + " text," +
            STARTDATE + " text," +
            ENDDATE + " text," +
            DURATION + " text," +
            COST + " text," +
            CALLTYPE + " integer);";

    private final CdrDataBaseHelper mDbHelper;
    private final SQLiteDatabase mDb;

    public CdrDataBaseAdapter(Context context) {
        mDbHelper = new CdrDataBaseHelper(context);
        // Opening the database here creates or upgrades the file on first use; the handle then
        // stays open until close.
        mDb = mDbHelper.getWritableDatabase();
    }

    public long insertEntry(CalllogModel call) {
        ContentValues values = new ContentValues();
        values.put(NUMBER, call.mnumber);
        values.put(NAME, call.mname);
        values.put(STARTDATE, call.mcallstartdate);
        values.put(ENDDATE, call.mcallenddate);
        values.put(DURATION, call.mduration);
        values.put(COST, call.mcost);
        values.put(CALLTYPE, call.mcalltype);
        // Returns the new row id, or -1 when SQLite rejects the row.
        return mDb.insert(CALLLOG_TABLE, null, values);
    }

    /** The calls with one number, oldest first. */
    public ArrayList<CalllogModel> getCalllogByNumber(String number) {
        // The id breaks ties between equal start dates, so calls from the same moment keep their
        // insertion order.
        Cursor c = mDb.query(CALLLOG_TABLE, null, NUMBER + "=?", new String[]{number},
                null, null, STARTDATE + " ASC, " + ID + " ASC");
        return readCalls(c);
    }

    /** Every call, newest first; mrowIds holds the row id of each. */
    public ArrayList<CalllogModel> getAllCalllogs() {
        Cursor c = mDb.query(CALLLOG_TABLE, null, null, null,
                null, null, STARTDATE + " DESC, " + ID + " DESC");
        return readCalls(c);
    }

    /** Deletes the rows whose ids are listed, comma separated; returns how many went. */
    public int deleteEntries(String rowIds) {
        ArrayList<String> ids = new ArrayList<>();
        if (rowIds != null) {
            // Blank pieces are dropped: " 4, ,7," splits to " 4", " ", "7", and trimming leaves
            // the ids 4 and 7.
            for (String id : rowIds.split(",")) {
                if (!TextUtils.isEmpty(id.trim()))
                    ids.add(id.trim());
            }
        }
        // With no usable ids, the method returns 0 without touching the database.
        if (ids.isEmpty())
            return 0;
        // Builds one placeholder per id, so three ids give "?,?,?" and the ids are bound as
        // arguments rather than written into the SQL.
        String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        return mDb.delete(CALLLOG_TABLE, ID + " IN (" + marks + ")", ids.toArray(new String[0]));
    }

    /** Drops the calls that started more than 30 days ago. */
    public void removeOldCalllogsFromDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar.add carries into the month and year, so the cutoff is 30 calendar days before
        // now.
        cal.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);
        // Formatted in the stored layout so that the text comparison below follows time, and with
        // Locale.US so the digits stay ASCII.
        String fromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cal.getTime());
        // Rows whose start date sorts before the cutoff are deleted; a null start date never
        // satisfies "<", so those rows stay.
        mDb.delete(CALLLOG_TABLE, STARTDATE + " < ?", new String[]{fromDate});
    }

    public void close() {
        // Closing the helper also closes mDb, which came from it, so the adapter cannot be used
        // afterwards.
        mDbHelper.close();
    }

    private ArrayList<CalllogModel> readCalls(Cursor c) {
        ArrayList<CalllogModel> calls = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                CalllogModel call = new CalllogModel();
                // The row id is kept as text, the form that deleteEntries takes in its
                // comma-separated list.
                call.mrowIds = Long.toString(c.getLong(c.getColumnIndex(ID)));
                call.mnumber = c.getString(c.getColumnIndex(NUMBER));
                call.mname = c.getString(c.getColumnIndex(NAME));
                call.mcallstartdate = c.getString(c.getColumnIndex(STARTDATE));
                call.mcallenddate = c.getString(c.getColumnIndex(ENDDATE));
                call.mduration = c.getString(c.getColumnIndex(DURATION));
                call.mcost = c.getString(c.getColumnIndex(COST));
                call.mcalltype = c.getInt(c.getColumnIndex(CALLTYPE));
                calls.add(call);
            }
        } finally {
            c.close();
        }
        return calls;
    }

    private static class CdrDataBaseHelper extends SQLiteOpenHelper {

        CdrDataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CALLLOG);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and creates it again, so every logged call is lost.
            db.execSQL("DROP TABLE IF EXISTS " + CALLLOG_TABLE);
            onCreate(db);
        }
    }
}
