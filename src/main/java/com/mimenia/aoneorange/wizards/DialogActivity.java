package com.mimenia.aoneorange.wizards;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mimenia.aoneorange.R;

/**
 * Opened by FirebaseReceiver on a "Multiple Registration" push: tells the user that the account
 * was signed in on another phone. OK closes it.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        setTitle(R.string.onb_multiple_registration_title);

        findViewById(R.id.BTNDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
