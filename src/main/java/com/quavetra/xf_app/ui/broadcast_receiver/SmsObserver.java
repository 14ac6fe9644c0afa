package com.quavetra.xf_app.ui.broadcast_receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quavetra.xf_app.model.Smsmessage;

/**
 * Watches the SMS store; on a change it hands the newest received message to the handler as
 * what 1 with the Smsmessage under "sms".
 */
public class SmsObserver extends ContentObserver {
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private final Context mContext;
    private final Handler mHandler;

    public SmsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor;
        try {
            cursor = mContext.getContentResolver().query(SMS_INBOX,
                    new String[]{"address", "body"}, null, null, "date desc");
        } catch (SecurityException e) {
            // READ_SMS refused: only logged, as SmsService does with the watch, and the app runs on.
            e.printStackTrace();
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                Bundle data = new Bundle();
                data.putSerializable("sms", new Smsmessage(cursor.getString(0), cursor.getString(1)));
                Message msg = mHandler.obtainMessage(1);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        } finally {
            cursor.close();
        }
    }
}
