/*
 * Shows the splash screen while it downloads the dialer's settings as JSON, saves them in the
 * "MyPrefs" preferences, copies most of them into static fields of SipManager, and then decides
 * where the user goes next. onCreate builds the request URL and starts ReadJSONFeedTask, whose
 * onPostExecute stores the settings and always ends in goNextOrFinish. From there the user goes to
 * the update screen, to the call history (when credentials are stored), to a timer that polls the
 * country list and then opens onboarding, or to a toast and a delayed finish. The user, pass and
 * mReInitilize fields are shared state: the task may clear them, and goNextOrFinish and
 * CheckCountryListLoaded then read them.
 */
package com.mimenia.aoneorange.wizards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.api.SipUri;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.GetStartedActivity;
import com.mimenia.aoneorange.ui.OtpPhoneActivity;
import com.mimenia.aoneorange.ui.SipCallDelegate;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.util.AppUpdateActivity;
import com.mimenia.aoneorange.ui.util.Utils;
import com.mimenia.aoneorange.utils.Compatibility;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.utils.CustomDistribution;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.PreferencesProviderWrapper;
import com.mimenia.aoneorange.utils.PreferencesWrapper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements ServiceConnection {

    /**
     * Fixed operator code sent in the request. Because it is not "0", onCreate always fetches and
     * never reads the stored "opCode".
     */
    private static final String OPCODE = "290517";
    /**
     * Written to "AppVerCodeOnSettingsLoad" after a successful load. A stored value lower than
     * this one makes the next request ask for revision "0".
     */
    private static final int APP_VERSION_CODE = 100;

    private final String TAG = SplashScreen.class.getCanonicalName();
    /**
     * Credentials read from preferences in onCreate. The feed task clears both when the SIP server
     * changes, and goNextOrFinish branches on whether they are empty.
     */
    String user, pass;
    SharedPreferences preferences;
    private PreferencesProviderWrapper prefProviderWrapper;
    PreferencesWrapper preferencesWrapper;
    CountryCodesList mCountryList;
    /**
     * Drives CheckCountryListLoaded on a daemon thread. It is cancelled and nulled when loading
     * ends and cancelled again in onDestroy.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    Handler mHandler = new Handler();
    /**
     * Set only by the feed task when stored credentials are dropped because the SIP server
     * changed. It makes goNextOrFinish delete the chat contacts and sends the user to OTP entry
     * instead of the get-started screen.
     */
    private boolean mReInitilize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        initDialer();
        PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(this);
        // Clears the quit flag on every launch, through its own wrapper instance.
        prefWrapper.setPreferenceBooleanValue("has_been_quit", false);

        prefProviderWrapper = new PreferencesProviderWrapper(this);
        preferencesWrapper = new PreferencesWrapper(this);
        // All settings read and written by this activity live in this one private preferences
        // file.
        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        user = preferences.getString("user", "");
        pass = preferences.getString("pass", "");
        Log.d("DialerLog", "User =" + user);


        if (user.length() > 0 || !OPCODE.equals("0")) {
            String opcode = OPCODE;
            if (OPCODE.equals("0")) {
                opcode = preferences.getString("opCode", "0");
            }
            String revision;
            // settings saved by an older app version are fetched again in full
            if (APP_VERSION_CODE > preferences.getInt("AppVerCodeOnSettingsLoad", 0)) {
                // For example, a stored code of 0 (no earlier load) or 99 is below 100, so the
                // full configuration is requested again.
                revision = "0";
            } else {

                revision = preferences.getString("Revision", "0");
            }
            String url = "https://dialerboard.example/Service1.svc/GetDialerDetailsJson?opCode=$OPCODE$&Revision=$REVISION$";

            // With the constant above and a full reload, the query becomes
            // opCode=290517&Revision=0.
            url = url.replace("$OPCODE$", opcode);
            url = url.replace("$REVISION$", revision);
            // The network call runs off the main thread, and its result comes back to
            // onPostExecute on the main thread.
            new ReadJSONFeedTask().execute(url);
        }
    }

    /**
     * Loads the CountryCodesList singleton that CheckCountryListLoaded later polls. The Utils
     * object is created here but not kept.
     */
    void initDialer() {


        mCountryList = CountryCodesList.getInstance();
        Utils utils = new Utils(this);


    }


    /**
     * Called once per launch from onPostExecute, whether or not the fetch succeeded. The update
     * check comes first and returns early, so an available update opens AppUpdateActivity and this
     * screen stays underneath.
     */
    private void goNextOrFinish() {
        if (preferences.getBoolean("Update_available", false)) {
            String version = preferences.getString("Dialer_version", "0");
            String ver1 = "1.0";
            // Versions are compared number by number between the dots, so "1.2", "1.10" and
            // "1.0.1" open the update screen, while "1.0" clears the flag. Each part must parse as
            // a number.
            String[] parts = version.split("\\."), parts1 = ver1.split("\\.");
            // Example: "1.10" against "1.0" gives 1 vs 1, then 10 vs 0, so cmp is positive and the
            // update screen opens. "1.0.0" gives 0 at every part, so the flag is cleared.
            int cmp = 0;
            for (int i = 0; cmp == 0 && i < Math.max(parts.length, parts1.length); i++)
                cmp = Integer.compare(i < parts.length ? Integer.parseInt(parts[i].trim()) : 0,
                        i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0);
            if (cmp > 0) {
                showAlert();
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Update_available", false);
            editor.commit();


        }

        // "configload" stays true from any earlier successful load, so a failed fetch still lets
        // the app continue with the settings already stored.
        if (preferences.getBoolean("configload", false)) {
            if (!user.equals("") && !pass.equals("")) {
                // With credentials present, the SIP service and the WakeUpServices scheduling
                // action both start before the call history opens.
                SipCallDelegate.startSIPService(getApplicationContext());

                Intent scheinit = new Intent(this,WakeUpServices.class);
                scheinit.setAction("com.mimenia.aoneorange.service.action.schedulejob");
                startService(scheinit);

                Intent intent = new Intent(this, RecentHistoryActivity.class);
                startActivity(intent);
                finish();
            } else {

                // The contacts are wiped only when this launch dropped the account because the SIP
                // server changed.
                if (mReInitilize) {
                    ChatDBAdapter dbAdapter = new ChatDBAdapter(this);
                    dbAdapter.open();
                    dbAdapter.deleteAllContacts();
                }

                mTimerTask = new CheckCountryListLoaded();
                mTimer = new Timer(true);
                // Checks the country list every 500 ms, starting after 500 ms, until it reports
                // done or failed.
                mTimer.scheduleAtFixedRate(mTimerTask, 500, 500);

            }
        } else {
            ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityService.getActiveNetworkInfo();
            // The toast text depends on whether any network is connected: connected means the
            // server side failed, otherwise the user is asked to check the connection.
            if (ni != null && ni.isConnected())
                Toast.makeText(this.getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this.getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            int SPLASH_TIME_OUT = 2000;
            // Finishes after two seconds so the toast can be seen first. No other screen is
            // opened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, SPLASH_TIME_OUT);


        }
    }


    @Override
    protected void onDestroy() {
        // Stops the polling task so it cannot start activities after this one is destroyed.
        if (mTimer != null)
            mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the Timer's thread, not the main thread. It does nothing for any state other than
     * failed or done, so the timer keeps polling.
     */
    private class CheckCountryListLoaded extends TimerTask {
        @Override
        public void run() {
            // load state: -1 = failed, 1 = loaded, anything else = still loading
            switch (mCountryList.getLoadStat()) {
                case CountryCodesList.LOAD_FAILED:
                    // The timer is cancelled before leaving so no later tick repeats the exit or
                    // the navigation.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    // Goes through exitApp because a Toast needs a Looper thread, which this timer
                    // thread lacks.
                    exitApp();
                    break;

                case CountryCodesList.LOAD_DONE:
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    Intent intent;
                    // After credentials were dropped, the user goes straight to phone and OTP
                    // entry with the distribution's wizard id. Otherwise onboarding starts from
                    // the get-started screen.
                    if (mReInitilize) {
                        intent = new Intent(SplashScreen.this, OtpPhoneActivity.class);
                        intent.putExtra("wizard", CustomDistribution.getCustomDistributionWizard().id);
                    } else {
                        intent = new Intent(SplashScreen.this, GetStartedActivity.class);
                    }
                    startActivity(intent);
                    finish();
                    break;

            }
        }
    }


    /**
     * Broadcasts an outgoing-unregister request that names RecentHistoryActivity. With needQuit it
     * also stores "check" = "on" and closes the screen.
     */
    private void disconnect(boolean needQuit) {

        Intent intent;
        intent = new Intent("com.mimenia.aoneorange.service.ACTION_OUTGOING_UNREGISTER");
        intent.putExtra("outgoing_activity", new ComponentName(this, RecentHistoryActivity.class));
        sendBroadcast(intent);


        if (needQuit) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("check", "on");
            editor.commit();
            finish();
        }


    }


    public class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {

            HTTPOrHTTPSConnectAndStream wb = new HTTPOrHTTPSConnectAndStream();

            // Only the first URL is used.
            return wb.getJSONFeed(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // "error" and "timeout" are the failure results of getJSONFeed. They skip parsing, and
            // the method goes straight to goNextOrFinish.
            if (!result.equals("error") && !result.equals("timeout")) {
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("Status");
                    if (status.equals("success")) {
                        // "data" holds the settings as a JSON string nested inside the response,
                        // so it is parsed a second time.
                        String subObj = jsonObject.getString("data");
                        JSONObject jsonObject2 = new JSONObject(subObj);
                        // The old values are read before anything is written, so the comparisons
                        // below see the previous launch's configuration.
                        String prevencServer = preferences.getString("Encryption_srvr", "");
                        String prevSipServer = preferences.getString("sipdomainip", "");
                        String prevport = preferences.getString("Port", "");
                        String prevcodec = preferences.getString("codec", "");
                        String presipport = preferences.getString("SipPort", "");
                        // Edits are only staged until apply at the end. A missing key throws
                        // JSONException and saves nothing, although SipManager fields already
                        // assigned before that key keep their new values.
                        SharedPreferences.Editor editor = preferences.edit();
                        String newencServer = jsonObject2.getString("Encryption_srvr");
                        SipManager.IP_ADDRESS = newencServer;
                        // Spaces are removed from ports, so "50 60" becomes "5060".
                        String newport = jsonObject2.getString("Port").replace(" ", "");
                        SipManager.PORT_NUM = newport;
                        editor.putString("Encryption_srvr", newencServer);
                        editor.putString("Port", newport);
                        String sipServer = jsonObject2.getString("sipdomainip");
                        SipManager.SIP_IP_ADDRESS = sipServer;
                        editor.putString("sipdomainip", sipServer);
                        String sipport = jsonObject2.getString("SipPort").replace(" ", "");
                        editor.putString("SipPort", sipport);
                        SipManager.SIP_PORT = sipport;
                        String ptime = jsonObject2.getString("ptime");
                        if (ptime != null && ptime.length() > 0) {
                            Compatibility.updateptime(getApplicationContext(), ptime.trim());
                        }
                        editor.putString("Balance", jsonObject2.getString("B_link"));
                        editor.putString("Cdr", jsonObject2.getString("Cdr_link"));
                        editor.putString("opcodeDialer", jsonObject2.getString("Name"));
                        editor.putString("T_link", jsonObject2.getString("T_link"));
                        editor.putString("R_link", jsonObject2.getString("R_link"));
                        editor.putString("C_link", jsonObject2.getString("C_link"));
                        SipManager.CDR_LINK = jsonObject2.getString("Cdr_link");
                        editor.putString("ivrlink", jsonObject2.getString("ivrlink"));
                        editor.putString("UpLink", jsonObject2.getString("Update_status_link"));
                        editor.putString("AuthenticateLink", jsonObject2.getString("AuthenticateLink"));
                        editor.putString("OTP_link", jsonObject2.getString("OTP_link"));
                        String acl_link = jsonObject2.getString("acllink");
                        editor.putString("acllink", acl_link);
                        SipManager.ACL_LINK = acl_link;
                        String acl_log = jsonObject2.getString("activecalllogging");
                        editor.putString("otpvalidationlink", jsonObject2.getString("otpvalidationlink"));
                        editor.putString("otpusercreationlink", jsonObject2.getString("otpusercreationlink"));
                        editor.putString("logsync_link", jsonObject2.getString("logsync_link"));
                        editor.putString("supportemail", jsonObject2.getString("supportemail"));
                        String new_agent = jsonObject2.getString("useragent");
                        editor.putString("useragent", new_agent);
                        prefProviderWrapper.setPreferenceStringValue("user_agent", new_agent);
                        String newcodec = jsonObject2.getString("Codec");
                        editor.putString("codec", newcodec);
                        SipManager.CODECCONFIG = newcodec;
                        String version = jsonObject2.getString("Dialer_version");
                        String update = jsonObject2.getString("Update_available");
                        if (update.equals("True"))
                            editor.putBoolean("Update_available", true);
                        else
                            editor.putBoolean("Update_available", false);
                        editor.putString("Dialer_version", version);
                        String loglvel = jsonObject2.getString("consolelog_link");
                        // Only a one-character level is used. For example, "3" sets level 3, while
                        // "10" or an empty value leaves the stored level unchanged.
                        if (loglvel != null && loglvel.length() == 1) {
                            int logLevel = Integer.valueOf(loglvel);
                            editor.putInt("consolelog_level", logLevel);
                            SipManager.CONSOLE_LOGLEVEL = logLevel;
                        }
                        // These flags match only the exact string "True". "true" or "TRUE" counts
                        // as false.
                        if (jsonObject2.getString("Local_CDR").equals("True")) {
                            editor.putBoolean("LocalCdrDB", true);
                            SipManager.LOCALCDRDB = true;
                        } else {
                            editor.putBoolean("LocalCdrDB", false);
                            SipManager.LOCALCDRDB = false;
                        }
                        if (jsonObject2.getString("Hibridcdr").equals("True")) {
                            editor.putBoolean("Hibridcdr", true);
                            SipManager.HIBRIDCDR = true;
                        } else {
                            editor.putBoolean("Hibridcdr", false);
                            SipManager.HIBRIDCDR = false;
                        }
                        if (jsonObject2.getString("logsync").equals("True")) {
                            editor.putBoolean("LogSync", true);
                            SipManager.LOG_SYNC = true;
                        } else {
                            editor.putBoolean("LogSync", false);
                            SipManager.LOG_SYNC = false;
                        }

                        if (jsonObject2.getString("EncryptionEnabled").equals("True")) {
                            editor.putInt("Enc", 1);
                            SipManager.ENC_VALUE = 1;
                        } else {
                            editor.putInt("Enc", 0);
                            SipManager.ENC_VALUE = 0;
                        }
                        if (jsonObject2.getString("CompressionEnabled").equals("True")) {
                            editor.putInt("Comp", 1);
                            SipManager.COMP_VALUE = 1;
                        } else {
                            editor.putInt("Comp", 0);
                            SipManager.COMP_VALUE = 0;
                        }

                        if (jsonObject2.getString("SIPEncryption").equals("True")) {
                            editor.putInt("sipEnc", 1);
                            SipManager.SIP_ENC_VALUE = 1;
                        } else {
                            editor.putInt("sipEnc", 0);
                            SipManager.SIP_ENC_VALUE = 0;
                        }
                        if (jsonObject2.getString("Sipcompression").equals("True")) {
                            editor.putInt("sipComp", 1);
                            SipManager.SIP_COMP_VALUE = 1;
                        } else {
                            editor.putInt("sipComp", 0);
                            SipManager.SIP_COMP_VALUE = 0;
                        }
                        if (acl_log.equals("True")) {
                            editor.putBoolean("activecalllogging", true);
                            SipManager.ACL_LOG = true;
                        } else {
                            editor.putBoolean("activecalllogging", false);
                            SipManager.ACL_LOG = false;
                        }
                        if (jsonObject2.getString("otp").equals("True")) {
                            editor.putBoolean("otp", true);
                        } else
                            editor.putBoolean("otp", false);

                        // A changed SIP server with a logged-in user drops the account. The stored
                        // and in-memory credentials are cleared and every account row is deleted,
                        // so goNextOrFinish takes the no-credentials path and reaches OTP entry.
                        if (user.length() >= 1 && !prevSipServer.equals(sipServer)) {
                            editor.putString("user", "");
                            editor.putString("pass", "");
                            user = "";
                            pass = "";
                            mReInitilize = true;
                            Log.d(TAG, "Re initialize");
                            getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
                        }
                        else if ((!prevencServer.equals(newencServer) || !prevport.equals(newport) ||
                                !prevSipServer.equals(sipServer) || !presipport.equals(sipport)) && user.length() >= 1) {

                            //Set Proxy and Reg Uri
                            String uri;
                            String reg_uri;
                            String[] routesInfo = null;
                            // Example: sipServer "s" with an empty SipPort gives
                            // "<sip:user@s:5060>" and "sip:s:5060". The empty port has already
                            // been staged in the editor, so only SipManager.SIP_PORT gets 5060.
                            if (sipServer.length() > 0) {
                                if (sipport.length() == 0) {
                                    sipport = "5060";
                                    SipManager.SIP_PORT = "5060";
                                }
                                uri = "<sip:" + SipUri.encodeUser(user) + "@" + sipServer + ":" + sipport + ">";

                                reg_uri = "sip:" + sipServer + ":" + sipport;
                            } else {
                                // Without a SIP server, the encryption server becomes both the
                                // account host and the single route.
                                uri = "<sip:" + SipUri.encodeUser(user) + "@" + newencServer + ":" + newport + ">";
                                reg_uri = "sip:" + newencServer + ":" + newport;
                                routesInfo = new String[1];
                                routesInfo[0] = reg_uri;
                            }
                            // A non-empty encryption server always replaces the route with itself,
                            // so the array never holds more than one entry.
                            if (newencServer.length() > 0) {
                                String proxyuri = "sip:" + newencServer + ":" + newport;
                                routesInfo = new String[1];
                                routesInfo[0] = proxyuri;
                            }
                            Log.d("DialerLog", "Encryption ip: " + newencServer);
                            Log.d("DialerLog", "SIP ip: " + sipServer);


                            ContentValues cv = new ContentValues();

                            cv.put("acc_id", uri);
                            cv.put("reg_uri", reg_uri);

                            if (routesInfo != null) {
                                cv.put("proxy", android.text.TextUtils.join("|", routesInfo));
                            } else {
                                cv.put("proxy", "");
                            }
                            // The null selection updates every account row with the new URI,
                            // registrar and proxy.
                            getContentResolver().update(SipProfile.ACCOUNT_URI, cv, null, null);


                            Intent intent;
                            intent = new Intent("com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_RESTART");
                            // Asks the SIP service to restart so the updated account is picked up.
                            sendBroadcast(intent);
                        }
                        // The codec setup is reapplied only when the codec string differs from the
                        // stored one.
                        if (!prevcodec.equals(newcodec))
                            Compatibility.updateCodec(getApplicationContext(), preferencesWrapper, newcodec);

                        // These three are written last, so they are saved only when every key
                        // above parsed. The next launch then requests changes since this revision.
                        editor.putBoolean("configload", true);
                        editor.putString("Revision",jsonObject2.getString("Revision"));
                        editor.putInt("AppVerCodeOnSettingsLoad", APP_VERSION_CODE);
                        // apply updates the in-memory preferences at once, so goNextOrFinish below
                        // already sees "configload" and the new update flag.
                        editor.apply();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Runs after errors, timeouts, JSON failures and non-success statuses too. The stored
            // "configload" then decides what happens.
            goNextOrFinish();
        }

    }

    @Override
    public void onBackPressed() {
        // back is ignored on the splash screen
    }


    /**
     * Opens the update screen without finishing the splash.
     */
    public void showAlert() {
        Intent i = new Intent(SplashScreen.this, AppUpdateActivity.class);
        startActivity(i);

    }


    /**
     * The ServiceConnection callbacks are empty, and nothing here binds a service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    private void exitApp() {
        // mHandler was created on the main thread with the activity, so both posts run there, even
        // when exitApp is called from the timer thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            }
        });
        int SPLASH_TIME_OUT = 2000;
        // The two-second delay leaves time for the toast before the screen closes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

}
