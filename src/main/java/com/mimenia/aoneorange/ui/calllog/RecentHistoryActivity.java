/*
 * Shows the local call log grouped by number and leads to the app's other screens. loadCalllogs
 * rebuilds mCallGroups and the parallel mGroupSizes from CdrDataBaseAdapter on each resume, on
 * each local cdr_db_updated broadcast and after a delete. The adapter holds the same mCallGroups
 * list, so notifyDataSetChanged refreshes it. Each group keeps the comma-joined row ids of its
 * calls for the long-press delete, and a tap sends the number, a formatted start date and the
 * group size to CallDetailActivity. onCreate also asks WakeUpServices to maintain the log and may
 * start a server CDR sync.
 */
package com.mimenia.aoneorange.ui.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.models.CallerInfo;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.contacts.PhoneBookActivity;
import com.mimenia.aoneorange.ui.dialpad.DialPadActivity;
import com.mimenia.aoneorange.ui.recharge.CallCostActivity;
import com.mimenia.aoneorange.ui.recharge.MyAccountActivity;
import com.mimenia.aoneorange.ui.wallet.MyProfileActivity;
import com.mimenia.aoneorange.ui.wallet.WalletActivity;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Call history: the local call log, newest first, with consecutive calls of one number grouped
 * into one row. The way to the dial pad, call rates, my account and wallet.
 */
