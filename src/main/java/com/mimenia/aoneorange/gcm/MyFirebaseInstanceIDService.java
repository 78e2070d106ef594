/*
 * Keeps the server's copy of this device's Firebase token current. On each refresh it compares the
 * new token with the one stored under "reg_id". When they differ and a user is saved, it uploads
 * token, device ID and user in the background, and it stores the token only if that request
 * succeeds. Otherwise it stores the token and device ID at once, with no upload.
 */
package com.mimenia.aoneorange.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    String deviceidjp;
    SharedPreferences sharedPreferences;
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Kept in a field because sendToServer and its callback also read it.
        deviceidjp = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String mUser = sharedPreferences.getString("user", "");

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        String old_regId = sharedPreferences.getString("reg_id", "");

        // The else branch covers both an unchanged token and a missing user; in either case the
        // token is saved locally without contacting the server.
        if(!refreshedToken.equals(old_regId) && mUser.length()>0) {
        	
        		sendToServer(mUser, refreshedToken);

        }else{
        	  SharedPreferences.Editor editor = sharedPreferences.edit();
              editor.putString("reg_id", refreshedToken);
              editor.putString("build_id", deviceidjp);
              editor.commit();
        }
    }

    private void sendToServer(String user, String deviceToken){
        // Each value is URL-encoded before it is placed in the query, so characters such as '&' in
        // a token cannot split the parameters.
        String final_INSERT_URL = "http://push.example/AonePushnotification/MultipleUserInsertion?deviCeType=ANDROID&deviceToken=$DEVICE_TOKEN$&deviceID=$DEVICE_ID$&subscriberId=$USER$&opcode=$OPCODE$".replace("$DEVICE_TOKEN$",encodeQueryValue(deviceToken))
                .replace("$DEVICE_ID$",encodeQueryValue(deviceidjp))
                .replace("$USER$",encodeQueryValue(user))
                .replace("$OPCODE$","290517");
        new ReadJSONFeedTasks() {
            @Override
            protected void onPostExecute(String result) {
                // stored as registered only when the upload got through, so the next refresh sends a failed one again
                if (!result.equals("error") && !result.equals("timeout")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("reg_id", deviceToken);
                    editor.putString("build_id", deviceidjp);
                    editor.commit();
                }
            }
        }.execute(final_INSERT_URL);

    }

    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
public class ReadJSONFeedTasks extends AsyncTask<String, Void, String> {

    @Override
    public String doInBackground(String... urls) {
        // Runs the GET off the main thread, and onPostExecute in sendToServer receives its result
        // string.
        return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
    }
}

}
