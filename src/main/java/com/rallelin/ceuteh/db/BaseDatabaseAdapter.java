/*
 * Wraps a SQLiteOpenHelper for a version-1 database file and creates all five tables the first
 * time it is opened. Subclasses run their queries on the protected database field. That field
 * stays null until open() runs, so open() must precede any subclass call, and close() closes the
 * helper afterwards.
 */
package com.rallelin.ceuteh.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/** Opens the app's database and holds its schema; the adapters of each table extend it. */
public class BaseDatabaseAdapter {

    protected SQLiteDatabase database;
    private final SQLiteOpenHelper helper;

    public BaseDatabaseAdapter(Context context) {
        // The version stays 1 and onUpgrade is empty, so a schema change in onCreate reaches only
        // fresh installs unless the version is raised and onUpgrade migrates.
        helper = new SQLiteOpenHelper(context, "conference.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (event_id TEXT PRIMARY KEY, name TEXT, description TEXT, venue TEXT, "
                        + "start_time INTEGER, end_time INTEGER, event_date INTEGER, day_id INTEGER, hall_id INTEGER, "
                        + "agenda_status INTEGER, favourite INTEGER, reminder_status INTEGER, attend_sync INTEGER, "
                        + "tags TEXT, hall_name TEXT, speaker_name TEXT, speaker_designation TEXT, "
                        + "start_time_text TEXT, end_time_text TEXT, color TEXT)");
                // Speakers have no key, so repeated inserts would duplicate rows; saveSpeakers
                // deletes all rows first.
                db.execSQL("CREATE TABLE speakers (speaker_id TEXT, is_native INTEGER, speaker TEXT)");
                db.execSQL("CREATE TABLE delegates (name TEXT, contact TEXT, email TEXT, image TEXT, education TEXT, contact1 TEXT)");
                db.execSQL("CREATE TABLE exhibitors (name TEXT, description TEXT, images TEXT, exhibitor_id TEXT, "
                        + "url TEXT, keyword TEXT, sequence INTEGER)");
                // The question_id primary key is what lets saveQuestions skip questions that are
                // already stored.
                db.execSQL("CREATE TABLE question_answers (question_id INTEGER PRIMARY KEY, question TEXT, "
                        + "answered INTEGER, sent INTEGER, result TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() throws SQLException {
        try {
            database = helper.getWritableDatabase();
        } catch (android.database.SQLException e) {
            // Turns Android's unchecked SQLException into the checked java.sql one that open()
            // declares, keeping only the message.
            throw new SQLException(e.getMessage());
        }
    }

    public void close() {
        helper.close();
    }
}
