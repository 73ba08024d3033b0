/*
 * Pulls one combined payload from the server and spreads it over local storage. Events go to
 * EventsDbAdapter, speakers and questions go to CommonTables, and delegates are mapped to
 * MemberListItem objects for MembersDbAdapter. The IPL flag and the whole data object go to
 * UserDataPreferences. An optional progress dialog covers the work, and on success onPostExecute
 * broadcasts "syncBroadcast", plus "iplBroadcast" with isIplActive false when the IPL module has
 * just been switched off.
 */
package com.rallelin.ceuteh.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.db.MembersDbAdapter;
import com.rallelin.ceuteh.model.MemberListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the conference's data, fills the tables and the stored lists, then tells the screens
 * with "syncBroadcast". A failed fetch leaves the stored data alone.
 */
public class GetLastSyncTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Set in the background and read in onPostExecute; it is true only for a change from active to
     * inactive.
     */
    private boolean iplSwitchedOff;

    public GetLastSyncTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // A dialog is shown only when progress was asked for and the context is an Activity;
        // otherwise progressDialog stays null, which onPostExecute checks.
        if (showProgress && context instanceof Activity) {
            progressDialog = ProgressDialog.show(context, null, "Syncing...", true, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject response = new JSONParser(context).postAsUser("https://api.conference.example:1344/api/v1/last-sync", new JSONObject());
            if (response == null) {
                return false;
            }
            // getJSONObject and getJSONArray throw on a missing key, so a payload without one of
            // its sections ends the sync in the catch. Tables already written before that point
            // keep their new data.
            JSONObject data = response.getJSONObject("data");
            EventsDbAdapter events = new EventsDbAdapter(context);
            events.open();
            events.saveEvents(data.getJSONArray("events"));
            events.close();
            CommonTables tables = new CommonTables(context);
            tables.open();
            tables.saveSpeakers(data.getJSONArray("speakers"));
            tables.saveQuestions(data.getJSONArray("questions"));
            tables.close();
            JSONArray delegates = data.getJSONArray("delegates");
            ArrayList<MemberListItem> members = new ArrayList<>();
            for (int i = 0; i < delegates.length(); i++) {
                JSONObject delegate = delegates.getJSONObject(i);
                MemberListItem member = new MemberListItem();
                member.setName(delegate.optString("name"));
                member.setContact(delegate.optString("contact"));
                member.setEmail(delegate.optString("email"));
                member.setImage(delegate.optString("image"));
                member.setEducation(delegate.optString("education"));
                // The second contact is read from the "contact1" key.
                member.setSecondContact(delegate.optString("contact1"));
                members.add(member);
            }
            new MembersDbAdapter(context).saveMembers(members);
            boolean iplActive = data.getJSONObject("ipl_module_activation").optBoolean("is_active");
            // The old flag is read before it is overwritten. For example, stored true with server
            // false gives iplSwitchedOff true, while stored false with server false gives false.
            iplSwitchedOff = UserDataPreferences.isIplModuleActive(context) && !iplActive;
            UserDataPreferences.setIplModuleActive(context, iplActive);
            UserDataPreferences.saveSync(context, data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean synced) {
        // The null check covers runs where no dialog was created because progress was off or the
        // context was not an Activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (synced) {
            context.sendBroadcast(new Intent("syncBroadcast"));
            if (iplSwitchedOff) {
                context.sendBroadcast(new Intent("iplBroadcast").putExtra("isIplActive", false));
            }
        }
    }
}
