/*
 * Tests for WakeUpServices that hand one action at a time to onStartCommand, then drain the
 * service's worker looper and the main looper. Each test checks the effects recorded by the
 * application shadow: started intents carrying SipService's poll-restart action, and bound
 * connections owned by the service. Other tests check wake lock release and the teardown of
 * receivers and the worker thread on destroy. They also check that old call log rows are pruned,
 * and that the scheduled job and the alarm fallback start the service again with the schedule
 * action.
 */
package com.mimenia.aoneorange.service;

import static com.mimenia.aoneorange.TestSupport.*;
import static com.mimenia.aoneorange.service.SipServiceTest.host;
import static com.mimenia.aoneorange.service.WakeUpServices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.ui.calllog.CalllogModel;
import com.mimenia.aoneorange.ui.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/** The wake-up actions, the connectivity receiver and the scheduled job. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpServicesTest {

    @Before
    public void setUp() {
        reset();
        loggedIn("OTT919876543210", "Pa55word", "919876543210");
    }

    private static WakeUpServices start(String action) {
        // Only create() runs here, and run then delivers the action.
        WakeUpServices s = Robolectric.buildService(WakeUpServices.class).create().get();
        return run(s, action);
    }

    /** Hands the action to the service and lets its thread and the main looper finish. */
    private static WakeUpServices run(WakeUpServices s, String action) {
        // A null action skips the command and only drains the loopers. The network test uses this
        // after sending a broadcast.
        if (action != null) s.onStartCommand(new Intent(app(), WakeUpServices.class).setAction(action), 0, 1);
        // The service's private worker looper, which runs the handling off the main thread.
        Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
        // Idling the two loopers in turn lets a message posted from the worker to the main thread,
        // or back, run within this call. The final main idle flushes anything the last worker
        // round posted.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    private static int binds(WakeUpServices s) {
        // Counts the connections where the service itself is the ServiceConnection. Because
        // frequency counts repeats, a second bind shows as 2.
        return Collections.frequency(host().getBoundServiceConnections(), s);
    }

    private static int restarts() {
        // The recorded started intents build up over the whole test, so this is a running total,
        // not a count for the last action.
        int n = 0;
        for (Intent i : host().getAllStartedServices())
            if (SipService.ACTION_SIP_REQUEST_POLL_RESTART.equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void sipActionsRestartAndBindTheSipService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), SipService.class);
        // From here on, the activity manager lists SipService as running for the whole test.
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        // Expected sequence: SIP_FIRST requests one restart and no bind. SIP_ONLY binds once with
        // no new restart. SIP_RESTART adds one restart and one bind, ending at 2 and 2.
        WakeUpServices s = start(ACTION_WAKEUP_SIP_FIRST);
        assertEquals(1, restarts());
        assertEquals(0, binds(s));
        run(s, ACTION_WAKEUP_SIP_ONLY);
        assertEquals(1, binds(s));
        run(s, ACTION_WAKEUP_SIP_RESTART);
        assertEquals(2, restarts());
        assertEquals(2, binds(s));
    }

    @Test
    public void sipFirstWakeLockIsReleasedAndDestroyLetsGoOfReceiversAndThread() throws InterruptedException {
        WakeUpServices s = Robolectric.buildService(WakeUpServices.class).create().get();
        s.onStartCommand(new Intent(app(), WakeUpServices.class).setAction(ACTION_WAKEUP_SIP_FIRST), 0, 1);
        // The latest wake lock is read right after onStartCommand and before any looper runs. The
        // second delivery through run must also leave its own lock released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        run(s, ACTION_WAKEUP_SIP_FIRST);
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The LocalBroadcastManager's receiver map is read before destroy, so the test can check
        // that the service's local receiver has left it.
        Map<?, ?> local = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app()), "mReceivers");
        Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
        s.onDestroy();
        assertFalse(local.containsKey(ReflectionHelpers.getField(s, "mMyReceiver")));
        // mDeviceStateReceiver comes from the static import of WakeUpServices. After destroy it
        // must no longer be registered with the application.
        assertTrue(host().getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == mDeviceStateReceiver));
        // Quitting the looper lets the thread end on its own, so the test joins for up to 5
        // seconds before checking it.
        worker.getThread().join(5000);
        assertFalse(worker.getThread().isAlive());
    }

    @Test
    public void pollNeedsANetworkAndNetworkChangeStartsSipOnlyWithoutABinding() {
        ShadowConnectivityManager cm = shadowOf(app().getSystemService(ConnectivityManager.class));
        NetworkInfo network = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, the poll action must not bind.
        cm.setActiveNetworkInfo(null);
        WakeUpServices s = start(ACTION_WAKEUP_POLL);
        assertEquals(0, binds(s));

        cm.setActiveNetworkInfo(network);
        // Once the network is back, a SipService binder is registered so the bind triggered by the
        // connectivity broadcast can connect and be counted.
        host().setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(null));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The action is null, so only the broadcast's work runs. That work binds once.
        run(s, null);
        assertEquals(1, binds(s));
        // NETWORK_CHANGE leaves the count at 1, while POLL with a network binds again and brings
        // it to 2.
        run(s, ACTION_WAKEUP_NETWORK_CHANGE);
        assertEquals(1, binds(s));
        run(s, ACTION_WAKEUP_POLL);
        assertEquals(2, binds(s));
    }

    @Test
    public void messagesWaitForAStoredUser() {
        // Without a stored user, SIP_ONLY does not bind. After the user is stored, the same action
        // binds once.
        prefs().edit().remove("user").commit();
        WakeUpServices s = start(ACTION_WAKEUP_SIP_ONLY);
        assertEquals(0, binds(s));
        prefs().edit().putString("user", "OTT919876543210").commit();
        run(s, ACTION_WAKEUP_SIP_ONLY);
        assertEquals(1, binds(s));
    }

    @Test
    public void cdrMaintenanceDropsCallsOlderThan30Days() {
        CdrDataBaseAdapter cdr = new CdrDataBaseAdapter(app());
        // Two rows are made, 31 and 29 days old, using 86400000 ms per day. Only the 29-day row is
        // within the 30-day limit.
        for (int days : new int[]{31, 29}) {
            CalllogModel call = new CalllogModel();
            call.setNumber("919812345678");
            call.setStartDate(Utils.GetCDRDateAndTime(System.currentTimeMillis() - days * 86400000L));
            cdr.insertEntry(call);
        }
        start(ACTION_WAKEUP_MAINTAIN_CDR_DB);
        assertEquals(1, cdr.getAllCalllogs().size());
        // Only the leading ten characters are compared, because this timestamp is taken a moment
        // after the stored one.
        assertEquals(Utils.GetCDRDateAndTime(System.currentTimeMillis() - 29 * 86400000L).substring(0, 10),
                cdr.getAllCalllogs().get(0).mcallstartdate.substring(0, 10));
    }

    @Test
    public void scheduleJobSchedulesTheJobThatWakesTheServiceAgain() {
        start(ACTION_WAKEUP_SCHEDULE_JOB);
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(JobSchedule.WAKEUP_JOB_ID);
        assertEquals(WakeUpJobService.class.getName(), job.getService().getClassName());
        // The minimum latency is 10 min × 60 s × 1000 ms = 600000 ms.
        assertEquals(10 * 60 * 1000L, job.getMinLatencyMillis());

        // onStartJob returns false and starts WakeUpServices with the schedule action, so each run
        // of the job leads back to scheduling.
        assertFalse(Robolectric.buildService(WakeUpJobService.class).create().get()
                .onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        Intent wake = new Intent(app(), WakeUpServices.class).setAction(ACTION_WAKEUP_SCHEDULE_JOB);
        assertTrue(host().getAllStartedServices().stream().anyMatch(wake::filterEquals));

        // the alarm fallback of older releases starts the same action
        JobScheduleByAlarm.scheduleAJobAlarm(app());
        PendingIntent alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // The alarm's saved intent must match the same action and component as the job's intent.
        assertTrue(wake.filterEquals(shadowOf(alarm).getSavedIntent()));
    }
}
