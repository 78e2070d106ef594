/*
 * Builds a two-tab wallet: a ViewPager fed by WalletPagerAdapter, and a TabLayout that takes its
 * tab titles from the adapter's getPageTitle. getItem, getCount and getPageTitle must agree on the
 * same two positions.
 */
package com.mimenia.aoneorange.ui.wallet;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.mimenia.aoneorange.R;

/**
 * Wallet screen: the transaction history tab and the recharge tab.
 */
public class WalletActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.VPWallet);
        // The support fragment manager is used because the tabs are support-library fragments.
        viewPager.setAdapter(new WalletPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.TLWallet)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Page 0 is HistoryTab, page 1 RechargeTab.
     */
    private class WalletPagerAdapter extends FragmentPagerAdapter {

        WalletPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives RechargeTab. getCount limits the positions to 0 and
            // 1.
            if (position == 0)
                return new HistoryTab();
            return new RechargeTab();
        }

        @Override
        public int getCount() {
            // Must match the pages getItem creates and the titles getPageTitle returns.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same position test as getItem, so each tab's title matches its page.
            return getString(position == 0 ? R.string.recharge_wallet_history : R.string.recharge_wallet_recharge);
        }
    }
}
