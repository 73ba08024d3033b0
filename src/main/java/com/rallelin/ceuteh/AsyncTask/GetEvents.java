/*
 * Refreshes the events table from the server in the background and then asks the agenda fragment
 * to rebuild. doInBackground posts an empty body as the signed-in user, writes the returned "data"
 * array through EventsDbAdapter and reports success. onPostExecute then either calls
 * reloadFragment on the given EventsFragment or shows the shared server-error dialog.
 */
package com.rallelin.ceuteh.AsyncTask;

import android.app.Activity;
import android.os.AsyncTask;

import com.rallelin.ceuteh.Events.EventsFragment;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.db.EventsDbAdapter;

import org.json.JSONObject;

/** Fetches the events again and rebuilds the day tabs; a failed fetch leaves the stored ones. */
public class GetEvents extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final EventsFragment eventsFragment;

    public GetEvents(Activity activity, EventsFragment eventsFragment, boolean showProgress) {
        this.activity = activity;
        this.eventsFragment = eventsFragment;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject response = new JSONParser(activity).postAsUser("https://api.conference.example:1344/api/v1/events", new JSONObject());
            // A null reply counts as a failure before the database is opened, so the stored events
            // stay as they were.
            if (response == null) {
                return false;
            }
            EventsDbAdapter events = new EventsDbAdapter(activity);
            events.open();
            events.saveEvents(response.getJSONArray("data"));
            events.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        if (fetched) {
            eventsFragment.reloadFragment();
        } else {
            AppConstant.showServerError(activity);
        }
    }
}
