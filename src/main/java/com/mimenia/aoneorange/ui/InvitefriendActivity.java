/*
 * Opens the system share chooser with the invite subject and text, then closes itself.
 */
package com.mimenia.aoneorange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mimenia.aoneorange.R;

/**
 * Shares the invite text through the system chooser and closes.
 */
public class InvitefriendActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a re-created instance with saved state does not open the
        // chooser again.
        if (savedInstanceState == null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.onb_invite_subject));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.onb_invite_text));
            startActivity(Intent.createChooser(share, getString(R.string.onb_invite_chooser)));
        }
        // Finishes in every case; the chooser keeps running on its own.
        finish();
    }
}
