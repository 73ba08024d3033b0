/*
 * Data access for the events table. saveEvents replaces the whole agenda from a server JSON array,
 * and the get methods hand out lists or cursors in time order. setFavourite, getEventAttendance
 * and setAttendSyncStatus carry the user's favourite changes until they are uploaded. attend_sync
 * is the shared state: 1 marks a local change that is still pending, and saveEvents keeps such a
 * row's favourite over the server's. The caller owns every returned cursor and must close it, and
 * readEvent depends on the SELECT * column order.
 */
package com.rallelin.ceuteh.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallelin.ceuteh.model.EventDataItems;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The events table: the agenda, the user's favourites and their sync state. */
public class EventsDbAdapter extends BaseDatabaseAdapter {

    public EventsDbAdapter(Context context) {
        super(context);
    }

    /**
     * Replaces the stored events with the server's. A favourite changed here and not yet sent
     * (attend_sync 1) keeps its local value.
     */
    public void saveEvents(JSONArray events) {
        // Pending changes are read before the delete inside the transaction; the two lists keep an
        // id and its favourite at the same index.
        ArrayList<String> pendingIds = new ArrayList<>();
        ArrayList<Integer> pendingFavourites = new ArrayList<>();
        Cursor pending = database.rawQuery("SELECT event_id, favourite FROM events WHERE attend_sync = 1", null);
        while (pending.moveToNext()) {
            pendingIds.add(pending.getString(0));
            pendingFavourites.add(pending.getInt(1));
        }
        pending.close();
        database.beginTransaction();
        database.delete("events", null, null);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            String id = event.optString("id");
            // Example: event "12" is stored with favourite 1 and attend_sync 1, and the server
            // sends favourite 0. The index is found, so the row is rewritten with favourite 1 and
            // attend_sync 1.
            int pendingIndex = pendingIds.indexOf(id);
            ContentValues values = new ContentValues();
            values.put("event_id", id);
            values.put("name", event.optString("name"));
            values.put("description", event.optString("description"));
            values.put("venue", event.optString("venue"));
            values.put("start_time", event.optLong("start_time"));
            values.put("end_time", event.optLong("end_time"));
            values.put("event_date", event.optLong("date"));
            values.put("day_id", event.optLong("day_id"));
            values.put("hall_id", event.optLong("hall_id"));
            // A missing agenda_status defaults to 1; other missing ints and longs become 0, and
            // missing strings become "".
            values.put("agenda_status", event.optInt("agenda_status", 1));
            values.put("favourite", pendingIndex < 0 ? event.optInt("favourite") : pendingFavourites.get(pendingIndex));
            values.put("reminder_status", event.optInt("reminder_status"));
            values.put("attend_sync", pendingIndex < 0 ? 0 : 1);
            JSONArray tags = event.optJSONArray("tags");
            // Tags are stored as JSON array text, or as SQL NULL when the key is absent or holds
            // no array.
            values.put("tags", tags == null ? null : tags.toString());
            values.put("hall_name", event.optString("hall_name"));
            values.put("speaker_name", event.optString("speaker_name"));
            values.put("speaker_designation", event.optString("speaker_designation"));
            values.put("start_time_text", event.optString("start_time_text"));
            values.put("end_time_text", event.optString("end_time_text"));
            values.put("color", event.optString("color"));
            database.insert("events", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public int getEventsCount() {
        return count("SELECT COUNT(*) FROM events", null);
    }

    public int getAgendaCount() {
        return count("SELECT COUNT(*) FROM events WHERE favourite = 1", null);
    }

    private int count(String sql, String[] args) {
        Cursor cursor = database.rawQuery(sql, args);
        // A COUNT(*) query always returns exactly one row. getReminderStatus also calls this
        // helper, which reads column 0 of the first row whatever the query selects.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** The distinct days that have events, in order. */
    public ArrayList<Long> getEventDates() {
        ArrayList<Long> dates = new ArrayList<>();
        // DISTINCT with ORDER BY gives one entry per day in ascending order: stored dates 5, 5, 6
        // give [5, 6].
        Cursor cursor = database.rawQuery("SELECT DISTINCT event_date FROM events ORDER BY event_date", null);
        while (cursor.moveToNext()) {
            dates.add(cursor.getLong(0));
        }
        cursor.close();
        return dates;
    }

    public Cursor getAllEvents() {
        return database.rawQuery("SELECT * FROM events ORDER BY start_time", null);
    }

    /** The favourites, in time order. */
    public Cursor getAgendaEvents() {
        return database.rawQuery("SELECT * FROM events WHERE favourite = 1 ORDER BY start_time", null);
    }

    /** Each event of the day as (start time, tags), in time order. */
    public Cursor getEventsByDate(long date) {
        // The date is bound as text; the INTEGER affinity of event_date makes SQLite compare it as
        // a number.
        return database.rawQuery("SELECT start_time, tags FROM events WHERE event_date = ? ORDER BY start_time",
                new String[]{String.valueOf(date)});
    }

    /** The events of a day that start at the given time, all columns. */
    public Cursor getEventDetails(long startTime, long date) {
        // Several halls can share one start time on a day, so their rows come ordered by hall.
        return database.rawQuery("SELECT * FROM events WHERE start_time = ? AND event_date = ? ORDER BY hall_id",
                new String[]{String.valueOf(startTime), String.valueOf(date)});
    }

    public EventDataItems getEvent(String eventId) {
        Cursor cursor = database.rawQuery("SELECT * FROM events WHERE event_id = ?", new String[]{eventId});
        // Returns null when no row has that id.
        EventDataItems item = cursor.moveToFirst() ? readEvent(cursor) : null;
        cursor.close();
        return item;
    }

    /** An event row of a cursor over all columns. */
    public static EventDataItems readEvent(Cursor cursor) {
        // Type 1 is set on every event read here. Columns 7 (day_id), 8 (hall_id) and 12
        // (attend_sync) are not copied.
        EventDataItems item = new EventDataItems();
        item.setType(1);
        item.setEventId(cursor.getString(0));
        item.setEventName(cursor.getString(1));
        item.setEventDescription(cursor.getString(2));
        item.setEventVenue(cursor.getString(3));
        item.setStartTime(cursor.getLong(4));
        item.setEndTime(cursor.getLong(5));
        item.setEventDate(cursor.getLong(6));
        item.setAgendaStatus(cursor.getInt(9));
        item.setFavourite(cursor.getInt(10));
        item.setReminderStatus(cursor.getInt(11));
        item.setTags(cursor.getString(13));
        item.setHallName(cursor.getString(14));
        item.setSpeakerName(cursor.getString(15));
        item.setSpeakerDesignation(cursor.getString(16));
        item.setStartTimeText(cursor.getString(17));
        item.setEndTimeText(cursor.getString(18));
        item.setEventColor(cursor.getString(19));
        return item;
    }

    /**
     * The other events of that day overlapping the slot, or null when one of them is already a
     * favourite, so this one can't be attended.
     */
    public ArrayList<String> getClashingEvents(long startTime, long endTime, long date, String eventId) {
        ArrayList<String> ids = new ArrayList<>();
        // Two slots overlap when the other event starts before this one ends and ends after this
        // one starts, so touching slots don't clash. With this event at 10 to 11, an event at 11
        // to 12 fails 11 < 11, while one at 10:30 to 11:30 clashes.
        Cursor cursor = database.rawQuery("SELECT event_id, favourite FROM events WHERE event_id != ? AND event_date = ? "
                        + "AND start_time < ? AND end_time > ?",
                new String[]{eventId, String.valueOf(date), String.valueOf(endTime), String.valueOf(startTime)});
        while (cursor.moveToNext()) {
            // The first overlapping favourite closes the cursor and returns null at once,
            // discarding any ids already collected.
            if (cursor.getInt(1) == 1) {
                cursor.close();
                return null;
            }
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /** Stores a favourite and whether it still has to be sent (flag 1). */
    public void setFavourite(String eventId, int favourite, int flag) {
        ContentValues values = new ContentValues();
        values.put("favourite", favourite);
        // Flag 1 makes saveEvents keep this favourite over the server's and makes
        // getEventAttendance report it.
        values.put("attend_sync", flag);
        database.update("events", values, "event_id = ?", new String[]{eventId});
    }

    /** The stored reminder status of a clashing event, so the list shows what is stored. */
    public int getReminderStatus(String eventId, boolean favourite) {
        // count() returns column 0 of the first row, which here is the reminder_status value
        // rather than a count.
        return count("SELECT reminder_status FROM events WHERE event_id = ?", new String[]{eventId});
    }

    /** The favourites not yet sent: (event id, 1 when it was taken off the agenda). */
    public Cursor getEventAttendance() {
        // SQLite evaluates favourite = 0 to 1 or 0, so column 1 is 1 for a removed favourite and 0
        // for an added one.
        return database.rawQuery("SELECT event_id, favourite = 0 FROM events WHERE attend_sync = 1", null);
    }

    public void setAttendSyncStatus(String eventId, int flag) {
        ContentValues values = new ContentValues();
        // Once the upload succeeds, the caller stores 0 here, so the next saveEvents takes the
        // server's favourite again.
        values.put("attend_sync", flag);
        database.update("events", values, "event_id = ?", new String[]{eventId});
    }
}
