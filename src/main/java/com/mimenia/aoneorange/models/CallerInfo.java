package com.mimenia.aoneorange.models;

import android.net.Uri;

/**
 * What the phone's contacts know about one number. Every field stays null when the number has
 * no contact.
 */
public class CallerInfo {
    public String name;
    public Uri photoUri;
    public Uri contactContentUri;
}
