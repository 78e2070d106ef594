/*
 * Runs a background service that turns start intents and broadcasts into numbered messages and
 * handles them one at a time on its own HandlerThread, so SIP startup, restarts, polling, job
 * scheduling and call-log upkeep never overlap. Each public action method posts a message to
 * mServiceHandler; processMessage dispatches it only while a user is stored in preferences. A
 * partial wake lock is taken in onStartCommand for the SIP-first action and released once that
 * message has been handled. The SIP service is bound with this object as the connection, and
 * mBindSIPService holds its binder until it disconnects. onDestroy undoes the receivers, binding,
 * looper and wake lock set up earlier.
 */
package com.mimenia.aoneorange.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mimenia.aoneorange.api.ISipService;
import com.mimenia.aoneorange.api.SipCallSession;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.ui.SipCallDelegate;

public class WakeUpServices extends Service implements ServiceConnection
{

	public static final String ACTION_WAKEUP_SIP_FIRST = "com.mimenia.aoneorange.service.action.sipfirst";
    public static final String ACTION_WAKEUP_SIP_ONLY = "com.mimenia.aoneorange.service.action.siponly";
	public static final String ACTION_WAKEUP_SIP_RESTART = "com.mimenia.aoneorange.service.action.siprestart";
	public static final String ACTION_WAKEUP_NETWORK_CHANGE = "com.mimenia.aoneorange.service.action.network_change";
	public static final String ACTION_WAKEUP_POLL = "com.mimenia.aoneorange.service.action.poll";
	public static final String ACTION_WAKEUP_MAINTAIN_CDR_DB = "com.mimenia.aoneorange.service.action.dbmaintain";
	public static final String ACTION_WAKEUP_SCHEDULE_JOB = "com.mimenia.aoneorange.service.action.schedulejob";

	/**
	 * Static, so one receiver instance is shared by every service instance; it is registered for
	 * the system connectivity broadcast in registerReceiver and unregistered in onDestroy.
	 */
	public static DeviceStateReceiver mDeviceStateReceiver = new DeviceStateReceiver();

	/**
	 * The message codes only need to be distinct, because processMessage switches on msg.what.
	 */
	private  static final int WAKEUP_SIP_FIRST = 0;
	private  static final int WAKEUP_SIP_ONLY = 2;
	private  static final int WAKEUP_POLL = 4;
	private  static final int WAKEUP_NETWORK_CHANGE = 10;
	private  static final int WAKEUP_CDR_DB_MAINATAIN = 15;
	private  static final int WAKEUP_SCHEDULE_JOBS = 16;
	private  static final int WAKEUP_SIP_RESTART = 20;

	private final IBinder mBinder = new MyBinder();

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    protected PowerManager.WakeLock wakeLock = null;
	/**
	 * Passed to bindService and unbindService as the ServiceConnection, so binding callbacks
	 * arrive at this service.
	 */
	WakeUpServices mMeHandle = this;
    private String TAG = getClass().getCanonicalName();
	private MyReceiver mMyReceiver = new MyReceiver();
	private ISipService mBindSIPService = null;
	private boolean mSipBound = false;

    private String mUser;
    private Handler mWakeLockHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		// The local receiver listens only for the network-change and poll actions; the other
		// actions reach the service through onStartCommand.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WAKEUP_NETWORK_CHANGE);
		filter.addAction(ACTION_WAKEUP_POLL);

