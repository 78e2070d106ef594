/*
 * Robolectric tests cover the phone-book screen. setUp adds two contacts. The first test grants
 * READ_CONTACTS before opening and checks the name order, how the initials icon is drawn, the
 * dial-pad intent from a tapped number and the bottom navigation. The second opens without the
 * permission, checks the empty list and the request, then grants it and calls
 * onRequestPermissionsResult to see the list fill.
 */
package com.mimenia.aoneorange.ui.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;
import com.mimenia.aoneorange.ui.dialpad.DialPadActivity;
import com.mimenia.aoneorange.ui.wallet.MyProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The phone's contacts through PhoneBookAdapter; a tap opens the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookActivityTest {

    @Before
    public void setUp() {
        reset();
        contacts("Zoe Smith", "+44 7700 900123", "Asha Rao", "919812345678");
    }

    private static PhoneBookActivity open() {
        return Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
    }

    @Test
    public void listsContactsByNameDialsTheTappedOneAndNavigates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        PhoneBookActivity a = open();
        RecyclerView rv = a.findViewById(R.id.RVPhoneBook);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Asha Rao comes first although Zoe Smith was added first, so the list is ordered by name.
        assertEquals("Asha Rao", ((TextView) rv.getChildAt(0).findViewById(R.id.tvname)).getText().toString());
        // The row's tint colours the circle; the initials are drawn white, untinted.
        Paint[] text = new Paint[1];
        ((ImageView) rv.getChildAt(1).findViewById(R.id.imageViewIcon)).getDrawable().draw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text[0] = paint;
            }
        });
        assertEquals(Color.WHITE, text[0].getColor());
        assertNull(text[0].getColorFilter());
        rv.getChildAt(1).findViewById(R.id.TVNumber).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The number reaches the dial pad as stored, with its plus sign and spaces.
        assertEquals(DialPadActivity.class.getName() + "+44 7700 900123", dial.getComponent().getClassName() + dial.getStringExtra("num"));
        a.findViewById(R.id.BNHistory).performClick();
        assertEquals(RecentHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.BNProfile).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForContactsAndListsThemOnceGranted() {
        contacts(" Zoe Smith", "+44 7700 900123", "", "919812345678");
        PhoneBookActivity a = open();
        RecyclerView rv = a.findViewById(R.id.RVPhoneBook);
        // Without the permission the list starts empty and the screen asks for READ_CONTACTS.
        assertEquals(0, rv.getAdapter().getItemCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS}, asked.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(READ_CONTACTS);
        // The callback is invoked by hand because the shadow only records the request; the grant
        // comes first so the reload can read the contacts.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, rv.getAdapter().getItemCount());
        // The adapter count is 2 at once, but the row views exist only after the layout that
        // later(100) lets run.
        later(100);
        assertEquals(2, rv.getChildCount());
    }
}
