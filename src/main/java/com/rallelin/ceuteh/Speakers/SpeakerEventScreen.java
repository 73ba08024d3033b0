/*
 * Shows a speaker's agenda as a vertical stack of event cards. onCreate reads the "data" extra, a
 * JSON array of objects, and looks up each object's "id" through EventsDbAdapter. addEventView
 * then inflates one card per event found and appends it to main_container in array order. The
 * database adapter is opened before the loop and closed on both the normal path and the JSON-error
 * path. The toolbar's up button finishes the activity.
 */
package com.rallelin.ceuteh.Speakers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeakerEventScreen extends AppCompatActivity {

    /**
     * Cards are stacked here in the order of the ids in the extra.
     */
    LinearLayout container;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_speaker);

        setupToolbar();

        container = (LinearLayout) findViewById(R.id.main_container);

        EventsDbAdapter eventDbAdapter = new EventsDbAdapter(this);
        try {

            try{
                // If opening fails, the error is only printed and the loop still runs, so each
                // lookup then fails inside its own catch.
                eventDbAdapter.open();
            }catch (Exception exp){
                exp.printStackTrace();
            }
            // A malformed "data" extra jumps to the outer catch, which closes the adapter, and
            // leaves the container empty.
            JSONArray eventIds =  new JSONArray(getIntent().getStringExtra("data"));
            for (int i = 0; i < eventIds.length(); i++) {
                // Each id has its own try, so an unknown id or a failed lookup drops only that
                // card and the rest still appear.
                try{
                    EventDataItems eventDataItem = eventDbAdapter.getEvent(eventIds.getJSONObject(i)
                            .getString("id"));
                    addEventView(eventDataItem);
                }catch (Exception exp){
                    exp.printStackTrace();
                }
            }

            // Runs after every card is built, because each lookup needs the adapter open.
            eventDbAdapter.close();

        } catch (JSONException jException) {
            jException.printStackTrace();
            eventDbAdapter.close();
        }

    }

    private void addEventView(EventDataItems eventDataItems) {

        LayoutInflater inflaterObject = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the row's own layout_ attributes, so addView gives the
        // card the container's default LinearLayout params.
        CardView eventView = (CardView)inflaterObject.inflate(R.layout.event_list_row, null);

        TextView cityName, sessionName, date;
        TextView timeView, status, hostNames, coHostNames, sponsorNames, eventNote, eventSummary;

        LinearLayout hostMainLayout, coHostMainLayout, sponsorMainLayout, noteMainLayout, summaryMainLayout;

        cityName = (TextView)eventView.findViewById(R.id.cityName);
        sessionName = (TextView)eventView.findViewById(R.id.sessionName);
        date = (TextView)eventView.findViewById(R.id.date);
        timeView = (TextView)eventView.findViewById(R.id.timeView);
        status = (TextView)eventView.findViewById(R.id.status);

        hostNames =  (TextView)eventView.findViewById(R.id.hostNames);
        coHostNames = (TextView)eventView.findViewById(R.id.coHostNames);
        sponsorNames =  (TextView)eventView.findViewById(R.id.sponsorNames);
        eventNote = (TextView)eventView.findViewById(R.id.note);
        eventSummary =  (TextView)eventView.findViewById(R.id.summary);

        hostMainLayout =  (LinearLayout)eventView.findViewById(R.id.hostMainLayout);
        coHostMainLayout = (LinearLayout)eventView.findViewById(R.id.coHostMainLayout);
        sponsorMainLayout = (LinearLayout)eventView.findViewById(R.id.sponsorMainLayout);
        noteMainLayout =  (LinearLayout)eventView.findViewById(R.id.noteMainLayout);
        summaryMainLayout =  (LinearLayout)eventView.findViewById(R.id.summaryMainLayout);

        cityName.setText(eventDataItems.getEventVenue());
        // Underscores in the hall name become spaces, e.g. "Main_Hall" becomes "Main Hall".
        String sessionTitle = eventDataItems.getHallName().contains("_") ? eventDataItems.getHallName().replace("_", " ") : eventDataItems.getHallName();

        // For example, hall "Main_Hall" and event "Keynote" give "Main Hall , Keynote".
        sessionName.setText(sessionTitle + " , " + eventDataItems.getEventName());

        // Only the start time feeds the date line, so an event ending on a later day still shows a
        // single date.
        date.setText(AppConstant.formatDate(eventDataItems.getStartTime()));
        timeView.setText("Time : " + AppConstant.formatTime(eventDataItems.getStartTime()) + " - " + AppConstant.formatTime(eventDataItems.getEndTime()));

        // Agenda status 0 shows "Canceled" whatever the times are. With start 1000 and finish 2000,
        // now 1000 to 1999 gives "Started", and from 2000 on "Completed".
        if (eventDataItems.getAgendaStatus() ==0) {
            status.setText("Canceled");
        } else if(AppConstant.getCurrentTime()<eventDataItems.getStartTime()) {
            status.setText("Not Started");
        } else if(AppConstant.getCurrentTime()>=eventDataItems.getStartTime() && AppConstant.getCurrentTime()<eventDataItems.getEndTime()) {
            status.setText("Started");
        } else if(AppConstant.getCurrentTime()>=eventDataItems.getEndTime()) {
            status.setText("Completed");
        }

        // Each of the five optional sections follows one rule: a non-empty value shows the section
        // and sets its text, and an empty one hides it. The ids say host, co-host, sponsor, note
        // and summary, while the values placed in them are the speaker name, speaker designation,
        // start-time text, end-time text and event description.
        if (!eventDataItems.getSpeakerName().equals("")){
            hostMainLayout.setVisibility(View.VISIBLE);
            hostNames.setText(eventDataItems.getSpeakerName());
        }else {
            hostMainLayout.setVisibility(View.GONE);
        }

        if (!eventDataItems.getSpeakerDesignation().equals("")){
            coHostMainLayout.setVisibility(View.VISIBLE);
            coHostNames.setText(eventDataItems.getSpeakerDesignation());
        }else {
            coHostMainLayout.setVisibility(View.GONE);
        }

        if (!eventDataItems.getStartTimeText().equals("")){
            sponsorMainLayout.setVisibility(View.VISIBLE);
            sponsorNames.setText(eventDataItems.getStartTimeText());
        }else {
            sponsorMainLayout.setVisibility(View.GONE);
        }

        if (!eventDataItems.getEndTimeText().equals("")){
            noteMainLayout.setVisibility(View.VISIBLE);
            eventNote.setText(eventDataItems.getEndTimeText());
        }else {
            noteMainLayout.setVisibility(View.GONE);
        }

        if (!eventDataItems.getEventDescription().equals("")){
            summaryMainLayout.setVisibility(View.VISIBLE);
            eventSummary.setText(eventDataItems.getEventDescription());
        }else {
            summaryMainLayout.setVisibility(View.GONE);
        }

        // Reached only when every field above is set; any exception earlier is caught in onCreate,
        // and that event's card is never added.
        container.addView(eventView);
    }

    /**
     * If the layout has no toolbarView, no action bar is set and no up arrow appears.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbarView);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.getLabel("Agenda", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // This is the id sent by the up arrow that setupToolbar enables; finishing closes this
            // screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
