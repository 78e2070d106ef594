/*
 * Validates a voucher PIN, posts it with the stored subscriber as JSON, and toasts the server's
 * Message. rechargeByPin builds the body {"Subscriber","Pin"}, disables the button and starts
 * ASyncTaskAddFund. onPostExecute turns the button back on before it looks at the result, so every
 * reply restores it, including a failure.
 */
package com.mimenia.aoneorange.ui.recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ApiList;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds funds with a voucher PIN and shows the server's answer.
 */
public class RechargeByPinActivity extends AppCompatActivity {
    EditText mETPin;
    Button mBTNRecharge;
    /**
     * The "MyPrefs" store, whose "user" value is the subscriber's dial number.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_by_pin);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mETPin = (EditText) findViewById(R.id.ETPin);
        mBTNRecharge = (Button) findViewById(R.id.BTNRechargePin);
        mBTNRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeByPin();
            }
        });
    }

    private void rechargeByPin() {
        // Trimmed first, so a PIN made only of spaces counts as empty.
        String pin = mETPin.getText().toString().trim();
        // An empty PIN is refused before any request.
        if (pin.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.recharge_pin_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // With no stored user, the Subscriber is sent as "".
            params.put("Subscriber", mPreferences.getString("user", ""));
            params.put("Pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns before the button is disabled, so the screen stays usable.
            return;
        }
        // One request at a time; the button comes back with the answer.
        mBTNRecharge.setEnabled(false);
        new ASyncTaskAddFund().execute(ApiList.API_POST_ADDFUNDBYPIN, params.toString());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class ASyncTaskAddFund extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            // The execute call in rechargeByPin passes the URL as param[0] and the JSON body as
            // param[1].
            return new HTTPOrHTTPSConnectAndStream().getJSONFeedByPostMethod(param[0], param[1], "application/json");
        }

        @Override
        protected void onPostExecute(String result) {
            // Re-enabled before the failure check, so "error", "timeout" or null also give the
            // button back.
            mBTNRecharge.setEnabled(true);
            if (result == null || result.equals("error") || result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // optString means a reply without a Message shows nothing, while a body that is
                // not JSON is only logged.
                String message = new JSONObject(result).optString("Message", "");
                if (message.length() > 0)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
