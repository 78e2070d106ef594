/*
 * Robolectric tests run the call-record sync and the trimming of old entries in the local log.
 * sync asks CdrSyncIntentService to sync with the stored Cdr preference, takes the service intent
 * that call started and runs onHandleIntent on a freshly built service. It then lets queued work
 * run. The first test checks that four records from the stub server are stored oldest first, that
 * the end date advances and that a second sync adds no rows and sends no second cdr_db_updated
 * broadcast. The second writes calls 1, 29 and 31 days old and checks which survive the trim.
 */
package com.mimenia.aoneorange.ui.calllog;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.aoneorange.db.CdrDataBaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;

/** The CDR sync (CdrSyncIntentService) into the local call log (CdrDataBaseAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CdrSyncIntentServiceTest {

    @Before
    public void setUp() {
        reset();
    }

    private static void sync() {
        CdrSyncIntentService.syncRecentCDR(app(), prefs().getString("Cdr", ""), true);
        Intent i = nextStartedService();
        // The started intent is passed to onHandleIntent directly, so the work runs on the test
        // thread before the asserts.
        Robolectric.buildService(CdrSyncIntentService.class, i).create().get().onHandleIntent(i);
        later(0);
    }

    private static String day(int offset) {
        // Gives a date relative to today in yyyy-MM-dd form, matching the prefix of the stored
        // start dates.
        return LocalDate.now().plusDays(offset).toString();
    }

    @Test
    public void syncStoresRecordsOldestFirstOnceAndAdvancesTheDate() {
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        // A one-element array lets the anonymous receiver count broadcasts, since a captured local
        // must be effectively final.
        int[] updates = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("cdr_db_updated"));
        sync();
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app());
        List<CalllogModel> all = db.getAllCalllogs();
        assertEquals(4, all.size());
        for (int i = 1; i < all.size(); i++) { // newest first, stored oldest first
            assertTrue(Long.parseLong(all.get(i - 1).mrowIds) > Long.parseLong(all.get(i).mrowIds));
        }
        assertEquals(day(-1) + " 21:15 00:00:00 0", all.get(0).mcallstartdate + " " + all.get(0).mduration + " " + all.get(0).mcost);
        CalllogModel first = db.getCalllogByNumber("919812345678").get(0);
        assertEquals(day(-3) + " 09:12 00:02:05 0.04", first.mcallstartdate + " " + first.mduration + " " + first.mcost);
        // The saved end date sits just after the newest record's 21:15 start, so a later sync
        // begins from there.
        assertEquals(day(-1) + " 21:15:01", prefs().getString("cdrenddate", ""));
        assertEquals(1, updates[0]);

        // A second sync from the advanced date stores nothing new: the count stays at 4 and no
        // update is broadcast.
        sync();
        assertEquals(4, db.getAllCalllogs().size());
        assertEquals(1, updates[0]);
    }

    @Test
    public void trimsCallsOlderThanThirtyDaysAndAnswersOldestFirst() {
        // Calls are written 1, 31 and 29 days back (days × 24 hours), out of order, so the result
        // order reflects sorting and not insertion.
        for (int days : new int[]{1, 31, 29}) {
            RecentHistoryActivityTest.call("447700900123", CalllogModel.CALL_INCOMING, days * 24);
        }
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app());
        db.removeOldCalllogsFromDate();
        List<CalllogModel> calls = db.getCalllogByNumber("447700900123");
        assertEquals(2, calls.size());
        // Only the 31-day call is removed; the two left come back oldest first, 29 days and then 1
        // day.
        assertEquals(day(-29) + day(-1), calls.get(0).mcallstartdate.substring(0, 10) + calls.get(1).mcallstartdate.substring(0, 10));
    }
}
