/*
 * Opens the local SQLite file event_log.db, which stores read and shown flags for each alarm,
 * keyed by alarm id.
 */
package com.quavetra.xf_app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavetra.xf_app.ui.login.MyUtil;

public class DBHelperEventsLog extends SQLiteOpenHelper {

    public static final String DB_NAME = "event_log.db";
    private static final int DATABASE_VERSION = 2;
    Context context;

    public DBHelperEventsLog(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MyUtil.log.i("create db");

        // Both flags default to 0, so a row inserted with only one flag keeps the other false.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DBManagerEventsLog.TABLE_NAME + "( alarm_id INT PRIMARY KEY, "
                + "is_read INT default 0, is_shown INT default 0"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Moving to version 2 drops the table and rebuilds it empty, so all stored flags are lost.
        if (newVersion == 2) {
            database.execSQL("drop table " + DBManagerEventsLog.TABLE_NAME);
            onCreate(database);
        }
    }

    /**
     * Deletes a database file by name through the Context kept at construction.
     */
    public boolean deleteDatabase(String name) {
        return context.deleteDatabase(name);
    }
}
