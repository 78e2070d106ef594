package com.mimenia.aoneorange.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Runs the job JobSchedule schedules: hands it to WakeUpServices, which schedules the next job
 * and restarts SIP. The job itself is then done.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WakeUpJobService extends JobService {

    private static final String TAG = WakeUpJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob " + params.getJobId());
        Intent wakeup = new Intent(getApplicationContext(), WakeUpServices.class);
        wakeup.setAction(WakeUpServices.ACTION_WAKEUP_SCHEDULE_JOB);
        startService(wakeup);
        // nothing left running: the job is finished
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // WakeUpServices schedules the next job itself
        return false;
    }
}
