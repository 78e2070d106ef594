/*
 * Shows the subscriber's plans in a RecyclerView and sends plan actions to the server, all through
 * one AsyncTask class whose task id picks how the reply is handled. onCreate binds the adapter to
 * mPlanList and calls loadPlans, which reads the list for the dial number stored under "user".
 * handleClick, the ClickEvents callback, either posts an activation or auto-renew change or reads
 * a plan's terms. Every post that gets an answer ends with loadPlans, so the rows show the
 * server's state again, while a network failure only toasts and rebinds.
 */
package com.mimenia.aoneorange.ui.recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ApiList;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the subscriber's plans. The amount button activates a plan (plan id "0" is pay as you
 * go), the check box turns auto-renewal on or off, and a tap on the row shows the plan's terms.
 */
public class PlanOffersActivity extends AppCompatActivity implements PlanOffersAdapter.ClickEvents {
    /**
     * Task ids choose the parser in onPostExecute.
     */
    final int ASYNCTASK_READ_PLANS = 0;
    final int ASYNCTASK_READ_TERMS = 1;
    final int ASYNCTASK_POST_PLAN = 2;

    /**
     * The adapter holds this list, so a reload refills it in place.
     */
    ArrayList<APackage> mPlanList = new ArrayList<APackage>();
    /**
     * Created in onCreate. onPostExecute uses it to redraw after a reload and to undo a toggled
     * check box after a failure.
     */
    PlanOffersAdapter mAdapter;
    /**
     * The "MyPrefs" store. Its "user" value is the subscriber's dial number sent with every
     * request, or "" when nothing is stored.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_offers);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Same file and key that RechargeByPinActivity reads, so both screens act for the same
        // subscriber.
        mPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RVPlanOffers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter casts its context to ClickEvents, so it is given this activity.
        mAdapter = new PlanOffersAdapter(mPlanList, this);
        recyclerView.setAdapter(mAdapter);

        loadPlans();
    }

    private void loadPlans() {
        // Fills the "$DIALNO$" placeholder by plain text replacement, e.g. a stored user "5551234"
        // replaces that token in the URL. With no stored user the number becomes "".
        String url = ApiList.API_GET_GETPLANPACKAGES.replace("$DIALNO$", mPreferences.getString("user", ""));
        // The title stays null because only the terms task shows a dialog.
        new ASyncTaskFeedValues(ASYNCTASK_READ_PLANS, null).execute(url);
    }

    @Override
    public void handleClick(View v, int pos) {
        // pos is used directly as an index into mPlanList, which holds because the adapter was
        // built on this same list.
        APackage plan = mPlanList.get(pos);
        String user = mPreferences.getString("user", "");
        JSONObject params = new JSONObject();
        try {
            // There are three click targets: the amount button, the auto-renew check box, and
            // anything else, which is treated as the row and opens the terms.
            if (v.getId() == R.id.BTNAmount) {
                // An active plan is not bought again.
                if (plan.mStatus.equals("active")) {
                    Toast.makeText(getApplicationContext(), R.string.recharge_plan_already_active, Toast.LENGTH_SHORT).show();
                    return;
                }
                params.put("Subscriber", user);
                // Pay as you go has its own endpoint, and its body carries only the Subscriber,
                // with no PlanId.
                if (plan.mPlanId.equals("0")) {
                    new ASyncTaskFeedValues(ASYNCTASK_POST_PLAN, null)
                            .execute(ApiList.API_POST_ACTIVATEPAYASUGOPLAN, params.toString());
                } else {
                    params.put("PlanId", plan.mPlanId);
                    new ASyncTaskFeedValues(ASYNCTASK_POST_PLAN, null)
                            .execute(ApiList.API_POST_ACTIVATEAPLAN, params.toString());
                }
            } else if (v.getId() == R.id.checkBoxAutoRenewal) {
                // The box has already toggled, so its state is the wanted setting.
                params.put("Subscriber", user);
                params.put("PlanId", plan.mPlanId);
                // The server takes the setting as the strings "yes" or "no", not as a JSON
                // boolean.
                params.put("AutoRenew", ((CheckBox) v).isChecked() ? "yes" : "no");
                new ASyncTaskFeedValues(ASYNCTASK_POST_PLAN, null)
                        .execute(ApiList.API_POST_AUTORENEW, params.toString());
            } else {
                // The "$PLANID$" token is replaced as plain text, just like "$DIALNO$" in
                // loadPlans.
                String url = ApiList.API_GET_TERMSNCONDITIONS.replace("$PLANID$", plan.mPlanId);
                // The package name is passed along so the terms dialog can use it as its title.
                new ASyncTaskFeedValues(ASYNCTASK_READ_TERMS, plan.mPackageName).execute(url);
            }
        } catch (JSONException e) {
            // If a put fails, the click ends here and no request is sent.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * One plan row, as PlanOffersAdapter binds it. Missing fields are read as "".
     */
    public static class APackage {
        public String mPlanId;
        public String mPackageName;
        public String mDescription;
        public String mAmount;
        public String mServiceDuration;
        public String mStatus;
        public String mExpiry;
        public String mAutorenewal;
    }

