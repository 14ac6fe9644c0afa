/*
 * Shows an alarm message, passed as a serialized Smsmessage under the extra "sms", in a
 * dialog-sized activity with confirm and cancel buttons. Confirm resolves a device id, preferring
 * one parsed from the message text over the message's own id, and opens DeviceActivity for that
 * device. Cancel just closes. The FireAlarmUtil alarm sound is stopped on either button press, on
 * any MessageWrap posted to the default EventBus, and on destroy. Registration with EventBus in
 * onCreate is undone in onDestroy, so the two calls must stay paired.
 */
package com.quavetra.xf_app.ui.dialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.model.Smsmessage;
import com.quavetra.xf_app.ui.device_detail.DeviceActivity;
import com.quavetra.xf_app.util.DealNotification;
import com.quavetra.xf_app.util.FireAlarmUtil;
import com.quavetra.xf_app.util.MessageWrap;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogActivity extends Activity implements View.OnClickListener {
    private final String TAG = "DialogActivity";
    private TextView titleTv;
    private TextView contentTv;
    /**
     * Read once in onCreate and used again in jump as the fallback source of the device id.
     */
    private Smsmessage smsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
        setContentView(view);
        EventBus.getDefault().register(this);
        // The launching intent must carry extras holding the message under "sms".
        smsMessage = (Smsmessage) getIntent().getExtras().getSerializable("sms");
        initView(view);
        setData2View(smsMessage);
    }

    private void initView(View view) {
        titleTv = findViewById(R.id.tv_title);
        contentTv = findViewById(R.id.tv_content);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        //宽高根据屏幕大小的倍数计算
        int width = display.getWidth();
        int height = display.getHeight();
        // The root view is sized from the screen: on a 1080 by 1920 display this gives 864 by 1152
        // pixels.
        layoutParams.width = (int) (width * 0.8);
        layoutParams.height = (int) (height * 0.6);
    }

    private void setData2View(Smsmessage smsMessage) {
        String content = smsMessage.getContent();
        contentTv.setText(content);
    }

    private void jump() {
        String content = contentTv.getText().toString();
        long deviceId = 0L;
        try {
            deviceId = smsMessage != null ? smsMessage.getDeviceId() : 0L;
            // A non-empty number pulled from the displayed content replaces the message's own
            // device id.
            String deviceNumber = DealNotification.keyDeviceIdSplit(content);
            if (deviceNumber != null && !"".equals(deviceNumber)) {
                deviceId = Long.parseLong(deviceNumber);
            }
        }catch (Exception e){
            Log.w(TAG, "设备ID错误："+deviceId);
        }
        // With no usable id the method returns without finishing, so the dialog stays open.
        if (deviceId == 0) return;
        Device device = MyApplication.getDeviceById(deviceId);
        if (device == null) {
            // An unknown device closes the dialog after the toast instead of opening the detail
            // screen.
            Toast.makeText(this, "无此设备", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent intent = new Intent(MyApplication.getContext(), DeviceActivity.class);
        intent.putExtra("device", device);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so either button silences the alarm.
        FireAlarmUtil.stopPlayFireAlarm();
        switch (v.getId()) {
            case R.id.tv_sure:
                jump();
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    /**
     * Any MessageWrap event silences the alarm on the main thread, whatever it carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageWrap msgWrap) {
        FireAlarmUtil.stopPlayFireAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FireAlarmUtil.stopPlayFireAlarm();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 判断当前activity是否前台的方法
     */
    public static boolean isActivityForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested; the result is true only when that task's top activity is
        // this dialog class.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (DialogActivity.class.getName().equals(topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
