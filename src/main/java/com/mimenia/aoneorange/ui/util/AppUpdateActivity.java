/*
 * A two-button prompt wired up entirely in onCreate. Neither button stores the user's choice
 * anywhere.
 */
package com.mimenia.aoneorange.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mimenia.aoneorange.R;

/**
 * Opened by SplashScreen when the settings offer a newer dialer version. Update opens the store
 * page, Later closes this screen.
 */
public class AppUpdateActivity extends AppCompatActivity {

    /**
     * The store listing for this package id.
     */
    static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.mimenia.aoneorange";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        findViewById(R.id.BTNAppUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view intent goes to whatever app handles this address. This screen is not
                // finished, so it is still there when the user comes back.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
            }
        });

        findViewById(R.id.BTNAppUpdateLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only closes this screen and records nothing.
                finish();
            }
        });
    }
}