    /**
     * Inner (non-static) class, so onPostExecute can reach mPlanList, mAdapter and the activity's
     * resources on the UI thread.
     */
    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {
        int task;
        /**
         * Dialog title for the terms task.
         */
        String title;

        ASyncTaskFeedValues(int taskId, String label) {
            task = taskId;
            title = label;
        }

        /**
         * One parameter is a GET of that URL; two are a JSON POST of the body to the URL.
         */
        @Override
        protected String doInBackground(String... param) {
            // Each task makes its own connection helper, and its calls block, which is fine off
            // the UI thread.
            HTTPOrHTTPSConnectAndStream connect = new HTTPOrHTTPSConnectAndStream();
            if (param.length > 1)
                return connect.getJSONFeedByPostMethod(param[0], param[1], "application/json");
            return connect.getJSONFeed(param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // "error" and "timeout" are the failure strings that HTTPOrHTTPSConnectAndStream
            // returns in place of a body.
            if (result == null || result.equals("error") || result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                // Rebinding puts a toggled check box back to the stored setting.
                mAdapter.notifyDataSetChanged();
                return;
            }
            switch (task) {
                case ASYNCTASK_READ_PLANS:
                    readPlans(result);
                    break;
                case ASYNCTASK_READ_TERMS:
                    showTerms(result);
                    break;
                case ASYNCTASK_POST_PLAN:
                    // The reload runs even when the message reports a refusal, so a refused
                    // auto-renew change is undone by the fresh list.
                    showMessage(result);
                    loadPlans();
                    break;
                default:
                    break;
            }
        }

        private void readPlans(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getString throws when "Status" is missing. The catch below then leaves the
                // current list untouched.
                if (!jsonObject.getString("Status").equalsIgnoreCase("success")) {
                    showMessage(result);
                    return;
                }
                JSONArray jArray = jsonObject.getJSONArray("Plans");
                // The list is cleared in place rather than replaced, because the adapter keeps its
                // own reference to this list object.
                mPlanList.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    APackage plan = new APackage();
                    plan.mPlanId = json_data.optString("PlanId", "");
                    plan.mPackageName = json_data.optString("PackageName", "");
                    plan.mDescription = json_data.optString("Description", "");
                    plan.mAmount = json_data.optString("Amount", "");
                    plan.mServiceDuration = json_data.optString("ServiceDuration", "");
                    plan.mStatus = json_data.optString("Status", "");
                    plan.mExpiry = json_data.optString("Expiry", "");
                    plan.mAutorenewal = json_data.optString("AutoRenewal", "");
                    mPlanList.add(plan);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void showTerms(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.getString("Status").equalsIgnoreCase("success")) {
                    showMessage(result);
                    return;
                }
                // A dialog needs the activity as its context, not the application context that the
                // toasts use.
                new AlertDialog.Builder(PlanOffersActivity.this)
                        .setTitle(title)
                        .setMessage(jsonObject.getString("Terms"))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Toasts the answer's Message, when it has one.
         */
        private void showMessage(String result) {
            try {
                // A body that is not JSON throws here and is only logged. A missing or empty
                // Message shows nothing.
                String message = new JSONObject(result).optString("Message", "");
                if (message.length() > 0)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
