/*
 * Fills the welcome layout's text views from the conference JSON stored in UserDataPreferences.
 * The JSON is read each time the view is created, so the screen shows whatever was saved last.
 * Each field is read by key through JSONData.getString, and the dates line joins the start and end
 * values with " - ".
 */
package com.rallelin.ceuteh.loginandupdate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import org.json.JSONObject;

/** The stored conference: title, dates, address and how to reach the organisers. */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The stored JSON is read again on each view creation rather than kept in a field.
        JSONObject conference = UserDataPreferences.getConference(getActivity());
        setText(view, R.id.welcome_title, JSONData.getString(conference, "title"));
        setText(view, R.id.welcome_sub_title, JSONData.getString(conference, "sub_title"));
        setText(view, R.id.welcome_dates, JSONData.getString(conference, "start_date") + " - "
                + JSONData.getString(conference, "end_date"));
        setText(view, R.id.welcome_address, JSONData.getString(conference, "address"));
        setText(view, R.id.welcome_cell, JSONData.getString(conference, "cell"));
        setText(view, R.id.welcome_phone, JSONData.getString(conference, "phone"));
        setText(view, R.id.welcome_email, JSONData.getString(conference, "email"));
        setText(view, R.id.welcome_link, JSONData.getString(conference, "link"));
        return view;
    }

    /**
     * Each id must belong to a TextView in fragment_welcome, or the cast fails.
     */
    private void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
