package com.quavetra.xf_app.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * Converts GCJ-02 (高德) coordinates to BD-09 (百度); the map holds "lat" and "lon".
     */
    public static Map<String, Double> gaode2Baidu(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        Map<String, Double> map = new HashMap<>();
        map.put("lat", z * Math.sin(theta) + 0.006);
        map.put("lon", z * Math.cos(theta) + 0.0065);
        return map;
    }
}
