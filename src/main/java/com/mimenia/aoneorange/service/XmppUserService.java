/*
 * Syncs the device address book with the chat contact table on IntentService's worker thread, one
 * intent at a time. onHandleIntent opens the chat database and reads the user, phone number and
 * country code from preferences. loadActiveUsers then gathers normalised contact numbers,
 * optionally drops ones already stored, and posts them as one comma list to a server lookup.
 * processCheckUserListResponse inserts a chat head for each number the server reports as
 * available. For full syncs it deletes stored contacts that are no longer in the address book. The
 * field contactNumList is shared by these steps, so the steps must run in this order within one
 * intent.
 */
package com.mimenia.aoneorange.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.models.ContactModel;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppUserService extends IntentService {

    public static final String ACTION_SYNC_ALL = "com.mimenia.aoneorange.chat.synccontacts.all";
    public static final String ACTION_SYNC_NEW = "com.mimenia.aoneorange.chat.synccontacts.new";

    String THIS_FILE = getClass().getSimpleName();
    String mCountryCode;
    String user;
    String phoneNo;
    ContactModel contactModel;
    SharedPreferences preferences;
    ChatDBAdapter baseAdapter;
    HashSet<String> contactNumList = new HashSet<>();


    public XmppUserService() {
        super("XmppUserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        baseAdapter = new ChatDBAdapter(this);

        baseAdapter.open();
        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        user = preferences.getString("user", "");
        // The own number is the stored user with "OTT" removed; it is later used to skip the
        // user's own entry.
        phoneNo = user.replace("OTT", "");
        mCountryCode = preferences.getString("countrycode", "91");
        String action = null;
        if (intent != null)
            action = intent.getAction();
        loadActiveUsers(action);
        baseAdapter.close();
    }


    private void loadActiveUsers(String action) {

        // The set is a field reused across intents, so it is emptied before each sync.
        contactNumList.clear();
        readContacts(contactNumList);

        // For a new-only sync, numbers already stored are removed, so only unseen contacts are
        // sent.
        if (action != null && ACTION_SYNC_NEW.equals(action)) {
            removeExistingContacts(baseAdapter.getAllNumbers(), contactNumList);
        }

        // No request is made when no numbers remain.
        if (contactNumList.size() != 0) {

            StringBuilder nums = new StringBuilder();
            for (String num : contactNumList) {
                nums.append(num + ",");
            }

            // Drops the trailing separator: {"a","b"} builds "a,b," and becomes "a,b".
            if (nums.length() != 0)
                nums.deleteCharAt(nums.length() - 1);

            processCheckUserListResponse(fetchAvailableUsers(nums.toString()), action);

        }
    }

    private void removeExistingContacts(ArrayList<String> existNumbers, HashSet<String> contactNumList) {
        for (String exists : existNumbers) {
            // When a stored number is found in the set, the same number with its first
            // mCountryCode.length() characters cut off is also removed. This covers the two forms
            // readContacts adds for one contact.
            if (contactNumList.remove(exists)) {
                if (exists.length() > mCountryCode.length())
                    contactNumList.remove(exists.substring(mCountryCode.length()));
            }


        }
    }

    private String fetchAvailableUsers(String nums) {

        String opcode;
        if ("290517".equals("0"))
            opcode = preferences.getString("opCode", "0");
        else
            opcode = "290517";

        // Builds the request body {"opcode": ..., "Number": "<comma list>"}. A JSON failure
        // returns the string "exception", which later fails JSON parsing and is caught there.
        JSONObject jsonParam = new JSONObject();

        // try catch to put values in json object
        try {
            jsonParam.put("opcode", opcode);
            jsonParam.put("Number", nums);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "exception";
        }

        String urlParameters = jsonParam.toString();

        HTTPOrHTTPSConnectAndStream json = new HTTPOrHTTPSConnectAndStream();
        return json.getJSONFeedByPostMethod("https://api.vendor.example/dialerOTP/CheckUserslist", urlParameters, "application/json");
    }


    public void readContacts(HashSet<String> contactNumList) {
        String numaddcountrycode, numdigitsonly;

        int clen = mCountryCode.length();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        // Reads only number and display name for every phone entry, sorted by upper-cased name.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");

        if (phones != null) {
            while (phones.moveToNext()) {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Raw numbers of six characters or fewer are skipped.
                if (number.length() > 6) {
                    numaddcountrycode = null;
                    // Strips non-digits, then leading zeros. Example with country code "12":
                    // "(055) 123-4567" becomes "551234567", which has no '+' and does not start
                    // with "12", so both "551234567" and "12551234567" are added.
                    numdigitsonly = number.replaceAll("[^\\d]", "").replaceAll("^[0]+", "");
                    if (number.charAt(0) != '+' && numdigitsonly.length() >= 7 && !mCountryCode.equals(numdigitsonly.substring(0, clen))) {
                        numaddcountrycode = mCountryCode + numdigitsonly;
                    }
                    if (numdigitsonly != null && numdigitsonly.length() > 0)
                        contactNumList.add(numdigitsonly);
                    if (numaddcountrycode != null)
                        contactNumList.add(numaddcountrycode);
                }
            }
            phones.close();

        }
    }

    private void processCheckUserListResponse(String result, final String action) {

        // null, "error" and "timeout" are treated as a failed request, and nothing is changed.
        if (result == null || result.equals("error")
                || result.equals("timeout")) {
            Log.i(THIS_FILE, "processCheckUserListResponse Exception received");
            return;
        }

        try {

            Log.i(THIS_FILE, "UserService processCheckUserListResponse result=" + result);
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.getString("status").equals("success")) {
                String[] availnums = jsonObject.getString("AvailableNumbers").split(",");

                Log.i(THIS_FILE, "availnums count=" + availnums.length);
                String available_nos = null, newjid = null;
                // Splitting an empty string yields one empty element, so that case becomes an
                // empty array.
                if (availnums.length == 1 && availnums[0].length() == 0)
                    availnums = new String[0];

                for (int i = 0; i < availnums.length; i++) {
                    Log.i(THIS_FILE, "availnums count came inside");
                    contactModel = new ContactModel();
                    available_nos = availnums[i];
                    newjid = available_nos + "@xmpp.vendor.example";

                    // The user's own number is never inserted as a chat head.
                    if (available_nos.equals(phoneNo)) {
                        continue;
                    }

                    contactModel.setChatHead(newjid);
                    // The looked-up name is only logged; the model stored holds only the chat
                    // head.
                    String name = getContactName(this, available_nos);
                    Log.i(THIS_FILE, "available_nos=" + available_nos + " name=" + name);
                    baseAdapter.chatHeadsInsertFirst(contactModel);
                }


                // Pruning runs only for non-null actions other than new-only. When there is no
                // intent action, the sync skips it.
                if (action != null && !ACTION_SYNC_NEW.equals(action))
                    removeNonExistContacts();


            }

        } catch (JSONException e1) {

            e1.printStackTrace();
        }
    }

    private void removeNonExistContacts() {
        ArrayList<String> allNonChatContacts = baseAdapter.getAllNonChatContacts();
        for (String exists : allNonChatContacts) {
            // A stored non-chat contact missing from the current address-book set is deleted.
            // remove also takes out matches, so the set is consumed here.
            if (!contactNumList.remove(exists)) {
                Log.d(THIS_FILE, "removeNonExistContacts =" + exists);
                baseAdapter.deleteChatContact(exists + "@xmpp.vendor.example");
            }

        }


    }

    /**
     * Looks up a display name through PhoneLookup and returns null when there is no cursor or no
     * match, or when anything throws. The cursor is closed by try-with-resources.
     */
    public String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        try (Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            return contactName;
        } catch (Throwable thr){}
        return null;
    }
}
