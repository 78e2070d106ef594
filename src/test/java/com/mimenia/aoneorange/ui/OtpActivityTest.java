/*
 * Tests for OtpActivity that first copy StubServer's settings into the preferences. Each test
 * opens the screen with an OTP request URL built from the country code and mobile number, and
 * waits until StubServer records the SMS it would send. The code is then entered from an incoming
 * SMS broadcast or typed in. The tests check the requests made, the stored credentials, the SIP
 * account, the services started and the next activity. Each test must call open, because tearDown
 * drives the shared controller through pause, stop and destroy.
 */
package com.mimenia.aoneorange.ui;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.service.XmppUserService;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import stubserver.StubServer;

/** The OTP screen, with the code typed or read from an incoming SMS (service.SmsReceiver). */
@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest {

    /**
     * Set by open. tearDown uses it unconditionally.
     */
    private ActivityController<OtpActivity> c;

    @Before
    public void setUp() {
        reset();
        // Each space-separated key is copied into the preferences with its value from StubServer's
        // settings.
        for (String k : "sipdomainip SipPort Port Encryption_srvr otpvalidationlink otpusercreationlink ivrlink".split(" "))
            prefs().edit().putString(k, StubServer.settings().getProperty(k)).commit();
        // The SMS path needs READ_SMS, so it is granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    /** Opens the screen as OtpPhoneActivity does and waits for the stand-in to send the code. */
    private OtpActivity open(String code, String mobile) {
        // The phone number is the country code followed by the mobile number, e.g. "91" +
        // "9876543210" = "919876543210". It replaces $PHNO$ in the OTP link.
        String phone = code + mobile;
        prefs().edit().putString("phoneNo", phone).commit();
        c = Robolectric.buildActivity(OtpActivity.class, new Intent().putExtra("wizard", "BASIC")
                .putExtra("OTP_REQUEST_API", StubServer.settings().getProperty("OTP_link")
                        .replace("$PHNO$", phone).replace("$OPCODE$", "290517"))
                .putExtra("mobilenumber", mobile).putExtra("countrycode", code).putExtra("countryid", "99")).setup();
        // the 2-minute countdown has started, Resend waits for its end
        assertTrue(((TextView) c.get().findViewById(R.id.myChronometer)).getText().toString().matches("02:00|01:[0-5][0-9]"));
        assertFalse(c.get().findViewById(R.id.TVResend).isEnabled());
        waitFor(() -> StubServer.lastSms(phone) != null);
        return c.get();
    }

    /** An incoming SMS as the system broadcasts it: one SMS-DELIVER PDU, UCS-2 text. */
    private static void sms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last two hex digits give the body's byte count in UTF-16BE. For example, "OTP 4711
        // or 4712" has 16 characters, so 32 bytes, written as "20". The count must fit in one
        // byte, so texts are limited to 127 characters.
        String pdu = "0004048121430008" + "52101021436500" + String.format("%02x", body.length);
        Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{HexFormat.of().parseHex(pdu + HexFormat.of().formatHex(body))});
        app().sendBroadcast(i);
        later(0);
    }

    private static boolean requested(String path) {
        // True when any recorded request contains the given text anywhere in it.
        return StubServer.requests().stream().anyMatch(r -> r.contains(path));
    }

    @Test
    public void smsCodeLogsIn() {
        OtpActivity a = open("91", "9876543210");
        sms("OTP 4711 or 4712"); // several numbers: ignored
        assertEquals("", ((TextView) a.findViewById(R.id.ETEnterOTP)).getText().toString());
        // Sends back the exact text StubServer recorded for this number, so the code in it is the
        // one the server expects.
        sms(StubServer.lastSms("919876543210"));
        waitFor(() -> requested("/MultipleUserInsertion?") && requested("/SetIVRLanguage?")
                && requested("/WebRegistration?Mobile=9876543210&DialCode=91&CountryId=99&Password=Pa55word"));
        assertTrue(requested("/ValidateOTP?Phone=919876543210"));
        // The stored user is "OTT" followed by the full phone number, and the password is the one
        // sent in WebRegistration.
        assertEquals("OTT919876543210/Pa55word", prefs().getString("user", "") + "/" + prefs().getString("pass", ""));
        try (Cursor acc = app().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"acc_id"}, null, null, null)) {
            assertTrue(acc.moveToFirst());
            assertEquals("<sip:OTT919876543210@sip.vendor.example:5060>", acc.getString(0));
        }
        List<String> services = new ArrayList<>();
        // getNextStartedService consumes each intent, so every poll moves them into the list.
        // SipService is started by action, so its action string is kept when there is no
        // component.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; )
                services.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
            return services.contains("com.mimenia.aoneorange.service.SipService")
                    && services.contains(XmppUserService.class.getName());
        });
        later(3000);
        assertEquals(RecentHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedCodesCountdownAndSignup() throws ReflectiveOperationException {
        // The country code 33 and mobile 612345678 give the full number 33612345678.
        OtpActivity a = open("33", "612345678"); // not a subscriber: the request answers "signup"
        TextView field = a.findViewById(R.id.ETEnterOTP);
        View ok = a.findViewById(R.id.btnAccess);
        field.setText("12");
        ok.performClick();
        assertEquals("Enter valid otp.", ShadowToast.getTextOfLatestToast());
        // the countdown's last second, then Resend sends a new request
        Field count = OtpActivity.class.getDeclaredField("sTimerCount");
        count.setAccessible(true);
        // The private static countdown is set to 1, so it ends at its next tick instead of after
        // two minutes.
        count.setInt(null, 1);
        waitFor(() -> a.findViewById(R.id.TVResend).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.myChronometer).getVisibility());
        StubServer.reload(); // forgets the first code
        a.findViewById(R.id.TVResend).performClick();
        waitFor(() -> StubServer.lastSms("33612345678") != null);
        // The regex keeps the last four digits of the SMS text, e.g. "... 1234" gives "1234".
        String code = StubServer.lastSms("33612345678").replaceAll(".*(\\d{4})$", "$1");
        // Picks a code that is surely wrong: 0000, or 0001 when the real code is 0000.
        field.setText(code.equals("0000") ? "0001" : "0000");
        ok.performClick();
        waitFor(() -> "Wrong OTP entered.".equals(ShadowToast.getTextOfLatestToast()));
        field.setText(code);
        ok.performClick();
        waitFor(() -> "OTT33612345678".equals(prefs().getString("user", "")));
        // As a non-subscriber, the right code leads to a CreateUser request with the phone and
        // code, and to the stored user OTT33612345678.
        assertTrue(requested("/CreateUser?Phone=33612345678&OTP=" + code));
    }
}
