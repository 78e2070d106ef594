/*
 * Shows per-minute call rates for a country the user picks. selectCountry opens a country list for
 * a result, and onActivityResult shows the choice. When a code came back, it calls updateRates,
 * which builds a rates request and hands it to an async loader. The loader's processResult parses
 * the JSON reply into rows for the list view. On failure it shows a message or toast and hides the
 * list.
 */
package com.mimenia.aoneorange.ui.recharge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.utils.SimpleAsyncTaskDataLoader;
import com.mimenia.aoneorange.wizards.CountrylistActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallCostActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to know the result came from the country list.
     */
    final int SELECT_COUNTRYCODE_REQUEST = 1;
    ListView mLVCallRates;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_cost);
        mLVCallRates = (ListView) findViewById(R.id.LVCallRates);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Make a webservice call, download data and process result data.
     */
    private void updateRates(String countrycode) {
        String opcode;
        // Preferences are loaded here rather than in onCreate, so they are read each time rates
        // are requested; the stored user value fills the subscriber id and is empty when unset.
        mPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        if ("290517".equals("0"))
            opcode = mPreferences.getString("opCode", "0");
        else
            opcode = "290517";

        // The $...$ tokens are placeholders; the map below pairs each token with its value, and
        // both the map and this template are given to the loader.
        String ratesurl = "https://api.service.example/dialer/GetCallRate?OpCode=$OPCODE$&SubscriberId=$USER$" +
                "&CountryCode=$COUNTRYCODE$";
        HashMap<String, String> keyreplace = new HashMap<>();
        keyreplace.put("$USER$", mPreferences.getString("user", ""));
        keyreplace.put("$OPCODE$", opcode);
        keyreplace.put("$COUNTRYCODE$", countrycode);

        // ASynch task to download data.
        SimpleAsyncTaskDataLoader CallCostActivityAsyncTask =
                new SimpleAsyncTaskDataLoader(0, keyreplace) {
                    // processResult receives the task id given to the constructor (0 here) and the
                    // raw reply text; a true result from processCallRates means at least one row
                    // was built.
                    @Override
                    public void processResult(int task, String resultdata) {
                        ArrayList<HashMap<String, String>> callratesval = new ArrayList<HashMap<String, String>>();
                        if (processCallRates(resultdata, callratesval) == true) {
                            // Prepare the data and ApplyAdapter.
                            SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), callratesval,
                                    R.layout.activity_call_rates_row,
                                    new String[]{"country", "cost"},
                                    new int[]{R.id.TVCallRateCountry, R.id.TVCallRateAmt});
                            // The list is made visible again and the failure text hidden, because
                            // an earlier failed request may have left them the other way round.
                            mLVCallRates.setVisibility(View.VISIBLE);
                            mLVCallRates.setAdapter(adapter);
                            findViewById(R.id.TVFailure).setVisibility(View.GONE);
                        } else
                            mLVCallRates.setVisibility(View.GONE);
                    }

                    /**
                     * Parse the received data.
                     */
                    private boolean processCallRates(String result, ArrayList<HashMap<String, String>> callratesval) {
                        // Failure. Show error and exit.
                        if (result.equals("error")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
                        }
                        // Timeout. Show error and exit.
                        else if (result.equals("timeout")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
                        }
                        // Process received data.
                        else {
                            try {
                                // Create JSON object and read data.
                                JSONObject jsonObject = new JSONObject(result);
                                // getString throws JSONException if Status is missing, which the
                                // outer catch turns into a false result with no message shown.
                                String status = jsonObject.getString("Status");
                                if (status.equals("success")) {
                                    // CallRateDetails is read as text and parsed again as an
                                    // array; org.json's getString returns the text form of an
                                    // array value.
                                    String callratesobj = jsonObject.getString("CallRateDetails");
                                    JSONArray callratesarr = new JSONArray(callratesobj);

                                    // Rows are de-duplicated on the country name joined to the
                                    // rate, so two identical entries for one country with rate
                                    // 0.12 give one row, while the same country with two different
                                    // rates gives two rows.
                                    Set<String> list = new HashSet<>();
                                    for (int i = 0; i < callratesarr.length(); i++) {
                                        JSONObject c = callratesarr.getJSONObject(i);
                                        String country = c.getString("CountryName");
                                        String rate = c.getString("Rate");
                                        if (list.add(country + rate)) {
                                            HashMap<String, String> entry = new HashMap<>();
                                            entry.put("country", country);
                                            // The cost column shows the rate with a unit suffix,
                                            // e.g. rate 0.12 becomes 0.12$/min.
                                            entry.put("cost", rate + "$/min");
                                            callratesval.add(entry);
                                        }
                                    }
                                    // An empty array, or one whose rows were all duplicates, falls
                                    // through to false, which hides the list without any message.
                                    if (callratesval.size() > 0)
                                        return true;
                                } else if (status.equals("failure")) {
                                    // On a failure status the server's Message is shown in
                                    // TVFailure; if that key is absent a fixed text is shown
                                    // instead.
                                    findViewById(R.id.TVFailure).setVisibility(View.VISIBLE);
                                    try {
                                        ((TextView) findViewById(R.id.TVFailure)).setText(jsonObject.getString("Message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ((TextView) findViewById(R.id.TVFailure)).setText("Call rates not available!");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Every path other than a success with rows reaches here: error, timeout,
                        // failure status, an unknown status and malformed JSON.
                        return false;
                    }
                };
        // Execute the asynch task.
        CallCostActivityAsyncTask.execute(new String[]{ratesurl});
    }

    public void selectCountry(View view) {
        Intent selectCountryCode = new Intent(getApplicationContext(), CountrylistActivity.class);
        startActivityForResult(selectCountryCode, SELECT_COUNTRYCODE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or a pick that did not return RESULT_OK, leave the
        // screen unchanged.
        if (requestCode == SELECT_COUNTRYCODE_REQUEST) {
            if (resultCode == RESULT_OK) {
                String countrycode = data.getStringExtra("code");
                String country = data.getStringExtra("country");
                ((TextView) findViewById(R.id.TVCountry)).setText(country + "(" + countrycode + ")");
                // The label is set before this check, so an empty code still updates the text but
                // sends no request; a leading plus is removed, so a code like +44 is sent as 44.
                if (countrycode != null && countrycode.length() > 0)
                    updateRates(countrycode.replace("+", ""));
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity and returns true to mark the event handled.
        finish();
        return true;
    }
}
