/*
 * Holds the constants the HTTP layer builds requests from: a base address, a timeout in
 * milliseconds and relative endpoint paths.
 */
package com.quavetra.xf_app.api;

public class API {
    public static final String OK = "OK";
    public static final String BAD_TOKEN = "200";

    // The system property xfmgr.api points the app at another server, e.g. the stand-in in stubs/.
    public static final String PREFIX = System.getProperty("xfmgr.api", "http://api-server.example:22233/xfmgr/api/");

    /**
     * 15 * 1000 gives 15000 milliseconds, which MyHttp.callApi passes to Ion's setTimeout.
     */
    public static final int TIMEOUT = 15 * 1000;

    /**
     * Each path is relative and ends in a slash, so API.PREFIX + URL_LOGIN gives the full POST
     * address; the prefix must end in a slash for that join to be correct.
     */
    public static final String URL_LOGIN = "login/";
    public static final String URL_LOGOUT = "logout/";
    public static final String URL_GET_DPT_LIST = "dpt/getDptList/";
    public static final String URL_GET_DEVICE_LIST = "device/getDeviceList/";
    public static final String URL_GET_DEVICE_INFO = "device/getDeviceDetail/";
    public static final String URL_CHANGE_DEVICE_INFO = "device/changeDeviceInfo/";
    public static final String URL_GET_ALARMS = "alarm/getAlarms/";
    public static final String URL_CHANGE_MY_INFO = "user/changeMyInfo/";
}
