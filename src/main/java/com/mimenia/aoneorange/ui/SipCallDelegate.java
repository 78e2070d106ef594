/*
 * Holds one process-wide helper that starts, binds and queries the SIP service and places calls.
 * The first getInstance call copies stored "MyPrefs" settings into SipManager static fields and
 * forces the mobile-data preferences on. It then starts SipService on a worker thread and binds to
 * it three seconds later; the binder reaches the service field through the connection callback.
 * Registration is read from the account status provider: getRegistrationStat is a static query,
 * while getRegistrationState also caches the result and records the first registered account id.
 * placeCall needs a registered account and a bound service, and otherwise falls back to
 * reStartSIPService.
 */
package com.mimenia.aoneorange.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ISipService;
import com.mimenia.aoneorange.api.SipConfigManager;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.api.SipProfileState;
import com.mimenia.aoneorange.service.SipService;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.utils.CustomDistribution;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.PreferencesProviderWrapper;
import com.mimenia.aoneorange.wizards.WizardUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua.pjsua;

public class SipCallDelegate {

    /**
     * Created lazily by getInstance and never cleared, so the constructor's start-and-bind
     * sequence runs once per process.
     */
    private static SipCallDelegate sSipAppInstance;
    /**
     * Null until the delayed bind completes and again after a disconnect; placeCall issues no call
     * while it is null.
     */
    private ISipService service;
    private SharedPreferences preferences;
    /**
     * Last result of updateRegistration; placeCall reads it to tell a call in progress from a
     * missing registration.
     */
    private boolean mConnectionStatus=false;
    private static final String THIS_FILE = SipCallDelegate.class.getSimpleName();
    private PreferencesProviderWrapper prefProviderWrapper;

    /**
     * SipManager fields are loaded first, preferences updated, then the service started. The Timer
     * waits 3000 ms before binding on a fresh thread, giving the start request time to run;
     * BIND_AUTO_CREATE would create the service anyway if it were not up.
     */
    private SipCallDelegate(Context appcontext) {

        prefProviderWrapper = new PreferencesProviderWrapper(appcontext);
        preferences = appcontext.getSharedPreferences("MyPrefs", appcontext.MODE_PRIVATE);
        initializeSIPSettings();
        updatePrefs(appcontext);
        sipServiceInit(appcontext);

        Timer timer = new Timer();
        TimerTask delayedThreadStartTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        bindService(appcontext);
                    }
                }).start();
            }
        };
        timer.schedule(delayedThreadStartTask, 3000);

    }

    /**
     * Not synchronized. The context from the first call is the one the instance keeps; later
     * arguments are ignored.
     */
    public static SipCallDelegate getInstance(Context ctx) {
        if (sSipAppInstance == null) {
            sSipAppInstance = new SipCallDelegate(ctx);
        }
        return sSipAppInstance;
    }



    /**
     * Matches serviceClass by fully qualified name against every service the ActivityManager
     * reports as running.
     */
    public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ensures the singleton exists; repeat calls do nothing further.
     */
    public static void startSIPService(Context appcontext)
    {
        getInstance(appcontext);
    }

    /**
     * Acts only when SipService is running. Without a registered account it asks the service to
     * poll-restart. Registration is then checked again with a fresh provider query, and if still
     * missing a restart action is broadcast locally after 2000 ms. The Handler uses the caller's
     * looper, so the caller must run on a thread that has one, such as the main thread.
     */
    public static void reStartSIPService(final Context appcontext)
    {
        getInstance(appcontext);
        if (isMyServiceRunning(appcontext,SipService.class)) {
            if (!getRegistrationStat(appcontext)) {
                Log.d(THIS_FILE, "Service Running reStartSIPService restarted");
                Intent i = new Intent(appcontext, SipService.class);
                i.setAction("com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_POLL_RESTART");
                appcontext.startService(i);
            }

            if (!getRegistrationStat(appcontext))
            {

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {

                                LocalBroadcastManager.getInstance(appcontext).sendBroadcast(new Intent("com.mimenia.aoneorange.service.ACTION_SIP_REQUEST_RESTART"));

                            }
                        }, 2000);//post delay
            }
        }
    }
