/*
 * Adds a list of AlarmEvent items to the shared CommonResponse fields; the list stays null until
 * set.
 */
package com.quavetra.xf_app.api;

import com.quavetra.xf_app.ui.events.AlarmEvent;

import java.util.List;

public class AlarmResponse extends CommonResponse {

    private List<AlarmEvent> alarmList;

    public List<AlarmEvent> getAlarmList() {
        return alarmList;
    }

    public void setAlarmList(List<AlarmEvent> alarmList) {
        this.alarmList = alarmList;
    }
}
