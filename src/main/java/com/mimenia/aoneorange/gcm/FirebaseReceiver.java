/*
 * Handles incoming Firebase data messages and acts on them according to their JSON content. The
 * payload comes from the "Notification" data entry, or for wakeup messages is rebuilt from the
 * whole data map. It is acted on only when its appkey is "aoneorange". The title then picks the
 * action: start the wake-up service, record and announce a missed call, open the registration
 * dialog, or post an offer notification.
 */
package com.mimenia.aoneorange.gcm;

import android.content.Intent;
import android.util.Log;

import com.mimenia.aoneorange.db.CdrDataBaseAdapter;
import com.mimenia.aoneorange.models.CallerInfo;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.calllog.CalllogModel;
import com.mimenia.aoneorange.ui.util.Utils;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;
import com.mimenia.aoneorange.wizards.DialogActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseReceiver extends FirebaseMessagingService {

    private final String TAG = FirebaseReceiver.class.getCanonicalName();
    private String appKey;
    private String title;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
        // This is null when the message has no "Notification" entry, and then the wakeup fallback
        // below may supply the payload.
        String jsonObj = remoteMessage.getData().get("Notification");

        String dataText = remoteMessage.getData().toString();
        if (jsonObj == null && dataText.contains("wakeup")) {

            // wakeup payloads arrive as a map string; turn it into JSON
            jsonObj = dataText.replace("notification=", "\"notification\":");
            // For example, the map text
            // {notification={"appkey":"aoneorange","title":"wakeup","body":"sip"}} becomes
            // {"notification":{"appkey":...}}, and the inner object is then taken out; this works
            // only when the inner value is itself JSON text.
            try {
                JSONObject jsonObject = new JSONObject(jsonObj);
                JSONObject jsoncounter = jsonObject.getJSONObject("notification");
                jsonObj = jsoncounter.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        if (jsonObj != null) {
            try {
                // getString throws when a key is missing, so a payload lacking any field read on
                // its path is dropped by the catch at the end.
                JSONObject mMainJsonObject = new JSONObject(jsonObj);
                appKey = mMainJsonObject.getString("appkey");
                // Payloads for any other app key are ignored.
                if (appKey.equals("aoneorange")) {
                     title = mMainJsonObject.getString("title");

                    if (title.equals("wakeup")) {

                        String mBody = mMainJsonObject.getString("body");

                        // Only a "sip" body starts the service; any other wakeup body does
                        // nothing.
                        if (mBody.equals("sip")) {

                            Intent servicinit = new Intent(this, WakeUpServices.class);
                            servicinit.setAction("com.mimenia.aoneorange.service.action.sipfirst");
                            startService(servicinit);

                        }

                    } else if (title.equals("missedcall")) {
                        // Optional "Caller:" and "Time:" prefixes are stripped, and Time must then
                        // be a whole number for parseLong.
                        String caller = mMainJsonObject.getString("Caller").replace("Caller:", "");
                        String time = mMainJsonObject.getString("Time").replace("Time:", "");
                        ContactsWrapper contactsWrapper = ContactsWrapper.getInstance();
                        CallerInfo mCallerInfo =  contactsWrapper.findCallerInfo(FirebaseReceiver.this, caller);
                        String callerName;
                        // Falls back to the raw number when no contact name was found.
                        if(mCallerInfo.name!=null){
                            callerName=mCallerInfo.name;
                        }else{
                            callerName=caller;
                        }
                        // One formatted time serves as both the start and the end of the log
                        // entry.
                        String UTCtime = Utils.GetCDRDateAndTime(Long.parseLong(time));

                        PushNotifications pushNotifications = new PushNotifications();
                        pushNotifications.missedCallNotification(FirebaseReceiver.this, callerName);

                        CdrDataBaseAdapter cdrDataBaseAdapter = new CdrDataBaseAdapter(FirebaseReceiver.this);

                        CalllogModel recentHistoryModel = new CalllogModel();
                        recentHistoryModel.setNumber(caller);
                        recentHistoryModel.setStartDate(UTCtime);
                        recentHistoryModel.setEndDate(UTCtime);
                        recentHistoryModel.setDuration("00:00:00");
                        recentHistoryModel.setCallType(CalllogModel.CALL_MISSSED);
                        // Stores the call as missed with zero duration, and the adapter is closed
                        // right after.
                        cdrDataBaseAdapter.insertEntry(recentHistoryModel);
                        cdrDataBaseAdapter.close();
                    } else if(title.equals("Multiple Registration")){
                        Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
                        // NEW_TASK is required to start an activity from a service context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if(title.equals("OK") || title.equals("PLANS")|| title.equals("UPDATE")){
                        // The title is passed on so that the opened screen can choose its button.
                        String offerName = mMainJsonObject.getString("OfferName");
                        String description = mMainJsonObject.getString("Description");
                        String mainImage = mMainJsonObject.getString("MainImage_url");
                        String icon = mMainJsonObject.getString("Icon_url");

                        PushNotifications pushNotifications = new PushNotifications();
                        pushNotifications.offerNotification(FirebaseReceiver.this, title, offerName, description, mainImage, icon);
                    }



                }


            } catch (Exception e) {
                // Catching Exception also logs number-format and runtime failures from any branch,
                // and handling of that message stops here.
                e.printStackTrace();
            }

        }
    }
}
