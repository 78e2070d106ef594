/*
 * Robolectric tests that save a SIP account through the content resolver, start SipService through
 * SipCallDelegate and bind it, then place calls through the delegate and check the call list, the
 * call type and the local call log. Each test saves the account before calling startAndBind. setUp
 * clears shared test state and stores a logged-in user. tearDown puts back the static SipManager
 * flags and the pjsua talk time that the first test changes, because static values would otherwise
 * carry into later tests in the same JVM.
 */
package com.mimenia.aoneorange.service;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ISipService;
import com.mimenia.aoneorange.api.SipCallSession;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.ui.SipCallDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SIP service registers the stored account, places, lists and logs calls. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
    }

    @After
    public void tearDown() {
        // Both flags are static, and an @After method runs even when the test fails, so a failed
        // test cannot leave hybrid or local logging switched on.
        SipManager.LOCALCDRDB = SipManager.HIBRIDCDR = false;
        // Restores the value that registersPlacesListsAndLogsCalls lowers to 1000 ms.
        pjsua.talkTimeMs = 2000;
    }

    /** Saves the account as the login does. */
    public static void account(String user, String pass, String regUri) {
        ContentValues cv = new ContentValues();
        cv.put("wizard", "BASIC");
        cv.put("acc_id", "<sip:" + user + "@sip.vendor.example:5060>");
        // The second test passes an empty regUri and expects status_code 0 and no registration,
        // then inserts again with a real URI before the restart.
        cv.put("reg_uri", regUri);
        cv.put("username", user);
        cv.put("data", pass);
        app().getContentResolver().insert(SipProfile.ACCOUNT_URI, cv);
    }

    /** Creates the delegate, starts the service it asks for and hands its binder to the delegate's binding. */
    public static ISipService startAndBind() {
        // One intent is used as the start intent, the bind key and the filterEquals pattern, so
        // all three must match the intent the delegate sends.
        Intent start = new Intent("com.mimenia.aoneorange.service.SipService").setPackage(app().getPackageName());
        // Only create() runs here. onStartCommand is delivered later, once the delegate's own
        // start request has been recorded.
        ServiceController<SipService> service = Robolectric.buildService(SipService.class, new Intent(start)).create();
        IBinder binder = service.get().onBind(start);
        // Robolectric does not bind real services, so the binder from onBind is registered for
        // this intent, and a bindService call with a matching intent receives it.
        host().setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app(), SipService.class), binder);
        SipCallDelegate.startSIPService(app());
        // Waits until the application shadow has recorded a started intent equal to the one built
        // above.
        waitFor(() -> host().getAllStartedServices().stream().anyMatch(start::filterEquals));
        service.startCommand(0, 1);
        // The connection callback arrives asynchronously, so the test polls the delegate's private
        // field service until it is set.
        waitFor(() -> ReflectionHelpers.getField(SipCallDelegate.getInstance(app()), "service") != null);
        // The cast works only because onBind returned an object that itself implements
        // ISipService.
        return (ISipService) binder;
    }

    public static ShadowApplication host() {
        // The application shadow records started services, bound connections and registered
        // receivers. WakeUpServicesTest reuses this helper.
        return shadowOf((Application) app());
    }

    private static int logged() {
        // A fresh adapter is opened and closed on each call, because waitFor polls this method
        // repeatedly.
        CdrDataBaseAdapter cdr = new CdrDataBaseAdapter(app());
        int n = cdr.getCalllogByNumber("919812345678").size();
        cdr.close();
        return n;
    }

    @Test
    public void registersPlacesListsAndLogsCalls() throws Exception {
        // Local logging is switched on here through the stored preference, while later steps set
        // the SipManager flags directly.
        prefs().edit().putBoolean("LocalCdrDB", true).commit();
        pjsua.talkTimeMs = 1000;
        account("OTT919876543210", "Pa55word", "sip:sip.vendor.example:5060");
        ISipService sip = startAndBind();
        assertTrue(SipCallDelegate.getRegistrationStat(app()));

        SipCallDelegate delegate = SipCallDelegate.getInstance(app());
        // The number is dialled with a plus sign, spaces and a dash, and the remote contact shows
        // it reached the SIP URI as the digits 919812345678.
        assertTrue(delegate.placeCall(app(), "+91 98123-45678", false));
        SipCallSession[] calls = sip.getCalls();
        assertEquals(1, calls.length);
        // The last placeCall argument is false, which gives a "pstn" call. Passing true, as
        // further down, gives "apptoapp".
        assertEquals("pstn", calls[0].getCallType());
        assertTrue(calls[0].getRemoteContact().startsWith("sip:919812345678@"));
        // The first call is still active, so a second one is refused and the multiple-calls toast
        // is shown.
        assertFalse(delegate.placeCall(app(), "919812345678", false));
        assertEquals(app().getString(R.string.not_configured_multiple_calls), ShadowToast.getTextOfLatestToast());
        // The log entry appears only after the first call ends, so the test waits for it.
        waitFor(() -> logged() == 1);
        SipManager.LOCALCDRDB = false;
        SipManager.HIBRIDCDR = true;
        assertTrue(delegate.placeCall(app(), "919812345678", false));
        // Waiting until pjsua lists no calls ensures the next call is the only one and
        // sip.getCalls()[0] is that call.
        waitFor(() -> logged() == 2 && pjsua.enum_calls().length == 0);

        // neither local log setting: the app-to-app call ends unlogged
        SipManager.HIBRIDCDR = false;
        assertTrue(delegate.placeCall(app(), "919812345678", true));
        assertEquals("apptoapp", sip.getCalls()[0].getCallType());
        waitFor(() -> pjsua.enum_calls().length == 0);
        assertEquals(2, logged());
    }

    @Test
    public void publishesFailedRegistrationAndRestartReloadsTheChangedAccount() {
        account("OTT919876543210", "Pa55word", "");
        startAndBind();
        // The account status row is read from the provider after the start with the empty
        // registration URI.
        Cursor c = app().getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(c.getColumnIndex("status_code")));
        assertFalse(SipCallDelegate.getRegistrationStat(app()));

        account("OTT919876543210", "Pa55word", "sip:sip.vendor.example:5060");
        // The restart broadcast makes the service pick up the account saved just above.
        // Registration then turns true.
        app().sendBroadcast(new Intent(SipService.ACTION_SIP_REQUEST_RESTART));
        waitFor(() -> SipCallDelegate.getRegistrationStat(app()));
    }
}
