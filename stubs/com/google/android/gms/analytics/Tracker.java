// Stand-in for the Google Analytics tracker: records the screen name and hits in memory.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        hits.add(hit);
        Log.d("Tracker", "screen " + screenName + " hit " + hit);
    }

    public String getScreenName() {
        return screenName;
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