public class RecentHistoryActivity extends AppCompatActivity
        implements RVHistoryAdapter.ClickEvents, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Must match SipService's string; registered only locally, so only LocalBroadcastManager sends
     * reach it.
     */
    public static final String ACTION_CDR_DB_UPDATED = "cdr_db_updated";
    /**
     * Indexed by month number minus one in dateFormatter.
     */
    private static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private CdrDataBaseAdapter mCdrDBAdapter;
    /**
     * The same list instance the adapter holds; it must be refilled in place, never replaced.
     */
    private ArrayList<CalllogModel> mCallGroups = new ArrayList<>();
    // Number of calls in each row of mCallGroups.
    private ArrayList<Integer> mGroupSizes = new ArrayList<>();
    private RVHistoryAdapter mAdapter;
    private BottomNavigationView mBottomNavigationView;

    /**
     * Registered from onCreate to onDestroy, so updates arrive and reload the list even while the
     * screen is paused.
     */
    private BroadcastReceiver mCdrUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCalllogs();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_history);

        mCdrDBAdapter = new CdrDataBaseAdapter(getApplicationContext());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RVRecentHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter casts this context to ClickEvents.
        mAdapter = new RVHistoryAdapter(this, mCallGroups);
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.FABDialPad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RecentHistoryActivity.this, DialPadActivity.class));
            }
        });

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Marks history as the current tab; onNavigationItemSelected starts nothing for BNHistory.
        mBottomNavigationView.setSelectedItemId(R.id.BNHistory);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Trim old rows of the local call log.
        Intent maintain = new Intent(this, WakeUpServices.class);
        maintain.setAction(WakeUpServices.ACTION_WAKEUP_MAINTAIN_CDR_DB);
        startService(maintain);

        // Sync from the server's CDRs unless only the local log is wanted.
        if (!(SipManager.LOCALCDRDB && !SipManager.HIBRIDCDR)) {
            SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            // The stored "Cdr" preference, empty when unset, is passed on to the sync.
            CdrSyncIntentService.syncRecentCDR(this, preferences.getString("Cdr", ""), false);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mCdrUpdatedReceiver,
                new IntentFilter(ACTION_CDR_DB_UPDATED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBottomNavigationView.setSelectedItemId(R.id.BNHistory);
        // Reloads on every return, so calls logged while another screen was open show up.
        loadCalllogs();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCdrUpdatedReceiver);
        super.onDestroy();
    }

    /**
     * Reads the local call log (newest first) and groups consecutive calls of one number.
     */
    private void loadCalllogs() {
        // Grouping relies on this newest-first order and only merges neighbours: numbers A,A,B,A
        // give the rows A (2 calls), B (1) and A (1).
        ArrayList<CalllogModel> calls = mCdrDBAdapter.getAllCalllogs();
        mCallGroups.clear();
        mGroupSizes.clear();
        CalllogModel group = null;
        for (CalllogModel call : calls) {
            // TextUtils.equals also treats two null numbers as equal, so such calls group
            // together.
            if (group != null && TextUtils.equals(group.mnumber, call.mnumber)) {
                // Row ids join with commas, e.g. "12" and "9" give "12,9", the form deleteEntries
                // receives.
                group.mrowIds += "," + call.mrowIds;
                group.mcalltype = groupCallType(group.mcalltype, call.mcalltype);
                // The current group is always the last entry, so its count is the last element of
                // mGroupSizes.
                int last = mGroupSizes.size() - 1;
                mGroupSizes.set(last, mGroupSizes.get(last) + 1);
            } else {
                // The newest call of the group gives the row its date and type.
                group = new CalllogModel();
                group.mnumber = call.mnumber;
                group.mcallstartdate = call.mcallstartdate;
                group.mcallenddate = call.mcallenddate;
                group.mduration = call.mduration;
                group.mcost = call.mcost;
                group.mcalltype = call.mcalltype;
                group.mrowIds = call.mrowIds;
                // One contact lookup per group; the row shows the number when the contact has no
                // name.
                CallerInfo callerInfo = ContactsWrapper.getInstance().findCallerInfo(this, call.mnumber);
                group.mname = (callerInfo.name != null && callerInfo.name.length() > 0) ? callerInfo.name : call.mnumber;
                mCallGroups.add(group);
                mGroupSizes.add(1);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Type of a group after adding a call: outgoing with incoming or missed is both ways;
     * incoming with missed keeps the newest call's type.
     */
    private static int groupCallType(int groupType, int callType) {
        if (groupType == callType || groupType == CalllogModel.CALL_GROUP_BOTH) {
            return groupType;
        }
        if (groupType == CalllogModel.CALL_OUTGOING || callType == CalllogModel.CALL_OUTGOING) {
            return CalllogModel.CALL_GROUP_BOTH;
        }
        // Incoming and missed mix: the group keeps its newest call's type, e.g. an incoming group
        // that gains a missed call stays incoming.
        return groupType;
    }

    @Override
    public void handleClick(View v, int pos) {
        if (pos < 0 || pos >= mCallGroups.size()) {
            return;
        }
        CalllogModel group = mCallGroups.get(pos);
        Intent intent = new Intent(this, CallDetailActivity.class);
        intent.putExtra("number", group.mnumber);
        intent.putExtra("startdate", dateFormatter(group.mcallstartdate));
        // mGroupSizes is parallel to mCallGroups, so the same index gives this row's call count.
        intent.putExtra("mincallcount", mGroupSizes.get(pos).intValue());
        startActivity(intent);
    }

    @Override
    public void handleLongClick(int pos) {
        if (pos < 0 || pos >= mCallGroups.size()) {
            return;
        }
        // Deletes every call of the group, then rebuilds the list.
        mCdrDBAdapter.deleteEntries(mCallGroups.get(pos).mrowIds);
        loadCalllogs();
    }

    /**
     * Formats a call's start date by the rules of CallDetailActivity.dateFormatter, which
     * compares the "startdate" extra with its own result.
     */
    private String dateFormatter(String dateinput) {
        Calendar calDate = Calendar.getInstance();
        String year = Integer.toString(calDate.get(Calendar.YEAR));
        int month = calDate.get(Calendar.MONTH) + 1;
        int day = calDate.get(Calendar.DAY_OF_MONTH);

        // Runs of spaces collapse to one, so the split yields the date at index 0 and the time at
        // index 1.
        String dateonly = dateinput.replaceAll("\\s+", " ");
        String[] datentime = dateonly.split(" ");
        String time = datentime[1];
        // 12-hour display keeps hours and minutes: "14:05:00" becomes "2:05 pm", while "12:30:00"
        // becomes "12:30:00 pm" and "09:15:00" becomes "09:15:00 am".
        if (!DateFormat.is24HourFormat(this)) {
            String[] times = time.split(":");
            int hour = Integer.valueOf(times[0]);
            if (hour >= 12) {
                if (hour == 12) {
                    time = time + " pm";
                } else {
                    time = Integer.toString(hour - 12) + ":" + times[1] + " pm";
                }
            } else {
                time = time + " am";
            }
        }
        // Dates from another year are returned as the collapsed input, with the time unconverted.
        if (year.equals(dateonly.substring(0, 4))) {
            String monthtext = (month <= 9 ? "0" : "") + month;
            String daytext = (day <= 9 ? "0" : "") + day;
            if (!datentime[0].equals(year + "-" + monthtext + "-" + daytext)) {
                // Earlier this year: "Y-03-07 14:05:00" becomes "07 Mar | 2:05 pm" on a 12-hour
                // clock.
                dateonly = dateonly.substring(8, 10) + " " + MONTH_NAMES[Integer.valueOf(dateonly.substring(5, 7)) - 1] + " | " + time;
            } else {
                // Today's calls show only the time.
                dateonly = time;
            }
        }
        return dateonly;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recent_history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_call_rates) {
            startActivity(new Intent(this, CallCostActivity.class));
            return true;
        } else if (id == R.id.action_my_account) {
            startActivity(new Intent(this, MyAccountActivity.class));
            return true;
        } else if (id == R.id.action_wallet) {
            startActivity(new Intent(this, WalletActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // BNHistory is this screen, so it starts nothing; returning true keeps the tapped item
        // selected.
        int id = item.getItemId();
        if (id == R.id.BNContacts) {
            startActivity(new Intent(this, PhoneBookActivity.class));
        } else if (id == R.id.BNProfile) {
            startActivity(new Intent(this, MyProfileActivity.class));
        }
        return true;
    }
}
