/*
 * Shows one agenda session. It reads the event row for the "eventId" extra from the local events
 * database, then fills the layout's text views with the event's name, hall and venue, time range,
 * speaker, description, cancel status and tags. open is the entry point other screens call, and it
 * forwards only the id. If the row can't be read, the screen keeps the layout's own texts.
 */
package com.rallelin.ceuteh.MyAgenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import org.json.JSONArray;

/** The details of the event given by the "eventId" extra. */
public class SessionActivity extends AppCompatActivity {

    /** Opens the session screen for an event; the location, position, view mode and flag are unused. */
    public static void open(int[] from, Activity activity, String eventId, int position, int viewMode, boolean flag) {
        activity.startActivity(new Intent(activity, SessionActivity.class).putExtra("eventId", eventId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        AppConstant.setToolbar(this, "Session", false);

        EventDataItems event = null;
        EventsDbAdapter dbAdapter = new EventsDbAdapter(this);
        try {
            // The adapter is closed in finally, so the database is released whether or not the
            // read throws; a failed read leaves event null.
            dbAdapter.open();
            event = dbAdapter.getEvent(getIntent().getStringExtra("eventId"));
        } catch (Exception e) {
            Log.e("SessionActivity", "cannot read the event", e);
        } finally {
            dbAdapter.close();
        }
        if (event == null) {
            return;
        }

        // Underscores in the hall name become spaces, and a null part counts as empty. With hall
        // "Hall_A" and venue "Main Block" the line is "Hall A, Main Block"; if either part is
        // empty, the other stands alone with no comma.
        String hall = event.getHallName() == null ? "" : event.getHallName().replace("_", " ");
        String venue = event.getEventVenue() == null ? "" : event.getEventVenue();
        setText(R.id.session_name, event.getEventName());
        setText(R.id.session_venue, hall.isEmpty() || venue.isEmpty() ? hall + venue : hall + ", " + venue);
        // Reads as "dd MMM yyyy, hh:mm a - hh:mm a". The date comes from the start time only, so a
        // session that runs past midnight shows its start day.
        setText(R.id.session_time, AppConstant.formatDate(event.getStartTime()) + ", "
                + AppConstant.formatTime(event.getStartTime()) + " - " + AppConstant.formatTime(event.getEndTime()));
        setText(R.id.session_speaker, event.getSpeakerName());
        setText(R.id.session_designation, event.getSpeakerDesignation());
        setText(R.id.session_description, event.getEventDescription());
        // Only status 0 shows "Canceled"; any other value leaves the label blank.
        setText(R.id.session_status, event.getAgendaStatus() == 0 ? "Canceled" : "");
        StringBuilder tags = new StringBuilder();
        try {
            // Tags are stored as JSON array text, so ["AI","Health"] becomes "AI, Health". Null or
            // non-array text throws here and leaves the tags blank.
            JSONArray array = new JSONArray(event.getTags());
            for (int i = 0; i < array.length(); i++) {
                tags.append(i == 0 ? "" : ", ").append(array.getString(i));
            }
        } catch (Exception e) {
            // no tags
        }
        setText(R.id.session_tags, tags.toString());
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
