/*
 * Robolectric tests drive the phone-number registration screen. open sets the SIM country, waits
 * for the shared country list and builds the activity with the BASIC wizard extra; type fills the
 * number field and returns what the field kept. The first test follows a matched SIM country
 * through the confirm dialog to the OTP screen and checks the saved preferences and the intent
 * extras. The second starts from an unmatched country, checks the refusal toast, then runs the
 * country picker and feeds its result back. setUp copies the OTP_link setting from StubServer into
 * the preferences before each test.
 */
package com.mimenia.aoneorange.ui;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.wizards.CountrylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Register by phone number (with the country picker). */
@RunWith(RobolectricTestRunner.class)
public class OtpPhoneActivityTest {

    private OtpPhoneActivity a;

    @Before
    public void setUp() {
        reset();
        // Stored before open builds the activity, so the setting is already present when the
        // screen starts.
        prefs().edit().putString("OTP_link", StubServer.settings().getProperty("OTP_link")).commit();
    }

    private void open(String simCountry) {
        // The SIM country must be set before the activity is built, because the country label is
        // read right after setup.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        // Waits until the shared country list reports load state 1, so the screen is built against
        // a loaded list.
        waitFor(() -> CountryCodesList.getInstance().getLoadStat() == 1);
        a = Robolectric.buildActivity(OtpPhoneActivity.class, new Intent().putExtra("wizard", "BASIC")).setup().get();
    }

    /**
     * Returns the field's text after setText, so a test sees what the field kept rather than what
     * was typed.
     */
    private String type(String number) {
        TextView field = a.findViewById(R.id.EvLoginNumber);
        field.setText(number);
        return field.getText().toString();
    }

    @Test
    public void simCountryNumberAndConfirmOpenOtp() {
        open("gb");
        assertEquals("United Kingdom (+44)", ((TextView) a.findViewById(R.id.TVCountryCode)).getText().toString());
        // A leading 0 is dropped, so "0770090" is kept as "770090", and with six digits the login
        // button stays disabled.
        assertEquals("770090", type("0770090"));
        assertFalse(a.findViewById(R.id.btnLogin).isEnabled());
        // Both leading zeros of "007700900123" go and ten digits remain, which enables the button.
        assertEquals("7700900123", type("007700900123"));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        a.findViewById(R.id.btnLogin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the confirm click run before the preferences and the started
        // activity are read.
        later(0);
        // The stored phone number joins country code 44 and the ten national digits: 44 +
        // 7700900123 gives 447700900123.
        assertEquals("447700900123/44", prefs().getString("phoneNo", "") + "/" + prefs().getString("countrycode", ""));
        Intent otp = shadowOf(a).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("https://verify.example/dialerOTP/RequestOTP?Phone=447700900123&opcode=290517",
                otp.getStringExtra("OTP_REQUEST_API"));
        // countryid 225 belongs to the matched United Kingdom entry; the picker in the second test
        // returns the same id.
        assertEquals("7700900123 BASIC 225", otp.getStringExtra("mobilenumber") + " "
                + otp.getStringExtra("wizard") + " " + otp.getStringExtra("countryid"));
    }

    @Test
    public void noCountryThenPicker() {
        open("de"); // Germany is not a registration country
        type("7700900123");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please Select Country!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.TVCountryCode).performClick();
        // The country label starts the picker for a result with the ForRegistration action, and
        // that same intent builds the picker below.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("ForRegistration", pick.getAction());
        CountrylistActivity picker = Robolectric.buildActivity(CountrylistActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.LVCountries);
        // The picker fills its list later, so the test waits for all five entries before clicking
        // position 1.
        waitFor(() -> list.getCount() == 5);
        list.performItemClick(null, 1, 1);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("44 United Kingdom 225", result.getStringExtra("code") + " "
                + result.getStringExtra("country") + " " + result.getStringExtra("countryid"));
        // Handing the picker's result back updates the label, here "United Kingdom (44)" without
        // the plus sign the SIM path shows.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("United Kingdom (44)", ((TextView) a.findViewById(R.id.TVCountryCode)).getText().toString());
    }
}
