/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceId of the Firebase host service.
 * A plain stand-in: the token is issued once per install (random) and kept in a
 * SharedPreferences file of the application.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static Context sContext;
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    /** Handed over by the Firebase services when they are created. */
    static synchronized void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static FirebaseInstanceId getInstance() {
        if (sContext == null) {
            throw new IllegalStateException("Firebase is not initialized in this process");
        }
        return sInstance;
    }

    /** The install's token; the first call issues it. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            return readOrIssueToken(sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }
    }

    private static String readOrIssueToken(SharedPreferences prefs) {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
