/*
 * Stand-in for the xfmgr API server, which is not on this machine: a small HTTP server on
 * 127.0.0.1 that serves the paths that the app's API class names under /xfmgr/api/. Its users,
 * departments, devices and alarms come from xfmgr-data.json beside it and are kept in memory, so
 * edits last while it runs. Every answer is JSON with "result": "OK", "200" for a bad session, or
 * an error text.
 */
package xfmgr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
    public static final int PAGE_SIZE = 10;
    private static final String BASE = "/xfmgr/api/";
    private static final String[] EDITABLE = {"name", "desc", "imei", "smsReceiver", "sim"};

    private final HttpServer server;
    private JSONObject data;
    /** token to phone */
    private final Map<String, String> sessions = new HashMap<>();

    public ApiServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** Back to the data file, with no sessions. */
    public synchronized void reset() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("xfmgr-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath().substring(BASE.length()),
                    body.isEmpty() ? new JSONObject() : JSON.parseObject(body),
                    exchange.getRequestHeaders().getFirst("phone"), exchange.getRequestHeaders().getFirst("token"));
        } catch (RuntimeException e) {
            answer = result("请求有误：" + e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject body, String phone, String token) {
        JSONArray users = data.getJSONArray("users");
        if (path.equals("login/")) {
            JSONObject user = find(users, "phone", body.getString("phone"));
            if (user == null || !user.getString("password").equals(body.getString("password"))) {
                return result("手机号或密码错误");
            }
            String newToken = UUID.randomUUID().toString();
            sessions.put(newToken, user.getString("phone"));
            JSONObject ok = result("OK");
            for (String key : new String[]{"phone", "name", "dptCode", "admin"}) {
                ok.put(key, user.get(key));
            }
            ok.put("token", newToken);
            ok.put("dptName", find(data.getJSONArray("dpts"), "dptCode", user.getString("dptCode")).getString("dptName"));
            return ok;
        }
        JSONObject user = find(users, "phone", phone);
        if (user == null || token == null || !phone.equals(sessions.get(token))) {
            return result("200");
        }
        String dptCode = user.getString("dptCode");
        JSONObject ok = result("OK");
        switch (path) {
            case "logout/":
                sessions.remove(token);
                return ok;
            case "user/changeMyInfo/":
                user.put("name", body.getString("name"));
                return ok;
            case "dpt/getDptList/":
                ok.put("dptList", under(data.getJSONArray("dpts"), dptCode));
                return ok;
            case "device/getDeviceList/":
                ok.put("deviceList", under(data.getJSONArray("devices"), dptCode));
                return ok;
            case "device/getDeviceDetail/": {
                JSONObject device = find(under(data.getJSONArray("devices"), dptCode), "id", body.getString("id"));
                if (device == null) {
                    return result("无此设备");
                }
                ok.putAll(device);
                return ok;
            }
            case "device/changeDeviceInfo/": {
                if (!user.getBooleanValue("admin")) {
                    return result("您不是管理员，无权修改设备信息");
                }
                JSONObject device = find(under(data.getJSONArray("devices"), dptCode), "id", body.getString("id"));
                if (device == null) {
                    return result("无此设备");
                }
                for (String key : EDITABLE) {
                    String value = body.getString(key);
                    if (value != null && !value.isEmpty()) {
                        device.put(key, value);
                    }
                }
                return ok;
            }
            case "alarm/getAlarms/":
                ok.put("alarmList", alarms(dptCode, body.getLongValue("lessAlarmId"), body.getLongValue("deviceId")));
                return ok;
            default:
                return result("未知接口：" + path);
        }
    }

    /** The user's alarms below lessAlarmId, of one device unless deviceId is 0, newest first, one page. */
    private List<JSONObject> alarms(String dptCode, long lessAlarmId, long deviceId) {
        Set<Long> mine = new HashSet<>();
        for (JSONObject device : under(data.getJSONArray("devices"), dptCode)) {
            mine.add(device.getLong("id"));
        }
        JSONArray alarms = data.getJSONArray("alarms");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            long alarmDevice = alarm.getLongValue("deviceId");
            if (alarm.getLongValue("alarmId") < lessAlarmId && mine.contains(alarmDevice)
                    && (deviceId == 0 || deviceId == alarmDevice)) {
                list.add(alarm);
            }
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("alarmId"), a.getLongValue("alarmId")));
        return list.subList(0, Math.min(PAGE_SIZE, list.size()));
    }

    /** The entries whose dptCode lies at or below the given code. */
    private static List<JSONObject> under(JSONArray array, String dptCode) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            if (array.getJSONObject(i).getString("dptCode").startsWith(dptCode)) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject find(List<?> list, String key, String value) {
        for (Object item : list) {
            JSONObject entry = (JSONObject) item;
            if (value != null && value.equals(entry.getString(key))) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject result(String result) {
        JSONObject answer = new JSONObject();
        answer.put("result", result);
        return answer;
    }
}
