/*
 * Holds one device's identity, department, SIM, contact, location and alarm flags, and turns them
 * into display text. getPropList builds label and value rows for the whole device. getTimeStr and
 * getNameAddr format single values. An AlarmType code maps to a flag through getAlarm and to a
 * drawable through getAlarmImage. copyFrom overwrites every field from another instance. The
 * JSONField annotation controls how fastjson reads and writes lastcomm.
 */
package com.quavetra.xf_app.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.ui.device_detail.StringPair;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device implements Serializable {
    /**
     * Text fields default to empty rather than null, so getPropList's equals call and its row
     * values work on a Device that was never filled.
     */
    private long id = 0;
    private String imei = "";
    private String name = "";
    private String desc = "";
    private String dptCode = "";
    private String dptName = "";
    private String smsReceiver = "";

    /**
     * Pattern fastjson uses to convert lastcomm between JSON text and Date.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date lastcomm = null;

    private String sim = "";
    private boolean onfire;
    private boolean offline;
    private boolean offseat;
    private boolean lowbatt;
    private boolean fault;
    /**
     * bound and receiveDisable are shown in getPropList, but hasAlarm does not count them.
     */
    private boolean bound;

    /**
     * lat and lng both equal to 0 mean no location, as tested by hasLatLng.
     */
    private double lat = 0;
    private double lng = 0;

    private boolean receiveDisable;

    /**
     * Three patterns used by getTimeStr: time only for today, month and day plus time for another
     * day this year, and the full date for another year; they use the default time zone.
     */
    private static SimpleDateFormat sdf_short = new SimpleDateFormat("M月d日 HH:mm");
    private static SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat sdf_long = new SimpleDateFormat("yyyy年M月d日 HH:mm");


    /**
     * Edit codes; m_keys maps each code to its row label from getPropList. EDIT_IMEI has no entry,
     * so the IMEI row never counts as editable.
     */
    public static final int EDIT_NAME = 1;
    public static final int EDIT_DESC = 2;
    public static final int EDIT_IMEI = 3;
    public static final int EDIT_SMS_RECEIVER = 4;
    public static final int EDIT_SIM = 5;

    public static Map<Integer, String> m_keys = new HashMap<Integer, String>() {{
        put(EDIT_NAME, "名称");
        put(EDIT_DESC, "详细信息");
        put(EDIT_SMS_RECEIVER, "报警通知人");
        put(EDIT_SIM, "SIM卡号");
    }};

    /**
     * Matches on the label, not the code: isEditable("名称") is true and isEditable("ID") is false,
     * so a row label from getPropList can be passed directly.
     */
    public static boolean isEditable(String key) {
        return m_keys.containsValue(key);
    }


    public Device() {

    }

    public Device(long id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    public Device(long id, String name, String desc, boolean onfire, boolean offline, boolean offseat, boolean lowbatt, boolean fault, Date lastcomm) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.onfire = onfire;
        this.offline = offline;
        this.offseat = offseat;
        this.lowbatt = lowbatt;
        this.fault = fault;
        this.lastcomm = lastcomm;
    }

    /**
     * True when any one of the five alarm flags is set.
     */
    public boolean hasAlarm() {
        return onfire || offline || offseat || lowbatt || fault;
    }

    public boolean isReceiveDisable() {
        return receiveDisable;
    }

    public void setReceiveDisable(boolean receiveDisable) {
        this.receiveDisable = receiveDisable;
    }

    /**
     * Rows come out in a fixed order, with ID first and the internal fault row last. The optional
     * third StringPair argument is true exactly for rows in an abnormal state: receiving disabled,
     * not bound, or an active alarm.
     */
    public List<StringPair> getPropList() {
        List<StringPair> list = new ArrayList<>();
        list.add(new StringPair("ID", id + ""));
        list.add(new StringPair("名称", name));
        // The department row is added only when the device's department code differs from the
        // logged-in user's, which reads the login bean's code.
        if (!getDptCode().equals(MyApplication.getLoginBean().getDptCode())) {
            list.add(new StringPair("子部门", getDptName()));
        }
        list.add(new StringPair("IMEI", imei));
        list.add(new StringPair("SIM卡号", sim));
        list.add(new StringPair("详细信息", desc));

        if (hasLatLng()) {
            // %f prints six decimals in the default locale; for example, 31.5 and 120.25 give
            // "31.500000, 120.250000".
            list.add(new StringPair("经纬度", String.format("%f, %f", lat, lng)));
        } else {
            list.add(new StringPair("经纬度", "未设置"));
        }
        list.add(new StringPair("报警通知人", smsReceiver));

        list.add(new StringPair("消息接收", receiveDisable ? "禁用" : "正常", receiveDisable));
        list.add(new StringPair("绑定状态", bound ? "正常" : "未绑定", !bound));
        list.add(new StringPair("最近通讯时间", getTimeStr()));

        list.add(new StringPair("火警", onfire ? "报警" : "正常", onfire));
        list.add(new StringPair("低电", lowbatt ? "低电" : "正常", lowbatt));
        list.add(new StringPair("底座", offseat ? "底座拆除" : "正常", offseat));

        list.add(new StringPair("在线状态", offline ? "离线" : "正常", offline));
        list.add(new StringPair("内部故障", fault ? "故障" : "正常", fault));

        return list;
    }

    /**
     * An unknown type, e.g. AlarmType.MAX (5), prints the stack trace of a new AlarmTypeException
     * and returns false instead of throwing.
     */
    public boolean getAlarm(int alarmType) {
        switch (alarmType) {
            case AlarmType.ALARM_FIRE:
                return onfire;

            case AlarmType.ALARM_OFF_SEAT:
                return offseat;

            case AlarmType.ALARM_OFF_LINE:
                return offline;

            case AlarmType.ALARM_LOW_BATT:
                return lowbatt;

            case AlarmType.ALARM_INNER_FAULT:
                return fault;

            default:
                new AlarmTypeException().printStackTrace();
                return false;
        }
    }

    /**
     * A new map is built on every call; an unmapped type prints an AlarmTypeException trace and
     * returns 0 in place of a drawable id.
     */
    public static int getAlarmImage(int alarmType) {
        Integer img = new HashMap<Integer, Integer>() {{
            put(AlarmType.ALARM_FIRE, R.drawable.alarm_fire);
            put(AlarmType.ALARM_OFF_LINE, R.drawable.alarm_offline);
            put(AlarmType.ALARM_OFF_SEAT, R.drawable.alarm_offseat);
            put(AlarmType.ALARM_LOW_BATT, R.drawable.alarm_low_batt);
            put(AlarmType.ALARM_INNER_FAULT, R.drawable.alarm_fault);
        }}.get(alarmType);

        if (img == null) {
            new AlarmTypeException().printStackTrace();
            return 0;
        }

        return img;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffseat() {
        return offseat;
    }

    public void setOffseat(boolean offseat) {
        this.offseat = offseat;
    }

    public boolean isLowbatt() {
        return lowbatt;
    }

    public void setLowbatt(boolean lowbatt) {
        this.lowbatt = lowbatt;
    }

    public boolean isFault() {
        return fault;
    }

    public void setFault(boolean fault) {
        this.fault = fault;
    }

    public Date getLastcomm() {
        return lastcomm;
    }

    public void setLastcomm(Date lastcomm) {
        this.lastcomm = lastcomm;
    }

    public boolean isOnfire() {
        return onfire;
    }

    public void setOnfire(boolean onfire) {
        this.onfire = onfire;
    }

    /**
     * Returns "无" when lastcomm is null. Otherwise it compares the year, month and day of now and
     * of lastcomm using the default Calendar. A different year selects sdf_long. The same year but
     * another day selects sdf_short. The same day gives only hours and minutes, such as "14:07".
     */
    public String getTimeStr() {
        if (getLastcomm() == null) {
            return "无";
        }

        Date d1 = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d1);
        int year_now = calendar.get(Calendar.YEAR);
        int month_now = calendar.get(Calendar.MONTH);
        int day_now = calendar.get(Calendar.DATE);

        calendar.setTime(getLastcomm());
        int year_last_comm = calendar.get(Calendar.YEAR);
        int month_last_comm = calendar.get(Calendar.MONTH);
        int day_last_comm = calendar.get(Calendar.DATE);

        // Month and day are compared together because the same day number in another month is a
        // different day.
        if (year_now != year_last_comm) {
            return sdf_long.format(getLastcomm());
        } else if (month_now != month_last_comm || day_now != day_last_comm) {
            return sdf_short.format(getLastcomm());
        } else {
            return sdf_time.format(getLastcomm());
        }
    }

    public String getDptCode() {
        return dptCode;
    }

    public void setDptCode(String dptCode) {
        this.dptCode = dptCode;
    }

    public String getDptName() {
        return dptName;
    }

    public void setDptName(String dptName) {
        this.dptName = dptName;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public String getSmsReceiver() {
        return smsReceiver;
    }

    public void setSmsReceiver(String smsReceiver) {
        this.smsReceiver = smsReceiver;
    }

    /**
     * Each field is copied through its setter, and device must not be null. A field added to
     * Device must also be added here, or copies keep their old value for it.
     */
    public void copyFrom(Device device) {
        setId(device.getId());
        setImei(device.getImei());
        setName(device.getName());
        setDesc(device.getDesc());
        setDptCode(device.getDptCode());
        setDptName(device.getDptName());

        setOnfire(device.isOnfire());
        setOffline(device.isOffline());
        setOffseat(device.isOffseat());
        setLowbatt(device.isLowbatt());
        setFault(device.isFault());

        setBound(device.isBound());
        setReceiveDisable(device.isReceiveDisable());
        setSmsReceiver(device.getSmsReceiver());
        setLastcomm(device.getLastcomm());
        setSim(device.getSim());
        setLat(device.getLat());
        setLng(device.getLng());
    }

    /**
     * An empty or null desc shows as "无"; for example, name "Pump" with no desc gives "Pump
     * (地址：无)".
     */
    public String getNameAddr() {
        return String.format("%s (地址：%s)", getName(), TextUtils.isEmpty(desc) ? "无" : desc);
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Only the exact pair 0, 0 counts as unset; lat 0 with any other lng counts as set.
     */
    public boolean hasLatLng() {
        return !(getLat() == 0 && getLng() == 0);
    }
}
