/*
 * Answer that carries a device list along with the common result; the list stays null until it is
 * set.
 */
package com.quavetra.xf_app.api;

import com.quavetra.xf_app.model.Device;

import java.util.List;

public class DeviceResponse extends CommonResponse {

    private List<Device> deviceList;

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }
}
