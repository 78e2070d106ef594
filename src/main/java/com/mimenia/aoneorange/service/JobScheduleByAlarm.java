/*
 * Sets one wake-up alarm on the elapsed-real-time clock, which starts WakeUpServices through a
 * service PendingIntent. ELAPSED_REALTIME_WAKEUP counts time since boot, sleep included, and wakes
 * the device when the alarm fires.
 */
package com.mimenia.aoneorange.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * The alarm fallback of JobSchedule: starts WakeUpServices with ACTION_WAKEUP_SCHEDULE_JOB in
 * ten minutes. The pending intent is updated in place, so only one alarm is pending.
 */
public class JobScheduleByAlarm {

    private static final int ALARM_REQUEST_CODE = 1002;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long ALARM_DELAY_MS = 10 * 60 * 1000L;
    private static final String TAG = JobScheduleByAlarm.class.getSimpleName();

    public static void scheduleAJobAlarm(Context context) {
        Intent wakeup = new Intent(context, WakeUpServices.class);
        wakeup.setAction(WakeUpServices.ACTION_WAKEUP_SCHEDULE_JOB);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same request code and intent.
        // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getService(context, ALARM_REQUEST_CODE, wakeup, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The system may defer set alarms, so the service starts no earlier than ten minutes from
        // now, but not necessarily at exactly ten minutes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ALARM_DELAY_MS, pending);
        Log.d(TAG, "scheduleAJobAlarm in 10 min");
    }
}
