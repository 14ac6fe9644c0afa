/*
 * Handles an alarm SMS. It posts a high-importance notification with the message text and starts
 * the looping alarm tone through FireAlarmUtil. It opens DialogActivity with the SMS unless that
 * dialog is already in front. It also reads the device id from "(deviceId:alarmId)" in the text.
 */
package com.quavetra.xf_app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.model.Smsmessage;
import com.quavetra.xf_app.ui.dialog.DialogActivity;

/**
 * Turns an alarm SMS into a notification, the alarm sound and the alarm dialog.
 */
public class DealNotification {
    /**
     * All alarm notifications use this one channel; creating a channel whose id already exists
     * does not make a second one.
     */
    private static final String CHANNEL_ID = "XF_APP_ALARM";
    /**
     * Static, so it starts again at 1 in each new process.
     */
    private static int sNoticeId = 1;

    /**
     * Only the red alarm (红警告) SMS is an alarm.
     */
    public static boolean analysisSms(String content) {
        return content != null && content.contains("红警告");
    }

    public static void createNotificationChannel(Context context, Smsmessage sms) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(R.string.channel_name))
                .setContentText(sms.getContent())
                .setAutoCancel(true);
        // Channels exist only from Android O; on older versions the builder is used without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.channel_description));
            manager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }
        // Post-increment: the first alarm gets id 1, the next 2, so a new alarm does not replace
        // the notification before it.
        manager.notify(sNoticeId++, builder.build());
        FireAlarmUtil.playFireAlarm(context);
    }

    /**
     * Opens the alarm dialog with the bundle's "sms", unless the dialog is already in front.
     */
    public static void jumpAlarmDialog(Bundle data) {
        Context context = MyApplication.getContext();
        if (DialogActivity.isActivityForeground(context)) {
            return;
        }
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtras(data);
        // Needed because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The device id of "(deviceId:alarmId)" in the text, or null.
     */
    public static String keyDeviceIdSplit(String content) {
        // For "x(12:34)", start is 2 and end is 7, the substring is "12:34" and the result is
        // "12". With no "(" the start is 0, which returns null; a ")" before the "(" also returns
        // null; "(12)" gives "12".
        int start = content.indexOf("(") + 1;
        int end = content.indexOf(")");
        if (start <= 0 || end < start) {
            return null;
        }
        return content.substring(start, end).split(":")[0].trim();
    }
}
