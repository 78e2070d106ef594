/*
 * Launches the splash screen against the stub server and checks where it routes: to get started on
 * a fresh install, to call history with SIP services started for a stored user, to the update
 * screen when the server offers a newer version, to phone number entry when the SIP domain
 * changes, and to a toast and finish when the settings fetch fails. StubServer's settings
 * properties are changed before launch to choose the case, and next waits for the first started
 * activity and pops it.
 */
package com.mimenia.aoneorange.wizards;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.models.ContactModel;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.GetStartedActivity;
import com.mimenia.aoneorange.ui.OtpPhoneActivity;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.util.AppUpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The launcher fetches the dialer settings and routes. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        reset();
    }

    private SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private Intent next(SplashScreen splash) {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * getNextStartedService removes what it returns, so drained service actions are kept here and
     * started can be polled again and again.
     */
    private final List<String> services = new ArrayList<>();

    private boolean started(String action) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            services.add(i.getAction());
        return services.contains(action);
    }

    private int accounts() {
        // Counts SIP accounts through the content provider; try with resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void freshInstallWaitsForCountriesThenGetStarted() {
        SplashScreen splash = launch();
        assertEquals(GetStartedActivity.class.getName(), next(splash).getComponent().getClassName());
        // The fetch stores its settings in prefs, including the SIP domain served by the stub.
        assertTrue(prefs().getBoolean("configload", false));
        assertEquals("sip.vendor.example", prefs().getString("sipdomainip", ""));
    }

    @Test
    public void storedUserStartsSipAndOpensHistory() {
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        SplashScreen splash = launch();
        assertEquals(RecentHistoryActivity.class.getName(), next(splash).getComponent().getClassName());
        // Both the SIP service and the wake up job scheduling must have been started, in either
        // order.
        waitFor(() -> started("com.mimenia.aoneorange.service.SipService")
                && started(WakeUpServices.ACTION_WAKEUP_SCHEDULE_JOB));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerVersionOpensUpdateScreen() {
        // Version 1.2 with Update_available True opens the update screen and leaves the splash
        // open; 1.0.1 opens it too, so a third version part counts in the comparison.
        StubServer.settings().setProperty("Dialer_version", "1.2");
        StubServer.settings().setProperty("Update_available", "True");
        SplashScreen splash = launch();
        assertEquals(AppUpdateActivity.class.getName(), next(splash).getComponent().getClassName());
        assertFalse(splash.isFinishing());
        StubServer.settings().setProperty("Dialer_version", "1.0.1");
        splash = launch();
        assertEquals(AppUpdateActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void newSipDomainClearsUserAndGoesToPhoneNumber() {
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        // The served SIP domain now differs from the stored one; an account and a chat head are
        // added to see what the change clears.
        StubServer.settings().setProperty("sipdomainip", "sip2.vendor.example");
        app().getContentResolver().insert(SipProfile.ACCOUNT_URI, new SipProfile().getDbContentValues());
        ChatDBAdapter chats = new ChatDBAdapter(app()).open();
        ContactModel head = new ContactModel();
        head.setChatHead("919812345678@xmpp.vendor.example");
        chats.chatHeadsInsertFirst(head);
        assertEquals(1, accounts());
        Intent next = next(launch());
        assertEquals(OtpPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BASIC", next.getStringExtra("wizard"));
        // Both user and pass become empty strings and the SIP accounts are deleted, while the chat
        // head is kept.
        assertEquals("", prefs().getString("user", null) + prefs().getString("pass", null));
        assertEquals(0, accounts());
        assertEquals(1, chats.hasChatHead("919812345678@xmpp.vendor.example"));
    }

    @Test
    public void failedFetchToastsAndCloses() {
        // With the server stopped the settings fetch fails; the finally block starts it again for
        // the tests that follow.
        StubServer.stop();
        try {
            SplashScreen splash = launch();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Please try after some time", ShadowToast.getTextOfLatestToast());
            // The finish after the toast is delayed; two seconds of scheduled time let it run.
            later(2000);
            assertTrue(splash.isFinishing());
        } finally {
            StubServer.start();
        }
    }
}
