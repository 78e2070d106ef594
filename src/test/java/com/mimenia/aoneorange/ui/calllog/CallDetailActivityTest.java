/*
 * Robolectric tests reach the call detail screen the way a user does. open builds the call
 * history, taps the caller name on its first row and builds the detail screen from the intent that
 * tap started. setUp stores a logged-in user, and each test writes calls with
 * RecentHistoryActivityTest.call before opening. The first test checks the paged call list, the
 * rate from the stub server, the invite SMS, the add-contact menu item and the call button. The
 * second marks the number as an app user through a chat head and checks the free-call card and the
 * notification requests.
 */
package com.mimenia.aoneorange.ui.calllog;

import static android.Manifest.permission.*;
import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.models.ContactModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Call details (HistoryListAdapter), opened by a tap on the newest call history row. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailActivityTest {
    /**
     * The number whose history row is opened in both tests.
     */
    private static final String NUM = "919812345678";

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
    }

    private static CallDetailActivity open() {
        RecentHistoryActivity h = Robolectric.buildActivity(RecentHistoryActivity.class).setup().get();
        ((RecyclerView) h.findViewById(R.id.RVRecentHistory)).getChildAt(0).findViewById(R.id.TVCallerName).performClick();
        return Robolectric.buildActivity(CallDetailActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean requested(String part) {
        return StubServer.requests().stream().anyMatch(r -> r.contains(part));
    }

    @Test
    public void showsTheRowsCallsRateInviteAddContactAndCalls() {
        // The missed call at 9 hours and the other number at 8 hours are older than the five calls
        // below, so the newest row holds only those five.
        RecentHistoryActivityTest.call(NUM, CalllogModel.CALL_MISSSED, 9);
        RecentHistoryActivityTest.call("447700900123", CalllogModel.CALL_OUTGOING, 8);
        for (int h = 7; h > 2; h--) {
            // h runs from 7 down to 3, so the types alternate by h % 2, and the h = 3 call, 3
            // hours ago, is the newest.
            RecentHistoryActivityTest.call(NUM, h % 2, h); // 5 calls, the newest outgoing
        }
        CallDetailActivity d = open();
        RecyclerView calls = d.findViewById(R.id.LVCallsByUser);
        // Lets the list lay out before its children are read.
        later(100);
        // Three calls show at first plus a View More row at index 3, four items in all; clicking
        // that row lists all five.
        assertEquals(4, calls.getAdapter().getItemCount());
        assertEquals("outgoing", text(calls.getChildAt(0), R.id.TVDetailsType));
        assertEquals("incoming", text(calls.getChildAt(1), R.id.TVDetailsType));
        assertEquals("View More", text(calls.getChildAt(3), R.id.TVDetailDate));
        calls.getChildAt(3).findViewById(R.id.TVDetailDate).performClick();
        assertEquals(5, calls.getAdapter().getItemCount());
        // The rate comes from the stub server, so the test polls the decor view until the cost
        // field reads $0.03/min.
        waitFor(() -> "$0.03/min".equals(text(d.getWindow().getDecorView(), R.id.TVCallCost)));

        // With no chat head for the number, the free-call card is hidden and the invite button
        // starts an SMS intent.
        assertEquals(View.GONE, d.findViewById(R.id.CVLogFreeCall).getVisibility());
        d.findViewById(R.id.BTNLogInvite).performClick();
        Intent sms = shadowOf(d).getNextStartedActivity();
        assertEquals("sms:" + NUM, sms.getDataString() + sms.getStringExtra("address"));
        assertTrue(((Toolbar) d.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(R.id.action_add_contact, 0));
        assertEquals(NUM, shadowOf(d).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // With these five permissions granted, the call button gets as far as the Registering..
        // toast.
        shadowOf(d.getApplication()).grantPermissions(READ_CONTACTS, CALL_PHONE, ACCESS_COARSE_LOCATION, RECORD_AUDIO, READ_EXTERNAL_STORAGE);
        d.findViewById(R.id.IVCallStart).performClick();
        assertEquals("Registering..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUserGetsTheFreeCallCard() {
        contacts("Ravi Kumar", NUM);
        // A chat head of NUM at the XMPP domain marks the number as an app user, which shows the
        // free-call card instead of the invite card.
        ContactModel head = new ContactModel();
        head.setChatHead(NUM + "@xmpp.vendor.example");
        new ChatDBAdapter(app()).open().chatHeadsInsertFirst(head);
        RecentHistoryActivityTest.call(NUM, CalllogModel.CALL_OUTGOING, 1);
        CallDetailActivity d = open();
        assertEquals("Ravi Kumar", text(d.getWindow().getDecorView(), R.id.IVName));
        assertEquals(View.GONE, d.findViewById(R.id.CVLogInvite).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.CVLogFreeCall).getVisibility());
        assertNull(((Toolbar) d.findViewById(R.id.maintoolbar)).getMenu().findItem(R.id.action_add_contact));
        // Opening an app user's details sends a priority notification to OTT plus the number; the
        // test polls until the stub server has it.
        waitFor(() -> requested("SendPriorityNotification?subscriberid=OTT" + NUM));
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, so the request stays absent until
        // the queued runnables are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        d.findViewById(R.id.IVLogCallStartFree).performClick();
        String push = "ApptoAppCallNotification?subscriberid=OTT919876543210&Callerid=OTT" + NUM;
        assertFalse(requested(push)); // sent off the UI thread
        background.forEach(Runnable::run);
        assertTrue(requested(push));
    }
}
