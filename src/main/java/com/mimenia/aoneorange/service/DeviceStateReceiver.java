/*
 * Turns the system connectivity broadcast into an in-process local broadcast. On
 * CONNECTIVITY_ACTION it logs, then sends ACTION_WAKEUP_NETWORK_CHANGE through
 * LocalBroadcastManager; it ignores every other action.
 */
package com.mimenia.aoneorange.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Registered by WakeUpServices for connectivity broadcasts; each change is handed to
 * WakeUpServices.MyReceiver as its network-change work.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    private static final String TAG = DeviceStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action is simply ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.d(TAG, "connectivity changed");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(WakeUpServices.ACTION_WAKEUP_NETWORK_CHANGE));
        }
    }
}
