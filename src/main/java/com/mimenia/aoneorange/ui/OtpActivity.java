/*
 * Verifies a phone number with a one-time code and then sets up the user's calling account. On
 * start it asks a server to send a code, shows a two-minute countdown, and waits for the user to
 * type the four-digit code or for an SMS broadcast to supply it. Every server call goes through
 * ReadJSONFeedTasks, whose task id sends the response text to the matching handler on the UI
 * thread. A successful check stores the returned credentials, saves a SIP account through the
 * selected wizard, sends follow-up registration requests, starts services and, three seconds
 * later, opens the call history. The OTPProcess flag is shared by manual submit and SMS auto-fill
 * so an SMS does not start a second check while one is pending.
 */
package com.mimenia.aoneorange.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.api.SipUri;
import com.mimenia.aoneorange.db.DBProvider;
import com.mimenia.aoneorange.models.Filter;
import com.mimenia.aoneorange.service.XmppUserService;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.util.GrantAccessActivity;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.PreferencesWrapper;
import com.mimenia.aoneorange.widgets.PinEntryEditText;
import com.mimenia.aoneorange.wizards.WizardIface;
import com.mimenia.aoneorange.wizards.WizardUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity
{

    private PinEntryEditText mOtpEditText;
    private TextView mOtpResend;
    private TextView mMyChronometer;
    private Button mBtnAccess;
    private Timer mCountTimer;
    private Timer mProgresstimer;
    private ProgressBar mProgressBarOTP;
    /**
     * Task ids passed to ReadJSONFeedTasks; onPostExecute switches on them to choose the response
     * handler, and TASK_SET_IVR has no case there, so its response is dropped.
     */
    final int TASK_OTP_REQUEST = 0;
    final int TASK_OTP_VERIFY = 1;
    final int TASK_SET_IVR = 2;
    final int TASK_PUSH_REG = 3;
    final int TASK_WEB_REG = 4;
    /**
     * URL of the code request, taken from the launching intent and sent again on each resend.
     */
    String requestotp;
    private String status;
    protected SipProfile account = null;
    /**
     * exit is 1 after a first back press and seconds holds that press time in epoch seconds;
     * onBackPressed compares a second press against it.
     */
    int exit = 0;
    long seconds = 0;
    private SharedPreferences preferences;
    private String mMobileNo, mCountryCode, mCountryId;
    /**
     * True while a verification started by the button or by an SMS is pending; the SMS receiver
     * only starts validateOTP when it is false, and failures and resend clear it.
     */
    private boolean OTPProcess;
    private Window window;

    private String TAG = OtpActivity.class.getCanonicalName();
    private int GET_STARTED_ALLOW_PERMISSIONS = 1;
    private String wizardId = "";
    private WizardIface wizard = null;

    /**
     * Remaining countdown seconds; it is changed only inside runOnUiThread, so ticks and views
     * stay on one thread.
     */
    private static int sTimerCount;
    private String mUser = "";
    private String mPass = "";
    private String phoneNo;
    /**
     * Volatile because goToSettingsForPerm clears it on a Timer thread while
     * onRequestPermissionsResult reads it on the UI thread.
     */
    private volatile boolean mInvokeSettings = true; //we will assume right now to invoke settings
    private BroadcastReceiver mIntentReceiver;
    /**
     * -1 when the intent has no "id" extra; that id is used to load the account row in onCreate.
     */
    private long mAccountId;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set by requestOTP when the server message mentions signup; validateOTP then uses the
     * user-creation link instead of the validation link.
     */
    private boolean newregister=false;

    /**
     * Resets the count to 120 and disables resend, then schedules a one-second tick that starts at
     * once. Example: the first tick takes 120 to 119 and shows 01:59; the 121st tick, about two
     * minutes later, takes 0 to -1, which stops the timer and enables resend again.
     */
    private void startCountDownTimer()
    {
        mMyChronometer = (TextView) findViewById(R.id.myChronometer);
        mMyChronometer.setVisibility(View.VISIBLE);
        sTimerCount = 2 * 60;
        mOtpResend.setEnabled(false);//disable
        // A Timer cancelled by stopCountDownTimer cannot take new tasks, which is why that method
        // also sets the field to null so a fresh Timer is made here.
        if (mCountTimer == null)
        {
            mCountTimer = new Timer();
        }
        TimerTask countDownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (--sTimerCount == -1) {
                            cancelProgressBar(false);
                            stopCountDownTimer();
                            mOtpResend.setEnabled(true);
                            mOtpResend.setTextColor(getResources().getColor(R.color.font_name));
                        } else {
                            mMyChronometer.setText(secondsToMMSSFormat(sTimerCount));
                        }
                    }
                });
            }
        };

        mCountTimer.scheduleAtFixedRate(countDownTask, 0, 1000);

    }

    /**
     * Covers the countdown range of 0 to 119 seconds: 60 to 119 become 01:ss and 0 to 59 become
     * 00:ss, with a leading zero on single-digit seconds. Example: 65 gives 01:05, 9 gives 00:09.
     */
    private String secondsToMMSSFormat(long sec) {
        String meter;
        if (sec >= 60) {
            if (sec - 60 <= 9)
                meter = "01:0" + String.valueOf(sec - 60);
            else
                meter = "01:" + String.valueOf(sec - 60);
        } else {
            if (sec > 9)
                meter = "00:" + String.valueOf(sec);
            else
                meter = "00:0" + String.valueOf(sec);
        }
        return meter;
    }

    /**
     * Hides the countdown and cancels its Timer; called when the count runs out, before
     * verification and in onDestroy.
     */
    private void stopCountDownTimer() {
        mMyChronometer = (TextView) findViewById(R.id.myChronometer);
        mMyChronometer.setVisibility(View.INVISIBLE);
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
    }

    /**
     * Only hides the view; the Timer keeps ticking and can still enable resend when the count runs
     * out.
     */
    private void HideCountDownTimer() {
        mMyChronometer = (TextView) findViewById(R.id.myChronometer);
        mMyChronometer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp);
        mOtpEditText = (PinEntryEditText) findViewById(R.id.ETEnterOTP);
        mOtpResend = (TextView) findViewById(R.id.TVResend);
        mBtnAccess = (Button) findViewById(R.id.btnAccess);

        mProgressBarOTP = (ProgressBar) findViewById(R.id.progressBarOTP);

        // This preferences file supplies the phone number and the stored URL templates for
        // verification and IVR links, and later receives the user and password.
        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        phoneNo = preferences.getString("phoneNo", "");


        ((TextView) findViewById(R.id.TVOTPInfo)).setText(getString(R.string.otp_info).replace("$PHONENO$", phoneNo));

        Intent intent = getIntent();
        // -1 when no id is passed; saveAccount treats an account id of -1 as a new row to insert.
        mAccountId = intent.getLongExtra("id", -1);

        requestotp = intent.getStringExtra("OTP_REQUEST_API");
        mMobileNo = intent.getStringExtra("mobilenumber");
        mCountryCode = intent.getStringExtra("countrycode");
        mCountryId = intent.getStringExtra("countryid");

        // Asks for the code right away when SMS permission is already held; otherwise the
        // permission flow calls getStarted again after a grant.
        getStarted();
        // Must run before any save, since saveAccount calls methods on the wizard chosen here.
        setWizardId(intent.getStringExtra("wizard"));

        account = SipProfile.getProfileFromDbId(this, mAccountId, DBProvider.ACCOUNT_FULL_PROJECTION);

        mBtnAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are removed so only the digits count toward the four-character check in
                // validateOTP.
                String otp = mOtpEditText.getText().toString().trim().replace(" ", "");
                OTPProcess = true;
                validateOTP(otp);
            }
        });
        mOtpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the keyboard once four characters are in; it does not submit the code.
                if (s.toString().length() == 4) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mOtpEditText.getWindowToken(), 0);
                }

            }
        });
        mOtpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mOtpEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        mOtpEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field while the progress indicator shows hides it and the countdown
                // text, but the countdown keeps running.
                if (mProgressBarOTP.getVisibility() == View.VISIBLE) {
                    cancelProgressBar(true);
                    HideCountDownTimer();
                }
                return false;
            }
        });
        mOtpResend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing OTPProcess lets the SMS for the new code trigger validation
                // automatically.
                if (checkAppPermissions()) {
                    OTPProcess=false;
                    getStarted();
                }
            }
        });

    }

    /**
     * Needs an active network and exactly four characters. It fills a stored URL template by
     * replacing $PHNO$, $OTP$ and $OPCODE$ (plus blank name fields for a signup), stops the
     * countdown and starts TASK_OTP_VERIFY, whose result reaches verifyOTP.
     */
    private void validateOTP(String otp) {
        ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityService.getActiveNetworkInfo();
        if ((ni != null) && ni.isConnected()) {
            String verify;
            final String opcode = "290517";
            String opcode1 = opcode;
            // The constant is not "0", so this branch is skipped and the constant itself is put
            // into the URL.
            if (opcode.equals("0")) {
                opcode1 = preferences.getString("opCode", "0");
            }
            if (otp.length() == 4) {
                // A number the request response marked as a signup uses the user-creation
                // template, with first, middle and last name left empty.
                if (newregister == true) {
                    verify = preferences.getString("otpusercreationlink", "").replace("$PHNO$", phoneNo)
                            .replace("$OTP$", otp).replace("$FIRSTNAME$", "").replace("$MIDNAME$", "").replace("$LASTNAME$", "")
                            .replace("$OPCODE$", opcode1);
                } else {
                    verify = preferences.getString("otpvalidationlink", "").replace("$PHNO$", phoneNo)
                            .replace("$OTP$", otp).replace("$OPCODE$", opcode1);
                }
                stopCountDownTimer();
                new ReadJSONFeedTasks(TASK_OTP_VERIFY).execute(verify);
            } else {
                Toast.makeText(getApplicationContext(), "Enter valid otp.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the waiting indicator and label, replaces any earlier progress Timer with a new one,
     * and greys the resend text.
     */
    private void showProgressBar() {

        mProgressBarOTP.setVisibility(View.VISIBLE);
        findViewById(R.id.TVProgressbarText).setVisibility(View.VISIBLE);
        if (mProgresstimer != null)
            mProgresstimer.cancel();
        mProgresstimer = new Timer();
        mOtpResend.setTextColor(getResources().getColor(R.color.hint_color));
    }

    /**
     * Hides the indicator and its label whatever the argument is.
     */
    private void cancelProgressBar(boolean otpreceived) {
        mProgressBarOTP.setVisibility(View.INVISIBLE);
        findViewById(R.id.TVProgressbarText).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Order: show progress, request the code, then start the countdown. When checkAppPermissions
     * returns false, it has already started a permission request, and nothing else happens here.
     */
    public void getStarted() {

        if (checkAppPermissions()) {
            showProgressBar();
            new ReadJSONFeedTasks(TASK_OTP_REQUEST).execute(requestotp);
            startCountDownTimer();
        }

    }

    /**
     * Below API 23 permissions are granted at install, so it returns true. On newer systems, if
     * READ_SMS is missing it arms a 500 ms timer with mInvokeSettings true, asks for the
     * permission and returns false.
     */
    private boolean checkAppPermissions() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissoinlist = new ArrayList<>();

            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED)) {
                permissoinlist.add(Manifest.permission.READ_SMS);
            }

            if (permissoinlist.size() != 0) {
                String[] permlist = new String[permissoinlist.size()];
                int index = 0;
                for (String permission : permissoinlist) {
                    permlist[index++] = permission;
                }
                mInvokeSettings = true;
                timerTask = new goToSettingsForPerm();
                timer = new Timer(true);
                // The first run comes 500 ms after scheduling; goToSettingsForPerm then clears the
                // flag and cancels this Timer, so it fires once.
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, GET_STARTED_ALLOW_PERMISSIONS);
                result = false;
            }
        }
        return result;
    }

    /**
     * If the result arrives while mInvokeSettings is still true, meaning under 500 ms after the
     * request, it is taken as an answer given without a dialog and the user is sent to
     * GrantAccessActivity. A later result is a real answer: a denial shows a toast and asks again,
     * and a grant calls getStarted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = true;
        if (requestCode == GET_STARTED_ALLOW_PERMISSIONS) {
            if (!mInvokeSettings) {
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        Toast.makeText(this, "Please allow permissions to validate OTP automatically!", Toast.LENGTH_SHORT).show();
                        checkAppPermissions();
                        break;
                    }
                }

                if (granted) {
                    getStarted();
                }
            } else {// the result came back immediately, so send the user to the settings screen
                invokeSettings();
            }
        }
    }

    // Marks that the permission dialog was actually shown, so a later result is a real user answer
    private class goToSettingsForPerm extends TimerTask {

        /**
         * Runs on the Timer's own thread; cancelling and nulling timer keeps the fixed-rate task
         * from running again.
         */
        public void run() {
            mInvokeSettings = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Finishes this screen after starting GrantAccessActivity, so it is not left on the back
     * stack.
     */
    public void invokeSettings() {
        Intent intent = new Intent(this, GrantAccessActivity.class);
        intent.putExtra("permission", GrantAccessActivity.PERMISSION_OTP_SMS);
        startActivity(intent);
        //Finish current activity
        finish();
    }

    /**
     * Falls back to "EXPERT" when the id is null, unknown or cannot be instantiated. Example:
     * "FOO" not found leads to setWizardId("EXPERT"). The wId check stops the recursion, and a
     * failing "EXPERT" returns false with wizard left unchanged.
     */
    private boolean setWizardId(String wId) {
        // Use the default wizard if none is set
        if (wId == null) {
            return setWizardId("EXPERT");
        }

        WizardIface newWizard = null;
        WizardUtils.WizardInfo wizardInfo = WizardUtils.getWizardClass(wId);
        
        // Not found
        if (wizardInfo == null) {
            // Fall back to default wizard
            if (!wId.equals("EXPERT")) {
                return setWizardId("EXPERT");
            }
            return false;
        } else {
            try {
                newWizard = (WizardIface) wizardInfo.classObject.newInstance();
            } catch (IllegalAccessException e) {
                // Fall back to default wizard
                if (!wId.equals("EXPERT")) {
                    return setWizardId("EXPERT");
                }
                return false;
            } catch (InstantiationException e) {
                // Fall back to default wizard
                if (!wId.equals("EXPERT")) {
                    return setWizardId("EXPERT");
                }
                return false;
            }

            wizardId = wId;
            wizard = newWizard;

            // Change icon
            if (getActionBar() != null) {
                getActionBar().setIcon(WizardUtils.getWizardIconRes(wizardId));
            }
        }
        return true;
    }



    /**
     * When the countdown is hidden, because it ran out or was hidden by a touch on the field,
     * coming back to the screen enables resend.
     */
    @Override
    protected void onRestart() {
        mMyChronometer = (TextView) findViewById(R.id.myChronometer);
        if (mMyChronometer.getVisibility() == View.INVISIBLE) {
            mOtpResend.setEnabled(true);
        }
        super.onRestart();
    }

    /**
     * Saves with the wizard name "BASIC", not the wizardId chosen by setWizardId; only the wizard
     * object from there is used.
     */
    public void saveAccount() {
        saveAccount("BASIC");
    }

    /**
     * A new account (id -1) is inserted, its new id is read from the returned URI, and the
     * wizard's default filters are inserted under that id. An existing account is updated in
     * place. Only a new account can trigger the restart broadcast.
     */
    private void saveAccount(String wizardId) {
        boolean needRestart = false;
        PreferencesWrapper prefs = new PreferencesWrapper(getApplicationContext());
        account = buildAccount(account);
        account.wizard = wizardId; //it's important to save the wizard
        if (account.id == -1) {
            prefs.startEditing();
            wizard.setDefaultParams(prefs);
            prefs.endEditing();

            applyNewAccountDefault(account);
            Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
            // The row id must be set before the filter loop, since each filter stores it as its
            // account.
            account.id = ContentUris.parseId(uri);

            // Add default Filters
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
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
        }
        if (needRestart) {
            Intent intent = new Intent("com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_RESTART");
            sendBroadcast(intent);
        }
    }

    private void applyNewAccountDefault(SipProfile account) {
        // Generate an RFC 5626 instance id when none is set
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            String autoInstanceId = UUID.randomUUID().toString();
            // The id is wrapped as "<urn:uuid:...>" around a random UUID.
            account.rfc5626_instance_id = "<urn:uuid:" + autoInstanceId + ">";
        }
    }

    /**
     * Expects SipManager.USERNAME, mUser and mPass to be set already, as verifyOTP does before
     * saving. It writes the port preferences into static SipManager fields that other code shares.
     * The SIP domain is preferred for acc_id and reg_uri; example: with domain D and an empty
     * SipPort value, reg_uri becomes "sip:D:5060". With no domain the encryption server and Port
     * are used.
     */
    public SipProfile buildAccount(SipProfile account) {
        String IP = preferences.getString("Encryption_srvr", "");
        String SIP_IP = preferences.getString("sipdomainip", "");
        SipManager.PORT_NUM = preferences.getString("Port", "5070");
        SipManager.SIP_PORT = preferences.getString("SipPort", "5060");

        if (SIP_IP.length() > 0) {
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

        // Any non-empty encryption server is also set as the single outbound proxy, even when the
        // SIP domain sets the registrar.
        if (IP.length() > 0) {
            // Build proxy config
            String regUriOutBoundProxy = "sip:" + IP + ":" + SipManager.PORT_NUM;
            account.proxies = new String[]{regUriOutBoundProxy};
        }

        account.realm = "*";
        account.username = this.mUser;
        account.data = this.mPass;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 1;
        return account;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in every onResume and removed in onPause, so SMS broadcasts are handled only
        // while the screen is in front.
        IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");
        mIntentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("get_msg");

                // Splits the message on runs of non-digits and looks for numbers with at least
                // four digits. Example: "OTP 4821 valid 10 min" gives 4821 and 10, so 4821 is
                // taken. A second long number makes it return without filling, and a single
                // six-digit number is found but not used because only four digits are accepted.
                if (msg.contains("OTP")) {
                    String regEx1 = "\\D++";
                    String[] extractednums = msg.split(regEx1);

                    String otp = null;
                    boolean found = false;

                    // Take the only number of at least 4 digits; give up if there are several
                    for (int i = 0; i < extractednums.length; i++) {
                        if (extractednums[i].length() >= 4) {
                            if (found) {
                                return;
                            }
                            otp = extractednums[i];
                            found = true;
                        }
                    }
                    if (found && otp.length() == 4) {
                        mOtpEditText.setText(otp);
                        mProgresstimer.cancel();

                        // Starts validation only if none is pending, so the SMS and a button press
                        // do not both send a check.
                        if (OTPProcess == false) {
                            OTPProcess = true;
                            validateOTP(otp);
                        }
                    }

                }

            }
        };

        registerReceiver(mIntentReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mIntentReceiver);

        super.onPause();
    }

    /**
     * Example: a press at second 100 shows the toast and records 100; a second press at 103 is
     * under 105, so the screen closes, while one at 106 shows the toast again and records 106.
     */
    @Override
    public void onBackPressed() {

        Calendar c = Calendar.getInstance();
        long sec = c.getTimeInMillis() / 1000;
        if (exit == 1 && sec < (seconds + 5)) {
            exit = 0;
            disconnect(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.close_msg, Toast.LENGTH_LONG).show();
            exit = 1;
            seconds = sec;
        }
    }

    private void disconnect(boolean quit) {

        if (quit) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes back to OtpPhoneActivity and finishes this screen rather than
                // using the default back stack.
                Intent intent = new Intent(getApplicationContext(), OtpPhoneActivity.class);
                startActivity(intent);
                finish();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Fetches only the first URL in the background; onPostExecute runs on the UI thread and uses
     * mtask to pick the handler.
     */
    public class ReadJSONFeedTasks extends AsyncTask<String, Void, String>
    {
        int mtask = -1;

        ReadJSONFeedTasks(int task) {
            mtask = task;
        }

        public String doInBackground(String... urls)
        {

            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        @Override
        public void onPostExecute(String result)
        {
            // A null or "exception" result is dropped silently; the handlers themselves check for
            // the "error" and "timeout" strings.
            if (result == null || result.equals("exception"))
                return;
            switch (mtask) {
                case TASK_OTP_REQUEST:
                    requestOTP(result);
                    break;
                case TASK_OTP_VERIFY:
                    verifyOTP(result);
                    break;

                case TASK_PUSH_REG:
                    pushNotificationRegister(result);
                    break;
                case TASK_WEB_REG:
                    webRegister(result);
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * On success the progress indicator stays up while the SMS is awaited. A JSON parse failure
     * leaves msg null, so newregister is not set.
     */
    private void requestOTP(String result) {
        String msg = null;
        if (result.equals("error")) {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        } else if (result.equals("timeout")) {
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        } else {
            try {
                JSONObject jsonObj = new JSONObject(result);
                msg = jsonObj.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (msg != null && msg.contains("signup")) {
                newregister = true;
            }
        }
    }

    /**
     * Any status other than "failure" counts as success and must include subscriberId and
     * password; if a key is missing, the catch resets the screen like a failure. On success the
     * order matters: credentials go into preferences and SipManager.USERNAME before saveAccount
     * builds the account from them.
     */
    private void verifyOTP(String result) {
        if (result.equals("error")) {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
            OTPProcess = false;
        } else if (result.equals("timeout")) {
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
            OTPProcess = false;
        } else {
            try {

                JSONObject jsonObj = new JSONObject(result);
                final String opcode = "290517";
                String opCode = opcode;
                if (opCode.equals("0")) {
                    opCode = SipManager.OPERATORCODE;
                }
                status = jsonObj.getString("status");
                if (status.equals("failure")) {
                    Toast.makeText(getApplicationContext(), "Wrong OTP entered.", Toast.LENGTH_SHORT).show();
                    cancelProgressBar(false);
                    OTPProcess = false;
                } else {
                    mUser = jsonObj.getString("subscriberId");
                    mPass = jsonObj.getString("password");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("user", mUser);
                    editor.putString("pass", mPass);
                    // commit writes synchronously, so the stored user and password are in place
                    // before the services start below.
                    editor.commit();
                    SipManager.USERNAME = mUser;
                    saveAccount();
                    String api = ("http://notify-host.example/AonePushnotification/MultipleUserInsertion?" +
                            "deviCeType=ANDROID&" +
                            "deviceToken=$DEVICE_TOKEN$&" +
                            "deviceID=$DEVICE_ID$&" +
                            "subscriberId=$USER$&" +
                            "opcode=$OPCODE$")
                            .replace("$DEVICE_TOKEN$", preferences.getString("reg_id", ""))
                            .replace("$DEVICE_ID$", preferences.getString("build_id", ""))
                            .replace("$USER$", mUser).replace("$OPCODE$", "290517");
                    // The push registration uses the device token and build id stored in
                    // preferences; its handler only logs the result.
                    new ReadJSONFeedTasks(TASK_PUSH_REG).execute(api);

                    String ivrlink = preferences.getString("ivrlink", "").replace("$SELLANG$", "English")
                            .replace("$USER$", mUser).replace("$PASS$", mPass).replace("$OPCODE$", opCode);

                    // Fills the IVR template with English as the language, the new credentials and
                    // the opcode.
                    new ReadJSONFeedTasks(TASK_SET_IVR).execute(ivrlink);
                    String webreg = ("https://registration-host.example/dialer/WebRegistration?"
                            + "Mobile=$MOBILENO$&"
                            + "DialCode=$COUNTRYCODE$&"
                            + "CountryId=$COUNTRYID$&"
                            + "Password=$PASS$&"
                            + "OpCode=$OPCODE$")
                            .replace("$MOBILENO$", mMobileNo)
                            .replace("$COUNTRYCODE$", mCountryCode)
                            .replace("$COUNTRYID$", mCountryId)
                            .replace("$PASS$", mPass).replace("$OPCODE$", opCode);
                    // Web registration sends the number, dial code and country id from the
                    // launching intent together with the new password.
                    new ReadJSONFeedTasks(TASK_WEB_REG).execute(webreg);
                    SipCallDelegate.startSIPService(getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), XmppUserService.class);
                    startService(intent);
                    // The call history opens three seconds later, on the main looper, while the
                    // three follow-up requests may still be in flight.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cancelProgressBar(true);

                            Intent intent = new Intent(getApplicationContext(), RecentHistoryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 3000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
                cancelProgressBar(false);
                OTPProcess = false;
            }

        }
    }

    private void pushNotificationRegister(String result) {
        Log.d("OtpActivity", " Push notification register result=" + result);
    }

    /**
     * Only reports error and timeout results; any other response is ignored.
     */
    private void webRegister(String result) {
        if (result.equals("error")) {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
        } else if (result.equals("timeout")) {
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {

        // Cancels both Timers so no tick or task is posted to this activity after it is destroyed.
        stopCountDownTimer();
        if (mProgresstimer != null)
            mProgresstimer.cancel();
        super.onDestroy();

    }
}
