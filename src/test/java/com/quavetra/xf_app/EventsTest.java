/*
 * Robolectric tests of the main screen's alarm events tab. events logs in as admin, switches the
 * shared listview to events and waits for the first page of ten. tab reads the tab label, whose
 * bracketed number is the unread count. Read state is checked both on the rows and in the local
 * events log database.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quavetra.xf_app.data.DBManagerEventsLog;
import com.quavetra.xf_app.ui.device_detail.DeviceActivity;
import com.quavetra.xf_app.ui.events.AlarmEvent;

import org.junit.Test;

import java.util.List;

/** The alarm events page, its unread count and marking events read. */
public class EventsTest extends AppTest {

    private MainActivity events() throws Exception {
        login(ADMIN);
        MainActivity main = main();
        main.findViewById(R.id.tab_events).performClick();
        waitFor(() -> rows(main, R.id.listview).size() == 10);
        return main;
    }

    private static String tab(MainActivity main) {
        return ((Button) main.findViewById(R.id.tab_events)).getText().toString();
    }

    @Test
    public void pageShowsAlarmsWithDeviceNamesAndUnreadCount() throws Exception {
        MainActivity main = events();
        List<AlarmEvent> events = rows(main, R.id.listview);
        // The first page starts at alarm 36.
        assertEquals(36, events.get(0).getAlarmId());
        for (AlarmEvent event : events) {
            // Each row carries its device's name as held in the app-wide device cache.
            assertEquals(MyApplication.getDeviceById(event.getDeviceId()).getName(), event.getDeviceName());
        }
        assertEquals("报警事件(10)", tab(main));
        ListView view = list(main, R.id.listview).getRefreshableView();
        assertEquals(View.VISIBLE, view.getAdapter().getView(1, null, view).findViewById(R.id.imageViewDot).getVisibility());

        // The count covers loaded events only: it grows from 10 to 20 once the next page loads.
        pull(main, R.id.listview, false);
        waitFor(() -> rows(main, R.id.listview).size() == 20);
        assertEquals("报警事件(20)", tab(main));
    }

    @Test
    public void tapMarksReadAndOpensDevice() throws Exception {
        MainActivity main = events();
        AlarmEvent first = (AlarmEvent) rows(main, R.id.listview).get(0);
        // One tap marks the event read, dropping the count to 9, and opens its device.
        tapRow(main, R.id.listview, 0);
        waitFor(() -> "报警事件(9)".equals(tab(main)));
        assertEquals(DeviceActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A full refresh builds new row objects, so the first row being a different object marks
        // the reload; the read mark must survive it.
        pull(main, R.id.listview, true);
        waitFor(() -> first != rows(main, R.id.listview).get(0));
        assertEquals(true, ((AlarmEvent) rows(main, R.id.listview).get(0)).isRead());
        assertEquals("报警事件(9)", tab(main));
    }

    @Test
    public void makeAllReadMarksEveryOne() throws Exception {
        MainActivity main = events();
        shadowOf(main).clickMenuItem(R.id.menu_action_make_all_read);
        // With nothing unread the label carries no number at all.
        waitFor(() -> "报警事件".equals(tab(main)));
        // The events log is opened from the test to check each shown alarm was stored as read,
        // then closed.
        DBManagerEventsLog db = new DBManagerEventsLog(main, true);
        for (Object event : rows(main, R.id.listview)) {
            assertEquals(true, db.isRead(((AlarmEvent) event).getAlarmId()));
        }
        db.closeDB();
    }
}