		// Loads mUser before any message can be handled.
		getUserData();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMyReceiver, filter);
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
	            Process.THREAD_PRIORITY_FOREGROUND);
	    thread.start();
		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
    	// The handler must exist before onStartCommand or a receiver calls an action method,
    	// because every action method posts through it.
    	mServiceHandler = new ServiceHandler(mServiceLooper);

		registerReceiver();
		Log.d(TAG, "oncreate");
	}

    private void processMessage(Message msg)
	{

		// Without a stored user, every message is dropped, but the wake-lock release below still
		// runs.
		if (validUserLoggedIn())
		{
			switch (msg.what)
			{
				case WAKEUP_SIP_FIRST :
					startSipFirstXMPPServices();
					break;
				case WAKEUP_SIP_ONLY :
					startSIPService();
					break;
				case WAKEUP_SIP_RESTART :
					reStartSIPService();
					break;
				case WAKEUP_POLL :
					pollServices();
					break;
				case WAKEUP_NETWORK_CHANGE :
					networkChangedActions();
					break;
				case WAKEUP_CDR_DB_MAINATAIN :
					cdrDBMaintain();
					break;
				case  WAKEUP_SCHEDULE_JOBS:
					scheduleJobs();
					break;
			}
		}
		// Releases after a SIP-first message whether or not it was dispatched, pairing with the
		// acquire in onStartCommand. A SIP-first message posted by actionScheduleAJob also frees a
		// lock held at that moment.
		if (msg.what == WAKEUP_SIP_FIRST && wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void scheduleJobs()
	{
		// JobSchedule is used from Lollipop on. Older devices fall back to an alarm-based
		// scheduler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			JobSchedule.scheduleAJob(10, this);
		}
		else
			JobScheduleByAlarm.scheduleAJobAlarm(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, so null intents and
        // null actions are ignored.
        if (intent != null && intent.getAction() != null)
        {
            Log.d(TAG, "onstartcommand action:" + intent.getAction());
			if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_SIP_FIRST))
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// The lock is created once and acquired only when not already held. Repeated
				// SIP-first starts therefore leave a single acquisition that one release frees.
				if (wakeLock == null)
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mbuzzz_wake");

				if (wakeLock != null && !wakeLock.isHeld())
				{
					wakeLock.acquire();
					Log.d(TAG, "onstartcommand wakeup");
				}
			}

			if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_SIP_FIRST))
			{
                actionStartSipFirstXMPPServices();
            }
            else if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_SIP_ONLY))
            {
				actionStartSipService();
            }
			else if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_SIP_RESTART))
			{
				actionReStartSipService();
			}
            else if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_NETWORK_CHANGE))
            {
				actionNetworkChange();
            }
            else if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_POLL))
            {
				actionPollServices();
            }
			else if (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_MAINTAIN_CDR_DB))
			{
				actionCDRDBMaintain();
			}
			else if  (intent.getAction().equals(WakeUpServices.ACTION_WAKEUP_SCHEDULE_JOB))
			{
				actionScheduleAJob();
			}
        }
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }
	
	public void actionNetworkChange()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_NETWORK_CHANGE;
    	mServiceHandler.sendMessage(msg);
	}

	/**
	 * Messages on one looper are handled in send order, so jobs are scheduled before the SIP-first
	 * start runs.
	 */
	public void actionScheduleAJob()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_SCHEDULE_JOBS;
		mServiceHandler.sendMessage(msg);

		msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_SIP_FIRST;
		mServiceHandler.sendMessage(msg);
	}

	public void actionPollServices()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_POLL;
    	mServiceHandler.sendMessage(msg);
	}

	public void actionCDRDBMaintain()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_CDR_DB_MAINATAIN;
    	mServiceHandler.sendMessage(msg);
	}

	public void actionStartSipFirstXMPPServices()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_SIP_FIRST;
        mServiceHandler.sendMessage(msg);
	}

	public void actionStartSipService()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_SIP_ONLY;
        mServiceHandler.sendMessage(msg);
	}

	public void actionReStartSipService()
	{
		Message msg = mServiceHandler.obtainMessage();
		msg.what  = WAKEUP_SIP_RESTART;
        mServiceHandler.sendMessage(msg);
	}

	private void registerReceiver()
	{
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		// Calls Context.registerReceiver; this is the framework overload, not the private
		// no-argument method above.
		registerReceiver(mDeviceStateReceiver, intentfilter);
	}

	 /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class MyBinder extends Binder {
    	public WakeUpServices getService() {
            // Return this instance so clients can call public methods
            return WakeUpServices.this;
        }
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Only a binder implementing ISipService is kept. Other connections are logged nowhere and
		// ignored.
		if (service instanceof ISipService)
		{
			mBindSIPService = (ISipService) service;
			Log.d(TAG, "Service connected ISipService");
		}
	}

	public void onServiceDisconnected(ComponentName name)
	{
		Log.d(TAG, "onBindingDied " + name);
		// Matches on the component's string form, so any component whose name contains
		// "sipservice" in any case clears the binder.
		if (name.toString().toLowerCase().contains("sipservice"))
		{
			mBindSIPService =  null;
		}
	}

    public void onBindingDied(ComponentName name)
	{
		Log.d(TAG, "onBindingDied " + name);
		if (name.toString().toLowerCase().contains("sipservice"))
		{
			mBindSIPService =  null;
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy ");
		mWakeLockHandler.removeCallbacks(null);
		mServiceLooper.quit();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyReceiver);
		unregisterReceiver(mDeviceStateReceiver);
		if (mSipBound)
			unbindService(mMeHandle);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
        super.onDestroy();
	}

    private void startSipFirstXMPPServices()
    {
		Log.d(TAG, "startSipFirstXMPPServices");
		// Calls the delegate's restart, not a plain start.
		SipCallDelegate.reStartSIPService(getApplicationContext());
    }

    private void startSIPService()
	{
		Log.d(TAG, "startSIPService");
		SipCallDelegate.startSIPService(getApplicationContext());
		// Binds after starting, with this service as connection. mSipBound is set at once so
		// onDestroy unbinds even if onServiceConnected has not arrived yet.
		Intent bindchat = new Intent(getApplicationContext(), SipService.class);
		bindService(bindchat, mMeHandle, BIND_IMPORTANT);
		mSipBound = true;
    }

	private void reStartSIPService()
	{
		Log.d(TAG, "restartSIPService");
		SipCallDelegate.reStartSIPService(getApplicationContext());
		//rebind the SIP service
		Intent bindchat = new Intent(getApplicationContext(), SipService.class);
		bindService(bindchat, mMeHandle, BIND_IMPORTANT);
		mSipBound = true;
		Log.d(TAG, "restartSIPService end");
	}

	private void networkChangedActions()
	{
		Log.d(TAG, "networkChangedActions");

		// A null binder means no SIP connection is known, so a start-and-bind is queued. When a
		// binder is present, a network change does nothing here.
		if (mBindSIPService == null)
		{
				actionStartSipService();

		}
	}

	/**
	 * Asks the bound SIP service for all calls and folds them through getPrioritaryCall. Returns
	 * null when there are no calls or when the call throws.
	 */
	private SipCallSession getActiveRunningCall()
	{
		try
		{
			SipCallSession call = null;
			SipCallSession[] callsInfo = null;
			try {
				callsInfo = mBindSIPService.getCalls();
				if (callsInfo != null) {
					for (SipCallSession callInfo : callsInfo) {
						call = getPrioritaryCall(callInfo, call);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return call;
		}
		finally
		{
		}
	}
	
	/**
	 * Returns whichever of the two calls ranks higher: a call that has not ended beats one that
	 * has, then a call not held locally beats a held one, then the earlier or equal start time
	 * wins. Example: existing call held at start 100, candidate not held at start 200 gives the
	 * candidate.
	 */
	private SipCallSession getPrioritaryCall(SipCallSession tmpCall, SipCallSession call) {
		if (tmpCall != null) {
			if (call == null) {
				call = tmpCall;
			} else {
				if (!tmpCall.isAfterEnded()) {
					if (call.isAfterEnded()) {
						call = tmpCall;
					} else {
						if (!tmpCall.isLocalHeld()) {
							if (call.isLocalHeld()) {
								call = tmpCall;
							} else {
								if (tmpCall.getCallStart() <= call.getCallStart()) {
									call = tmpCall;
								}
							}
						}
					}
				}
			}
		}
		return call;
	}

    private void pollServices()
	{
		Log.d(TAG, "actionPollServices");
		ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // Restarts SIP only when a network is connected or connecting. The restart is queued
        // behind the current message, not run inline.
        if (ni != null && ni.isConnectedOrConnecting())
		{
			actionReStartSipService();
        }
    }

	private void cdrDBMaintain() {
		Log.d(TAG, "actionCDRDBMaintain");

		// Opens the call-log database, prunes old entries and closes it within this one message.
		CdrDataBaseAdapter cdrDBAdapter = new CdrDataBaseAdapter(this);
		cdrDBAdapter.removeOldCalllogsFromDate();
		cdrDBAdapter.close();
	}
	
	/**
	 * Returns true for a non-empty cached user. An empty user is reloaded and true is returned if
	 * it is now non-empty. A null user is reloaded but false is still returned for this call.
	 */
	private boolean validUserLoggedIn()
	{
		if (mUser != null)
		{
			if (mUser.length() > 0)
			{
				return true;
			}
			else
			{
			   getUserData();
			   if (mUser.length() > 0)
				   return true;
			}
		}
		else
		{
			getUserData();
		}
		
		return false;

	}

	private void getUserData() {
		SharedPreferences preferences = getSharedPreferences("MyPrefs",MODE_PRIVATE);
		// Defaults to an empty string, so mUser is never null after this runs.
		mUser = preferences.getString("user", "");
	}

	public class MyReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
        {

			// Only the two actions added to the local filter in onCreate arrive here. Each action
			// just posts a message to the handler thread.
			if (intent.getAction().equals(ACTION_WAKEUP_NETWORK_CHANGE))
			{
				actionNetworkChange();
			}
			else if (intent.getAction().equals(ACTION_WAKEUP_POLL))
            {
				actionPollServices();
            }
		}
	}

    // Handler that receives messages from the thread
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}
    	
		@Override
        public void handleMessage(Message msg)
		{
    	   processMessage(msg);
        }
    }

}
