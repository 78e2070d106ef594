/*
 * Shows the call history and call options for one phone number taken from the launching intent.
 * onCreate builds the header and history list, fetches the per-minute rate in the background, and
 * checks the local chat database to decide between a free app-to-app call button and an SMS invite
 * button. Calls go through a permission check, a two-second repeat guard and, for app-to-app
 * calls, a push notification sent to the other user before SipCallDelegate places the call.
 * Permission requests share mInvokeSettings with a short-lived Timer, which decides whether a
 * permission result retries the call or opens GrantAccessActivity.
 */
package com.mimenia.aoneorange.ui.calllog;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.models.CallerInfo;
import com.mimenia.aoneorange.ui.SipCallDelegate;
import com.mimenia.aoneorange.ui.util.GrantAccessActivity;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.SimpleAsyncTaskDataLoader;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDetailActivity extends AppCompatActivity {

    private CdrDataBaseAdapter mHandleCdrDBAdapter;
    private String mNumber,mChatId;
    RecyclerView.LayoutManager mLayoutManager;
    DividerItemDecoration mDividerItemDecoration;
    /**
     * Raw rows from getCalllogByNumber; the adapter shows the map list built from them, not this
     * list.
     */
    private ArrayList<CalllogModel> mRecentCallsArr;
    private HistoryListAdapter historyListAdapter;
    /**
     * Number of history rows kept once the row matching mHistoryStartDate is reached; defaults to
     * 3 when the intent leaves it out.
     */
    private int mMinCallCount;
    /**
     * Compared with dateFormatter output, so the intent must pass the date in that same display
     * form.
     */
    private String mHistoryStartDate;
    private ImageView mIVPhoto;
    private RecyclerView mLVCallsByUser;
    private CallerInfo mCallerInfo;
    private TextView mIVName;
    private final int ASYNC_TASK_CALLRATE = 0;
    private SharedPreferences mPreferences;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private boolean mAppUser;
    private String mCallingJid;
    private ChatDBAdapter mdbAdapter;
    private String mCallCost;
    String[] mMonthName = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    /**
     * Today's date, read once when the activity object is built; mMonth is 1-based because
     * Calendar.MONTH counts from 0, and dateFormatter compares log dates against these three
     * values.
     */
    private Calendar mCalDate = Calendar.getInstance();
    private String mYear = Integer.toString(mCalDate.get(Calendar.YEAR));
    private int mDay = mCalDate.get(Calendar.DAY_OF_MONTH), mMonth = mCalDate.get(Calendar.MONTH)+1;
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    /**
     * Set to true on each permission request and cleared by GoToSettingsForPerm about 500 ms
     * later; onRequestPermissionsResult uses it to tell an instant reply from one the user
     * answered.
     */
    private boolean mInvokeSettings = true;
    private TimerTask timerTask;
    private Timer timer;
    private boolean mIsapp2app = false;
    String name;
    /**
     * Reads the number, history start date and minimum row count from the intent, wires the
     * collapsing title, builds the views, then sends a wake-up push if the number has a chat
     * entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_detail);

        Toolbar toolbar = findViewById(R.id.maintoolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mIVName = findViewById(R.id.IVName);
        mHandleCdrDBAdapter = new CdrDataBaseAdapter(this.getApplicationContext());
        mNumber = getIntent().getStringExtra("number");
        mHistoryStartDate = getIntent().getStringExtra("startdate");
        mMinCallCount = getIntent().getIntExtra("mincallcount", 3);
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.maincollapsing);

        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbarcalldetail);

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when expanded and grows negative while scrolling up; it
                // reaches minus (bar height minus toolbar height) only when fully collapsed, e.g.
                // offset -450 for a 600 px bar over a 150 px toolbar.
                if (-verticalOffset == mAppBarLayout.getHeight() - toolbar.getHeight()) {
                    // Collapsed
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCollapsingToolbarLayout.setTitle(mIVName.getText());
                        }
                    }, 500);
                } else {
                    mCollapsingToolbarLayout.setTitle(" ");
                }
            }
        });
        initializeViews();
        // Looked up after initializeViews, which may already have set mNumber to the jid's local
        // part; the jid is needed later to address app-to-app calls.
        mCallingJid = getChatUserJID(mNumber);
        if(mCallingJid!=null){
            // The push target is "OTT" followed by the part of the jid before '@'.
            new pokeOtherUserAsync().execute("OTT" + mCallingJid.split("@")[0]);
            mAppUser = true;
        }
    };

    /**
     * Resolves the contact for mNumber and fills the header photo and name, falling back to a
     * tinted placeholder icon and to the raw number.
     */
    private void initializeToolLayout(){
        final ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
        mCallerInfo = contactswrapper.findCallerInfo(this,mNumber);
        if(mCallerInfo.photoUri!=null) {
            // Posted to the main thread's queue, so loading the photo waits until the current
            // message, onCreate included, has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap img = contactswrapper.getContactPhoto(getApplicationContext(), mCallerInfo.contactContentUri, true, R.drawable.ic_account_circle_white_24dp);
                    if (img != null) {
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), img);
                        dr.setCircular(true);
                        if (dr != null) {
                            mIVPhoto.setImageDrawable(dr);
                            // Clears any tint so the contact photo shows in its own colours.
                            mIVPhoto.clearColorFilter();
                        }
                    }
                }
            });
        }
        else{
            mIVPhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp));
            mIVPhoto.setColorFilter(ContextCompat.getColor(this, R.color.splash_back));
        }
        if(mCallerInfo.name!=null && mCallerInfo.name.length()>0) {
            mIVName.setText(mCallerInfo.name);
            // Keeps the displayed name in a field as well as in the header view.
            name = mCallerInfo.name;
        }
        else {
            mIVName.setText(mNumber);
            name = mNumber;
        }
    }

    /**
     * Fills the history list, starts the rate request, loads the header, then picks the free-call
     * or invite card depending on whether the number has a chat entry.
     */
    private void initializeViews() {

        TextView tv = (TextView) findViewById(R.id.TVCallMain);
        tv.setText(mNumber);
        mIVPhoto = (ImageView) findViewById(R.id.IVPhoto);
        mLVCallsByUser = (RecyclerView)findViewById(R.id.LVCallsByUser);

        ArrayList<HashMap<String,String>> list = new ArrayList<>();
        prepareRecentList(list);
        historyListAdapter = new HistoryListAdapter(getApplicationContext(),list);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mLVCallsByUser.setLayoutManager(mLayoutManager);
        mLVCallsByUser.setItemAnimator(new DefaultItemAnimator());
        mLVCallsByUser.setAdapter(historyListAdapter);

        mLVCallsByUser.setEnabled(false);
        historyListAdapter.notifyDataSetChanged();

        // Both calls use mNumber as passed in, before it may be rewritten to the jid's local part
        // below.
        getCallRate();
        initializeToolLayout();

         mChatId = getChatUserJID(mNumber);
        if(mChatId!=null){
            // Because the jid is the number plus a fixed domain, this keeps the number but drops
            // any text after an '@'.
            mNumber = (mChatId.split("@")[0]);
            findViewById(R.id.CVLogInvite).setVisibility(View.GONE);
            findViewById(R.id.CVLogFreeCall).setVisibility(View.VISIBLE);
            findViewById(R.id.IVLogCallStartFree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeCall(mNumber,true);
                }
            });
        }
        else{
            findViewById(R.id.CVLogFreeCall).setVisibility(View.GONE);
            findViewById(R.id.CVLogInvite).setVisibility(View.VISIBLE);
            findViewById(R.id.BTNLogInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens an SMS compose screen addressed to mNumber with the invite text
                    // prefilled.
                    String shareBody = "Hello, I'm using A1 Orange, Make High Quality Calls. Click to Install. Android users https://play.google.com/store/apps/details?id=com.mimenia.aoneorange";
                    Intent intent= new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("sms:" ));
                    intent.putExtra("address", mNumber);
                    intent.putExtra("sms_body", shareBody);
                    startActivity(intent);
                }
            });

        }
    }

    /**
     * Builds the jid by appending the fixed XMPP domain and returns it only when hasChatHead
     * reports 2, otherwise null; each call opens a new adapter and stores it in mdbAdapter.
     */
    private String getChatUserJID(String number) {
        mdbAdapter = new ChatDBAdapter(this).open();
        String jid = number + "@xmpp.vendor.example";
        return mdbAdapter.hasChatHead(jid) == 2 ? jid : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-contact menu appears only for numbers with no contact name; mCallerInfo is
        // already set by onCreate when this runs.
        if (mCallerInfo.name == null) {
            getMenuInflater().inflate(R.menu.call_detail_view_menu, menu);

            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_contact:
                Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
                startActivity(addContact);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the rate URL template from stored credentials and the destination, then fetches it in
     * the background; the result lands in TVCallCost.
     */
    private void getCallRate() {
        String link = "https://rates.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
        String opcode;
        if("290517".equals("0")) {
            opcode = mPreferences.getString("opCode","0");
        }
        else
            opcode = "290517";

        // The destination keeps only digits, so "+44 (20) 7" becomes "44207".
        link = link.replace("$USER$",mPreferences.getString("user",""))
                .replace("$PASS$",mPreferences.getString("pass",""))
                .replace("$OPCODE$",opcode)
                .replace("$DEST$",mNumber.replaceAll("[^\\d]", "") );
        new ReadJSONFeedTask(ASYNC_TASK_CALLRATE).execute(link);
    }

    /**
     * Fetches one URL off the main thread and routes the reply by the task id given to the
     * constructor.
     */
    public class ReadJSONFeedTask extends AsyncTask<String, Integer, String> {
        int task;
        ReadJSONFeedTask(int t){

            task = t;
        }
        @Override
        protected String doInBackground(String... urls) {
            String jsonfeed = new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
            return jsonfeed;
        }

        @Override
        protected void onPostExecute(String result) {
            // getJSONFeed reports failure through the sentinel strings "error" and "timeout"; any
            // other string is treated as a JSON reply.
            if (result.equals("error")) {

                Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            }
            else if (result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            }
            else
                switch (task) {
                    case ASYNC_TASK_CALLRATE:
                        processRate(result);
                        break;
                    default:
                        break;
                }
        }

        /**
         * Shows the rate only when Status is "success" in any letter case; unparsable JSON is
         * logged and the cost view is left as it was.
         */
        private void processRate(String result) {
            try {
                JSONObject rate = new JSONObject(result);
                if ((rate.getString("Status")).equalsIgnoreCase("success")) {
                    ((TextView) findViewById(R.id.TVCallCost)).setText(formatRate(rate.getString("Rate")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Trims trailing zeros from the fractional part: "0.0250" gives "$0.025/min", "1.000"
         * gives "$1/min" because no nonzero digit remains, and "2" gives "$2/min".
         */
        private String formatRate(String val) {
            String frateval;
            String[] parts = val.split("\\.");
            String lastpart;
            lastpart = null;
            if(parts.length>1) {
                for(int i=parts[1].length()-1;i>=0;i--){
                    if(parts[1].charAt(i)!='0'){
                        lastpart = parts[1].substring(0, i + 1);
                        break;
                    }
                }
            }
            frateval = parts[0];
            if(lastpart!=null) frateval += ("." + lastpart);
            return ("$" + frateval + "/min");
        }
    }
    /**
     * Turns the stored calls for mNumber into display maps, stops once enough rows reach back to
     * mHistoryStartDate, and reverses the list so the last row collected comes first.
     */
    void prepareRecentList(ArrayList<HashMap<String,String>> list) {

        mRecentCallsArr = mHandleCdrDBAdapter.getCalllogByNumber(mNumber);
        list.clear();
        Iterator<CalllogModel> it = mRecentCallsArr.iterator();
        int[] calltypeicons = new int[]{R.drawable.ic_call_history_incoming_call,R.drawable.ic_call_history_outgoing_call,R.drawable.ic_call_history_missed_call};
        while (it.hasNext()) {
            CalllogModel acall = it.next();
            HashMap<String, String> hashMap = new HashMap<String, String>();

            hashMap.put("calldate", dateFormatter(acall.getStartDate()));
            // The icon array is indexed by call type, so this relies on the type being 0, 1 or 2.
            hashMap.put("calltypeicon", Integer.toString(calltypeicons[acall.getCallType()]));
            switch (acall.getCallType()) {
                case CalllogModel.CALL_INCOMING:
                    hashMap.put("calltype", "incoming");
                    break;
                case CalllogModel.CALL_OUTGOING:
                    hashMap.put("calltype", "outgoing");
                    break;
                case CalllogModel.CALL_MISSSED:
                    hashMap.put("calltype", "missed");
                    break;
                default:
                    break;
            }
            hashMap.put("duration", acall.getDuration());
            list.add(hashMap);
            // With mMinCallCount 3 and a date match on the 5th row, the first 2 rows are removed,
            // leaving rows 3 to 5; a match on the 3rd row stops with 3 rows, and a match on the
            // 2nd keeps collecting.
            if(mHistoryStartDate.equals(dateFormatter(acall.getStartDate()))){
                int len = list.size();
                if(len>mMinCallCount){
                    for(int i=0;i<(len-mMinCallCount);i++) list.remove(0);
                    break;
                }
                else if(len>=mMinCallCount){
                    break;
                }
            }
        }
        // After reversal the row collected last is shown first, e.g. rows 5, 4, 3 for the case
        // above.
        Collections.reverse(list);
    }

    /**
     * Expects the date before the first whitespace as yyyy-MM-dd and the time after it; the time
     * becomes the device's 12- or 24-hour style, and the date is shortened only for the current
     * year.
     */
    String dateFormatter(String dateinput) {
        String datentime[];
        String time, dateonly;

        dateonly = dateinput.replaceAll("\\s+"," ");
        datentime = dateonly.split(" ");
        time = datentime[1];
        if(!DateFormat.is24HourFormat(this)) {
            String [] times = time.split(":");
            // In 12-hour mode "14:07:33" becomes "2:07 pm", dropping seconds, while "12:07:33" and
            // "09:07:33" keep the full text and gain " pm" and " am".
            int hour = Integer.valueOf(times[0]);
            if(hour>=12){
                if (hour==12){
                    time = time + " pm";
                }
                else {
                    time = Integer.toString(hour - 12) + ":" + times[1] + " pm";
                }
            }
            else {
                time = time + " am";
            }
        }
        // Dates from other years return the whitespace-normalized input unchanged, time conversion
        // included neither.
        if (mYear.equals(dateonly.substring(0, 4))) {
            String month = Integer.toString(mMonth);
            String todate = Integer.toString(mDay);
            // Zero-pads month and day so today compares equal to a stored yyyy-MM-dd date.
            if(mMonth<=9) month = "0" + month;
            if(mDay<=9) todate ="0"+ todate;
            if (!datentime[0].equals(mYear+ "-" + month + "-" + todate))
            {
                // Same year but not today gives day, month name and time, e.g. day 05 of month 03
                // at 14:07 becomes "05 Mar | 2:07 pm"; today gives the time alone.
                dateonly = dateonly.substring(8,10) + " " + mMonthName[Integer.valueOf(dateonly.substring(5,7))-1] + " | " + time;
            }
            else{
                dateonly = time;
            }
        }
        return dateonly;
    }

    /**
     * Dispatches by the clicked view's id: the normal call button places a regular call and the
     * free-call button an app-to-app call.
     */
    public void placeCall(View v){

        switch (v.getId()){
            case R.id.IVCallStart :
                placeCall(false);
                break;
            case R.id.IVLogCallStartFree :
                placeCall(true);
                break;
            default :
                break;
        }
    }

    /**
     * Set for two seconds after each started call so repeated taps within that window are ignored.
     */
    private boolean nextcalldelay = false;
    /**
     * Remembers the call kind so onRequestPermissionsResult can retry it, and starts the call only
     * when every permission is held and the repeat guard is clear.
     */
    private void placeCall(boolean isapp2app) {
        mIsapp2app = isapp2app;
        if(checkAppPermissions() && !nextcalldelay) {
            nextcalldelay = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextcalldelay = false;
                }
            },2000);
            placeCall(mNumber, isapp2app);
        }
    }

    private void placeCall(String digits,boolean isapp2app) {

            if(isapp2app) {
                // An app-to-app call first asks the push service to notify the callee, built from
                // the stored user and the callee's jid; its reply is ignored and the SIP call
                // starts without waiting for it.
                String urlios = "http://push.example/pushkit/ApptoAppCallNotification?subscriberid=$USER$&Callerid=$USERTO$&opcode=$OPCODE$"
                        .replace("$USER$", mPreferences.getString("user", ""))
                        .replace("$USERTO$", "OTT" + mCallingJid.split("@")[0])
                        .replace("$OPCODE$", "290517");
                new SimpleAsyncTaskDataLoader(0, null) {
                    @Override
                    public void processResult(int task, String result) {
                    }
                }.execute(urlios);
            }
            SipCallDelegate.getInstance(this.getApplicationContext()).placeCall(this, digits, isapp2app);
    }

    /**
     * Below API 23 returns true at once; otherwise collects the missing permissions, requests them
     * all in one dialog, and returns false so the caller waits for onRequestPermissionsResult.
     */
    private boolean checkAppPermissions() {
        boolean permitted = true;
        ArrayList<String> permissoinlist = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                // The permission is NOT already granted.
                permissoinlist.add(Manifest.permission.READ_CONTACTS);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(Manifest.permission.CALL_PHONE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissoinlist.size() != 0) {
                int index = 0;

                String[] permlist = new String[permissoinlist.size()];
                for (String temp : permissoinlist) {
                    permlist[index++] = temp;
                }
                // Starts a 500 ms timer before the request so a reply that comes back within about
                // half a second still finds mInvokeSettings true.
                mInvokeSettings = true;
                timerTask = new GoToSettingsForPerm();
                timer = new Timer(true);
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
                permitted = false;
            }
        }
        return permitted;
    }

    /**
     * A reply arriving while mInvokeSettings is still true opens GrantAccessActivity; a later
     * reply retries the call only when every requested permission was granted, otherwise it shows
     * a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS) {
                if(!mInvokeSettings) {
                        int index = 0;
                        boolean permitted = true;
                        for (String permission : permissions) {
                            if (grantResults[index++] != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this, "Please allow permissions to function consistently!", Toast.LENGTH_SHORT).show();
                                permitted = false;
                                break;
                            }
                        }
                        if (permitted) placeCall(mIsapp2app);
                }
                else {
                    invokeSettings();

                }
        }

    }

    public void invokeSettings(){
        Intent intent=new Intent(this,GrantAccessActivity.class);
        startActivity(intent);
    }


    /**
     * Fires once after 500 ms, clears mInvokeSettings and cancels its own timer, so later replies
     * go through the grant check.
     */
    private class GoToSettingsForPerm extends TimerTask {
        @Override
        public void run() {
            mInvokeSettings = false;
            if(timer!=null) {
                timer.cancel();
                timer = null;
            }
        }
    }
    /**
     * Sends a priority "wakeup" push for the given subscriber id in the background; the reply is
     * not used.
     */
    public class pokeOtherUserAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String url = "http://devpush.example/push/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$"
                    .replace("$USER$",urls[0])
                    .replace("$MESSAGE$", "sip")
                    .replace("$OPCODE$", "290517")
                    .replace("$TITLE$", "wakeup");
            String jsonfeed = new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
            return jsonfeed;
        }
    }


}
