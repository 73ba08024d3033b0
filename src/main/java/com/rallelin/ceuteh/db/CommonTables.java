/*
 * Data access for speakers, exhibitors and quiz questions on the shared database; open() must have
 * run first. Speakers come as a JSON array and each is stored whole as JSON text, next to its id
 * and native flag. Exhibitors are written one row at a time, normally after clearTable. Questions
 * are merged in, and each then moves from unanswered, to answered and not sent, to sent through
 * saveAnswer and setAnswerSent.
 */
package com.rallelin.ceuteh.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallelin.ceuteh.model.ExhibitorsData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The speakers, exhibitors and quiz tables. */
public class CommonTables extends BaseDatabaseAdapter {

    public CommonTables(Context context) {
        super(context);
    }

    public void saveSpeakers(JSONArray speakers) {
        // The delete and all the inserts commit together in one transaction.
        database.beginTransaction();
        database.delete("speakers", null, null);
        for (int i = 0; i < speakers.length(); i++) {
            JSONObject speaker = speakers.optJSONObject(i);
            ContentValues values = new ContentValues();
            // optString gives "" and optInt gives 0 for missing keys, so a speaker without
            // is_native is stored as non-native.
            values.put("speaker_id", speaker.optString("id"));
            values.put("is_native", speaker.optInt("is_native"));
            values.put("speaker", speaker.toString());
            database.insert("speakers", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /** Column 0 is the speaker's JSON. */
    public Cursor getSpeakers(int isNative) {
        // The flag is compared as a bound string; SQLite applies the column's INTEGER affinity, so
        // "1" matches 1.
        return database.rawQuery("SELECT speaker FROM speakers WHERE is_native = ?", new String[]{String.valueOf(isNative)});
    }

    public ArrayList<ExhibitorsData> getExhibitors() {
        ArrayList<ExhibitorsData> exhibitors = new ArrayList<>();
        // SELECT * returns the columns in schema order (0 name, 1 description, 2 images, 3
        // exhibitor_id, 4 url, 5 keyword, 6 sequence), and the constructor arguments below are
        // read by these indices.
        Cursor cursor = database.rawQuery("SELECT * FROM exhibitors ORDER BY sequence", null);
        while (cursor.moveToNext()) {
            exhibitors.add(new ExhibitorsData(cursor.getString(3), cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
        }
        cursor.close();
        return exhibitors;
    }

    /**
     * A null where-clause deletes every row of the named table.
     */
    public void clearTable(String table) {
        database.delete(table, null, null);
    }

    public void insertExhibitor(String name, String description, String images, String exhibitorId, String url,
                                String keyword, int sequence) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("images", images);
        values.put("exhibitor_id", exhibitorId);
        values.put("url", url);
        values.put("keyword", keyword);
        values.put("sequence", sequence);
        database.insert("exhibitors", null, values);
    }

    /** Stores new questions; the ones already stored keep their answers. */
    public void saveQuestions(JSONArray questions) {
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("question_id", question.optInt("id"));
            values.put("question", question.toString());
            values.put("answered", 0);
            values.put("sent", 0);
            // CONFLICT_IGNORE drops a row whose question_id already exists, so its answered, sent
            // and result values stay, and so does its stored text. For example, with id 3 answered
            // and an incoming array of ids 3 and 4, only 4 is inserted.
            database.insertWithOnConflict("question_answers", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** (question id, question JSON, answered, sent, answer JSON) */
    public Cursor getQuestionAnswers() {
        return database.rawQuery("SELECT question_id, question, answered, sent, result FROM question_answers ORDER BY question_id", null);
    }

    /** Keeps an answer as answered and not yet sent. */
    public void saveAnswer(int questionId, String result) {
        ContentValues values = new ContentValues();
        values.put("answered", 1);
        values.put("sent", 0);
        values.put("result", result);
        // sent is reset to 0, so an answer edited after sending goes out again.
        database.update("question_answers", values, "question_id = ?", new String[]{String.valueOf(questionId)});
    }

    public void setAnswerSent(int questionId) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        // Only the sent flag changes; the answered flag and the stored result stay.
        database.update("question_answers", values, "question_id = ?", new String[]{String.valueOf(questionId)});
    }
}
