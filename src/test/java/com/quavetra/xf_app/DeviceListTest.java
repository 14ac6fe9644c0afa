/*
 * Robolectric tests of the main screen's device list. After login, each test reads the Device rows
 * by name in on-screen order through names. It then checks how the department picker, the address
 * filter dialog, the search view and the sort menu narrow or reorder them. The expected orders
 * follow the test server's data: nine devices for the admin and four for the non-admin. items
 * reads the labels of the latest list dialog, so filter choices compare as plain strings.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.login.LoginBean;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device list, its department and address filters, search and sort. */
public class DeviceListTest extends AppTest {

    /**
     * Keeps on-screen order, so tests check order as well as content.
     */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Object device : rows(main, R.id.id_device_list)) {
            names.add(((Device) device).getName());
        }
        return names;
    }

    @Test
    public void listShowsTheUsersDevicesAndCount() throws Exception {
        login(NOT_ADMIN);
        MainActivity main = main();
        assertEquals(Arrays.asList("西村2号烟感", "西村1号烟感", "西村3号烟感", "西村4号烟感"), names(main));
        // The count text puts a device count and a household count on two lines.
        assertEquals("个数：4\n户数：4", ((TextView) main.findViewById(R.id.textView_device_count)).getText().toString());
        ListView view = list(main, R.id.id_device_list).getRefreshableView();
        // Position 1 of the list's wrapped adapter shows the first device, because position 0 is
        // taken by the list's header.
        TextView name = view.getAdapter().getView(1, null, view).findViewById(R.id.textView_name);
        assertEquals("西村2号烟感", name.getText().toString());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        LoginBean bean = login(ADMIN);
        MainActivity main = main();
        // Renames device 8 on the server only; the new name can reach the list only through the
        // pull.
        post("device/changeDeviceInfo/", "{\"id\":8,\"name\":\"值班室烟感\"}", bean);
        pull(main, R.id.id_device_list, true);
        waitFor(() -> names(main).contains("值班室烟感"));
        assertEquals("刷新成功", toast());
    }

    @Test
    public void departmentChoiceFiltersByCodePrefix() throws Exception {
        login(ADMIN);
        MainActivity main = main();
        Button button = main.findViewById(R.id.btn_dpt_selector);
        assertEquals("当前部门：城东消防站", button.getText().toString());
        button.performClick();
        // The picker opens in a popup window whose list fills asynchronously, hence the wait for
        // four rows.
        ListView popup = find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        waitFor(() -> popup.getAdapter().getCount() == 4);
        // tree order: 城东消防站, 东村, 西村, 西村一组
        TextView row = (TextView) popup.getAdapter().getView(3, null, popup);
        assertEquals("西村一组", row.getText().toString());
        // A sub-department is indented further than its parent, which is checked through left
        // padding.
        assertTrue(row.getPaddingLeft() > ((TextView) popup.getAdapter().getView(2, null, popup)).getPaddingLeft());
        // Filtering is by department code prefix, so choosing 西村 also keeps devices of
        // sub-departments such as 西村一组.
        popup.performItemClick(null, 2, 0);
        assertEquals("当前部门：西村", button.getText().toString());
        assertEquals(Arrays.asList("西村2号烟感", "西村1号烟感", "西村3号烟感", "西村4号烟感"), names(main));
    }

    @Test
    public void addressFilterOffersPrefixes() throws Exception {
        login(ADMIN);
        MainActivity main = main();
        main.findViewById(R.id.text_filter).performClick();
        // The dialog offers 全部 followed by every address prefix among the admin's devices, in this
        // order.
        assertEquals(Arrays.asList("全部", "东村", "东村1栋", "东村2栋", "城东消防站", "西村", "西村3栋", "西村5栋"), items());
        // Item 6 is 西村3栋: only its two devices stay, and the filter text shows the choice.
        shadowOf(dialog()).clickOnItem(6);
        assertEquals(Arrays.asList("西村2号烟感", "西村1号烟感"), names(main));
        assertEquals("西村3栋", ((TextView) main.findViewById(R.id.text_filter)).getText().toString());

        // a long press offers the prefixes of that device only
        list(main, R.id.id_device_list).getRefreshableView().getOnItemLongClickListener().onItemLongClick(null, null, 2, 0);
        // The long-pressed device's own prefixes come after 全部.
        assertEquals(Arrays.asList("全部", "西村", "西村3栋"), items());
        shadowOf(dialog()).clickOnItem(0);
        // Choosing 全部 drops the address filter, bringing back all nine devices.
        assertEquals(9, names(main).size());
    }

    /**
     * Labels of the latest list dialog, in shown order.
     */
    private static List<String> items() {
        List<String> list = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog()).getItems()) {
            list.add(item.toString());
        }
        return list;
    }

    @Test
    public void searchMatchesNameAddressOrImeiAndCloses() throws Exception {
        login(ADMIN);
        MainActivity main = main();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // The search view is expanded first; setQuery with false filters on the text without
        // submitting it.
        search.setIconified(false);
        search.setQuery("值班", false);
        // No device name contains 值班, so this match comes from another field of 站内烟感A.
        assertEquals(Arrays.asList("站内烟感A"), names(main));
        // 1003 appears in no device name either, so the match again comes from another field.
        search.setQuery("1003", false);
        assertEquals(Arrays.asList("东村3号烟感"), names(main));
        search.setQuery("东村1", false);
        assertEquals(Arrays.asList("东村1号烟感", "东村2号烟感"), names(main));
        // Collapsing the search clears the query and shows all nine again.
        search.setIconified(true);
        assertEquals(9, names(main).size());
    }

    @Test
    public void sortPutsFiresThenAlarmsThenNames() throws Exception {
        login(ADMIN);
        MainActivity main = main();
        // The default order puts fire devices first, then alarmed ones, then the rest.
        assertEquals(Arrays.asList("东村1号烟感", "西村2号烟感", "东村3号烟感", "站内烟感B", "西村1号烟感", "西村3号烟感",
                "东村2号烟感", "站内烟感A", "西村4号烟感"), names(main));
        shadowOf(main).clickMenuItem(R.id.menu_action_sort_setting);
        // Sort option 1 orders purely by name: the expected list is in plain string order.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Arrays.asList("东村1号烟感", "东村2号烟感", "东村3号烟感", "站内烟感A", "站内烟感B", "西村1号烟感",
                "西村2号烟感", "西村3号烟感", "西村4号烟感"), names(main));
    }
}
