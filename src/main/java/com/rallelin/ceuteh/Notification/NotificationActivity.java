/*
 * Lists the notifications a sync stored in preferences, newest first, each as a title line over
 * its message with a date and time. Opening the screen resets the unread count to zero and hides
 * the main screen's badge, if that badge exists.
 */
package com.rallelin.ceuteh.Notification;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rallelin.ceuteh.MainActivityOld;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stored notifications, newest first; opening it marks them all read. */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        AppConstant.setToolbar(this, "Notifications", false);

        UserDataPreferences.setNotificationCount(this, 0);
        if (MainActivityOld.notificationBadge != null) {
            MainActivityOld.notificationBadge.setVisibility(View.GONE);
        }

        JSONArray array = UserDataPreferences.getList(this, "notifications");
        ArrayList<JSONObject> notifications = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            notifications.add(array.optJSONObject(i));
        }
        // Sorts by the "time" field in descending order; an entry without it counts as 0 and goes
        // last.
        Collections.sort(notifications, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        ArrayList<String[]> rows = new ArrayList<>();
        for (JSONObject notification : notifications) {
            long time = notification.optLong("time");
            // The detail is the message, a line break, then the time as "dd MMM yyyy hh:mm a".
            rows.add(new String[]{notification.optString("title"), notification.optString("message") + "\n"
                    + AppConstant.formatDate(time) + " " + AppConstant.formatTime(time)});
        }
        AppConstant.showList(findViewById(android.R.id.content), rows, "No Notifications.");
    }
}
