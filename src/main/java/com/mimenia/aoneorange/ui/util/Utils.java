package com.mimenia.aoneorange.ui.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private Context mContext;

    public Utils(Context context) {
        mContext = context;
    }

    /** Local date and time of a call, in the call log's "yyyy-MM-dd HH:mm:ss" form. */
    public static String GetCDRDateAndTime(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(new Date(millis));
    }
}
