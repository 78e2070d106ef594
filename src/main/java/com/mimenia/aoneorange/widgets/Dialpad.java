/*
 * Inflates the twelve-key dial pad into this vertical LinearLayout and makes itself the click
 * listener of every key. A click is matched against KEY_IDS, and the key code and DTMF tone at the
 * same index go to the one registered OnDialKeyListener. While no listener is set, clicks have no
 * effect.
 */
package com.mimenia.aoneorange.widgets;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mimenia.aoneorange.R;

/**
 * The twelve dial pad keys (res/layout/dialpad.xml); a key click reports its key code and
 * DTMF tone to the OnDialKeyListener.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    /**
     * onTrigger receives a KeyEvent key code and a ToneGenerator DTMF tone for the pressed key;
     * for example, the star key gives KEYCODE_STAR with TONE_DTMF_S.
     */
    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    // Key ids, key codes and tones share one index order.
    private static final int[] KEY_IDS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9,
            R.id.buttonstar, R.id.buttonpound};
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND};
    private static final int[] DIAL_TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};

    private OnDialKeyListener mOnDialKeyListener;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the layout's keys children of this pad, which lets the
        // findViewById loop below reach them. Every id in KEY_IDS must exist in the layout, or
        // setOnClickListener is called on null.
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
        for (int id : KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mOnDialKeyListener = listener;
    }

    @Override
    public void onClick(View v) {
        // This is a linear search over twelve ids. For example, a click on R.id.button7 stops at
        // index 7 and reports KEYCODE_7 with TONE_DTMF_7; an id not in the table reports nothing.
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (v.getId() == KEY_IDS[i]) {
                if (mOnDialKeyListener != null) {
                    mOnDialKeyListener.onTrigger(KEY_CODES[i], DIAL_TONES[i]);
                }
                return;
            }
        }
    }
}
