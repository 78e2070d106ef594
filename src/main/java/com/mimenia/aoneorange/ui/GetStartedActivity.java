/*
 * Shows a start screen whose button leads to the distribution's setup wizard in SettingActivity,
 * but only once contacts, phone-call and external-storage permissions are held. On API 23 and up,
 * getStarted asks checkAppPermissions, which requests any missing permissions and returns false;
 * the answer then arrives in onRequestPermissionsResult, which opens the wizard, shows a toast, or
 * sends the user to GrantAccessActivity. A daemon Timer and the volatile mInvokeSettings flag are
 * shared between the timer thread and the UI thread. Together they tell a result that came after a
 * real prompt from one that came back at once.
 */
package com.mimenia.aoneorange.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.util.GrantAccessActivity;
import com.mimenia.aoneorange.utils.CustomDistribution;
import com.mimenia.aoneorange.wizards.WizardUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GetStartedActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Button mbtnGetStarted;
    private SharedPreferences preferences;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches it through the
     * literal case 1, so the two must stay equal.
     */
    private int GET_STARTED_ALLOW_PERMISSIONS = 1;
    private String TAG = "GetStartedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        mbtnGetStarted = (Button)findViewById(R.id.btnGetStarted);

        mbtnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStarted();
            }
        });
    }


    /**
     * When checkAppPermissions returns false, the wizard is opened later from
     * onRequestPermissionsResult instead. finish() removes this screen so that back does not
     * return to it.
     */
    public void getStarted(){
        if(checkAppPermissions()){
            WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
            Intent grantWizard = new Intent(this,SettingActivity.class);
            grantWizard.putExtra("wizard", distribWizard.id);
            startActivity(grantWizard);
            finish();
        }
    }

    /**
     * Returns true at once below API 23, where permissions are granted at install. Otherwise it
     * collects each of the three permissions not yet granted. If none is missing it returns true;
     * if any is missing it starts the request and returns false.
     */
    private boolean checkAppPermissions(){
        boolean havePerm = true;

        if (Build.VERSION.SDK_INT >= 23) {

            ArrayList<String> permissoinlist = new ArrayList<String>();



           if(ContextCompat.checkSelfPermission(GetStartedActivity.this,
                   Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                   || ContextCompat.checkSelfPermission(GetStartedActivity.this,
                   Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
                    permissoinlist.add(Manifest.permission.READ_CONTACTS);
            }

            if(ContextCompat.checkSelfPermission(GetStartedActivity.this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(GetStartedActivity.this,
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED){
                permissoinlist.add(Manifest.permission.CALL_PHONE);
            }

            if(ContextCompat.checkSelfPermission(GetStartedActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(GetStartedActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                permissoinlist.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }



            if(permissoinlist.size()!=0){
                // Copies the list into the array form that requestPermissions takes.
                String[] permlist = new String[permissoinlist.size()];
                int index = 0;
                for(String perm: permissoinlist){
                    permlist[index++] = perm;
                }

                // Set to true before each request so that a fresh 500 ms window starts; the timer
                // task clears it.
                mInvokeSettings = true;

                // A result arriving before the timer fires means the system denied without asking
                timerTask = new goToSettingsForPerm();
                // Daemon timer, so it does not keep the process alive. The first run comes after
                // 500 ms, and the task cancels the timer on that run, so the fixed rate never
                // repeats.
                timer = new Timer(true);
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, GET_STARTED_ALLOW_PERMISSIONS);
                havePerm = false;
            }
        }
        return havePerm;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If mInvokeSettings is still true, the result came within about 500 ms of the
                // request. That is read as the system answering without showing a prompt, so
                // control skips the break and reaches invokeSettings. Otherwise the first
                // non-granted entry shows one toast and stops the loop.
                if(!mInvokeSettings) {
                    boolean areAllAccessGranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            areAllAccessGranted = false;
                            Toast.makeText(this,"Please allow permissions to function consistently!",Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }

                    if(areAllAccessGranted){
                        WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
                        Intent grantWizard = new Intent(this,SettingActivity.class);
                        grantWizard.putExtra("wizard", distribWizard.id);
                        startActivity(grantWizard);
                        finish();

                    }
                    break;
                }
                invokeSettings();
            }

        }
    }

    /**
     * Opens GrantAccessActivity with the get-started marker; this activity is not finished, so it
     * stays under the new screen.
     */
    public void invokeSettings(){
        Intent grantAccess = new Intent(GetStartedActivity.this,GrantAccessActivity.class);
        grantAccess.putExtra("permission",GrantAccessActivity.PERMISSION_GET_STARTED);
        startActivity(grantAccess);
    }

    private Timer timer;
    private TimerTask timerTask;
    private volatile boolean mInvokeSettings = true;
    /**
     * Runs once on the timer thread, marking that the request window has passed. mInvokeSettings
     * is volatile so the UI thread sees the change.
     */
    private class goToSettingsForPerm extends java.util.TimerTask{
        @Override
        public void run() {

            mInvokeSettings = false;

            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every one below it with the same affinity in the
        // task; before API 16 only this one closes.
        if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity(); // api 16 func
        } else {
            finish();
        }
    }

}
