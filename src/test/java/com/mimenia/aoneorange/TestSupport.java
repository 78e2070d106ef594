/*
 * Helpers shared by the Robolectric tests. reset restarts StubServer with reloaded data and clears
 * static singleton fields by reflection, so one test's state does not reach the next. loggedIn
 * writes the login preferences using values from StubServer's settings. waitFor and later drive
 * the main looper. contacts registers a ContentProvider under the contacts authority that answers
 * queries from name and number pairs.
 */
package com.mimenia.aoneorange;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.ui.SipCallDelegate;
import com.mimenia.aoneorange.utils.CountryCodesList;

import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helpers: the stand-in servers, the app's static state, waiting, and the phone's contacts. */
public final class TestSupport {

    private TestSupport() { }

    /** Starts the stand-in servers with fresh data and forgets the app's singletons of the last test. */
    public static void reset() {
        StubServer.start();
        StubServer.reload();
        pjsua.destroy();
        // Nulling these static fields drops the instances that the previous test left in them.
        setStatic(SipCallDelegate.class, "sSipAppInstance", null);
        setStatic(CountryCodesList.class, "sInstance", null);
        setStatic(ChatDBAdapter.class, "connctdb", null);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** Stores a logged-in subscriber of the stand-in's data with the links the settings answer holds. */
    public static void loggedIn(String user, String pass, String phone) {
        // commit writes synchronously, so the values are stored before the test continues. The
        // link, domain and port values are copied from StubServer's settings so that they match
        // its data.
        prefs().edit().putString("user", user).putString("pass", pass).putString("phoneNo", phone)
                .putString("Balance", StubServer.settings().getProperty("B_link"))
                .putString("Cdr", StubServer.settings().getProperty("Cdr_link"))
                .putString("sipdomainip", StubServer.settings().getProperty("sipdomainip"))
                .putString("SipPort", StubServer.settings().getProperty("SipPort")).commit();
    }

    /** The next started service, skipping the bare SipService binds that an earlier test's SipCallDelegate timer may add. */
    public static Intent nextStartedService() {
        Intent i;
        do {
            // Skips started-service intents that have the SipService action and no extras, and
            // returns the first other intent, or null when none are left.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (i != null && i.getExtras() == null && "com.mimenia.aoneorange.service.SipService".equals(i.getAction()));
        return i;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time. Each round idles the looper, checks the
        // condition, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when the deadline passes; it fails the test.
        fail("condition not met in time");
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    public static void later(long millis) {
        // Unlike waitFor, this moves the looper's clock forward, so delayed posts such as a 300 ms
        // poll run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on that class itself, and passing null
            // as the target in set addresses a static field.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Supplies the phone's contacts the way the system's contacts provider does: "name", "number" pairs. */
    public static void contacts(String... nameNumber) {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // The provider is registered under ContactsContract.AUTHORITY so that the app's content
        // resolver queries reach it; the pairs are then stored in rows.
        Robolectric.buildContentProvider(Contacts.class).create(info).get().rows = nameNumber;
    }

    public static class Contacts extends android.content.ContentProvider {
        String[] rows = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
            // For a PhoneLookup query, the last path segment is the number. Both that number and
            // each stored number are reduced to digits before comparing.
            String wanted = lookup ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (int i = 0; i < rows.length; i += 2) {
                String digits = rows[i + 1].replaceAll("\\D", "");
                // A row matches when either digit string ends with the other. For example, a
                // stored "+1 555 0100" becomes 15550100 and matches a lookup of 5550100. Queries
                // other than lookups return every row.
                if (wanted == null || digits.endsWith(wanted) || wanted.endsWith(digits)) {
                    // Ids are 1-based pair positions: the first pair gets 1 and the second gets 2.
                    // There is no PHOTO_URI column, so ContactsWrapper finds a photo index of -1
                    // and leaves photoUri null.
                    c.addRow(new Object[]{i / 2 + 1, rows[i], rows[i + 1]});
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
