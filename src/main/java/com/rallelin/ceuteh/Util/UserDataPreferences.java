/*
 * Wraps one SharedPreferences file with typed getters and setters for the signed-in user, the
 * current conference, lists brought by sync, and app state such as notification, launch and rating
 * counts and filter selections. Lists and the conference are kept as JSON text and parsed on each
 * read, falling back to an empty array or object. Every write uses apply, so it is saved in the
 * background, while later reads in the process already see it.
 */
package com.rallelin.ceuteh.Util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's, the conference's and the app's stored state, in MainActivityOld's preferences file. */
public class UserDataPreferences {

    private static SharedPreferences prefs(Context context) {
        // Every method goes through this one file, so any key here is also wiped by clearUser.
        return context.getSharedPreferences("conferenceAppPref", Context.MODE_PRIVATE);
    }

    // ---- user ----

    /** Stores the user the backend answers with after sign-in or a profile update. */
    public static void saveUser(Context context, JSONObject user) {
        // user must not be null. JSON null or missing fields are stored as "". A null or missing
        // image is stored as the text "false", the same default getProfileImage returns, so both
        // read back alike.
        prefs(context).edit()
                .putString("user_id", JSONData.getString(user, "id"))
                .putString("user_name", JSONData.getString(user, "name"))
                .putString("user_email", JSONData.getString(user, "email"))
                .putString("user_city", JSONData.getString(user, "city"))
                .putString("user_status", JSONData.getString(user, "status"))
                .putString("profile_image", user.isNull("image") ? "false" : user.optString("image", "false"))
                .putBoolean("is_authorized", user.optBoolean("is_authorized"))
                .putBoolean("is_profile_updated", user.optBoolean("is_profile_updated"))
                .apply();
    }

    /** Forgets the signed-in user and everything synced for them. */
    public static void clearUser(Context context) {
        // clear empties the whole file, so besides the user it drops the conference, synced lists,
        // counts, sync flags and saved filters.
        prefs(context).edit().clear().apply();
    }

    public static String getUserId(Context context) {
        // Each getter returns its default, "" here, until a value has been saved.
        return prefs(context).getString("user_id", "");
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("user_name", "");
    }

    public static String getUserEmail(Context context) {
        return prefs(context).getString("user_email", "");
    }

    public static String getUserCity(Context context) {
        return prefs(context).getString("user_city", "");
    }

    public static String getUserStatus(Context context) {
        return prefs(context).getString("user_status", "");
    }

    public static String getProfileImage(Context context) {
        return prefs(context).getString("profile_image", "false");
    }

    public static boolean isAuthorized(Context context) {
        return prefs(context).getBoolean("is_authorized", false);
    }

    public static boolean isProfileUpdated(Context context) {
        return prefs(context).getBoolean("is_profile_updated", false);
    }

    public static String getGcmRegistrationId(Context context) {
        return prefs(context).getString("gcm_registration_id", "");
    }

    public static void setGcmRegistrationId(Context context, String id) {
        prefs(context).edit().putString("gcm_registration_id", id).apply();
    }

    // ---- conference ----

