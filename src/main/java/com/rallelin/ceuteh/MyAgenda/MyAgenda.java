/*
 * Reads the agenda events from EventsDbAdapter into a list and turns each into a row of the event
 * name over its hall, date and time range. A tap opens SessionActivity for that event. The events
 * list and the rows share one order, so the position from the click picks the event.
 */
package com.rallelin.ceuteh.MyAgenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import java.util.ArrayList;

/** The user's favourite events; a tap opens the session. */
public class MyAgenda extends AppCompatActivity {

    private final ArrayList<EventDataItems> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        AppConstant.setToolbar(this, "My Agenda", true);

        EventsDbAdapter dbAdapter = new EventsDbAdapter(this);
        try {
            dbAdapter.open();
            Cursor cursor = dbAdapter.getAgendaEvents();
            while (cursor.moveToNext()) {
                events.add(EventsDbAdapter.readEvent(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("MyAgenda", "cannot read the agenda", e);
        } finally {
            // The finally block closes the database whether or not reading succeeded.
            dbAdapter.close();
        }

        ArrayList<String[]> rows = new ArrayList<>();
        for (EventDataItems event : events) {
            // Underscores in hall names become spaces, and a null hall gives an empty start. For
            // example, hall "Hall_A" gives "Hall A", then a line break, then the date, start time
            // and end time.
            rows.add(new String[]{event.getEventName(), (event.getHallName() == null ? "" : event.getHallName().replace("_", " ")) + "\n"
                    + AppConstant.formatDate(event.getStartTime()) + ", " + AppConstant.formatTime(event.getStartTime())
                    + " - " + AppConstant.formatTime(event.getEndTime())});
        }
        AppConstant.showList(findViewById(android.R.id.content), rows, "No events in your agenda.").setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the event id and its position in the list; the other arguments are fixed
                // for this screen.
                SessionActivity.open(new int[2], MyAgenda.this, events.get(position).getEventId(), position, 0, false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes the screen; unlike the download and group screens, no result is
            // set here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
