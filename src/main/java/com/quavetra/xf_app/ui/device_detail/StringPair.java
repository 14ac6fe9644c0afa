/*
 * Holds one key/value row for the device detail screen, plus a highlight flag and a flag saying
 * whether the row offers a button.
 */
package com.quavetra.xf_app.ui.device_detail;

import com.quavetra.xf_app.model.Device;

public class StringPair {
    private String key = "";
    private String value = "";
    private boolean mark = false;
    private boolean showButton = false;

    /**
     * Leaves key and value empty and both flags false.
     */
    public StringPair() {
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
        mark = false;
        check_show_button(key);
    }

    public StringPair(String key, String value, boolean mark) {
        this.key = key;
        this.value = value;
        this.mark = mark;
        // A fire entry whose value is anything but normal ("正常") always gets the button; every
        // other case falls back to Device.isEditable.
        if (key.equals("火警") && !value.equals("正常")) {
            showButton = true;
        } else {
            check_show_button(key);
        }
    }

    public boolean isMark() {
        return mark;
    }

    public boolean isShowButton() {
        return showButton;
    }

    private void check_show_button(String propKey) {
        showButton = Device.isEditable(propKey);
    }

    public String getKey() {
        return key;
    }

    /**
     * showButton is worked out only in the constructors and is not recomputed when the key changes
     * here.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
