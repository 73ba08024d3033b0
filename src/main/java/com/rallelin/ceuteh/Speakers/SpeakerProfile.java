/*
 * Shows a speaker from the JSON text in the "profile" extra: name, designation, location and
 * photo, plus a button that opens SpeakerEventScreen with the speaker's "events" array. A missing
 * or unparsable extra falls back to an empty object, which gives blank texts, the default picture
 * and no button.
 */
package com.rallelin.ceuteh.Speakers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One speaker from the "profile" extra, with a button to their sessions. */
public class SpeakerProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_profile);
        AppConstant.setToolbar(this, "Speaker", false);

        JSONObject speaker;
        try {
            speaker = new JSONObject(getIntent().getStringExtra("profile"));
        } catch (JSONException | NullPointerException e) {
            speaker = new JSONObject();
        }
        ((TextView) findViewById(R.id.speaker_name)).setText(speaker.optString("name"));
        ((TextView) findViewById(R.id.speaker_designation)).setText(speaker.optString("designation"));
        ((TextView) findViewById(R.id.speaker_location)).setText(speaker.optString("location"));

        ImageView image = (ImageView) findViewById(R.id.speaker_image);
        // A JSON null "image" would read as the text "null" through optString, so it is checked
        // first; a missing key already gives "".
        String path = speaker.isNull("image") ? "" : speaker.optString("image");
        if (path.isEmpty()) {
            image.setImageResource(R.drawable.profile_default_pictures);
        } else {
            // The stored path is relative and is appended to the fixed server base before loading.
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + path, image);
        }

        final JSONArray events = speaker.optJSONArray("events");
        Button sessions = (Button) findViewById(R.id.sessions_button);
        if (events == null || events.length() == 0) {
            sessions.setVisibility(View.GONE);
            return;
        }
        // Three events show as "Sessions (3)".
        sessions.setText("Sessions (" + events.length() + ")");
        sessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The events go across as the array's JSON text in the "data" extra.
                startActivity(new Intent(SpeakerProfile.this, SpeakerEventScreen.class)
                        .putExtra("data", events.toString()));
            }
        });
    }
}
