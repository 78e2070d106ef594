/*
 * Text field for the 4-digit code. Every constructor calls init, which sets a numeric input type
 * and a length filter, so typed or pasted text beyond PIN_LENGTH characters is cut off.
 */
package com.mimenia.aoneorange.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Entry field for the 4-digit OTP: digits only, at most 4 of them.
 */
public class PinEntryEditText extends AppCompatEditText {

    public static final int PIN_LENGTH = 4;

    public PinEntryEditText(Context context) {
        super(context);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces the whole filter array, including any filter set from XML
        // attributes, so only this length limit remains.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
    }
}