// whether any account is registered and valid for calls
    public static boolean getRegistrationStat(Context appcontext) {

        // Keeps status rows whose profiles are valid for calls. A null cursor gives false; an
        // exception mid-scan keeps the rows gathered so far, so the result is true only if at
        // least one was found.
        final ArrayList<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
        Cursor c = appcontext.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfileState ps = new SipProfileState(c);
                        if (ps.isValidForCall()) {
                            activeProfilesState.add(ps);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        if (activeProfilesState.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The explicit package limits the intent to this app's own service.
     */
    private void bindService(Context appcontext)
    {
        Intent serviceIntent = new Intent("com.mimenia.aoneorange.service.SipService");
        serviceIntent.setPackage(appcontext.getPackageName());
        appcontext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService(Context appcontext)
    {
        appcontext.unbindService(connection);
    }

    /**
     * Publishes the binder as an ISipService proxy; calls through it can throw RemoteException.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            service = ISipService.Stub.asInterface(arg1);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }

    };

    /**
     * Starts the service with the history activity as its "outgoing_activity" extra, then
     * reapplies updatePrefs on the same thread once the start request is sent.
     */
    private void sipServiceInit(final Context appcontext) {
        Thread t = new Thread("StartSip") {
            public void run() {
                Intent serviceIntent = new Intent("com.mimenia.aoneorange.service.SipService");
                serviceIntent.setPackage(appcontext.getPackageName());
                serviceIntent.putExtra("outgoing_activity", new ComponentName(appcontext,
                        RecentHistoryActivity.class));
                appcontext.startService(serviceIntent);
                Log.d(THIS_FILE, "sipServiceInit delegate");
                updatePrefs(appcontext);
            }
        };
        t.start();
    }

    /**
     * Turns on 3G, GPRS and EDGE for incoming and outgoing use and marks setup as done in the
     * provider-backed preferences.
     */
    private void updatePrefs(final Context appcontext)
    {
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_3G_IN, true);
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_3G_OUT, true);
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_GPRS_IN, true);
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_GPRS_OUT, true);
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_EDGE_IN, true);
        SipConfigManager.setPreferenceBooleanValue(appcontext, SipConfigManager.USE_EDGE_OUT, true);
        prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
    }

    /**
     * Returns true once registration holds, no pjsua call is active, the service is bound and the
     * number is non-empty. The flag is set after those checks whether or not the account lookup or
     * the remote call succeeds. In every other case it triggers reStartSIPService and shows a
     * toast.
     */
    public boolean placeCall(Context appcontext, String num, boolean isapp2app) {
        // First non-loopback IPv4 address on any interface, or null when none exists or interfaces
        // cannot be listed.
        SipManager.PUBLIC_IP = getIP();

        String digits =num;
        boolean validnum = false;
        if (getRegistrationState(appcontext) && pjsua.call_get_count() == 0) {
            if (service != null && !TextUtils.isEmpty(digits)) {

                // Strips separators, then any non-word character, whitespace and the letter N.
                // Example: "+1 (555) 123-4567" loses + and - first, then spaces and parentheses,
                // giving "15551234567". Digits, underscores and letters other than N survive.
                digits = digits.replaceAll("[-+.^:,]", "");

                digits = digits.replaceAll("[\\-\\+\\.\\^:,]", "");
                digits = digits.replaceAll("[^\\w]", "");
                digits = digits.replaceAll("[\\s]", "");
                digits = digits.replace("N", "");

                // -1 when no account belongs to the distribution wizard, in which case no call is
                // made.
                Long accountToUse = getAccId(appcontext);

                try {
                    if (accountToUse >= 0) {
                        // The callee is kept in SipManager.CALLEE and in the "Phno" preference,
                        // and the bound service in SipManager.SERVICE.
                        SipManager.CALLEE = digits.trim();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Phno",digits.trim());
                        SipManager.SERVICE = service;
                        editor.apply();
                        Bundle b = new Bundle();
                        // The X-calltype header tells app-to-app calls from PSTN calls and travels
                        // in the opt_call_extra_headers bundle.
                        if (isapp2app)
                        {
                            b.putString("X-calltype","apptoapp");
                        }else
                        {
                            b.putString("X-calltype","pstn");
                        }
                        Bundle param = new Bundle();
                        param.putBundle("opt_call_extra_headers", b);

                        service.makeCallWithOptions(digits.trim(), accountToUse.intValue(),param);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                validnum = true;
            }
        } else {

            reStartSIPService(appcontext);
            // mConnectionStatus was just refreshed by getRegistrationState, so true here means
            // registration holds and the refusal came from a call already in progress.
            if (mConnectionStatus)
            {
                Toast.makeText(appcontext,R.string.not_configured_multiple_calls,Toast.LENGTH_SHORT).show();
            }else
            {
                // Without registration, the toast tells a missing network apart from a
                // registration still under way.
                boolean  connected = HTTPOrHTTPSConnectAndStream.checkNwConnection(appcontext);
                if (!connected)
                {
                    Toast.makeText(appcontext, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }else
                {
                    Toast.makeText(appcontext, "Registering..", Toast.LENGTH_SHORT).show();
                }

            }
        }

        return validnum;
    }

    private String getIP() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * Returns the id of the first account row whose wizard column equals the custom distribution
     * wizard's id, or -1 when there is none or reading the cursor fails.
     */
    public Long getAccId(Context appcontext)
    {
        WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();

        Cursor c = appcontext.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {"id"},
                "wizard" + "=?", new String[] {
                        distribWizard.id
                },
                null);

        Long accountId = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    accountId = c.getLong(c.getColumnIndex("id"));
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error while getting wizard", e);
            } finally {
                c.close();
            }
        }
        if (accountId == null) {
            accountId = -1L;
        }

        return accountId;
    }

    /**
     * Copies stored server links, ports, codec, encryption and logging settings into SipManager
     * static fields, using the shown defaults for missing keys; USERNAME is the user saved at
     * login.
     */
    private void initializeSIPSettings() {
        SipManager.IP_ADDRESS = preferences.getString("Encryption_srvr","");
        SipManager.OPERATORCODE = preferences.getString("opCode","");
        SipManager.SIP_IP_ADDRESS = preferences.getString("sipdomainip", "");
        SipManager.SIP_PORT = preferences.getString("SipPort", "5060") ;
        SipManager.PORT_NUM = preferences.getString("Port", "5060");
        SipManager.BALANCE_LINK= preferences.getString("Balance","");
        SipManager.CDR_LINK= preferences.getString("Cdr","");
        SipManager.DIALER_NAME=  preferences.getString("opcodeDialer", "A1Dialer");
        SipManager.TRANFERFUND_LINK= preferences.getString("T_link","");
        SipManager.RECHARGE_LINK= preferences.getString("R_link","");
        SipManager.DISPLAYNUMUPDATE_LINK= preferences.getString("C_link","");
        SipManager.UPD_LINK = preferences.getString("UpLink","");
        SipManager.OTP_LINK = preferences.getString("OTP_link", "");
        SipManager.USER_AGENT= preferences.getString("useragent","");
        SipManager.CODECCONFIG = preferences.getString("codec", "G729");
        SipManager.CONSOLE_LOGLEVEL = preferences.getInt("consolelog_level",0);
        SipManager.LOCALCDRDB = preferences.getBoolean("LocalCdrDB",false);
        SipManager.HIBRIDCDR = preferences.getBoolean("Hibridcdr",false);
        SipManager.ENC_VALUE  = preferences.getInt("Enc",0);
        SipManager.COMP_VALUE  = preferences.getInt("Comp",0);

        SipManager.SIP_ENC_VALUE  = preferences.getInt("sipEnc",0);
        SipManager.SIP_COMP_VALUE  = preferences.getInt("sipComp",0);

        SipManager.UPD_LINK = preferences.getString("UpLink","");

        SipManager.USERNAME =  preferences.getString("user","");
        SipManager.LOG_SYNC = preferences.getBoolean("LogSync",false);
        SipManager.LOGSYNC_LINK = preferences.getString("logsync_link", "");
        SipManager.ACL_LINK = preferences.getString("acllink", "");

        SipManager.ACL_LOG = preferences.getBoolean("activecalllogging",false);

    }

    /**
     * Same scan as getRegistrationStat, but the result goes into mConnectionStatus and, when any
     * profile is valid, the first one's account id is saved under "acc_id".
     */
    private void updateRegistration(Context appcontext) {

        final ArrayList<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
        Cursor c = appcontext.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfileState ps = new SipProfileState(c);
                        if (ps.isValidForCall()) {
                            activeProfilesState.add(ps);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        if (activeProfilesState.size() > 0) {
            mConnectionStatus = true;

            SharedPreferences.Editor editor = preferences.edit();

            editor.putLong("acc_id", activeProfilesState.get(0).getAccountId());
            editor.apply();
        } else {
            Log.d(THIS_FILE,"Arjun status change registering..");
            mConnectionStatus = false;


        }
    }

    /**
     * Re-queries the provider on every call rather than returning the cached value.
     */
    public boolean getRegistrationState(Context appcontext)
    {

        updateRegistration(appcontext);
        return mConnectionStatus;

    }
}