    public static void saveConference(Context context, String id, String title, String subTitle, String startDate,
                                      String endDate, String address, String latitude, String longitude,
                                      String cell, String phone, String email, String link) {
        // JSONObject.put with a null value removes the key, so a null argument is left out of the
        // stored object rather than stored.
        JSONObject conference = new JSONObject();
        try {
            conference.put("id", id).put("title", title).put("sub_title", subTitle).put("start_date", startDate)
                    .put("end_date", endDate).put("address", address).put("lat", latitude).put("lng", longitude)
                    .put("cell", cell).put("phone", phone).put("email", email).put("link", link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The id is also kept under its own key, so getConferenceId needs no JSON parse.
        prefs(context).edit().putString("conference_id", id).putString("conference", conference.toString()).apply();
    }

    public static String getConferenceId(Context context) {
        return prefs(context).getString("conference_id", "");
    }

    public static JSONObject getConference(Context context) {
        try {
            // A missing entry reads as "{}" and damaged text gives a new empty object, so callers
            // never get null.
            return new JSONObject(prefs(context).getString("conference", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void setLocations(Context context, String locations) {
        // Stored as given and unparsed; getList(context, "locations") reads it back as an array.
        prefs(context).edit().putString("locations", locations).apply();
    }

    public static void setIplModuleActive(Context context, boolean active) {
        prefs(context).edit().putBoolean("ipl_active", active).apply();
    }

    public static boolean isIplModuleActive(Context context) {
        return prefs(context).getBoolean("ipl_active", false);
    }

    public static boolean isOtherRegistrationEnabled(Context context) {
        return prefs(context).getBoolean("other_registration", false);
    }

    public static int getLatestVersionCode(Context context) {
        // 0 until a sync has sent a version code.
        return prefs(context).getInt("latest_version_code", 0);
    }

    /** A list the sync or sign-in stored: locations, notifications, attachments, committee, meals, groups. */
    public static JSONArray getList(Context context, String name) {
        try {
            // A missing entry reads as "[]", and text that isn't a JSON array gives an empty
            // array.
            return new JSONArray(prefs(context).getString(name, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Keeps what a sync brought besides the tables: the lists, the version, the module switches and
     * the count of new notifications. Marks the data synced and not yet handled by the screens.
     */
    public static void saveSync(Context context, JSONObject data) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String name : new String[]{"notifications", "attachments", "committee", "meals", "groups"}) {
            // Only lists present in the sync are replaced; an absent one keeps its stored value.
            if (data.has(name)) {
                editor.putString(name, data.optJSONArray(name).toString());
            }
        }
        JSONArray notifications = data.optJSONArray("notifications");
        // The editor hasn't been applied yet, so getList still returns the old stored list. With 5
        // stored and 8 received the count grows by 3; with 4 received the difference is -1 and the
        // count is left as it was.
        int newNotifications = notifications == null ? 0 : notifications.length() - getList(context, "notifications").length();
        // A missing latest_version_code keeps the stored one, while a missing other_registration
        // becomes false. sync_state becomes 1, and sync_handled is cleared until a screen calls
        // setSyncHandled.
        editor.putInt("notification_count", getNotificationCount(context) + Math.max(0, newNotifications))
                .putInt("latest_version_code", data.optInt("latest_version_code", getLatestVersionCode(context)))
                .putBoolean("other_registration", data.optBoolean("other_registration"))
                .putInt("sync_state", 1)
                .putBoolean("sync_handled", false)
                .apply();
    }

    // ---- app state ----

    public static int getNotificationCount(Context context) {
        return prefs(context).getInt("notification_count", 0);
    }

    public static void setNotificationCount(Context context, int count) {
        prefs(context).edit().putInt("notification_count", count).apply();
    }

    public static int getSyncState(Context context) {
        // 0 until the first saveSync, and 1 after it.
        return prefs(context).getInt("sync_state", 0);
    }

    public static boolean isSyncHandled(Context context) {
        return prefs(context).getBoolean("sync_handled", false);
    }

    public static void setSyncHandled(Context context) {
        prefs(context).edit().putBoolean("sync_handled", true).apply();
    }

    public static boolean shouldSyncEventAttend(Context context) {
        // Defaults to true until setSyncEventAttend stores a value.
        return prefs(context).getBoolean("sync_event_attend", true);
    }

    public static void setSyncEventAttend(Context context, boolean sync) {
        prefs(context).edit().putBoolean("sync_event_attend", sync).apply();
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt("launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("launch_count", count).apply();
    }

    public static int getRatingStatus(Context context) {
        return prefs(context).getInt("rating_status", 0);
    }

    public static void setRatingStatus(Context context, int status) {
        prefs(context).edit().putInt("rating_status", status).apply();
    }

    public static void saveScreenTitle(Context context, String title) {
        prefs(context).edit().putString("screen_title", title).apply();
    }

    /**
     * Read from the JSON text under "selected_tags", which saveSelectedTags writes; a missing
     * entry gives an empty list.
     */
    public static ArrayList<String> getSelectedTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        JSONArray array = getList(context, "selected_tags");
        for (int i = 0; i < array.length(); i++) {
            tags.add(array.optString(i));
        }
        return tags;
    }

    public static ArrayList<Integer> getSelectedPositions(Context context) {
        ArrayList<Integer> positions = new ArrayList<>();
        JSONArray array = getList(context, "selected_positions");
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an entry that isn't a number.
            positions.add(array.optInt(i));
        }
        return positions;
    }

    public static void saveSelectedTags(Context context, ArrayList<String> tags) {
        // Writes the list as JSON array text, the form getList reads back.
        prefs(context).edit().putString("selected_tags", new JSONArray(tags).toString()).apply();
    }

    public static void saveSelectedPositions(Context context, ArrayList<Integer> positions) {
        prefs(context).edit().putString("selected_positions", new JSONArray(positions).toString()).apply();
    }
}
