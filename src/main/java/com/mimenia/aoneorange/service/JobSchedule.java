/*
 * Builds a JobInfo for WakeUpJobService with a delay given in minutes and a need for any network
 * connection, then hands it to the system JobScheduler and logs the result code.
 */
package com.mimenia.aoneorange.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Schedules the one-shot wake-up job (WakeUpJobService); scheduling again replaces the pending
 * job, since the id is fixed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedule {

    public static final int WAKEUP_JOB_ID = 1001;
    private static final String TAG = JobSchedule.class.getSimpleName();

    public static void scheduleAJob(int minutes, Context context) {
        ComponentName jobService = new ComponentName(context, WakeUpJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(WAKEUP_JOB_ID, jobService);
        // Converts minutes to milliseconds, so 15 gives 900000; the last multiplication is done in
        // long.
        builder.setMinimumLatency(minutes * 60 * 1000L);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0), and the result
        // is only logged.
        int result = jobScheduler.schedule(builder.build());
        Log.d(TAG, "scheduleAJob in " + minutes + " min, result " + result);
    }
}
