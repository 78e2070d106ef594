/*
 * Looks phone numbers up in the system contacts provider and loads contact photos, through one
 * lazily created shared instance. findCallerInfo queries PhoneLookup for a number and fills a
 * CallerInfo with the name, the contact's content URI and the photo URI.
 * getContactDisplayNameByNumber returns just that name. getContactPhoto turns a contact URI, such
 * as the one findCallerInfo sets, into a Bitmap and falls back to a resource. Lookup and photo
 * failures are logged and give empty results instead of exceptions.
 */
package com.mimenia.aoneorange.utils.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.mimenia.aoneorange.models.CallerInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks numbers up in the phone's contacts.
 */
public class ContactsWrapper {
    private static final String THIS_FILE = "ContactsWrapper";
    private static ContactsWrapper instance;

    private ContactsWrapper() {
    }

    /**
     * It is synchronized so that two threads making the first call at the same time still share
     * one instance.
     */
    public static synchronized ContactsWrapper getInstance() {
        if (instance == null) {
            instance = new ContactsWrapper();
        }
        return instance;
    }

    /** The contact behind a number; never null, its fields stay null when nothing matches. */
    public CallerInfo findCallerInfo(Context ctxt, String number) {
        CallerInfo callerInfo = new CallerInfo();
        // A null or empty number skips the query and returns the CallerInfo with all fields null.
        if (TextUtils.isEmpty(number)) {
            return callerInfo;
        }
        // The number is URI-encoded so that characters such as '+', '#' or spaces stay inside the
        // path segment that PhoneLookup reads as the number.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor cursor = null;
        try {
            cursor = ctxt.getContentResolver().query(uri, projection, null, null, null);
            // When several contacts share the number, only the first returned row is used.
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                int photoIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI);
                // getColumnIndex gives -1 for a column the cursor lacks, so each field is read
                // only when its column is present.
                if (nameIndex >= 0) {
                    callerInfo.name = cursor.getString(nameIndex);
                }
                if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                    // The lookup row's _ID is appended to Contacts.CONTENT_URI; for example, id 42
                    // gives that URI with "/42", the form getContactPhoto accepts.
                    callerInfo.contactContentUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idIndex));
                }
                if (photoIndex >= 0 && !TextUtils.isEmpty(cursor.getString(photoIndex))) {
                    callerInfo.photoUri = Uri.parse(cursor.getString(photoIndex));
                }
            }
        } catch (Exception e) {
            // No access to the contacts, or no contacts provider.
            Log.w(THIS_FILE, "Contact lookup failed for " + number, e);
        } finally {
            // The cursor is closed on every path, including after a caught failure.
            if (cursor != null) {
                cursor.close();
            }
        }
        return callerInfo;
    }

    /** The contact's photo, else the default resource, else null. */
    public Bitmap getContactPhoto(Context ctxt, Uri contactUri, boolean hiRes, int defaultResource) {
        Bitmap img = null;
        if (contactUri != null) {
            InputStream s = null;
            try {
                // hiRes asks for the full-size display photo rather than the thumbnail. A null
                // stream means the contact has no photo, and img stays null.
                s = ContactsContract.Contacts.openContactPhotoInputStream(ctxt.getContentResolver(), contactUri, hiRes);
                if (s != null) {
                    img = BitmapFactory.decodeStream(s);
                }
            } catch (Exception e) {
                Log.w(THIS_FILE, "Cannot read the photo of " + contactUri, e);
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        // Nothing left to do with it.
                    }
                }
            }
        }
        // A defaultResource of 0 means no fallback, so the method can return null.
        if (img == null && defaultResource != 0) {
            img = BitmapFactory.decodeResource(ctxt.getResources(), defaultResource);
        }
        return img;
    }

    /** The name of the contact with this number, or null. */
    public String getContactDisplayNameByNumber(Context ctxt, String number) {
        return findCallerInfo(ctxt, number).name;
    }
}
