package com.quavetra.xf_app.model;

import java.io.Serializable;

/**
 * One SMS: who sent it and its text. deviceId stays 0 unless the sender named the device;
 * DialogActivity then takes the id from the text.
 */
public class Smsmessage implements Serializable {
    private String address;
    private String content;
    private long deviceId;

    public Smsmessage(String address, String content) {
        this.address = address;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public long getDeviceId() {
        return deviceId;
    }
}
