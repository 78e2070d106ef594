/*
 * Shows the account balance and a tappable list of top-up amounts, and links to the plan and
 * recharge-by-pin screens. onCreate starts the ASyncTaskFeedValues runs: one for the top-up list,
 * and one for the balance when a balance link template is stored in preferences. Each run fetches
 * JSON in the background, and onPostExecute routes it by task id to readBalance or
 * readTopUpResponse. mTopUpList is filled from the top-up response and then read by
 * updateTopUpList and onItemClick, so list positions line up with its indices.
 */
package com.mimenia.aoneorange.ui.recharge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Task ids passed to ASyncTaskFeedValues; they select both the URL in doInBackground and the
     * parser in onPostExecute.
     */
    final int ASYNCTASK_READ_BALANCE = 0;
    final int ASYNCTASK_READ_TOPUPLIST = 1;
    /**
     * Only appended to, by readTopUpResponse; its order is the row order in mLVTopUps, which
     * onItemClick relies on when indexing it by position.
     */
    ArrayList<ATopUp> mTopUpList = new ArrayList<ATopUp>();
    ListView mLVTopUps;
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLVTopUps = (ListView) findViewById(R.id.LVTopUps);
        mLVTopUps.setOnItemClickListener(this);

        // Preferences must be loaded before updateBalance and onItemClick run, since both read
        // them.
        mPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        updateBalance();
        new ASyncTaskFeedValues(ASYNCTASK_READ_TOPUPLIST).execute();

        // The rate card and the plans card both open the same plan offers screen.
        findViewById(R.id.cardViewRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PlanOffersActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.CVPlans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PlanOffersActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.cardViewRecharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RechargeByPinActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateBalance() {
        String opcode;
        // Balance holds a URL template; when it is absent or empty no balance request is made and
        // the balance view keeps its layout text.
        String balanceLink = mPreferences.getString("Balance", "");
        if (balanceLink.length() > 0) {
            if ("290517".equals("0"))
                opcode = mPreferences.getString("opCode", "0");
            else
                opcode = "290517";
            // Placeholders are filled with the stored user and pass (empty if unset) and the
            // opcode; replace does nothing for a token the template lacks.
            String ballink = balanceLink.replace("$USER$", mPreferences.getString("user", "")).
                    replace("$PASS$", mPreferences.getString("pass", "")).replace("$OPCODE$", opcode);
            new ASyncTaskFeedValues(ASYNCTASK_READ_BALANCE).execute(ballink);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String opcode;
        if ("290517".equals("0"))
            opcode = mPreferences.getString("opCode", "0");
        else
            opcode = "290517";

        // Template for the online recharge page: the clicked top-up supplies the amount and item
        // id, the recharge type is fixed at 2, and the package name and sequence number are sent
        // empty.
        String paypalwebview = "https://api.service.example/OnlineRecharge/RechargeSubscriber?opCode=$OPCODE$&" +
                "subscriberId=$USER$&amount=$AMOUNT$&rechargeType=$TYPE$&itemId=$ID$&packageName=$PACKAGENAME$&" +
                "packageSeqNo=$SEQNO$&gatewayName=$PAYMENTMODE$";

        paypalwebview = paypalwebview.replace("$OPCODE$", opcode).
                replace("$USER$", mPreferences.getString("user", "")).
                replace("$AMOUNT$", mTopUpList.get(pos).mPrice).
                replace("$TYPE$", "2").replace("$ID$", mTopUpList.get(pos).mTopUpId).
                replace("$PACKAGENAME$", "").replace("$SEQNO$", "").
                replace("$PAYMENTMODE$", "Paypal");

        // The filled link is passed to the web view screen under the extra key link.
        Intent intent = new Intent(getApplicationContext(), PayPalWebView.class);
        intent.putExtra("link", paypalwebview);
        startActivity(intent);
    }

    private void updateTopUpList() {
        // Only prices are shown, one row per entry in mTopUpList and in the same order, which
        // keeps row positions valid indices for onItemClick.
        ArrayList<String> topups = new ArrayList<String>();
        for (ATopUp topup : mTopUpList)
            topups.add(topup.mPrice);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.myaccount_listview_row, R.id.TVRowTopUpAmt, topups);
        mLVTopUps.setAdapter(arrayAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the balance is refreshed on return; the top-up list is not fetched again, which
        // would otherwise append duplicate entries to mTopUpList.
        updateBalance();
    }

    private class ATopUp {
        String mPrice;
        String mTalkTime;
        String mTopUpId;
    }

    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {
        /**
         * The id given at construction; an id other than the two known ones leaves url null in
         * doInBackground.
         */
        int task = -1;

        ASyncTaskFeedValues(int taskId) {
            task = taskId;
        }

        @Override
        protected String doInBackground(String... param) {
            String url = null;
            switch (task) {
                case ASYNCTASK_READ_BALANCE:
                    // For the balance task the caller passes the filled URL as the first
                    // parameter; the top-up list uses a fixed URL and ignores any parameters.
                    url = param[0];
                    break;
                case ASYNCTASK_READ_TOPUPLIST:
                    url = "https://api.service.example/dialer/GetAllTopUp";
                    break;
                default:
                    break;
            }
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed fetch from either task shows a toast and closes the screen after 1000 ms,
            // so a balance failure also ends the activity even if the top-up list loaded.
            if (result.equals("error") || result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            } else {
                switch (task) {
                    case ASYNCTASK_READ_BALANCE:
                        readBalance(result);
                        break;
                    case ASYNCTASK_READ_TOPUPLIST:
                        readTopUpResponse(result);
                        break;
                    default:
                        break;
                }
            }
        }

        private void readTopUpResponse(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Status is compared ignoring case; a missing Status or TopUpList key throws
                // JSONException, which is only logged and leaves the list empty.
                if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                    // TotalRecords only gates the loop; every element of TopUpList is read,
                    // whatever count it states.
                    int numrecords = Integer.valueOf(jsonObject.getString("TotalRecords"));
                    if (numrecords > 0) {
                        JSONArray jArray = jsonObject.getJSONArray("TopUpList");
                        for (int i = 0; i < jArray.length(); i++) {
                            ATopUp topup = new ATopUp();
                            JSONObject json_data = jArray.getJSONObject(i);
                            topup.mPrice = json_data.getString("Price");
                            topup.mTalkTime = json_data.getString("TalkTime");
                            topup.mTopUpId = json_data.getString("TopUpId");
                            mTopUpList.add(topup);
                        }
                        // The adapter is rebuilt from the whole list once all entries have been
                        // added.
                        updateTopUpList();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        void readBalance(String result) {
            // If the reply is not JSON both fields stay null; if Balance is missing, Status is not
            // read either, because both reads share one try block.
            String balanceField = null;
            String status = null;
            String balance = "0.00";
            try {
                JSONObject jsonObject = new JSONObject(result);
                balanceField = jsonObject.getString("Balance");
                status = jsonObject.getString("Status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null or failure status still prefers a non-empty Balance, else a short raw reply
            // is shown: a plain body 12.50 plus CR LF fails JSON parsing, is 7 characters and
            // displays as 12.50$. Longer replies, and success without Balance, show 0.00$.
            if (status == null || status.contains("failure")) {
                if (balanceField != null && balanceField.length() > 0)
                    balance = balanceField;
                else if(result.length() < 16)
                    balance = result.replaceAll( "[\n\r]", "").trim();
            } else if (balanceField != null && balanceField.length() > 0)
                balance = balanceField;
            ((TextView) findViewById(R.id.TVBalanceVal)).setText(balance + "$");
        }
    }
}
