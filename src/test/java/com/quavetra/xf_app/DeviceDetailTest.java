/*
 * Robolectric tests of the device detail screen. Each test logs in as the admin or non-admin phone
 * and opens a detail screen from the main list through open. It then checks the rows, dialogs,
 * toasts and started intents. Rows are read through value, which finds a field by its shown label,
 * so assertions don't depend on row positions. Some tests first change data on the test server,
 * through post or by editing its data field. They then pull the list so the screen reloads, and
 * waitFor holds the test until the change shows.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.device_detail.DeviceActivity;
import com.quavetra.xf_app.ui.device_detail.DeviceDetailAdapter;
import com.quavetra.xf_app.ui.device_detail.StringPair;
import com.quavetra.xf_app.ui.events.AlarmEvent;
import com.quavetra.xf_app.ui.login.LoginBean;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Device detail, editing a field, the device's events, calling and navigating. */
public class DeviceDetailTest extends AppTest {

    /** Taps list row i on the main screen and opens the detail it asks for, its extras parcelled as Android does. */
    private DeviceActivity open(int i) {
        tapRow(main(), R.id.id_device_list, i);
        Intent intent = nextStarted();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        // The parcel round trip hands the activity a rebuilt copy of the extras, so the Device it
        // gets is not the object held by the main list.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start from position 0; after writing, the parcel's position sits at the end
        // of the data.
        parcel.setDataPosition(0);
        return start(DeviceActivity.class, Intent.CREATOR.createFromParcel(parcel));
    }

    /**
     * Returns the value of the first row whose key equals the label, or null when no row has it;
     * callers inside waitFor put the literal first so a null gives false instead of an exception.
     */
    private static String value(DeviceActivity activity, String key) {
        for (Object row : rows(activity, R.id.listview)) {
            if (((StringPair) row).getKey().equals(key)) {
                return ((StringPair) row).getValue();
            }
        }
        return null;
    }

    @Test
    public void detailShowsPropertiesAndPullReloadsThem() throws Exception {
        LoginBean bean = login(ADMIN);
        DeviceActivity activity = open(0);
        assertEquals("东村1号烟感", value(activity, "名称"));
        assertEquals("东村", value(activity, "子部门"));
        assertEquals("报警", value(activity, "火警"));
        assertEquals("860000000001001", value(activity, "IMEI"));

        // The SIM changes on the server only, so the new value can reach the screen only through
        // the pull below.
        post("device/changeDeviceInfo/", "{\"id\":1,\"sim\":\"1449999\"}", bean);
        pull(activity, R.id.listview, true);
        waitFor(() -> "1449999".equals(value(activity, "SIM卡号")));
        // The reload also updates the app-wide device cache, not only the rows shown.
        assertEquals("1449999", MyApplication.getDeviceById(1).getSim());
    }

    @Test
    public void pullShowsNavigationForANewPosition() throws Exception {
        login(ADMIN);
        DeviceActivity activity = open(2);
        // The id comes from the screen's own extra, so the server record edited below is the one
        // being shown.
        long id = ((Device) activity.getIntent().getSerializableExtra("device")).getId();
        // The server's device records are reached by reflection and given a position in place; the
        // app sees it only after the pull.
        for (Object device : ((JSONObject) ReflectionHelpers.getField(server, "data")).getJSONArray("devices")) {
            if (((JSONObject) device).getLongValue("id") == id) {
                ((JSONObject) device).fluentPut("lat", 30.27).fluentPut("lng", 120.15);
            }
        }
        pull(activity, R.id.listview, true);
        // Before the position is added the 经纬度 row reads 未设置, so waiting for any other value marks
        // the end of the reload.
        waitFor(() -> !"未设置".equals(value(activity, "经纬度")));
        List<StringPair> pairs = rows(activity, R.id.listview);
        int row = 0;
        // The navigation button sits on the row right after 详细信息, so that row's index is found by
        // its key first.
        while (!pairs.get(row).getKey().equals("详细信息")) {
            row++;
        }
        ListView view = list(activity, R.id.listview).getRefreshableView();
        assertEquals(View.VISIBLE, view.getAdapter().getView(row + 1, null, view).findViewById(R.id.btn_navigation).getVisibility());

        // With the adapter's device cleared, the navigation button is hidden.
        DeviceDetailAdapter adapter = ReflectionHelpers.getField(activity, "mAdapter");
        adapter.setDevice(null);
        assertEquals(View.GONE, adapter.getView(row, null, view).findViewById(R.id.btn_navigation).getVisibility());
    }

