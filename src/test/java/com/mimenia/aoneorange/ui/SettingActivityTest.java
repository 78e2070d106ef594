/*
 * Robolectric tests cover the user-name and password login screen. setUp copies four server
 * settings from StubServer into the preferences. login builds the screen with a wizard extra,
 * fills both fields and clicks login, and accounts reads the stored SIP account rows back through
 * the content resolver as one string. The tests check the saved credentials and account row, the
 * device-token request seen by the stub server, the started SIP service and the delayed move to
 * the call history. They also check that empty input saves nothing and that a repeated login
 * updates the one row.
 */
package com.mimenia.aoneorange.ui;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Log in with user name and password. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        reset();
        // The SIP domain, ports and encryption setting are copied in before any login; the saved
        // account is expected to carry host sip.vendor.example and port 5060.
        for (String k : new String[]{"sipdomainip", "SipPort", "Port", "Encryption_srvr"})
            prefs().edit().putString(k, StubServer.settings().getProperty(k)).commit();
    }

    private SettingActivity login(String wizard, String user, String pass) {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("wizard", wizard)).setup().get();
        ((TextView) a.findViewById(R.id.ETUser)).setText(user);
        ((TextView) a.findViewById(R.id.ETPass)).setText(pass);
        a.findViewById(R.id.BTNLogin).performClick();
        return a;
    }

    /** The stored accounts as "wizard acc_id reg_uri" rows. */
    private static String accounts() {
        StringBuilder b = new StringBuilder();
        // Each row becomes "wizard acc_id reg_uri;", so a whole table compares as one string and
        // an empty table gives "".
        try (Cursor c = app().getContentResolver().query(SipProfile.ACCOUNT_URI,
                new String[]{"wizard", "acc_id", "reg_uri"}, null, null, null)) {
            while (c.moveToNext()) b.append(c.getString(0)).append(' ').append(c.getString(1))
                    .append(' ').append(c.getString(2)).append(';');
        }
        return b.toString();
    }

    @Test
    public void loginSavesAccountAndOpensHistory() {
        // The device token is stored first so the registration request can be matched by
        // deviceToken=token-42.
        prefs().edit().putString("reg_id", "token-42").commit();
        SettingActivity a = login("BASIC", "1001", "secret1001");
        assertEquals("1001/secret1001", prefs().getString("user", "") + "/" + prefs().getString("pass", ""));
        assertEquals("BASIC <sip:1001@sip.vendor.example:5060> sip:sip.vendor.example:5060;", accounts());
        // The request reaches the stub server later, so the test polls its log until one request
        // carries all three parts.
        waitFor(() -> StubServer.requests().stream().anyMatch(r ->
                r.contains("/MultipleUserInsertion?") && r.contains("deviceToken=token-42&") && r.contains("subscriberId=1001")));
        waitFor(() -> shadowOf(a).peekNextStartedService() != null);
        assertEquals("com.mimenia.aoneorange.service.SipService", shadowOf(a).getNextStartedService().getAction());
        // No activity is started yet; only after later(3000) does the call history open and the
        // login screen finish.
        assertNull(shadowOf(a).getNextStartedActivity());
        later(3000);
        assertEquals(RecentHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyFieldAndSecondLogin() {
        login("BASIC", "1001", "");
        assertEquals("Please enter both User name and Password!", ShadowToast.getTextOfLatestToast());
        // Concatenating the account rows and the stored user checks that both are empty in a
        // single assert.
        assertEquals("", accounts() + prefs().getString("user", ""));
        // This valid login creates the row that the next login, with another user, must overwrite
        // rather than add to.
        login("BASIC", "1001", "secret1001");
        // an unknown wizard falls back and still saves; the same row is updated
        login("NOSUCH", "OTT447700900123", "Qw3rty99");
        assertEquals("BASIC <sip:OTT447700900123@sip.vendor.example:5060> sip:sip.vendor.example:5060;", accounts());
    }
}
