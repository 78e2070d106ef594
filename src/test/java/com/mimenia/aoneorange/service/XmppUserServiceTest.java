/*
 * Tests that run XmppUserService with a sync action over fake phone contacts, then read the
 * service's ChatDBAdapter to see which numbers became chat heads. In these checks, hasChatHead
 * returns 2 for a stored chat head and 1 for none. StubServer answers the user check and records
 * each request body. Stopping it makes the check fail, which the second test uses to show that a
 * failed full sync removes nothing.
 */
package com.mimenia.aoneorange.service;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mimenia.aoneorange.adapter.ChatDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The contact sync keeps the phone's app users as chat heads. */
@RunWith(RobolectricTestRunner.class)
public class XmppUserServiceTest {

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        // Country code 91 turns local numbers such as "98765 43210" into 919876543210, which
        // matches the logged-in user's number.
        prefs().edit().putString("countrycode", "91").commit();
    }

    /** Starts the service as the system does and waits until its worker thread has handled the intent. */
    private static ChatDBAdapter sync(String action) {
        XmppUserService s = Robolectric.buildService(XmppUserService.class, new Intent(action)).create()
                .startCommand(0, 1).get();
        // The service stops itself after handling the intent, so isStoppedBySelf marks the end of
        // the sync. baseAdapter is then read from the finished service.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        return s.baseAdapter;
    }

    private static String jid(String number) {
        return number + "@xmpp.vendor.example";
    }

    @Test
    public void syncStoresAppUsersButNotOwnNumber() {
        // The contacts come as name and number pairs. "Me" normalizes to the user's own number and
        // must not be stored. Only Ravi and Amy end up among the two stored numbers.
        contacts("Ravi", "+91 98123 45678", "Amy", "+44 7700 900123", "Me", "98765 43210",
                "Bob", "0987 651 1111", "Pat", "12345");
        ChatDBAdapter db = sync(XmppUserService.ACTION_SYNC_ALL);
        assertEquals(2, db.hasChatHead(jid("919812345678")));
        assertEquals(2, db.hasChatHead(jid("447700900123")));
        assertEquals(1, db.hasChatHead(jid("919876543210")));
        assertEquals(2, db.getAllNumbers().size());
    }

    @Test
    public void newSyncSendsOnlyNewNumbersAndFullSyncPrunesUnlessCheckFails() {
        contacts("Ravi", "+91 98123 45678", "Amy", "+44 7700 900123");
        sync(XmppUserService.ACTION_SYNC_ALL);
        contacts("Ravi", "+91 98123 45678", "Bob", "98765 11111");
        ChatDBAdapter db = sync(XmppUserService.ACTION_SYNC_NEW);
        String body = StubServer.requests().get(StubServer.requests().size() - 1);
        // The NEW sync's last request must carry Bob's number, normalized with 91, and not Ravi's
        // number, which is already known.
        assertTrue(body, body.contains("CheckUserslist") && body.contains("919876511111"));
        assertFalse(body, body.contains("919812345678"));
        // Amy is gone from the contacts, but a NEW sync does not remove her.
        assertEquals(2, db.hasChatHead(jid("447700900123")));
        StubServer.stop();
        sync(XmppUserService.ACTION_SYNC_ALL);
        assertEquals(2, db.hasChatHead(jid("447700900123")));
        StubServer.start();
        sync(XmppUserService.ACTION_SYNC_ALL);
        assertEquals(1, db.hasChatHead(jid("447700900123")));
        assertEquals(2, db.hasChatHead(jid("919812345678")));
    }
}
