/*
 * Sends the flipped attendance choice for one event to the server in the background. wasAttending
 * is the state before the tap, so true sends will_attend false. When no reply comes back,
 * onPostExecute sets the event's attend sync status to 1 in EventsDbAdapter, so the pending change
 * stays recorded locally.
 */
package com.rallelin.ceuteh.Events;

import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.db.EventsDbAdapter;

import org.json.JSONObject;

/**
 * Tells the server that the user will (or no longer will) attend an event. When that fails the
 * event is left unsynced, for MainActivityOld's attend-events-sync.
 */
public class WillAttendTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final boolean wasAttending;
    private final String eventId;

    public WillAttendTask(Context context, boolean wasAttending, String eventId) {
        this.context = context;
        this.wasAttending = wasAttending;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return new JSONParser(context).postAsUser("https://api.example:1344/will-attend",
                    new JSONObject().put("event_id", eventId).put("will_attend", !wasAttending)) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (!sent) {
            EventsDbAdapter events = new EventsDbAdapter(context);
            try {
                events.open();
                events.setAttendSyncStatus(eventId, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close sits outside the try, so it runs even when opening the database or writing the
            // status fails.
            events.close();
        }
    }
}
