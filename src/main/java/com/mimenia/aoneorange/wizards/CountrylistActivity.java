/*
 * Shows countries as "name (+code)" rows and returns the tapped one to the caller. With the
 * registration action, it polls the shared CountryCodesList on the main thread every POLL_MS until
 * that list reports done or failed. Otherwise it fetches the supported-country JSON in an
 * AsyncTask and parses it with the same CountryCodesList parser. Both paths end in showCountries
 * or showFailure. showCountries fills three parallel lists whose shared index maps a list position
 * back to its id, name and code.
 */
package com.mimenia.aoneorange.wizards;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ApiList;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker. With the action "ForRegistration" it lists the registration countries of
 * CountryCodesList, otherwise the supported countries of ApiList.API_GET_SUPPORTEDCOUNTRYLIST.
 * A tap returns RESULT_OK with "code" (digits), "country" and "countryid".
 */
public class CountrylistActivity extends AppCompatActivity {

    public static final String ACTION_FOR_REGISTRATION = "ForRegistration";
    /**
     * Delay in milliseconds between checks of the registration list's load state.
     */
    private static final int POLL_MS = 300;

    private ListView mLVCountries;
    private ProgressBar mPBLoading;
    private TextView mTVMessage;

    /**
     * Kept in the same order as the ListView rows, so position i selects entry i of mIds, mNames
     * and mCodes.
     */
    private final List<String> mIds = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mCodes = new ArrayList<>();

    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler mHandler = new Handler();
    private CountryCodesList mRegList;
    private LoadSupportedCountries mLoadTask;

    // Waits on the UI thread for the registration list to finish loading.
    private final Runnable mWaitForRegList = new Runnable() {
        @Override
        public void run() {
            // Any state other than done or failed reposts this runnable, so polling goes on until
            // the load ends. onDestroy removes a pending post so that polling stops with the
            // screen.
            switch (mRegList.getLoadStat()) {
                case CountryCodesList.LOAD_DONE:
                    showCountries(mRegList.getRegCountryIds(), mRegList.getRegCountryNames(),
                            mRegList.getRegCountryCodes());
                    break;
                case CountryCodesList.LOAD_FAILED:
                    showFailure(getString(R.string.tryaftersometime));
                    break;
                default:
                    mHandler.postDelayed(this, POLL_MS);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrylist);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLVCountries = (ListView) findViewById(R.id.LVCountries);
        mPBLoading = (ProgressBar) findViewById(R.id.PBCountries);
        mTVMessage = (TextView) findViewById(R.id.TVCountriesMessage);

        mLVCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCountry(position);
            }
        });

        if (ACTION_FOR_REGISTRATION.equals(getIntent().getAction())) {
            // getInstance() also restarts a load that failed before.
            mRegList = CountryCodesList.getInstance();
            // The first check runs synchronously, so a list that is already loaded is shown
            // without a delay.
            mWaitForRegList.run();
        } else {
            mLoadTask = new LoadSupportedCountries();
            mLoadTask.execute(ApiList.API_GET_SUPPORTEDCOUNTRYLIST);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mWaitForRegList);
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the result never
        // reaches views of a destroyed screen.
        if (mLoadTask != null)
            mLoadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showCountries(List<String> ids, List<String> names, List<String> codes) {
        mIds.clear();
        mNames.clear();
        mCodes.clear();
        List<String> rows = new ArrayList<>();
        // The row count is the size of the shortest list, so only entries that have an id, a name
        // and a code are shown; for example, sizes 5, 5 and 4 give 4 rows.
        int count = Math.min(ids.size(), Math.min(names.size(), codes.size()));
        for (int i = 0; i < count; i++) {
            mIds.add(ids.get(i));
            mNames.add(names.get(i));
            mCodes.add(codes.get(i));
            rows.add(names.get(i) + " (+" + codes.get(i) + ")");
        }
        mPBLoading.setVisibility(View.GONE);
        if (rows.isEmpty()) {
            mTVMessage.setText(R.string.onb_no_countries);
            mTVMessage.setVisibility(View.VISIBLE);
        } else {
            mTVMessage.setVisibility(View.GONE);
        }
        // An adapter is set even when the list is empty, which replaces any earlier rows.
        mLVCountries.setAdapter(new ArrayAdapter<>(this, R.layout.country_row, R.id.TVCountryRow, rows));
    }

    private void showFailure(String message) {
        mPBLoading.setVisibility(View.GONE);
        mTVMessage.setText(message);
        mTVMessage.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void selectCountry(int position) {
        // Positions outside the loaded lists return without setting a result.
        if (position < 0 || position >= mCodes.size())
            return;
        Intent result = new Intent();
        // The code is returned as digits only; just the row text adds the '+'.
        result.putExtra("code", mCodes.get(position));
        result.putExtra("country", mNames.get(position));
        result.putExtra("countryid", mIds.get(position));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Fetches the supported countries (same JSON as the registration list).
     */
    private class LoadSupportedCountries extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing())
                return;
            // getJSONFeed reports failures as the strings "error" and "timeout" instead of a body,
            // so these are checked before parsing.
            if (result.equals("error")) {
                showFailure(getString(R.string.checkyourconnection));
                return;
            }
            if (result.equals("timeout")) {
                showFailure(getString(R.string.tryaftersometime));
                return;
            }
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> codes = new ArrayList<>();
            List<String> shortNames = new ArrayList<>();
            // The parser fills the four lists and returns whether it succeeded; a false return
            // shows the unavailable message instead of an empty list.
            if (CountryCodesList.parseCountryList(result, ids, names, codes, shortNames))
                showCountries(ids, names, codes);
            else
                showFailure(getString(R.string.onb_countries_unavailable));
        }
    }
}
