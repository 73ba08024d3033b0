/*
 * Builds a label and a whole-star RatingBar for every stored group at runtime, keeping the bars in
 * a list that lines up with the groups array by index. Submit starts a SubmitRatingsTask, which
 * reads the bars on the main thread and posts the group ids with their ratings as the signed-in
 * user. A reply finishes the screen; no reply shows the server-error dialog.
 */
package com.rallelin.ceuteh.Ipl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A rating bar for each group; Submit sends the ratings. */
public class RateGrpActivity extends AppCompatActivity {

    private JSONArray groups;
    /**
     * Index i holds the bar for groups entry i, and SubmitRatingsTask relies on that order to pair
     * each rating with its group id.
     */
    private final ArrayList<RatingBar> ratingBars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_grp);
        AppConstant.setToolbar(this, "Rate Groups", false);

        LinearLayout container = (LinearLayout) findViewById(R.id.rating_container);
        groups = UserDataPreferences.getList(this, "groups");
        for (int i = 0; i < groups.length(); i++) {
            TextView name = new TextView(this);
            name.setText(groups.optJSONObject(i).optString("name"));
            container.addView(name);
            RatingBar ratingBar = new RatingBar(this);
            ratingBar.setNumStars(5);
            // A step size of 1 keeps ratings whole, so the int cast loses nothing; a bar the user
            // never touched sends 0.
            ratingBar.setStepSize(1);
            container.addView(ratingBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ratingBars.add(ratingBar);
        }

        findViewById(R.id.submit_ratings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SubmitRatingsTask().execute();
            }
        });
    }

    private class SubmitRatingsTask extends AsyncTask<Void, Void, Boolean> {

        private final JSONArray ratings = new JSONArray();

        /**
         * The bars are read here rather than in doInBackground so that view access stays on the
         * main thread.
         */
        @Override
        protected void onPreExecute() {
            try {
                for (int i = 0; i < ratingBars.size(); i++) {
                    // For example, a group with id 7 rated four stars adds
                    // {"group_id":7,"rating":4}.
                    ratings.put(new JSONObject().put("group_id", groups.optJSONObject(i).opt("id"))
                            .put("rating", (int) ratingBars.get(i).getRating()));
                }
            } catch (Exception e) {
                // A failure here is only logged; whatever entries were already added are still
                // sent.
                Log.e("RateGroups", "cannot build the request", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return new JSONParser(RateGrpActivity.this).postAsUser("https://api.conference.example:1344/api/v1/rate-groups",
                        new JSONObject().put("ratings", ratings)) != null;
            } catch (Exception e) {
                Log.e("RateGroups", "submit failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent) {
                finish();
            } else {
                AppConstant.showServerError(RateGrpActivity.this);
            }
        }
    }
}
