package com.quavetra.xf_app.api;

/**
 * Body of alarm/getAlarms/: alarms with ids below lessAlarmId, of one device unless deviceId is 0.
 */
public class AlarmParam {
    public long alarmId = 0;
    public long lessAlarmId = 0;
    public long deviceId = 0;
}
