/*
 * Models one alarm record for a device, with its handler details and read and shown flags, and
 * turns it into display text for the event lists. getTimeStr picks a shorter time format the
 * closer the alarm is to the current day. getEventStr maps the numeric alarm code to a label
 * through a fixed table. isFireAlarm decides the red styling and fire icon used by both list
 * adapters.
 */
package com.quavetra.xf_app.ui.events;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmEvent {

    private long alarmId;
    private long deviceId;
    private String deviceName = "";
    /**
     * Must be set before getTimeStr is called, since that method reads it through Calendar.
     */
    private Date alarmTime;
    private int alarmCode;
    private String alarmDesc;
    private String dealPhone;
    private String dealName;
    private boolean isDeal;
    private String deviceAddr;
    /**
     * Drives the unread dot in EventsAdapter, which is hidden once this is true.
     */
    private boolean isRead;
    private boolean isShown;

    /**
     * Shared by every instance; getTimeStr picks one of the three by comparing the alarm's date
     * with today's.
     */
    private static SimpleDateFormat sdf_long = new SimpleDateFormat("yyyy年M月d日 HH:mm");
    private static SimpleDateFormat sdf_short = new SimpleDateFormat("M月d日 HH:mm:ss");
    private static SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");

    /**
     * Codes with no entry here are shown by getEventStr as an unknown alarm with the raw code. 301
     * is also the code tested by isFireAlarm, so the table and that method must change together.
     */
    private static Map<Integer, String> AlarmText = new HashMap<Integer, String>() {
        {
            put(4, "底座拆除");
            put(6, "电量不足");
            put(8, "设备故障");
            put(301, "火警");
            put(305, "模拟报警");
            put(307, "联合报警");
        }
    };

    public String getTimeStr() {
        // Today's year, month and day are read first and then the same Calendar is reset to the
        // alarm time, so the order of these calls matters.
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(now);
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(alarmTime);
        int timeYear = calendar.get(Calendar.YEAR);
        int timeMonth = calendar.get(Calendar.MONTH);
        int timeDay = calendar.get(Calendar.DAY_OF_MONTH);

        // A different year gives year, month, day and HH:mm; the same year but another month or
        // day gives month, day and HH:mm:ss; the same day gives only the time, such as 08:05:09.
        // Calendar months are zero-based, but they are only compared here, never shown.
        if (nowYear != timeYear) return sdf_long.format(alarmTime);
        else if (nowMonth != timeMonth || nowDay != timeDay) return sdf_short.format(alarmTime);
        else return sdf_time.format(alarmTime);
    }

    public String getEventStr() {
        String str = AlarmText.get(alarmCode);
        if (str == null) {
            // An unmapped code such as 999 yields "未知报警: 999".
            str = String.format("未知报警: " + alarmCode);
        }
        return str;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Date getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(Date alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getAlarmDesc() {
        return alarmDesc;
    }

    public void setAlarmDesc(String alarmDesc) {
        this.alarmDesc = alarmDesc;
    }

    public String getDealPhone() {
        return dealPhone;
    }

    public void setDealPhone(String dealPhone) {
        this.dealPhone = dealPhone;
    }

    public String getDealName() {
        return dealName;
    }

    public void setDealName(String dealName) {
        this.dealName = dealName;
    }

    public boolean isDeal() {
        return isDeal;
    }

    public void setDeal(boolean deal) {
        isDeal = deal;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    @Override
    public String toString() {
        return "AlarmEvent{" +
                "alarmId=" + alarmId +
                ", deviceId=" + deviceId +
                ", deviceName='" + deviceName + '\'' +
                ", alarmTime=" + alarmTime +
                ", alarmCode=" + alarmCode +
                ", alarmDesc='" + alarmDesc + '\'' +
                ", dealPhone='" + dealPhone + '\'' +
                ", dealName='" + dealName + '\'' +
                ", isDeal=" + isDeal +
                ", deviceAddr='" + deviceAddr + '\'' +
                ", isRead=" + isRead +
                ", isShown=" + isShown +
                '}';
    }

    /**
     * Fire alarms are code 301, the code the label table maps to "火警"; both adapters use this
     * check for red text and the fire icon.
     */
    public boolean isFireAlarm() {
        return alarmCode == 301;
    }
}
