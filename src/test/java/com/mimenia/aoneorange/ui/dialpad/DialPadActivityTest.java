/*
 * Robolectric tests drive the dial pad. setUp stores a logged-in user, grants five runtime
 * permissions, adds two contacts and waits for the country list to finish loading. open can store
 * a SIP account and start and bind the SIP service before the pad is built, and checks that the
 * status text matches; press clicks digit buttons looked up by resource name. The tests cover
 * country selection, rate and contact lookup while typing, backspace and the plus key, the
 * account-status observer, a PSTN call with redial, and the choice between a free app call and a
 * paid call for an app user.
 */
package com.mimenia.aoneorange.ui.dialpad;

import static com.mimenia.aoneorange.TestSupport.*;
import static com.mimenia.aoneorange.service.SipServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.api.ISipService;
import com.mimenia.aoneorange.api.SipCallSession;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.models.ContactModel;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.wizards.CountrylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The dial pad types, looks up country, rate and contact, shows the SIP state and calls. */
@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {

    private static final String NUMBER = "919812345678";
    private DialPadActivity pad;

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        host().grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        contacts("Ravi Kumar", "+91 98123 45678", "Anna", "+44 7700 900123");
        waitFor(() -> CountryCodesList.getInstance().getLoadStat() == CountryCodesList.LOAD_DONE);
    }

    /** Opens the dial pad; with sip set, after the SIP service registered the stored account. */
    private ISipService open(boolean sip) {
        ISipService service = null;
        if (sip) {
            account("OTT919876543210", "Pa55word", "sip:sip.vendor.example:5060");
            // The bound service is returned so the tests can read the calls the pad places.
            service = startAndBind();
        }
        pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // With the account registered the status reads Online; without one it stays at
        // Registering..
        assertEquals(sip ? "Online" : "Registering..", text(R.id.TVRegistrationStatus));
        return service;
    }

    private String text(int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }

    private void press(String keys) {
        // Each character c maps to the view id "button" + c, so "91" clicks button9 and then
        // button1.
        for (char c : keys.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("button" + c, "id", pad.getPackageName())).performClick();
    }

    private static final String RATE = "India : $ 0.03";

    @Test
    public void keysCountryRateAndContact() {
        open(false);
        pad.findViewById(R.id.TVCountry).performClick();
        Intent pick = shadowOf(pad).getNextStartedActivity();
        assertEquals(CountrylistActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result sets the dial string to the country code and shows the country name.
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("code", "44").putExtra("country", "United Kingdom"));
        assertEquals("44", text(R.id.digitsText));
        assertEquals("United Kingdom", text(R.id.TVCountryCurr));
        // A long press on backspace clears every digit.
        pad.findViewById(R.id.IVBackSpace).performLongClick();
        assertEquals("", text(R.id.digitsText));

        press("91");
        assertEquals("India", text(R.id.TVCountryCurr));
        // After 9812 the country field changes to the India rate, which arrives later, so the test
        // waits for it.
        press("9812");
        waitFor(() -> text(R.id.TVCountryCurr).equals(RATE));
        assertEquals("", text(R.id.TVName));
        press("345678");
        // The contact matches once the whole number is typed, although it was stored as "+91 98123
        // 45678".
        assertEquals("Ravi Kumar", text(R.id.TVName));
        pad.findViewById(R.id.IVBackSpace).performClick();
        assertEquals("91981234567", text(R.id.digitsText));
        pad.findViewById(R.id.IVBackSpace).performLongClick();
        // On an empty field, a long press on 0 enters "+".
        pad.findViewById(R.id.button0).performLongClick();
        assertEquals("+", text(R.id.digitsText));
        // A destroyed dial pad no longer observes the account state; the open one still does.
        Robolectric.buildActivity(DialPadActivity.class).setup().destroy();
        assertEquals(1, shadowOf(pad.getContentResolver()).getContentObservers(SipProfile.ACCOUNT_STATUS_URI).size());
    }

    @Test
    public void onlineCallAndRedialOfTheLastNumber() throws Exception {
        ISipService sip = open(true);
        ((TextView) pad.findViewById(R.id.digitsText)).setText(NUMBER);
        pad.findViewById(R.id.buttoncall).performClick();
        // A number with no chat head is called at once as PSTN, with no choice dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SipCallSession call = sip.getCalls()[0];
        assertEquals("pstn", call.getCallType());
        assertTrue(call.getRemoteContact().startsWith("sip:" + NUMBER + "@"));

        later(2000);
        // With the field emptied, pressing call puts the last dialled number back.
        pad.findViewById(R.id.IVBackSpace).performLongClick();
        pad.findViewById(R.id.buttoncall).performClick();
        assertEquals(NUMBER, text(R.id.digitsText));
    }

    @Test
    public void appUserChoosesTheFreeCallAndIsWokenUp() throws Exception {
        ContactModel head = new ContactModel();
        // A chat head for NUMBER marks it as an app user, so pressing call offers a choice dialog.
        head.chatHead = NUMBER + "@xmpp.vendor.example";
        new ChatDBAdapter(app()).open().chatHeadsInsertFirst(head);
        ISipService sip = open(true);
        ((TextView) pad.findViewById(R.id.digitsText)).setText(NUMBER);
        pad.findViewById(R.id.buttoncall).performClick(); // before the rate is known
        // Item 1 is the paid call; with no rate known yet its label carries no price.
        assertEquals("mBuzzz Out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        later(2000);
        waitFor(() -> text(R.id.TVCountryCurr).equals(RATE));
        pad.findViewById(R.id.buttoncall).performClick();
        // The second press sends a priority notification to the callee, and the test waits until
        // the stub server has it.
        waitFor(() -> StubServer.requests().stream().anyMatch(r -> r.contains(
                "SendPriorityNotification?subscriberid=OTT919812345678&message=sip")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("mBuzzz Out $ 0.03p/min", shadowOf(dialog).getItems()[1].toString());
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Item 0, the free call, places an apptoapp SIP call; the caller notification stays in the
        // background list until it is run.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("apptoapp", sip.getCalls()[0].getCallType());
        assertFalse(StubServer.requests().stream().anyMatch(r -> r.contains("Callerid=OTT" + NUMBER))); // sent off the UI thread
        background.forEach(Runnable::run);
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("Callerid=OTT" + NUMBER)));
    }
}
