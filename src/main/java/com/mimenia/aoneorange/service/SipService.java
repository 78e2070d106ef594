/*
 * Runs the SIP stack as a sticky Android service. loadAccounts starts pjsua with the user agent,
 * codec list and ptime from the settings, then adds each account whose row has active=1 and writes
 * a status row for it. Two maps keyed by database account id link each account to its stack id and
 * its profile; synchronized methods guard them, and makeCall and reRegisterAccounts read them. The
 * first start command or binding brings the stack up; a restart broadcast reloads everything,
 * while a poll restart only re-sends registration. The stack callback logs ended calls and
 * announces them with a local broadcast.
 */
package com.mimenia.aoneorange.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mimenia.aoneorange.api.ISipService;
import com.mimenia.aoneorange.api.SipCallSession;
import com.mimenia.aoneorange.api.SipConfigManager;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.db.DBProvider;
import com.mimenia.aoneorange.ui.calllog.CalllogModel;
import com.mimenia.aoneorange.ui.util.Utils;
import com.mimenia.aoneorange.utils.PreferencesProviderWrapper;

import org.pjsip.pjsua.pjsua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sits between the screens and the SIP stack: registers every active account, publishes each
 * account's state at SipProfile.ACCOUNT_STATUS_URI, places calls and logs the ended ones.
 */
public class SipService extends Service {

    /**
     * Start-command action: once started it only renews registration; before that, any start
     * command loads the accounts.
     */
    public static final String ACTION_SIP_REQUEST_POLL_RESTART = "com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_POLL_RESTART";
    /**
     * Heard by RestartReceiver, both as a global and as a local broadcast, and always triggers a
     * full reload.
     */
    public static final String ACTION_SIP_REQUEST_RESTART = "com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_RESTART";
    /**
     * Key of a Bundle inside the makeCall options; each of its string entries becomes a SIP header
     * of the call.
     */
    public static final String OPT_CALL_EXTRA_HEADERS = "opt_call_extra_headers";
    /**
     * Header read from each call's info to fill the call type of a SipCallSession.
     */
    private static final String HEADER_CALL_TYPE = "X-calltype";
    /**
     * Same string as RecentHistoryActivity.ACTION_CDR_DB_UPDATED, so a logged call makes that
     * screen reload its list.
     */
    private static final String ACTION_CDR_DB_UPDATED = "cdr_db_updated";

    private static final String TAG = SipService.class.getSimpleName();

    // db account id -> stack account id, and the account behind it
    private final Map<Long, Integer> mStackAccounts = new HashMap<>();
    /**
     * Filled and cleared together with mStackAccounts, so both maps always hold the same keys.
     */
    private final Map<Long, SipProfile> mProfiles = new HashMap<>();
    /**
     * Set after pjsua.init and cleared in onDestroy; decides whether a start or a bind must
     * initialize the stack.
     */
    private boolean mStarted = false;
    /**
     * One instance registered twice, so onDestroy must unregister it from both the Context and
     * LocalBroadcastManager.
     */
    private final RestartReceiver mRestartReceiver = new RestartReceiver();

    /**
     * Binder handed to clients; the accountId they pass is the database account id, not the stack
     * id.
     */
    private final ISipService.Stub mBinder = new ISipService.Stub() {
        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
            makeCall(callee, accountId, options);
        }

