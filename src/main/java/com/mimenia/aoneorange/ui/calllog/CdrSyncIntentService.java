/*
 * Fetches call detail records from a server in the background, stores them in the local call-log
 * database, and tells the rest of the app when new records arrive. syncRecentCDR starts the
 * service with a URL template, and onHandleIntent passes it on to syncCDR. syncCDR fills the
 * template's placeholders from saved preferences and the current date, parses the JSON reply, and
 * inserts the records. It then hands the latest end time to saveAndBroadCast, which stores it and
 * sends a local broadcast. The preferences field is shared state: syncCDR assigns it, so
 * saveAndBroadCast works only after syncCDR has run.
 */
package com.mimenia.aoneorange.ui.calllog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdrSyncIntentService extends IntentService {
    private static final String ACTION_SYNCDATA = "com.mimenia.idea.ui.calllog.action.SYNCDATA";
    SharedPreferences preferences;

    public CdrSyncIntentService() {
        super("CdrSyncIntentService");
    }

    /**
     * Only puts the URL template and the close flag into an intent; the actual work happens later
     * in onHandleIntent, on the service's worker thread.
     */
    public static void syncRecentCDR(Context context,String cdr_link,boolean closedb) {
        Intent intent = new Intent(context, CdrSyncIntentService.class);
        intent.setAction(ACTION_SYNCDATA);
        intent.putExtra("cdr_link",cdr_link);
        intent.putExtra("closedb", closedb);
        context.startService(intent);
    }
    /**
     * Runs on the IntentService worker thread and blocks on the network call, so it must not be
     * called from the UI thread.
     */
    public void syncCDR(String cdrlink,boolean closedb){
        String opcode = "290517";
        if(opcode.equals("0")){
            opcode = SipManager.OPERATORCODE;
        }
        // This assignment is what saveAndBroadCast later relies on to write the new end date.
        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        cdrlink = cdrlink.replace("$USER$", preferences.getString("user", ""));
        cdrlink = cdrlink.replace("$PASS$", preferences.getString("pass", ""));
        // The start of the window is the end time saved by the previous successful sync, so each
        // run continues where the last one stopped; before any sync, a fixed default start is
        // used.
        String from_date = preferences.getString("cdrenddate", "2017-01-01 00:00:00");
        cdrlink = cdrlink.replace("$FROMDATETIME$",from_date);
        Calendar caldate = Calendar.getInstance();
        Date today = caldate.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The end of the window is the last second of the current local day, in the form
        // yyyy-MM-dd 23:59:59.
        String to_date = df.format(today);
        to_date +=" 23:59:59";
        cdrlink = cdrlink.replace("$TODATETIME$",to_date);
        cdrlink = cdrlink.replace("$OPCODE$",opcode);
        HTTPOrHTTPSConnectAndStream hc = new HTTPOrHTTPSConnectAndStream();
        String result = hc.getJSONFeed(cdrlink);


        // The two sentinel replies skip all parsing, so nothing is stored and the saved start date
        // stays the same for the next attempt.
        if (!result.equals("error") && !result.equals("timeout")){
            // Parsing result
            SimpleDateFormat dt =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stays null unless the status is success; the finally block closes it only if it was
            // created and the caller asked for it.
            CdrDataBaseAdapter db = null;
            // Holds the latest record end time in epoch milliseconds; if it stays 0, the saved
            // date is not advanced.
            long latestenddateuc = 0;
            try {
                JSONObject jObject = new JSONObject(result);
                String call_status = jObject.getString("status");
                if (call_status.equals("success")){
                    db = new CdrDataBaseAdapter(getApplicationContext());
                    String message = jObject.getString("message");
                    if (!message.trim().equals("No records found")) {
                        // Records are inserted only for this exact message; any other message ends
                        // the sync without changes.
                        if (message.trim().equals("Records Fetched")) {
                            String records = jObject.getString("records");
                            JSONArray ja = new JSONArray(records);
                            CalllogModel currRecord = null;
                            ArrayList<CalllogModel> recordsarr = new ArrayList<>();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                currRecord = new CalllogModel();
                                currRecord.mname = "";
                                currRecord.mnumber = jo.getString("Originaldestinationalias");
                                // The start time is cut to its first five characters, so
                                // "14:05:33" becomes "14:05".
                                currRecord.mcallstartdate = jo.getString("Startdate") + " " + jo.getString("Starttime").substring(0, 5);
                                // The full end time is kept because it is parsed with the full
                                // date-time pattern below; one bad value throws before any insert,
                                // because inserts happen only after the loop.
                                currRecord.mcallenddate = jo.getString("Enddate") + " " + jo.getString("Endtime");
                                currRecord.mcost = jo.getString("Durationcost");
                                // removing the trailing zeros after dot
                                String costtrimmed = currRecord.mcost;
                                int len = costtrimmed.length();
                                int zeroindex = 0;
                                boolean foundfloat = false, stopzerocnt = false;
                                // Trims trailing zeros after the decimal point: for "12.500",
                                // zeroindex moves from 5 to 4, '5' stops the zero count, '.' sets
                                // foundfloat, and the result is "12.5". Strings of three
                                // characters or fewer, such as "1.0", stay as they are.
                                if(len > 3){
                                    for (int k = len-1;k > 0;k--){
                                        if ((costtrimmed.charAt(k) == '0') && !stopzerocnt)
                                            zeroindex = k;
                                        else if (costtrimmed.charAt(k) == '.') {
                                            foundfloat = true;
                                            break;
                                        }else
                                            stopzerocnt = true;
                                    }
                                }
                                if(zeroindex != 0 && foundfloat){
                                    // When every decimal digit is zero, the dot is dropped too:
                                    // "3.00" gives zeroindex 1 and the result "3".
                                    if(costtrimmed.charAt(zeroindex-1) == '.')
                                        --zeroindex;
                                    currRecord.mcost = costtrimmed.substring(0,zeroindex);
                                }

                                String duration = jo.getString("Callduration");
                                duration = hourFomatter(duration);
                                currRecord.mduration = duration;
                                recordsarr.add(currRecord);
                                Date date = dt.parse(currRecord.mcallenddate);
                                long endmsc = date.getTime();
                                if(endmsc > latestenddateuc)
                                    latestenddateuc = endmsc;
                            }
                            // Records are inserted in the reverse of the order they were received.
                            Collections.reverse(recordsarr);
                            for (CalllogModel rec : recordsarr){
                                db.insertEntry(rec);
                            }
                            if(latestenddateuc != 0){
                                // Adds one second so the next request starts just after the newest
                                // stored record; for example, an end time of 10:15:30 is saved as
                                // 10:15:31.
                                Date date = new Date(latestenddateuc + 1 * 1000);
                                String latestdate = dt.format(date);
                                saveAndBroadCast(latestdate);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error during the loop means nothing has been inserted yet and the date is
                // not advanced, so the next sync asks for the same window again.
                e.printStackTrace();
                // Error while processing
            } catch (ParseException e) {
                e.printStackTrace();
                // Error while processing date
            }finally {
                if(db != null && closedb)
                    db.close();
            }

        }
    }
    /**
     * Turns a count of seconds into HH:MM:SS, with hours not capped at 24: 3725 gives 1 hour,
     * remainder 125, then 2 minutes and 5 seconds, so "01:02:05"; 90000 gives "25:00:00".
     */
    private String hourFomatter(String ssec){
        String strtime = "";
        long nsec = Long.valueOf(ssec);
        long hours = nsec / 3600;
        long remainder = nsec % 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;
        strtime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return strtime;
    }
    private void saveAndBroadCast(String newenddate){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cdrenddate",newenddate);
        // commit writes synchronously, so the new start date is saved before any listener reacts
        // to the broadcast.
        editor.commit();
        Intent intent = new Intent("cdr_db_updated");
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String cdr_link = intent.getStringExtra("cdr_link");
            // If the extra is missing, closedb defaults to false, so the database adapter is left
            // open.
            boolean closedb = intent.getBooleanExtra("closedb",false);
            syncCDR(cdr_link,closedb);
        }
    }


}
