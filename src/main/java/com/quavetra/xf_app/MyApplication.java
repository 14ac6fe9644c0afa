/*
 * Holds state shared by the whole app in static fields: the application context, the login bean
 * and the logged-in flag, the department list, the device list, the alarm events, the chosen
 * department, the sort choice, the device observable and the live main screen. onCreate stores the
 * context, calls MyHttp.config and hands a new LoginBean to LoginUtil.checkLogined before any
 * activity starts. Static helpers show toasts, open the login screen in a new task, open device
 * details by object or by id, and count unread events for the events tab.
 */
package com.quavetra.xf_app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.heqing.treeviewtest.bean.my_tree_view.Dept;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.device_detail.DeviceActivity;
import com.quavetra.xf_app.ui.events.AlarmEvent;
import com.quavetra.xf_app.ui.home.DeviceObserverable;
import com.quavetra.xf_app.ui.login.LoginActivity;
import com.quavetra.xf_app.ui.login.LoginBean;
import com.quavetra.xf_app.ui.login.LoginUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's context, its login and the data that its screens share.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate; the toast helpers and openLoginActivity use it, so they work only after
     * onCreate has run.
     */
    private static Context context;
    private static LoginBean loginBean;
    private static boolean logined = false;
    private static List<Dept> dptList = new ArrayList<>();
    private static List<Device> deviceList = new ArrayList<>();
    /**
     * Filled in place by EventsFragment and never replaced.
     */
    private static final List<AlarmEvent> events = new ArrayList<>();
    /**
     * Set by MainActivity.onCreate and cleared by its onDestroy; null while no main screen exists.
     */
    static MainActivity g_mainActivity;

    /**
     * The chosen department code; empty means the login user's department.
     */
    public static String mCurrDptCode = "";
    /**
     * Starts at 0; nothing in this class reads it.
     */
    public static int mSortChoice = 0;
    /**
     * MainActivity subscribes to it, so each notification reloads the events.
     */
    public static DeviceObserverable mDeviceObservable = new DeviceObserverable();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        MyHttp.config();
        // The boolean that checkLogined returns is not used here.
        LoginUtil.checkLogined(new LoginBean());
    }

    public static Context getContext() {
        return context;
    }

    public static void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static LoginBean getLoginBean() {
        return loginBean;
    }

    public static void setLoginBean(LoginBean bean) {
        loginBean = bean;
    }

    public static boolean isLogined() {
        return logined;
    }

    public static void setLogined(boolean isLogined) {
        logined = isLogined;
    }

    public static void logout() {
        LoginUtil.clearLoginInfo();
        setLogined(false);
        // The next login starts from its own department and no events, as a fresh start does.
        mCurrDptCode = "";
        events.clear();
    }

    public static void openLoginActivity() {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK removes
        // the screens that are already open, so Back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void showDeviceDetail(Activity activity, Device device) {
        Intent intent = new Intent(activity, DeviceActivity.class);
        // The device is sent as an intent extra, so DeviceActivity gets its own copy, not this
        // object.
        intent.putExtra("device", device);
        activity.startActivity(intent);
    }

    public static void showDeviceDetail(Activity activity, long deviceId) {
        // Returns null both for an unknown id and for an empty list; either case shows a toast and
        // nothing opens.
        Device device = getDeviceById(deviceId);
        if (device == null) {
            showToast("无此设备");
        } else {
            showDeviceDetail(activity, device);
        }
    }

    public static List<Dept> getDptList() {
        return dptList;
    }

    public static void setDptList(List<Dept> list) {
        // null is replaced by an empty list, so getDptList never returns null.
        dptList = list == null ? new ArrayList<Dept>() : list;
    }

    public static void setDeviceList(List<Device> list) {
        // The list is stored as given; unlike setDptList, null is not replaced.
        deviceList = list;
    }

    public static Device getDeviceById(long deviceId) {
        // Linear search; when two devices share an id, the earlier one is returned.
        for (Device device : deviceList) {
            if (device.getId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    public static List<AlarmEvent> getEvents() {
        return events;
    }

    /**
     * For 5 events with 2 of them read, the count is 3 and the tab shows "(3)". A null activity
     * does nothing.
     */
    public static void show_unread_count(MainActivity activity) {
        if (activity == null) {
            return;
        }
        int count = 0;
        for (AlarmEvent event : events) {
            if (!event.isRead()) {
                count++;
            }
        }
        activity.showUnreadCount(count);
    }

    public static MainActivity getG_mainActivity() {
        return g_mainActivity;
    }

    /**
     * New alarms came in: the main screen reloads the event list.
     */
    public static void set_events_changed(boolean changed) {
        // Only a true flag with a live main screen leads to a reload; otherwise the call has no
        // effect.
        if (changed && g_mainActivity != null) {
            g_mainActivity.reloadEvents();
        }
    }
}
