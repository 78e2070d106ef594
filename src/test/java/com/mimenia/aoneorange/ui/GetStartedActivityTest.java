/*
 * Tests that click Get started and check which activity opens next: the login SettingActivity with
 * wizard BASIC, or GrantAccessActivity with permission extra 1. The first test grants all
 * permissions up front. The second feeds permission results through onRequestPermissionsResult,
 * once before a timer runs out and once after it.
 */
package com.mimenia.aoneorange.ui;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.util.GrantAccessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Get started asks for the permissions, then opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class GetStartedActivityTest {

    /**
     * The order matters, because the request is compared with assertArrayEquals.
     */
    private static final String[] PERMS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        reset();
    }

    private GetStartedActivity clickGetStarted() {
        GetStartedActivity a = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        a.findViewById(R.id.btnGetStarted).performClick();
        return a;
    }

    private static void assertOpened(GetStartedActivity a, Class<?> type) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        if (type == SettingActivity.class) assertEquals("BASIC", next.getStringExtra("wizard"));
        else assertEquals(1, next.getIntExtra("permission", -1));
    }

    @Test
    public void grantedPermissionsOpenLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        GetStartedActivity a = clickGetStarted();
        assertOpened(a, SettingActivity.class);
        // Opening the login screen also finishes this activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionResults() throws InterruptedException {
        GetStartedActivity a = clickGetStarted();
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Clears the queue so the following checks only see activities started by the result calls
        // below.
        shadowOf(a).clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};
        // denied by the system without a dialog: the result comes before the timer
        a.onRequestPermissionsResult(1, PERMS, denied);
        assertOpened(a, GrantAccessActivity.class);
        // answered in the dialog after the timer: a denial toasts, a grant goes on
        Thread.sleep(700);
        a.onRequestPermissionsResult(1, PERMS, denied);
        assertEquals("Please allow permissions to function consistently!", ShadowToast.getTextOfLatestToast());
        // A denial after the timer shows the toast and opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A new int[3] holds zeros, and PERMISSION_GRANTED is 0, so this reports all three
        // permissions granted.
        a.onRequestPermissionsResult(1, PERMS, new int[3]);
        assertOpened(a, SettingActivity.class);
    }
}
