/*
 * Exercises the wallet screen's two tabs, the profile menu and the bottom navigation bar with a
 * subscriber logged in. Rows are built by calling the adapter's getView directly, and each click
 * is checked by popping the intent it starts. The pager test detaches and reattaches a tab to
 * rebuild its view, and the history test holds AsyncTask work on a list so it runs only after the
 * activity is destroyed.
 */
package com.mimenia.aoneorange.ui.wallet;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.InvitefriendActivity;
import com.mimenia.aoneorange.ui.SettingActivity;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.contacts.PhoneBookActivity;
import com.mimenia.aoneorange.ui.recharge.MyAccountActivity;
import com.mimenia.aoneorange.ui.recharge.PlanOffersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Wallet tabs, the profile menu and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
    }

    private static Intent next(Activity a) {
        // Each call removes the intent it returns, so successive clicks are read in order.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String amount(ListView list, int i) {
        // Building row i with no recycled view means the amount comes straight from binding item
        // i.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.TVTranscationAmount)).getText().toString();
    }

    @Test
    public void walletTabsListTransactionsAndVendors() {
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.TLWallet);
        // Tab 1 is Recharge; the history list on tab 0 turns visible once its reply is in.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recharge", tabs.getTabAt(1).getText().toString());
        ListView history = a.findViewById(R.id.LVHistoryList);
        waitFor(() -> history.getVisibility() == View.VISIBLE);
        assertEquals(3, history.getAdapter().getCount());
        // Credits carry a plus sign and debits a minus, both with two decimals.
        assertEquals("+5.00", amount(history, 0));
        assertEquals("-12.00", amount(history, 1));

        ListView vendors = a.findViewById(R.id.LVRechargeList);
        assertEquals(2, vendors.getAdapter().getCount());
        // Vendor 0 leads to plan offers and vendor 1 to the account screen.
        shadowOf(vendors).performItemClick(0);
        assertEquals(PlanOffersActivity.class.getName(), next(a).getComponent().getClassName());
        shadowOf(vendors).performItemClick(1);
        assertEquals(MyAccountActivity.class.getName(), next(a).getComponent().getClassName());

        // the pager recreates the tab's view: the vendors are listed once
        FragmentManager fm = a.getSupportFragmentManager();
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so this
        // finds the fragment of the Recharge tab.
        Fragment tab = fm.findFragmentByTag("android:switcher:" + R.id.VPWallet + ":1");
        // Detach and attach destroy and recreate the fragment's view on the same fragment; a count
        // still of 2 shows the vendors are not added again when the view is rebuilt.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        assertEquals(2, ((ListView) tab.getView().findViewById(R.id.LVRechargeList)).getAdapter().getCount());
    }

    @Test
    public void historyRequestsEndWithTheScreen() {
        ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class).setup();
        ListView history = c.get().findViewById(R.id.LVHistoryList);
        waitFor(() -> history.getVisibility() == View.VISIBLE);
        // the list asks for its size twice, then the screen closes before the requests run
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work is queued into held instead of running, so the requests the
        // next steps start can be released after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A wrong password makes those requests fail once they run.
        prefs().edit().putString("pass", "wrong").commit();
        history.getAdapter().getCount();
        history.getAdapter().getCount();
        // Destroying before running the held tasks makes their replies arrive at a closed screen.
        c.pause().stop().destroy();
        for (Runnable r : held) r.run();
        later(0); // a reply that reached the closed screen would throw here
    }

    @Test
    public void profileMenuAndBottomBar() {
        // The support address is read from prefs; the mail intent below must be addressed to it.
        prefs().edit().putString("supportemail", "care@support.example").commit();
        MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        ListView menu = a.findViewById(R.id.ProfileList);
        // Item 0 opens settings in the BASIC wizard.
        shadowOf(menu).performItemClick(0);
        Intent login = next(a);
        assertEquals(SettingActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("BASIC", login.getStringExtra("wizard"));

        shadowOf(menu).performItemClick(1);
        // The invite screen is only created, not resumed; during create it starts a chooser
        // wrapping a share intent and finishes itself.
        InvitefriendActivity invite = Robolectric.buildActivity(InvitefriendActivity.class, next(a)).create().get();
        Intent share = next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Install"));
        assertTrue(invite.isFinishing());

        // Item 2 starts a chooser over a mail intent whose scheme specific part is the support
        // address, with a fixed CC, a subject holding the app name and version, and device details
        // in the body.
        shadowOf(menu).performItemClick(2);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("care@support.example", mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{"dialer@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[A1 Orange] 1.0 ("));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version = "));

        // The bottom bar's items open call history and contacts.
        a.findViewById(R.id.BNHistory).performClick();
        assertEquals(RecentHistoryActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.BNContacts).performClick();
        assertEquals(PhoneBookActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
