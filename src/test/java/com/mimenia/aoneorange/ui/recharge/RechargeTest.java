/*
 * Covers the recharge screens, each started fresh after a logged in setup: call rates by country,
 * the account screen with its balance, top ups and shortcut cards, recharge by PIN, and the
 * payment web page. Navigation is checked by popping the next started intent off the screen's
 * shadow instead of running the target, except in pick, which runs the real country picker and
 * hands its result back. Server effects are checked through StubServer's request log and through
 * toasts.
 */
package com.mimenia.aoneorange.ui.recharge;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.wizards.CountrylistActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Call rates, my account, recharge by PIN and the payment page. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * The payment address the account screen builds for the second top up (amount 10, item 2); the
     * payment test loads it and also requests it directly.
     */
    static final String LINK = "https://api.service.example/OnlineRecharge/RechargeSubscriber?opCode=290517"
            + "&subscriberId=OTT919876543210&amount=10&rechargeType=2&itemId=2&packageName=&packageSeqNo=&gatewayName=Paypal";

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String opened(Activity a) {
        // Each call removes the intent it returns, so consecutive clicks are read in the order
        // they started activities.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps the country label, picks the country in the real picker and hands its result back. */
    private static void pick(CallCostActivity a, String country) {
        // The click launches the picker for a result; replaying that request into a built picker
        // makes its list and result real.
        a.findViewById(R.id.TVCountry).performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        CountrylistActivity picker = Robolectric.buildActivity(CountrylistActivity.class, req).setup().get();
        ListView lv = picker.findViewById(R.id.LVCountries);
        // The picker fills its adapter after setup, so the scan waits for it.
        waitFor(() -> lv.getAdapter() != null);
        int i = 0;
        while (!lv.getAdapter().getItem(i).toString().startsWith(country)) i++;
        shadowOf(lv).performItemClick(i);
        // Delivers the picker's result code and intent to the rate screen the way onActivityResult
        // would receive them.
        shadowOf(a).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void callRatesOfPickedCountry() {
        CallCostActivity a = start(CallCostActivity.class);
        ListView rates = a.findViewById(R.id.LVCallRates);
        TextView failure = a.findViewById(R.id.TVFailure);
        // Germany (+49) has no rates, so the failure text shows and the list hides; picking India
        // afterwards must swap both back.
        pick(a, "Germany");
        waitFor(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals("Call rates not available for +49", failure.getText().toString());
        assertEquals(View.GONE, rates.getVisibility());
        pick(a, "India");
        waitFor(() -> rates.getVisibility() == View.VISIBLE);
        assertEquals("India(91)", ((TextView) a.findViewById(R.id.TVCountry)).getText().toString());
        assertEquals(3, rates.getAdapter().getCount());
        // Each adapter item is a map whose cost entry has four decimals and a per minute suffix.
        assertEquals("0.0200$/min", ((Map<?, ?>) rates.getAdapter().getItem(0)).get("cost"));
        assertEquals(View.GONE, failure.getVisibility());
    }

    @Test
    public void myAccountBalanceTopUpsAndCards() {
        MyAccountActivity a = start(MyAccountActivity.class);
        TextView balance = a.findViewById(R.id.TVBalanceVal);
        ListView topUps = a.findViewById(R.id.LVTopUps);
        // Balance and top ups load separately, so both must be in before the assertions.
        waitFor(() -> balance.length() > 0 && topUps.getAdapter() != null);
        assertEquals("12.50$", balance.getText().toString());
        assertEquals(3, topUps.getAdapter().getCount());
        // The second top up opens the payment page with LINK as its link extra.
        shadowOf(topUps).performItemClick(1);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayPalWebView.class.getName(), pay.getComponent().getClassName());
        assertEquals(LINK, pay.getStringExtra("link"));
        // Both the rate card and the plans card lead to the plan offers screen; opened pops one
        // intent per click.
        for (int id : new int[]{R.id.cardViewRate, R.id.CVPlans}) {
            a.findViewById(id).performClick();
            assertEquals(PlanOffersActivity.class.getName(), opened(a));
        }
        a.findViewById(R.id.cardViewRecharge).performClick();
        assertEquals(RechargeByPinActivity.class.getName(), opened(a));
    }

    @Test
    public void balanceFailureShowsZeroAndDeadLinkCloses() {
        // A wrong stored password makes the balance request fail, and the screen shows 0.00$
        // instead of an error.
        prefs().edit().putString("pass", "wrong").commit();
        TextView balance = start(MyAccountActivity.class).findViewById(R.id.TVBalanceVal);
        waitFor(() -> balance.length() > 0);
        assertEquals("0.00$", balance.getText().toString());

        // Pointing the stored Balance address at a page the server lacks brings the no internet
        // toast.
        prefs().edit().putString("Balance", "https://billing.example/dialer/NoSuchPage").commit();
        MyAccountActivity a = start(MyAccountActivity.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // The finish after that toast is delayed; advancing a second of scheduled time lets it
        // run.
        later(1000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pinRefusedWhenEmptyAndWhenUnpaid() {
        RechargeByPinActivity a = start(RechargeByPinActivity.class);
        // An empty PIN is refused before any request, so no AddFundByPin reaches the server.
        a.findViewById(R.id.BTNRechargePin).performClick();
        assertEquals("Please enter the PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.requests().toString().contains("AddFundByPin"));
        ((EditText) a.findViewById(R.id.ETPin)).setText("1234567890");
        a.findViewById(R.id.BTNRechargePin).performClick();
        // A ten digit PIN is sent and rejected; the button is enabled again so the user can retry.
        waitFor(() -> "Invalid PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.findViewById(R.id.BTNRechargePin).isEnabled());
        assertTrue(StubServer.requests().contains(
                "POST /WalletApi/AddFundByPin {\"Subscriber\":\"OTT919876543210\",\"Pin\":\"1234567890\"}"));
    }

    @Test
    public void paymentPageEndsOnFailureAddress() throws Exception {
        PayPalWebView a = Robolectric.buildActivity(PayPalWebView.class,
                new Intent(app(), PayPalWebView.class).putExtra("link", LINK)).setup().get();
        WebView web = a.findViewById(R.id.WVPayPal);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        // Fetching LINK without following redirects gives 302, whose Location is the failure
        // address; the page's WebViewClient claims that address, toasts the failure and finishes
        // the activity.
        HttpURLConnection c = (HttpURLConnection) new URL(LINK).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
