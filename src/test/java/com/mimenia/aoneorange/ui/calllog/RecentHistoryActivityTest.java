/*
 * Robolectric tests cover the call history screen: grouping calls into rows, the services it
 * starts, reloading on the cdr_db_updated broadcast, deleting by long press and the links to other
 * screens. The static call helper writes one call at a given age into the local log and is shared
 * with the other call-log tests. services drains the started-service queue into one string of
 * intent URIs. row checks a row's call-type icon by its drawable resource and returns the caller
 * text. setUp clears both SipManager flags and tearDown clears LOCALCDRDB again, because those
 * statics outlive a single test.
 */
package com.mimenia.aoneorange.ui.calllog;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.contacts.PhoneBookActivity;
import com.mimenia.aoneorange.ui.dialpad.DialPadActivity;
import com.mimenia.aoneorange.ui.recharge.CallCostActivity;
import com.mimenia.aoneorange.ui.recharge.MyAccountActivity;
import com.mimenia.aoneorange.ui.util.Utils;
import com.mimenia.aoneorange.ui.wallet.MyProfileActivity;
import com.mimenia.aoneorange.ui.wallet.WalletActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Call history (RVHistoryAdapter, CdrDataBaseAdapter); its tap is run into the call details by CallDetailActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class RecentHistoryActivityTest {

    @Before
    public void setUp() {
        reset();
        // With both flags false the screen starts the CDR sync service, which the first test
        // expects.
        SipManager.LOCALCDRDB = SipManager.HIBRIDCDR = false;
    }

    @After
    public void tearDown() {
        SipManager.LOCALCDRDB = false;
    }

    /** Writes a call to the local log, started some hours ago. */
    static void call(String number, int type, int hoursAgo) {
        CalllogModel c = new CalllogModel();
        c.mnumber = number;
        c.mcalltype = type;
        // The start time is now minus hoursAgo hours; the L suffix keeps the product in long, for
        // example 744 hours × 3600000 = 2,678,400,000 ms, above the int limit.
        c.mcallstartdate = Utils.GetCDRDateAndTime(System.currentTimeMillis() - hoursAgo * 3600000L);
        c.mduration = "00:01:00";
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app());
        db.insertEntry(c);
        // Each call opens and closes its own adapter, so the row is written before any screen is
        // built.
        db.close();
    }

    private static RecentHistoryActivity open() {
        return Robolectric.buildActivity(RecentHistoryActivity.class).setup().get();
    }

    /** The services the screen started, as intent URIs. */
    private static String services(RecentHistoryActivity a) {
        StringBuilder s = new StringBuilder();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // a second call would return "".
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            s.append(i.toUri(0));
        }
        return s.toString();
    }

    private static String row(RecentHistoryActivity a, int i, int type) {
        RecyclerView rv = a.findViewById(R.id.RVRecentHistory);
        ImageView icon = rv.getChildAt(i).findViewById(R.id.IVCallType);
        // The icon must come from the given drawable resource, so the shown call type is checked
        // as well as the name.
        assertEquals(type, shadowOf(icon.getDrawable()).getCreatedFromResId());
        return ((TextView) rv.getChildAt(i).findViewById(R.id.TVCallerName)).getText().toString();
    }

    @Test
    public void groupsCallsNewestFirstSyncsAndDeletesOnLongPress() {
        contacts("Asha Rao", "919812345678");
        // The calls are written oldest first. The two newest, at 5 and 6 hours, share one number
        // and merge into one row with the mixed in-and-outgoing icon. The missed call at 7 hours
        // separates them from the 8-hour outgoing call, which gives three rows.
        call("919812345678", CalllogModel.CALL_OUTGOING, 8);
        call("447700900123", CalllogModel.CALL_MISSSED, 7);
        call("919812345678", CalllogModel.CALL_INCOMING, 6);
        call("919812345678", CalllogModel.CALL_OUTGOING, 5);
        RecentHistoryActivity a = open();
        String started = services(a);
        assertTrue(started.contains(WakeUpServices.ACTION_WAKEUP_MAINTAIN_CDR_DB) && started.contains("CdrSyncIntentService"));
        RecyclerView rv = a.findViewById(R.id.RVRecentHistory);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Asha Rao", row(a, 0, R.drawable.ic_call_history_in_and_outgoing_calls));
        assertEquals("447700900123", row(a, 1, R.drawable.ic_call_history_missed_call));
        assertEquals("Asha Rao", row(a, 2, R.drawable.ic_call_history_outgoing_call));

        View time = rv.getChildAt(0).findViewById(R.id.TVCallTime);
        long down = SystemClock.uptimeMillis();
        // A touch down, a wait past the long-press timeout and a touch up together make a real
        // long press on the time field.
        time.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        later(ViewConfiguration.getLongPressTimeout() + 100);
        time.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        later(100);
        assertNull(shadowOf(a).getNextStartedActivity()); // the long press does not also open the details
        // The long press deletes the whole first row, both of its calls, so the stored log drops
        // from four calls to two.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("447700900123", row(a, 0, R.drawable.ic_call_history_missed_call));
        assertEquals(2, new CdrDataBaseAdapter(app()).getAllCalllogs().size());
    }

    @Test
    public void localOnlyLogSkipsSyncAndReloadsOnUpdate() {
        // With LOCALCDRDB set, the maintenance wake-up is still started but the sync service is
        // not.
        SipManager.LOCALCDRDB = true;
        // The contact has an empty name, and the row still shows the number.
        contacts("", "447700900123");
        RecentHistoryActivity a = open();
        String started = services(a);
        assertTrue(started.contains(WakeUpServices.ACTION_WAKEUP_MAINTAIN_CDR_DB) && !started.contains("CdrSyncIntentService"));
        // The call is written after the screen opened, so it appears only because the broadcast
        // makes the screen reload.
        call("447700900123", CalllogModel.CALL_INCOMING, 1);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("cdr_db_updated"));
        later(100);
        assertEquals("447700900123", row(a, 0, R.drawable.ic_call_history_incoming_call));
    }

    @Test
    public void opensDialPadRatesAccountWalletContactsAndProfile() {
        RecentHistoryActivity a = open();
        a.findViewById(R.id.FABDialPad).performClick();
        Menu menu = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
        for (int id : new int[]{R.id.action_call_rates, R.id.action_my_account, R.id.action_wallet}) {
            assertTrue(menu.performIdentifierAction(id, 0));
        }
        a.findViewById(R.id.BNContacts).performClick();
        a.findViewById(R.id.BNProfile).performClick();
        // The dial pad was started first and the profile last, so this list is the reverse of the
        // clicks and menu actions above.
        for (Class<?> c : new Class<?>[]{MyProfileActivity.class, PhoneBookActivity.class, WalletActivity.class,
                MyAccountActivity.class, CallCostActivity.class, DialPadActivity.class}) { // latest first
            assertEquals(c.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
