/*
 * Lists phone numbers from the system contacts provider, one row per number, and opens
 * DialPadActivity with the tapped number in the "num" extra. Contacts load in onCreate when
 * READ_CONTACTS is already granted, otherwise after the permission dialog returns a grant; a
 * denial leaves the list empty. mContactsList is the list instance the adapter was built with, so
 * loadContacts refills it in place and then notifies the adapter. The bottom bar leads to history
 * and profile.
 */
package com.mimenia.aoneorange.ui.contacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.PhoneBookAdapter;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.dialpad.DialPadActivity;
import com.mimenia.aoneorange.ui.wallet.MyProfileActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contacts: the phone's contacts that have numbers; a tap opens the dial pad with the number.
 */
public class PhoneBookActivity extends AppCompatActivity
        implements PhoneBookAdapter.PhoneClickEvents, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * One phone row; after loadContacts both fields are set, with the name falling back to the
     * number.
     */
    public static class AContact {
        public String mName, mNumber;
    }

    /**
     * Request code that onRequestPermissionsResult matches before loading.
     */
    private static final int READ_CONTACTS_PERMISSION = 1;

    /**
     * The same instance the adapter holds; it must be cleared and refilled, never replaced.
     */
    private ArrayList<AContact> mContactsList = new ArrayList<>();
    private PhoneBookAdapter mAdapter;
    private BottomNavigationView mBottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RVPhoneBook);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter casts this context to PhoneClickEvents.
        mAdapter = new PhoneBookAdapter(this, mContactsList);
        recyclerView.setAdapter(mAdapter);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setSelectedItemId(R.id.BNContacts);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The answer comes back asynchronously in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the contacts tab highlighted when returning from another screen.
        mBottomNavigationView.setSelectedItemId(R.id.BNContacts);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is asked for, so the first result decides; a cancelled dialog gives
        // no results and loads nothing.
        if (requestCode == READ_CONTACTS_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    /**
     * Reads the phone's numbers with their contact names, sorted by name.
     */
    private void loadContacts() {
        mContactsList.clear();
        // Rows are phone numbers, so a contact with two numbers appears twice.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (phones != null) {
            int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (phones.moveToNext()) {
                String number = phones.getString(numberIndex);
                // Blank numbers are skipped, since there is nothing to dial.
                if (number == null || number.trim().length() == 0) {
                    continue;
                }
                AContact contact = new AContact();
                contact.mNumber = number;
                String name = phones.getString(nameIndex);
                // The fallback ensures the comparator below never sees a null name.
                contact.mName = (name != null && name.length() > 0) ? name : number;
                mContactsList.add(contact);
            }
            phones.close();
        }
        // Keep the name order also when the provider does not sort.
        Collections.sort(mContactsList, new Comparator<AContact>() {
            @Override
            public int compare(AContact a, AContact b) {
                // Case is ignored, so "alice" sorts before "Bob".
                return a.mName.compareToIgnoreCase(b.mName);
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleClick(View view, int position) {
        // Ignores positions outside the list.
        if (position < 0 || position >= mContactsList.size()) {
            return;
        }
        Intent intent = new Intent(this, DialPadActivity.class);
        intent.putExtra("num", mContactsList.get(position).mNumber);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // BNContacts is this screen, so it starts nothing.
        if (id == R.id.BNHistory) {
            startActivity(new Intent(this, RecentHistoryActivity.class));
        } else if (id == R.id.BNProfile) {
            startActivity(new Intent(this, MyProfileActivity.class));
        }
        return true;
    }
}
