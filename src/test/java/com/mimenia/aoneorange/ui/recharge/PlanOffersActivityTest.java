/*
 * Drives the plan offers screen in Robolectric against the stub server with a subscriber logged
 * in. setUp builds the activity and waits for its four plans, then each test reads and taps rows
 * through row, text and tap, which lay the RecyclerView out anew on every call so each position
 * has a bound holder. Tap results are judged by the latest toast, and server side effects by the
 * request log StubServer keeps.
 */
package com.mimenia.aoneorange.ui.recharge;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimenia.aoneorange.R;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The plan list with activation, pay as you go, auto-renewal and terms. */
@RunWith(RobolectricTestRunner.class)
public class PlanOffersActivityTest {
    private PlanOffersActivity a;

    @Before
    public void setUp() {
        // reset runs before loggedIn so that the credentials loggedIn stores are the ones the
        // activity reads.
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
        a = Robolectric.buildActivity(PlanOffersActivity.class).setup().get();
        // The plans arrive after the activity is set up, and the tests index rows 0 to 3, so this
        // waits until all four are in mPlanList.
        waitFor(() -> a.mPlanList.size() == 4);
    }

    /** The row of plan i as laid out now. */
    private View row(int i) {
        RecyclerView rv = a.findViewById(R.id.RVPlanOffers);
        // An explicit measure and layout at 480 by 4000 pixels, tall enough for every row, makes
        // the RecyclerView bind a holder for each position; a position without a bound holder
        // would give null here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    /**
     * The result of a tap comes after the server reply, so this waits until the latest toast shows
     * the expected text.
     */
    private void tap(int i, int id, String toast) {
        row(i).findViewById(id).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsPlansAndActivatesOnlyWhenPaid() {
        // Row 2 is the plan the account already has: it reads Active, its renewal box is ticked
        // and enabled, and its validity line gives the expiry date twenty days from today instead
        // of a day count.
        CheckBox renew = row(2).findViewById(R.id.checkBoxAutoRenewal);
        assertEquals("Active", text(2, R.id.BTNAmount));
        assertTrue(renew.isChecked() && renew.isEnabled());
        assertEquals("Expire On :" + LocalDate.now().plusDays(20), text(2, R.id.TVValidity));
        // Row 1 is an unpaid plan showing its price and validity in days; row 0 is pay as you go
        // and reads Choose.
        assertEquals("5$", text(1, R.id.BTNAmount));
        assertEquals("Validity :30 days", text(1, R.id.TVValidity));
        assertEquals("Choose", text(0, R.id.BTNAmount));
        // a row that showed pay as you go, reused for a plan, shows its validity and box again
        PlanOffersAdapter.ViewHolder h = a.mAdapter.createViewHolder(a.findViewById(R.id.RVPlanOffers), 0);
        // Binding position 0 and then position 1 onto the same holder checks that binding a plan
        // undoes what the pay as you go row hides.
        a.mAdapter.onBindViewHolder(h, 0);
        a.mAdapter.onBindViewHolder(h, 1);
        for (int id : new int[]{R.id.checkBoxAutoRenewal, R.id.TVValidity, R.id.TVBriefDesc})
            assertEquals(View.VISIBLE, h.itemView.findViewById(id).getVisibility());

        // Billing refuses this first charge, so the plan stays unpaid and its button keeps the
        // price.
        tap(1, R.id.BTNAmount, "Payment not completed");
        assertEquals("5$", text(1, R.id.BTNAmount));
        // A billing lambda that accepts every charge lets the second tap succeed, and the button
        // turns to Active once the list reloads.
        StubServer.billing = (s, w, amount) -> true;
        tap(1, R.id.BTNAmount, "Plan India Saver 100 activated");
        waitFor(() -> text(1, R.id.BTNAmount).equals("Active"));
    }

    @Test
    public void autoRenewTermsAndPayAsYouGo() {
        // Tapping the price of an active plan only toasts; unticking its renewal box posts
        // AutoRenew no for PlanId 2.
        tap(2, R.id.BTNAmount, "This plan is already active");
        tap(2, R.id.checkBoxAutoRenewal, "Auto renewal turned off");
        assertTrue(StubServer.requests().contains("POST /recharge/autorenewplan "
                + "{\"Subscriber\":\"OTT919876543210\",\"PlanId\":\"2\",\"AutoRenew\":\"no\"}"));

        // Tapping the row itself rather than its button opens the plan's terms in a dialog.
        row(2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(android.R.id.message)).getText().toString()
                .startsWith("300 minutes to the listed countries"));
        terms.dismiss();

        // Taking pay as you go posts a top up, and row 2, the former active plan, falls back to
        // its 12$ price drawn in black on the plans button shape.
        tap(0, R.id.BTNAmount, "Pay as you go activated");
        assertTrue(StubServer.requests().contains("POST /recharge/topup {\"Subscriber\":\"OTT919876543210\"}"));
        waitFor(() -> text(2, R.id.BTNAmount).equals("12$"));
        TextView was = row(2).findViewById(R.id.BTNAmount);
        assertEquals(Color.BLACK, was.getCurrentTextColor());
        assertEquals(R.drawable.cornerbuttonshapeplans, shadowOf(was.getBackground()).getCreatedFromResId());
        assertEquals("Choose", text(0, R.id.BTNAmount));
    }
}
