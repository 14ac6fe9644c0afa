/*
 * Receives the SMS_RECEIVED broadcast, joins all parts of the message in intent order and passes
 * the result to the one listener as an Smsmessage. The sender comes from the first part.
 */
package com.quavetra.xf_app.ui.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.quavetra.xf_app.model.Smsmessage;

/**
 * Receives SMS_RECEIVED and hands the message, its parts joined, to the listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface MessageListener {
        void onReceived(Smsmessage message);
    }

    private MessageListener mListener;

    public void setOnReceivedMessageListener(MessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Nothing is passed on when no listener is set or the intent holds no parts.
        if (mListener == null || parts == null || parts.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            // Two parts "ab" and "cd" give the body "abcd".
            body.append(part.getMessageBody());
        }
        mListener.onReceived(new Smsmessage(parts[0].getOriginatingAddress(), body.toString()));
    }
}
