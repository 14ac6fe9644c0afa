/*
 * Reads and writes the read and shown flags of each alarm in the event_log table. Each instance
 * opens its own helper and connection, in read-only or writable mode, and must be released with
 * closeDB. Updates first probe for a row with hasAlarmRecord, then insert or update it; the
 * primary key keeps each alarm id to one row. checkAlarmShown wraps the whole cycle of opening,
 * checking, marking and closing, so a caller can ask in one call whether an alarm was already
 * shown.
 */
package com.quavetra.xf_app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.ui.events.AlarmEvent;
import com.quavetra.xf_app.ui.login.MyUtil;

public class DBManagerEventsLog {

    public static final String TABLE_NAME = "event_log";
    private DBHelperEventsLog helper;
    private SQLiteDatabase db;
    Context mContext;

    /**
     * The connection opens here, so constructing the object already touches the disk and may run
     * the helper's onCreate or onUpgrade.
     */
    public DBManagerEventsLog(Context context, boolean readOnly) {
        helper = new DBHelperEventsLog(context);
        if (readOnly) {
            db = helper.getReadableDatabase();
        } else {
            db = helper.getWritableDatabase();
        }
        mContext = context;
    }

    public void deleteAlarm(long alarm_id) {
        // The id is bound as text; SQLite converts it for comparison because the column has
        // integer affinity.
        db.delete(DBManagerEventsLog.TABLE_NAME, "alarm_id == ?", new String[]{alarm_id + ""});
    }

    /**
     * An id with no row gets a new row with only is_read set and is_shown at its default of 0; an
     * existing row has only is_read changed. Errors are printed and swallowed, so the caller
     * cannot tell whether the write happened.
     */
    public void updateReadStatus(long alarm_id, boolean isRead) {
        try {
            if (!hasAlarmRecord(alarm_id)) {
                db.execSQL("INSERT INTO " + DBManagerEventsLog.TABLE_NAME + " (alarm_id, is_read) VALUES( ?, ?)",
                        new Object[]{alarm_id, isRead ? 1 : 0});
                MyUtil.log.i("db: insert good, alarm_id: " + alarm_id);
            } else {
                ContentValues values = new ContentValues();
                values.put("is_read", isRead ? 1 : 0);
                db.update(TABLE_NAME, values, "alarm_id = ?", new String[]{alarm_id + ""});
                MyUtil.log.i("db: update good, alarm_id: " + alarm_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same insert-or-update as updateReadStatus, touching only is_shown.
     */
    public void updateShownStatus(long alarm_id, boolean isShow) {
        try {
            if (!hasAlarmRecord(alarm_id)) {
                db.execSQL("INSERT INTO " + DBManagerEventsLog.TABLE_NAME + " (alarm_id, is_shown) VALUES( ?, ?)",
                        new Object[]{alarm_id, isShow ? 1 : 0});
            } else {
                ContentValues values = new ContentValues();
                values.put("is_shown", isShow ? 1 : 0);
                db.update(TABLE_NAME, values, "alarm_id = ?", new String[]{alarm_id + ""});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeDB() {
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor is closed in the finally block, even on the early return.
     */
    public boolean hasAlarmRecord(long alarmId) {
        Cursor cursor = db.rawQuery("SELECT alarm_id FROM " + TABLE_NAME + " where alarm_id = ? ", new String[]{alarmId + ""});
        try {
            if (cursor.moveToNext()) {
                return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Always returns an AlarmEvent. When no row matches, setAlarmId is never called, so the id
     * keeps AlarmEvent's initial value. The loop reads only the first row and then breaks.
     */
    public AlarmEvent getRecord(long alarmId) {
        Cursor cursor = db.rawQuery("SELECT "
                + " is_read, is_shown "
                + " FROM " + TABLE_NAME + " where alarm_id = ?", new String[]{alarmId + ""});
        AlarmEvent event = new AlarmEvent();
        try {
            while (cursor.moveToNext()) {
                event.setAlarmId(alarmId);
                event.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) != 0);
                event.setShown(cursor.getInt(cursor.getColumnIndex("is_shown")) != 0);
                break;
            }
        } finally {
            cursor.close();
        }
        return event;
    }


    public boolean isRead(long alarmId) {
        AlarmEvent event = getRecord(alarmId);
        // A stored id of 0 counts as no record, so an alarm whose id is 0 always reads as unread.
        if (event.getAlarmId() != 0) {
            return event.isRead();
        }
        return false;
    }

    private boolean isAlarmShown(long alarmId) {
        AlarmEvent event = getRecord(alarmId);
        if (event.getAlarmId() != 0) {
            return event.isShown();
        }
        return false;
    }

    /**
     * Returns true if the alarm was already marked shown; otherwise it marks the alarm shown and
     * returns false. For example, two calls with id 42 return false and then true. The connection
     * is closed even if a step throws, but a failed mark is swallowed by updateShownStatus, so the
     * next call may return false again.
     */
    public static boolean checkAlarmShown(long alarmId) {
        DBManagerEventsLog dbmanager = new DBManagerEventsLog(MyApplication.getContext(), false);
        try {
            if (dbmanager.isAlarmShown(alarmId)) {
                return true;
            } else {
                dbmanager.updateShownStatus(alarmId, true);
            }
        } finally {
            dbmanager.closeDB();
        }
        return false;
    }
}
