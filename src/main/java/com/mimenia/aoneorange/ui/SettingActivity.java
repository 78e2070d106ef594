/*
 * Signs a user in to the SIP service from a two-field form. onCreate restores the saved
 * credentials, loads the account profile named by the launching intent's "id" extra and picks a
 * wizard. Login then saves the credentials and builds and stores the SIP account through
 * buildAccount and saveAccount. It also fires a background push-registration request, starts the
 * SIP layer through SipCallDelegate and opens the call history screen three seconds later.
 * saveAccount uses the wizard chosen in onCreate, so the wizard must be set before any login.
 */
package com.mimenia.aoneorange.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.api.SipUri;
import com.mimenia.aoneorange.db.DBProvider;
import com.mimenia.aoneorange.models.Filter;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.PreferencesWrapper;
import com.mimenia.aoneorange.wizards.WizardIface;
import com.mimenia.aoneorange.wizards.WizardUtils;

import java.util.List;
import java.util.UUID;

public class SettingActivity extends Activity {

    private TextInputEditText mETUser;
    private TextInputEditText mETPass;
    private Button mBTNLogin;
    private RelativeLayout mRLLoading;
    private String mUser;
    private String mPass;
    private long mAccountId;
    private SharedPreferences preferences;
    /**
     * Task code given to ReadJSONFeedTasks so onPostExecute can route the response; it also serves
     * as a switch case label, so it must stay a compile-time constant.
     */
    final int TASK_PUSH_REG = 0;
    PreferencesWrapper prefs;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The same "MyPrefs" file holds the server addresses and ports read by buildAccount and by
        // SipCallDelegate.
        preferences = getSharedPreferences("MyPrefs", this.MODE_PRIVATE);

        prefs = new PreferencesWrapper(getApplicationContext());

        mETUser = (TextInputEditText) findViewById(R.id.ETUser);
        mETPass = (TextInputEditText) findViewById(R.id.ETPass);
        mBTNLogin = (Button)findViewById(R.id.BTNLogin);
        mRLLoading = (RelativeLayout)findViewById(R.id.RLLoading);

        mETUser.setText(preferences.getString("user", ""));
        mETPass.setText(preferences.getString("pass", ""));

        mBTNLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login();
            }
        });

        Intent it = getIntent();
        // -1 when the extra is missing; saveAccount inserts a new row whenever the loaded
        // profile's id is -1.
        mAccountId = it.getLongExtra("id", -1L);
        account = SipProfile.getProfileFromDbId(this, mAccountId,
                DBProvider.ACCOUNT_FULL_PROJECTION);
        setWizardId(it.getStringExtra("wizard"));

    }

    protected SipProfile account;
    private String wizardId = "";
    private WizardIface wizard = null;

    /**
     * Resolves wId to a wizard class and instantiates it. A null id, an unregistered id or a class
     * that cannot be instantiated all retry with "EXPERT". The equals check stops the recursion,
     * so false comes back only when "EXPERT" itself fails, and wizard is then left unchanged. On
     * success wizardId is stored and the action bar icon updated when an action bar exists.
     */
    private boolean setWizardId(String wId) {
        if (wId == null) {
            return setWizardId("EXPERT");
        }

        WizardUtils.WizardInfo wizardInfo = WizardUtils.getWizardClass(wId);
        if (wizardInfo == null) {
            return (!wId.equals("EXPERT")) ? setWizardId("EXPERT") : false;
        }
        try {
            wizard = (WizardIface) wizardInfo.classObject.newInstance();
        } catch (IllegalAccessException e) {
            return (!wId.equals("EXPERT")) ? setWizardId("EXPERT") : false;
        } catch (InstantiationException e) {
            return (!wId.equals("EXPERT")) ? setWizardId("EXPERT") : false;
        }

        wizardId = wId;

        if (getActionBar() != null) {
            getActionBar().setIcon(WizardUtils.getWizardIconRes(wizardId));
        }

        return true;
    }

    /**
     * Empty user or password only shows a toast. Otherwise the loading overlay stays visible and
     * the button disabled until the activity finishes, since nothing here turns them back.
     */
    private void Login() {
        mUser = mETUser.getText().toString().trim();
        mPass = mETPass.getText().toString().trim();
        if (mUser.length() == 0 || mPass.length() == 0) {
            Toast.makeText(this, "Please enter both User name and Password!", Toast.LENGTH_SHORT).show();
        } else {
            mRLLoading.setVisibility(View.VISIBLE);
            mBTNLogin.setEnabled(false);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user",mUser);
            editor.putString("pass",mPass);
            editor.apply();

            // Must be set before saveAccount, because buildAccount reads SipManager.USERNAME, not
            // mUser, when building acc_id.
            SipManager.USERNAME = mUser;

            saveAccount();

            // Fills the placeholders from the stored push token ("reg_id"), the device id
            // ("build_id"), the user name and a fixed operator code; missing preferences
            // substitute empty strings.
            String urlregistration = "http://push.service.example/AonePushnotification/MultipleUserInsertion?deviCeType=ANDROID&deviceToken=$DEVICE_TOKEN$&deviceID=$DEVICE_ID$&subscriberId=$USER$&opcode=$OPCODE$".replace("$DEVICE_TOKEN$", preferences.getString("reg_id","")).replace("$DEVICE_ID$",preferences.getString("build_id","")).replace("$USER$", mUser).replace("$OPCODE$","290517");
            ReadJSONFeedTasks pushRegisterTask = new ReadJSONFeedTasks(TASK_PUSH_REG);
            pushRegisterTask.execute(urlregistration);

            SipCallDelegate.startSIPService(getApplicationContext());

            // The Handler binds to this thread's looper, the main thread here. After 3000 ms the
            // history screen opens and this activity finishes, without waiting for the push
            // request.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), RecentHistoryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 3000);//post delay
        }
    }


    private void pushNotificationRegister(String result){//Handle push notification registration
        Log.d("OtpActivity", " Push notification register result="+ result);
    }


    /**
     * Runs one HTTP GET per execute call on a background thread and hands the body back on the
     * main thread, dispatched by mtask. Null results and the literal "exception" are dropped.
     */
    public class ReadJSONFeedTasks extends AsyncTask<String, Void, String> {
        int mtask;

        ReadJSONFeedTasks(int task) {
            mtask = task;
        }

        public String doInBackground(String... urls) {
            HTTPOrHTTPSConnectAndStream pushRegister = new HTTPOrHTTPSConnectAndStream();
            return pushRegister.getJSONFeed(urls[0]);
        }

        public void onPostExecute(String result) {
            if (result != null && !result.equals("exception")) {
                switch (mtask){
                    case TASK_PUSH_REG:
                        pushNotificationRegister(result);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gives a profile using RFC 5626 outbound an instance id of the form <urn:uuid:random-uuid>
     * when it has none; an existing id is kept.
     */
    private void applyNewAccountDefault(SipProfile account) {
        if(account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            String autoInstanceId = UUID.randomUUID().toString();
            account.rfc5626_instance_id = "<urn:uuid:" + autoInstanceId + ">";
        }
    }

    /**
     * When "sipdomainip" is set, acc_id and reg_uri use it with SipPort, forced to 5060 if stored
     * empty; otherwise they use "Encryption_srvr" with Port. Example: user 1001, sipdomainip H and
     * SipPort 5060 give acc_id <sip:1001@H:5060> and reg_uri sip:H:5060. The outbound proxy is
     * replaced only when "Encryption_srvr" is non-empty. The ports are also written into
     * SipManager static fields.
     */
    public SipProfile buildAccount(SipProfile account) {
        String IP = preferences.getString("Encryption_srvr", "");
        String SIP_IP = preferences.getString("sipdomainip", "");
        SipManager.PORT_NUM = preferences.getString("Port", "5070");
        SipManager.SIP_PORT = preferences.getString("SipPort", "5060");
        if ( SIP_IP.length()>0){
            if (SipManager.SIP_PORT.length() == 0) {
                SipManager.SIP_PORT = "5060";
            }
            account.acc_id = "<sip:" + SipUri.encodeUser(SipManager.USERNAME) + "@" + SIP_IP + ":" + SipManager.SIP_PORT + ">";
            String regUri = "sip:" + SIP_IP + ":" + SipManager.SIP_PORT;
            account.reg_uri = regUri;
        } else {
            account.acc_id = "<sip:" + SipUri.encodeUser(SipManager.USERNAME) + "@" + IP + ":" + SipManager.PORT_NUM + ">";
            String regUri = "sip:" + IP + ":" + SipManager.PORT_NUM;
            account.reg_uri = regUri;
        }

        if (IP.length()>0){
            String regUriOutBoundProxy = "sip:" + IP + ":" + SipManager.PORT_NUM;
            account.proxies = new String[] { regUriOutBoundProxy };
        }

        account.realm = "*";
        account.username = mUser;
        account.data = mPass;
        account.scheme = "Digest";
        account.datatype = 0;

        account.transport = 1;

        return account;
    }

    /**
     * Stores the account under the "BASIC" wizard id whatever wizard object setWizardId picked;
     * that object still supplies defaults and filters.
     */
    public void saveAccount() {
        saveAccount("BASIC");
    }
//called During Login
    private void saveAccount(String wizardId) {
        boolean needRestart = false;
        PreferencesWrapper prefs = new PreferencesWrapper(getApplicationContext());
        account = buildAccount(account);
        account.wizard = wizardId;
        // A new profile gets wizard defaults written into global preferences, an instance id, a
        // database row whose URI yields its id, and the wizard's default filters tied to that id.
        // An existing profile gets the same preference defaults and its row updated.
        if (account.id == -1L) {
            // Set default for new created
            prefs.startEditing();

            wizard.setDefaultParams(prefs);

            prefs.endEditing();

            applyNewAccountDefault(account);

            Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
            account.id = ContentUris.parseId(uri);
            List<Filter> filters = wizard.getDefaultFilters(account);
            if (filters != null) {
                for (Filter filter : filters) {
                    filter.account = (int) account.id;
                    getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
                }
            }
            needRestart = wizard.needRestart();
        } else {
            prefs.startEditing();
            wizard.setDefaultParams(prefs);
            prefs.endEditing();
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                    account.getDbContentValues(), null, null);
        }

        Log.d("Arjun", " User by account="+account.acc_id);

        // needRestart can only become true in the new-account branch.
        if (needRestart) {
            Intent intent = new Intent("com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_RESTART");
            sendBroadcast(intent);
        }
    }

}