        @Override
        public SipCallSession[] getCalls() {
            return listCalls();
        }
    };

    // the stack reports a call that the far end ended
    private final pjsua.Callback mStackCallback = new pjsua.Callback() {
        @Override
        public void on_call_state(int callId) {
            pjsua.CallInfo info = pjsua.call_get_info(callId);
            // An end time above zero marks a finished call; every such state report reaches
            // logEndedCall.
            if (info != null && info.end > 0) {
                logEndedCall(info);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // the login screens send the restart globally, SipCallDelegate locally
        IntentFilter filter = new IntentFilter(ACTION_SIP_REQUEST_RESTART);
        registerReceiver(mRestartReceiver, filter);
        // Sends made through LocalBroadcastManager never reach the global registration, hence the
        // second one.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRestartReceiver, filter);
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a START_STICKY service with a null intent, so the action may be
        // missing.
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "onStartCommand action:" + action);
        // A poll that arrives before the stack is up falls through to the full load below.
        if (ACTION_SIP_REQUEST_POLL_RESTART.equals(action) && mStarted) {
            reRegisterAccounts();
        } else if (!mStarted) {
            loadAccounts();
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // a binding alone (WakeUpServices) also brings the stack up
        if (!mStarted) {
            loadAccounts();
        }
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mRestartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRestartReceiver);
        // Cleared under the same lock that loadAccounts and makeCall hold, so neither sees
        // half-cleared maps.
        synchronized (this) {
            mStackAccounts.clear();
            mProfiles.clear();
            mStarted = false;
        }
        pjsua.destroy();
        // Empties the status table so readers see no accounts once the service is gone.
        getContentResolver().delete(SipProfile.ACCOUNT_STATUS_URI, null, null);
        super.onDestroy();
    }

    /** Drops the stack's accounts, re-reads the settings and adds every active account again. */
    private synchronized void loadAccounts() {
        // Removes the old stack accounts before re-initializing, so a reload does not add each
        // account twice.
        for (Integer stackId : mStackAccounts.values()) {
            pjsua.acc_del(stackId);
        }
        mStackAccounts.clear();
        mProfiles.clear();
        // The status table is emptied so it ends up holding only the accounts added below.
        getContentResolver().delete(SipProfile.ACCOUNT_STATUS_URI, null, null);

        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(this);
        String userAgent = prefs.getPreferenceStringValue(SipConfigManager.USER_AGENT, "");
        String codecs = prefs.getPreferenceStringValue(SipConfigManager.CODECS, "");
        if (TextUtils.isEmpty(codecs)) {
            // not yet set up by SplashScreen: the dialer setting as SipCallDelegate reads it
            codecs = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("codec", "G729");
        }
        // Example: " PCMU, G729  speex" becomes ["PCMU","G729","speex"]; a blank string gives an
        // empty array, since splitting "" would yield one empty codec.
        String[] codecList = codecs.trim().isEmpty() ? new String[0] : codecs.trim().split("[,\\s]+");
        pjsua.init(userAgent, codecList, parsePtime(prefs), mStackCallback);
        mStarted = true;

        // Computed once from the current network and applied to every account added below.
        boolean register = isRegistrationAllowed(prefs);
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                "active=?", new String[] {"1"}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    SipProfile profile = new SipProfile(c);
                    // The returned stack id is stored even when negative; makeCall refuses such
                    // ids.
                    int stackId = pjsua.acc_add(profile.acc_id, profile.reg_uri, profile.username,
                            profile.data, register);
                    mProfiles.put(profile.id, profile);
                    mStackAccounts.put(profile.id, stackId);
                    publishState(profile, stackId);
                }
            } finally {
                c.close();
            }
        }
        Log.d(TAG, "loadAccounts: " + mStackAccounts.size() + " account(s), register " + register);
    }

    /** Sends REGISTER again for every account (or unregisters them when the network forbids it). */
    private synchronized void reRegisterAccounts() {
        // Re-reads the network state, so a lost connection turns every account's registration off.
        boolean register = isRegistrationAllowed(new PreferencesProviderWrapper(this));
        for (Map.Entry<Long, Integer> entry : mStackAccounts.entrySet()) {
            pjsua.acc_set_registration(entry.getValue(), register);
            publishState(mProfiles.get(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Inserts one status row: database id, account URI, the stack's status code and text, stack id
     * and active flag.
     */
    private void publishState(SipProfile profile, int stackId) {
        ContentValues cv = new ContentValues();
        cv.put("id", profile.id);
        cv.put("acc_id", profile.acc_id);
        cv.put("status_code", pjsua.acc_get_status(stackId));
        cv.put("status_text", pjsua.acc_get_status_text(stackId));
        cv.put("pjsua_id", stackId);
        cv.put("active", profile.active ? 1 : 0);
        getContentResolver().insert(SipProfile.ACCOUNT_STATUS_URI, cv);
    }

    private int parsePtime(PreferencesProviderWrapper prefs) {
        try {
            // Example: "30 " gives 30; a value that is not a number falls back to 20 ms.
            return Integer.parseInt(prefs.getPreferenceStringValue(SipConfigManager.SND_PTIME, "20").trim());
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /** No network: no registration. On mobile data the USE_*_IN/OUT flags of its kind decide. */
    private boolean isRegistrationAllowed(PreferencesProviderWrapper prefs) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one still connecting, means no registration.
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // GPRS and EDGE check their own flags, and every other mobile subtype uses the 3G pair;
        // either direction being allowed is enough, and each flag defaults to true.
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return prefs.getPreferenceBooleanValue(SipConfigManager.USE_GPRS_IN, true)
                        || prefs.getPreferenceBooleanValue(SipConfigManager.USE_GPRS_OUT, true);
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return prefs.getPreferenceBooleanValue(SipConfigManager.USE_EDGE_IN, true)
                        || prefs.getPreferenceBooleanValue(SipConfigManager.USE_EDGE_OUT, true);
            default:
                return prefs.getPreferenceBooleanValue(SipConfigManager.USE_3G_IN, true)
                        || prefs.getPreferenceBooleanValue(SipConfigManager.USE_3G_OUT, true);
        }
    }

    private synchronized void makeCall(String callee, int accountId, Bundle options) {
        // The int account id is widened to long because both maps are keyed by the database's long
        // id.
        Integer stackId = mStackAccounts.get((long) accountId);
        // Unknown or failed accounts and empty callees are only logged, so the binder caller gets
        // no error.
        if (stackId == null || stackId < 0 || TextUtils.isEmpty(callee)) {
            Log.w(TAG, "makeCall: no account " + accountId + " or no callee");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // Both the options and their header bundle are optional; without them the call carries no
        // extra headers.
        Bundle extra = options == null ? null : options.getBundle(OPT_CALL_EXTRA_HEADERS);
        if (extra != null) {
            for (String key : extra.keySet()) {
                headers.put(key, extra.getString(key));
            }
        }
        // "<sip:user@host:port>" -> host:port
        String accUri = mProfiles.get((long) accountId).acc_id.replaceAll("[<>]", "");
        String domain = accUri.substring(accUri.indexOf('@') + 1);
        // Example: callee 123 on an account with domain host:5060 dials "sip:123@host:5060"; the
        // returned call id is only logged.
        int callId = pjsua.call_make_call(stackId, "sip:" + callee + "@" + domain, headers);
        Log.d(TAG, "makeCall " + callee + " " + headers + " -> call " + callId);
    }

    /**
     * Lists every call the stack knows, skipping ids whose info is gone; a call counts as ended
     * once its end time is above zero.
     */
    private SipCallSession[] listCalls() {
        List<SipCallSession> sessions = new ArrayList<>();
        for (int callId : pjsua.enum_calls()) {
            pjsua.CallInfo info = pjsua.call_get_info(callId);
            if (info != null) {
                sessions.add(new SipCallSession(info.id, info.remote, info.headers.get(HEADER_CALL_TYPE),
                        info.start, info.end > 0, false));
            }
        }
        return sessions.toArray(new SipCallSession[0]);
    }

    /** Writes the ended call to the local call log when the settings ask for one. */
    private void logEndedCall(pjsua.CallInfo info) {
        // Nothing is logged unless the local or the hybrid call log is enabled.
        if (!SipManager.LOCALCDRDB && !SipManager.HIBRIDCDR) {
            return;
        }
        // Integer division of milliseconds: 3,725,000 ms gives 3725 s, which the line below
        // formats as "01:02:05".
        long seconds = (info.end - info.start) / 1000;
        CalllogModel call = new CalllogModel();
        // the callee is the user part of "sip:callee@host:port"
        call.setNumber(info.remote.substring(4, info.remote.indexOf('@')));
        call.setStartDate(Utils.GetCDRDateAndTime(info.start));
        call.setEndDate(Utils.GetCDRDateAndTime(info.end));
        call.setDuration(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
        call.setCost("");
        // Every call logged here is recorded as outgoing.
        call.setCallType(CalllogModel.CALL_OUTGOING);
        CdrDataBaseAdapter cdrDataBaseAdapter = new CdrDataBaseAdapter(getApplicationContext());
        cdrDataBaseAdapter.insertEntry(call);
        cdrDataBaseAdapter.close();
        // Tells RecentHistoryActivity to reload its list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CDR_DB_UPDATED));
    }

    /**
     * Each received restart reloads all accounts, even when the stack is already running.
     */
    public class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "restart requested");
            loadAccounts();
        }
    }
}
