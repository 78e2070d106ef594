/*
 * Tests the push handling by starting FirebaseReceiver with a MESSAGING_EVENT intent that carries
 * a JSON payload, then checking what follows: started services and activities, posted
 * notifications, call log entries and the offer screen. The token tests start
 * MyFirebaseInstanceIDService and check the stored token and the requests StubServer records. Each
 * test begins with reset, so services, singletons and server data start fresh.
 */
package com.mimenia.aoneorange.gcm;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.SettingActivity;
import com.mimenia.aoneorange.ui.calllog.CalllogModel;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.recharge.PlanOffersActivity;
import com.mimenia.aoneorange.ui.util.Utils;
import com.mimenia.aoneorange.wizards.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** Push messages, the offer screen and the token refresh, all delivered through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        reset();
    }

    private static ShadowApplication host() {
        return shadowOf((Application) app());
    }

    private static ShadowNotificationManager bar() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * The payload is the fixed appkey and the title followed by the raw fragment in more, which
     * must begin with a comma when it is not empty. key is the name of the intent extra that
     * carries the payload.
     */
    private static void push(String key, String title, String more) {
        String json = "{\"appkey\":\"aoneorange\",\"title\":\"" + title + "\"" + more + "}";
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, json);
        // create followed by startCommand runs the service's onCreate and then onStartCommand, as
        // one delivery.
        Robolectric.buildService(FirebaseReceiver.class, i).create().startCommand(0, 1);
    }

    private static void missed(String caller) {
        // The Caller and Time values carry "Caller:" and "Time:" prefixes. The time is in
        // milliseconds and is checked below against Utils.GetCDRDateAndTime of the same long.
        push("Notification", "missedcall", ",\"Caller\":\"Caller:" + caller + "\",\"Time\":\"Time:1700000000000\"");
    }

    @Test
    public void eachPushTitleHasItsResult() {
        push("Notification", "wakeup", ",\"body\":\"sip\"");
        assertEquals(WakeUpServices.ACTION_WAKEUP_SIP_FIRST, nextStartedService().getAction());

        // The stored number differs from the pushed one only in format; the digit-suffix match in
        // TestSupport.Contacts pairs them, so the notification shows the contact's name.
        contacts("Ravi", "+91 98123 45678");
        missed("919812345678");
        Notification n = bar().getNotification(PushNotifications.MISSED_CALL_NOTIFICATION_ID);
        assertEquals("Ravi", text(n, Notification.EXTRA_TEXT));
        assertEquals(RecentHistoryActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        CalllogModel call = new CdrDataBaseAdapter(app()).getCalllogByNumber("919812345678").get(0);
        assertEquals(CalllogModel.CALL_MISSSED, call.mcalltype);
        assertEquals(Utils.GetCDRDateAndTime(1700000000000L), call.mcallstartdate);
        // A number with no matching contact shows as the number itself. It uses the same
        // notification id and so replaces the earlier notification.
        missed("4420794601");
        assertEquals("4420794601", text(bar().getNotification(PushNotifications.MISSED_CALL_NOTIFICATION_ID),
                Notification.EXTRA_TEXT));

        push("Notification", "Multiple Registration", "");
        assertEquals(DialogActivity.class.getName(), host().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapStringWakeupWorksAndUnknownAppkeyIsIgnored() {
        // The payload arrives under the lower-case extra key "notification" and still starts the
        // wakeup service.
        push("notification", "wakeup", ",\"body\":\"sip\"");
        assertEquals(WakeUpServices.ACTION_WAKEUP_SIP_FIRST, nextStartedService().getAction());
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("Notification",
                "{\"appkey\":\"other\",\"title\":\"wakeup\",\"body\":\"sip\"}");
        Robolectric.buildService(FirebaseReceiver.class, i).create().startCommand(0, 1);
        // nextStartedService skips bare SipService binds, so null here means the receiver started
        // nothing for the unknown appkey.
        assertNull(nextStartedService());
    }

    @Test
    public void offerNotificationOpensOfferScreenWithItsAction() {
        // Each case holds the action title, the main image URL ("N/A" for none), and the expected
        // next activity class, view URL, or null when the button only closes the screen.
        String[][] cases = {{"PLANS", "https://billing.example/images/offer.png", PlanOffersActivity.class.getName()},
                {"UPDATE", "N/A", "https://play.google.com/store/apps/details?id=com.mimenia.aoneorange"},
                {"OK", "N/A", null}};
        for (String[] c : cases) {
            push("Notification", c[0], ",\"OfferName\":\"Gold\",\"Description\":\"100 min\",\"MainImage_url\":\""
                    + c[1] + "\",\"Icon_url\":\"N/A\"");
            Notification n = bar().getNotification(PushNotifications.OFFER_NOTICATION_ID);
            assertEquals("Gold", text(n, Notification.EXTRA_TITLE));
            boolean image = !c[1].equals("N/A");
            // A real image URL gives a notification with a picture; "N/A" gives one without.
            assertEquals(image, n.extras.get(Notification.EXTRA_PICTURE) != null);

            NotificationViewActivity a = Robolectric.buildActivity(NotificationViewActivity.class,
                    shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            // Opening the offer screen removes its notification.
            assertNull(bar().getNotification(PushNotifications.OFFER_NOTICATION_ID));
            assertEquals("Gold", ((TextView) a.findViewById(R.id.TVNotificationOffer)).getText().toString());
            assertEquals("100 min", ((TextView) a.findViewById(R.id.TVNotificationDescription)).getText().toString());
            View iv = a.findViewById(R.id.IVMainImage);
            // The image loads in the background, so the test waits until the view is shown before
            // clicking.
            if (image) waitFor(() -> iv.getVisibility() == View.VISIBLE);
            a.findViewById(R.id.BTNAction).performClick();
            assertTrue(a.isFinishing());
            Intent next = shadowOf(a).getNextStartedActivity();
            // The comparison uses the class name for an explicit intent, the data string for an
            // intent without a component, and null when nothing was started.
            assertEquals(c[2], next == null ? null
                    : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
    }

    private static String refreshToken() {
        // ANDROID_ID is fixed so that the device ID that is sent and stored can be asserted.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        return FirebaseInstanceId.getInstance().getToken();
    }

    private static long sent(String token) {
        // Counts the recorded MultipleUserInsertion requests that carry this token.
        return StubServer.requests().stream()
                .filter(r -> r.contains("MultipleUserInsertion") && r.contains("deviceToken=" + token)).count();
    }

    @Test
    public void tokenRefreshSendsTokenForStoredUser() {
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        // The background part of each AsyncTask runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer.stop();
        // The server is down for this refresh; reg_id staying empty afterwards shows that a failed
        // send leaves no stored token.
        refreshToken();
        assertEquals("", prefs().getString("reg_id", ""));
        StubServer.start();
        String token = refreshToken();
        assertEquals(token, prefs().getString("reg_id", ""));
        assertEquals("a1b2c3d4", prefs().getString("build_id", ""));
        waitFor(() -> sent(token) == 1);
        // The first recorded request is the insertion, with the fixed ANDROID_ID and the stored
        // subscriber as parameters.
        assertTrue(StubServer.requests().get(0).contains("deviceID=a1b2c3d4&subscriberId=OTT919876543210"));
    }

    @Test
    public void tokenRefreshWithoutUserIsKeptForNextLogin() {
        // No user is stored, yet the refreshed token is still saved in reg_id.
        String token = refreshToken();
        assertEquals(token, prefs().getString("reg_id", ""));
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((TextView) s.findViewById(R.id.ETUser)).setText("OTT919876543210");
        ((TextView) s.findViewById(R.id.ETPass)).setText("Pa55word");
        // Logging in sends the saved token, and the check that exactly one send happened shows it
        // is sent only once.
        s.findViewById(R.id.BTNLogin).performClick();
        waitFor(() -> sent(token) > 0);
        assertEquals(1, sent(token));
    }
}
