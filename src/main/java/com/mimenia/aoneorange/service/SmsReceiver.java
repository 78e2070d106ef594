package com.mimenia.aoneorange.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS (android.provider.Telephony.SMS_RECEIVED) and passes the message text to
 * the OTP screen as the broadcast "SmsMessage.intent.MAIN" with the extra "get_msg".
 */
public class SmsReceiver extends BroadcastReceiver {

    public static final String ACTION_SMS_TEXT = "SmsMessage.intent.MAIN";
    public static final String EXTRA_MESSAGE = "get_msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
            return;

        SmsMessage[] messages;
        try {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (messages == null)
            return;

        // A long SMS arrives in parts; their bodies are joined in order.
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null)
                text.append(message.getMessageBody());
        }
        if (text.length() == 0)
            return;

        // Kept inside the app: only its own receivers get the text.
        Intent smsText = new Intent(ACTION_SMS_TEXT);
        smsText.setPackage(context.getPackageName());
        smsText.putExtra(EXTRA_MESSAGE, text.toString());
        context.sendBroadcast(smsText);
    }
}
