/*
 * Shows the profile screen: a three-entry menu list plus a bottom navigation bar that opens the
 * call history or contacts screens. Menu taps are routed by the row's label text. The feedback
 * entry opens an email chooser; its recipient comes from the "supportemail" preference, its
 * subject holds the app label and SipManager.USERNAME, and its body holds the device name and
 * Android release.
 */
package com.mimenia.aoneorange.ui.wallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.SipManager;
import com.mimenia.aoneorange.ui.InvitefriendActivity;
import com.mimenia.aoneorange.ui.SettingActivity;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.contacts.PhoneBookActivity;
import com.mimenia.aoneorange.ui.recharge.PlanOffersActivity;
import com.mimenia.aoneorange.utils.CustomDistribution;

import java.util.ArrayList;
import java.util.HashMap;

public class MyProfileActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener
        , BottomNavigationView.OnNavigationItemSelectedListener {

    ArrayList<HashMap<String, String>> mList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    String user;
    private ListView mProfileList;

    BottomNavigationView mBottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        sharedPreferences = getSharedPreferences("MyPrefs",
                MODE_PRIVATE);
        mProfileList = (ListView) findViewById(R.id.ProfileList);
        mBottomNavigationView = (BottomNavigationView) findViewById((R.id.bottom_navigation));
        // Selecting the profile item before the listener is attached gives no navigation callback
        // for this first selection.
        mBottomNavigationView.setSelectedItemId(R.id.BNProfile);

        mBottomNavigationView.setSelected(true);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        user = sharedPreferences.getString("user", "");


        // names and icons are parallel arrays read by the same index. The loop runs over
        // names.length, so icons needs at least as many entries.
        String[] names = {"My Account"
                , "Invite Friends"
                , "Feedback"
        };

        int[] icons = {R.drawable.ic_menu_profile
                ,R.drawable.ic_menu_share
                , R.drawable.ic_menu_feedback};

        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("names", names[i]);
            // The drawable id is stored as text. SimpleAdapter binds a string to an ImageView by
            // parsing it back into a resource id.
            hashMap.put("icon", Integer.toString(icons[i]));
            mList.add(hashMap);
        }

        String[] title = {"names", "icon"};
        // Keys in title map in order to the view ids: "names" goes to TVProfileTitle and "icon"
        // goes to IVProfileIcons.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, mList, R.layout.myprofile_row, title, new int[]{R.id.TVProfileTitle, R.id.IVProfileIcons});
        mProfileList.setAdapter(simpleAdapter);
        mProfileList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {

        // The listener is attached by now, so this call reaches onNavigationItemSelected with
        // BNProfile, which starts nothing.
        mBottomNavigationView.setSelectedItemId(R.id.BNProfile);

        super.onResume();

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so Back opens the call history screen and leaves this
        // activity on the back stack.
        Intent intent = new Intent(this, RecentHistoryActivity.class);

        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> hashMap = (HashMap<String, String>) parent.getItemAtPosition(position);
        String name = hashMap.get("names");

        // Routing compares the exact label text, so a label changed in names must also be changed
        // here.
        if (name.equals("My Account")) {

            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra("wizard",
                    CustomDistribution.getCustomDistributionWizard().id);
            startActivity(intent);
        }

        else if (name.equals("My Wallet")) {
            Intent intent = new Intent(getApplicationContext(), WalletActivity.class);
            startActivity(intent);
        }

        else if (name.equals("Plans")) {
            Intent intent = new Intent(getApplicationContext(), PlanOffersActivity.class);
            startActivity(intent);
        }

        else if(name.equals("Invite Friends")){
            Intent intent = new Intent(getApplicationContext(), InvitefriendActivity.class);
            startActivity(intent);
        } else if(name.equals("Feedback")){
            sendFeedBack();
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.BNHistory) {
            Intent intent = new Intent(getApplicationContext(), RecentHistoryActivity.class);
            startActivity(intent);

        }else if (id == R.id.BNContacts) {
            Intent intent = new Intent(getApplicationContext(), PhoneBookActivity.class);
            startActivity(intent);

        }
        // Returning true for every id keeps the tapped item shown as selected, including
        // BNProfile, which starts nothing.
        return true;
    }



    public void sendFeedBack () {
        String feedbackmail = sharedPreferences.getString("supportemail",
                "dialer@support.example");

        boolean cc = true;

        if (feedbackmail.contains(",!dialer@support.example")) {
            cc = false;
            feedbackmail = feedbackmail.split(",!")[0];
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", feedbackmail, null));

        // Otherwise the default support address is copied in, unless the recipient already
        // contains it.
        if (cc && (feedbackmail.contains("dialer@support.example") == false)) {
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{
                    "dialer@support.example"
            });
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getEmailSubject());

        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // A null title gives the chooser the platform's default heading.
        this.startActivity(Intent.createChooser(emailIntent, null));

    }


    public String getEmailSubject () {
        // Gives, for example, "[My App] 1.0 (" + SipManager.USERNAME + ")" when the app label is
        // "My App".
        return "["
                + getApplicationInfo().loadLabel(getPackageManager())
                + "] 1.0 (" + SipManager.USERNAME + ")";
    }


    public String getEmailBody () {
        return "\n\n\n\n\n\n Regards\n\n\n\n" + "*Please keep below*"

                + "\n-------------------------------------" + "\n"
                + "My Device = " + getDeviceName() + "\n" + "Android Version = "
                + Build.VERSION.RELEASE

                + "\n-------------------------------------";
    }


    public String getDeviceName () {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "Maker" with model "Maker Z1" gives "MAKER
        // Z1"; with model "Z1" it gives "MAKER Z1" too, by joining the two with a space.
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }
}
