/*
 * Runs as a foreground service that watches the SMS content provider and turns alarm texts into
 * notifications. onCreate posts the persistent notification and registers an SmsObserver that
 * hands messages to mHandler, and onDestroy undoes both. While the user is logged in, mHandler
 * keeps texts accepted by DealNotification.analysisSms and parses device and alarm ids from the
 * parentheses. It raises a notification and an alarm dialog for alarm ids not yet shown. start
 * launches the service, and isServiceRunning checks whether it is up.
 */
package com.quavetra.xf_app.ui.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quavetra.xf_app.MainActivity;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.data.DBManagerEventsLog;
import com.quavetra.xf_app.model.Smsmessage;
import com.quavetra.xf_app.ui.broadcast_receiver.SmsObserver;
import com.quavetra.xf_app.ui.broadcast_receiver.SmsReceiver;
import com.quavetra.xf_app.ui.login.MyUtil;
import com.quavetra.xf_app.util.DealNotification;

import java.util.List;

public class SmsService extends Service {
    private static final String TAG = "SmsService";

    String chenal_id = "XF_APP_SERVICE";
    public static final int NOTICE_ID_SERVICE = 20200115;
    public static Uri SMS_INBOX = Uri.parse("content://sms");
    SmsObserver smsObserver;

    /**
     * From Android O a start from the background needs startForegroundService, which obliges the
     * service to call startForeground soon after; onCreate does that through
     * createNotificationChannel.
     */
    public static void start() {
        final Intent intent = new Intent(MyApplication.getContext(), SmsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MyApplication.getContext().startForegroundService(intent);
        else
            MyApplication.getContext().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SmsService---->onCreate被调用，启动前台service");
        createNotificationChannel();
        smsObserver();
    }

    /**
     * stopForeground(int) exists from API 24 (N); STOP_FOREGROUND_REMOVE also removes the
     * notification.
     */
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(STOP_FOREGROUND_REMOVE);//去除前台

        // Unregistering stops the observer from posting to mHandler after the service is gone.
        closeObserver();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);

        // 用于点击图标进入主程序
        Intent notificationIntent = new Intent(this,MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The intent uses ACTION_MAIN with the launcher category, so tapping the notification
        // opens MainActivity the way the launcher icon does; FLAG_UPDATE_CURRENT refreshes the
        // extras of any matching PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O every notification needs a registered channel, and chenal_id ties
            // this one to it.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chenal_id, name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this)
                    .setContentIntent(intent)
                    .setContentTitle(getString(R.string.channel_name))
                    .setContentText(getString(R.string.channel_description))
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setChannelId(chenal_id)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification.Builder bl = new Notification.Builder(this);
            bl.setContentIntent(intent);
            bl.setSmallIcon(R.drawable.ic_launcher_foreground);
            bl.setContentTitle(getString(R.string.channel_name));
            bl.setContentText(getString(R.string.channel_description));
            notification = bl.build();
        } else {
            notification = new Notification();
            notification.contentIntent = intent;
        }
        // 启动前台service
        startForeground(NOTICE_ID_SERVICE, notification);
    }

    private void smsObserver() {
        try {
            smsObserver = new SmsObserver(MyApplication.getContext(), mHandler);
            getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeObserver() {
        try {
            getContentResolver().unregisterContentObserver(smsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for a system-created service is the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Until MyApplication is marked logged in, for example by LoginUtil.checkLogined,
                // every message is dropped.
                if (!MyApplication.isLogined()) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        Bundle data = msg.getData();
                        // A message with what = 1 must carry the Smsmessage as a Serializable
                        // under "sms", the format smsReceiver builds.
                        Smsmessage sms = (Smsmessage) data.getSerializable("sms");
                        if (sms == null) {
                            Log.w(TAG, "消息未取到");
                            break;
                        }

                        String content = sms.getContent();
                        if (DealNotification.analysisSms(content)) {// 提取 红警告这个符合的短信
                            // For "...(12:34)...", ip1 lands just after "(" and ip2 on ")", so the
                            // substring is "12:34", giving device_id 12 and alarm_id 34. With no
                            // "(", ip1 is 0; "()" or a ")" before "(" makes ip2 <= ip1; both cases
                            // show the parse-error toast.
                            int ip1 = content.indexOf("(") + 1;
                            int ip2 = content.indexOf(")");
                            if (ip1 <= 0 || ip2 <= ip1) {//收到红警告，再解析不出来
                                MyApplication.showToast("短信解析出错");
                                return;
                            }

                            String str = content.substring(ip1, ip2);//设备id和报警id，比如：1:2  或 1
                            MyUtil.log.i("device_id:alarm_id: " + str);
                            String[] ids = str.split(":");

                            // "(5)" yields a single id and shows the second parse-error toast;
                            // segments after the first two are ignored.
                            if (ids.length < 2) {
                                MyApplication.showToast("短信解析出错2");
                                return;
                            }
                            // Non-numeric parts throw NumberFormatException, which the outer catch
                            // prints without notifying.
                            Long device_id = Long.valueOf(ids[0]),
                                    alarm_id = Long.valueOf(ids[1]);
                            MyUtil.log.i("device_id: " + device_id + ", alarm_id: " + alarm_id);
                            // Only alarm ids for which checkAlarmShown returns false trigger the
                            // notification, the alarm dialog built from the original bundle and
                            // the events-changed flag.
                            if (!DBManagerEventsLog.checkAlarmShown(alarm_id)) {
                                DealNotification.createNotificationChannel(SmsService.this, sms);
                                DealNotification.jumpAlarmDialog(data);
                                MyApplication.set_events_changed(true);//界面变化
                            } else
                                MyUtil.log.i("已经报警过了，不再报警, alarm_id: " + alarm_id);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private SmsReceiver smsReceiver;

    private void smsReceiver() {
        //start  ------------------接收短信-------------------------
        smsReceiver = new SmsReceiver();
        // Each received Smsmessage is wrapped in a what = 1 Message under the "sms" bundle key and
        // posted to mHandler.
        smsReceiver.setOnReceivedMessageListener(new SmsReceiver.MessageListener() {
            @Override
            public void onReceived(Smsmessage message) {
                Message smsmsg = new Message();
                smsmsg.what = 1;//收到短信
                Bundle data = new Bundle();
                data.putSerializable("sms", message);
                smsmsg.setData(data);
                mHandler.sendMessage(smsmsg);
            }
        });
        IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
        filter.setPriority(1000);//注册广播的优先级
        registerReceiver(smsReceiver, filter);
        //end--------------------接收短信-----------------------
    }


    private final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    /**
     * 判断某个服务是否正在运行的方法
     *
     * @param context
     * @return true代表正在运行，false代表服务没有正在运行
     */
    public static boolean isServiceRunning(Context context) {
        boolean serviceRunning = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 30 running services are listed, and from Android O the call returns only this
        // app's own services.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(30);
        if (services.size() <= 0) {
            return false;
        }
        for (int i = 0; i < services.size(); i++) {
            String className = services.get(i).service.getClassName();
            if (className.equals(SmsService.class.getName())) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }
}
