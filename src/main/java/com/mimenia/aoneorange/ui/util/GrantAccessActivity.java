/*
 * Picks one of three explanation texts from the "permission" extra and offers a button that sends
 * the user to this app's system settings page, where denied permissions can be allowed by hand.
 * The screen closes as soon as that page is opened.
 */
package com.mimenia.aoneorange.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mimenia.aoneorange.R;

/**
 * Shown after a permission was denied for good. The extra "permission" says what to allow:
 * 0 calls (default), 1 get started, 2 OTP SMS. The button opens the app's system settings page.
 */
public class GrantAccessActivity extends AppCompatActivity {

    /**
     * Values for the "permission" extra. Any value other than 1 or 2 shows the calls text.
     */
    public static final int PERMISSION_CALLS = 0;
    public static final int PERMISSION_GET_STARTED = 1;
    public static final int PERMISSION_OTP_SMS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_access);

        int info;
        // A missing extra falls back to PERMISSION_CALLS, and so does an unknown value, through
        // the default branch.
        switch (getIntent().getIntExtra("permission", PERMISSION_CALLS)) {
            case PERMISSION_GET_STARTED:
                info = R.string.onb_grant_access_get_started;
                break;
            case PERMISSION_OTP_SMS:
                info = R.string.onb_grant_access_otp_sms;
                break;
            default:
                info = R.string.onb_grant_access_calls;
                break;
        }
        ((TextView) findViewById(R.id.TVGrantAccessInfo)).setText(info);

        findViewById(R.id.BTNGrantAccessSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    private void openAppSettings() {
        // A "package:" URI naming this app makes the system open this app's own details page
        // rather than the general settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
        // Finished right after the settings page starts, so going back leads to the screen that
        // opened this one.
        finish();
    }
}