    @Test
    public void adminEditsNameEverywhere() throws Exception {
        LoginBean bean = login(ADMIN);
        DeviceActivity activity = open(0);
        // Tapping row 1 opens an edit dialog whose text becomes the device's new name.
        tapRow(activity, R.id.listview, 1);
        AlertDialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("东村一号");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast marks the end of the save, after which the list, the app cache and the
        // server all carry the new name.
        waitFor(() -> "名称修改成功。".equals(toast()));
        assertEquals("东村一号", value(activity, "名称"));
        assertEquals("东村一号", MyApplication.getDeviceById(1).getName());
        // Asking the server for the detail directly shows the change was stored there and not only
        // shown.
        assertTrue(post("device/getDeviceDetail/", "{\"id\":1}", bean).contains("东村一号"));
    }

    @Test
    public void onlyAdminsEdit() throws Exception {
        login(NOT_ADMIN);
        DeviceActivity activity = open(0);
        tapRow(activity, R.id.listview, 1);
        // For a non-admin the same row tap shows this toast.
        assertEquals("您不是管理员，无法修改设备信息，请联系后台管理员", toast());
    }

    @Test
    public void eventsTabPagesTheDevicesAlarms() throws Exception {
        login(ADMIN);
        DeviceActivity activity = open(0);
        // btn_detail_2 fills the same listview with this device's alarm events, ten to a page.
        activity.findViewById(R.id.btn_detail_2).performClick();
        waitFor(() -> rows(activity, R.id.listview).size() == 10);
        List<AlarmEvent> events = rows(activity, R.id.listview);
        assertEquals(25, events.get(0).getAlarmId());
        // Pulling with false loads the next page: 13 rows in all, each of which must belong to
        // device 1.
        pull(activity, R.id.listview, false);
        waitFor(() -> rows(activity, R.id.listview).size() == 13);
        for (Object event : rows(activity, R.id.listview)) {
            assertEquals(1, ((AlarmEvent) event).getDeviceId());
        }
    }

    @Test
    public void callOffersEachContactNumber() throws Exception {
        login(ADMIN);
        DeviceActivity activity = open(1);
        // The device at list row 1 has two contact numbers, offered as items of a list dialog.
        shadowOf(activity).clickMenuItem(R.id.action_call);
        CharSequence[] items = shadowOf(dialog()).getItems();
        assertEquals(Arrays.asList("13900000003", "13900000004"), Arrays.asList(items[0].toString(), items[1].toString()));
        // Choosing item 1 starts a dial intent for the second number, which opens the dialer
        // rather than placing the call.
        shadowOf(dialog()).clickOnItem(1);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13900000004"), dial.getData());
    }

    @Test
    public void navigationNeedsPositionAndConvertsForBaidu() throws Exception {
        login(ADMIN);
        DeviceActivity activity = open(2);
        // The device at list row 2 has no position, so the map action only shows this toast.
        shadowOf(activity).clickMenuItem(R.id.action_goto_map);
        assertEquals("未设置设备的经纬度，请联系后台管理员", toast());

        // A package with this name is registered as installed, so the map action builds its intent
        // for that app.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(activity.getPackageManager()).installPackage(baidu);
        // The first screen is finished before a second one is opened from the main list.
        activity.finish();
        DeviceActivity located = open(0);
        shadowOf(located).clickMenuItem(R.id.action_goto_map);
        // The destination parameter joins the address label and the position after the app
        // converts it for that map app.
        String destination = nextStarted().getData().getQueryParameter("destination");
        assertTrue(destination, destination.startsWith("name:东村1栋-101|latlng:"));
        String[] latLng = destination.replaceAll(".*latlng:", "").split(",");
        // The expected numbers are the converted ones; the 1e-5 delta absorbs floating-point
        // rounding.
        assertEquals(30.279995, Double.parseDouble(latLng[0]), 1e-5);
        assertEquals(120.161613, Double.parseDouble(latLng[1]), 1e-5);
    }
}
