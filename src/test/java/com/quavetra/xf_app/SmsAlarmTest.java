/*
 * Robolectric tests of the SMS alarm path. SmsStore answers the sms authority with one newest
 * message, or throws when none is set, as when reading is refused. startWatch logs in and checks
 * that the main screen started SmsService in the foreground. receive then sets a message, notifies
 * the inbox URI and returns the next started activity intent, or null. Alarm notifications are
 * picked out by channel id, and media player shadows are kept as they are created so each alarm
 * sound's state can be checked.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.quavetra.xf_app.data.DBManagerEventsLog;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.model.Smsmessage;
import com.quavetra.xf_app.ui.device_detail.DeviceActivity;
import com.quavetra.xf_app.ui.dialog.DialogActivity;
import com.quavetra.xf_app.ui.service.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The SMS alarm watch and the alarm dialog. */
public class SmsAlarmTest extends AppTest {

    /** The phone's SMS store (the host's part): its newest received message. */
    public static class SmsStore extends ContentProvider {
        /**
         * Static and never reset, so each receive sets it before notifying; null makes query
         * throw.
         */
        static String newest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (newest == null) {
                throw new SecurityException("READ_SMS refused");
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"address", "body"});
            // The sender is fixed; only the body differs between tests.
            cursor.addRow(new Object[]{"10690000", newest});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Shadows of every created media player in creation order, so the third alarm sound of a test
     * is players.get(2).
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context app;

    @Before
    public void startWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers SmsStore under the sms authority, so the app's SMS queries reach it.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // Robolectric's media player rejects a data source with no registered media info, so the
        // default alarm ringtone is given empty info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        login(ADMIN);
        main();
        // The test builds the started service itself and checks that it went to the foreground
        // with a notification.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmsService.class.getName(), service.getComponent().getClassName());
        assertNotNull(shadowOf(Robolectric.buildService(SmsService.class, service).create().get()).getLastForegroundNotification());
        // Consumes the main screen's own started intent, so receive sees only what an alarm
        // starts.
        nextStarted();
    }

    private static Intent receive(String text) {
        SmsStore.newest = text;
        // Notifying the inbox URI is what makes the app read the newest message.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        waitFor(() -> true);
        return nextStarted();
    }

    private List<Notification> alarms() {
        List<Notification> alarms = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only the alarm channel counts, which leaves out the foreground service's
            // notification.
            if ("XF_APP_ALARM".equals(n.getChannelId())) {
                alarms.add(n);
            }
        }
        return alarms;
    }

    @Test
    public void redAlarmAlertsOncePerAlarmId() {
        // In the bracket, 3 is the device id and 41 the alarm id, as the checks below use them.
        String text = "红警告：东村3号烟感 火警 (3:41)";
        Intent dialog = receive(text);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(text, ((Smsmessage) dialog.getSerializableExtra("sms")).getContent());
        assertEquals(1, alarms().size());
        assertEquals(text, alarms().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        DBManagerEventsLog db = new DBManagerEventsLog(app, true);
        // Alarm 41 is logged as shown, which is what keeps the same id from alerting twice.
        assertTrue(db.getRecord(41).isShown());
        db.closeDB();

        // The same text again raises no dialog and no new notification.
        assertNull(receive(text));
        assertEquals(1, alarms().size());
    }

    @Test
    public void unreadableAlarmsAreTold() {
        // A text with no bracket gets one toast; a bracket without the colon-separated ids gets
        // the second.
        assertNull(receive("红警告：火警"));
        assertEquals("短信解析出错", ShadowToast.getTextOfLatestToast());
        assertNull(receive("红警告：火警(3)"));
        assertEquals("短信解析出错2", ShadowToast.getTextOfLatestToast());
        // A 黄警告 message, even with both ids, raises no alarm.
        assertNull(receive("黄警告：低电(3:42)"));
        assertEquals(0, alarms().size());
    }

    @Test
    public void refusedSmsReadingKeepsTheAppRunning() {
        // With null the provider throws SecurityException; the app must carry on and raise
        // nothing.
        assertNull(receive(null));
        assertEquals(0, alarms().size());
    }

    @Test
    public void nothingWhileLoggedOut() {
        // While logged out, even a well-formed red alarm is ignored.
        MyApplication.setLogined(false);
        assertNull(receive("红警告：火警(3:43)"));
        assertEquals(0, alarms().size());
    }

    @Test
    public void dialogOpensDeviceOrSaysUnknownAndStopsSound() {
        DialogActivity dialog = start(DialogActivity.class, receive("红警告：火警(3:44)"));
        // Confirming opens device 3 from the bracket and stops the sound, ending player 0.
        dialog.findViewById(R.id.tv_sure).performClick();
        Intent detail = nextStarted();
        assertEquals(DeviceActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, ((Device) detail.getSerializableExtra("device")).getId());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // No device 99 exists, so confirming shows a toast and closes the dialog.
        dialog = start(DialogActivity.class, receive("红警告：火警(99:45)"));
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("无此设备", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());

        // Each alarm creates its own player, so this third alarm's is players.get(2).
        dialog = start(DialogActivity.class, receive("红警告：火警(3:46)"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Cancelling starts nothing and still stops the sound.
        assertNull(nextStarted());
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }
}
