/*
 * Shows the conference's address, taken from the stored conference object, above a list of the
 * locations stored under "locations", one row per location with its name and address.
 */
package com.rallelin.ceuteh.Location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

/** The conference address and the stored locations (name, address). */
public class VanueFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venue, container, false);
        ((TextView) view.findViewById(R.id.venue_address))
                .setText(JSONData.getString(UserDataPreferences.getConference(getActivity()), "address"));
        JSONArray locations = UserDataPreferences.getList(getActivity(), "locations");
        ArrayList<String[]> rows = new ArrayList<>();
        // Rows keep the stored order of the locations array.
        for (int i = 0; i < locations.length(); i++) {
            rows.add(new String[]{JSONData.getString(locations.optJSONObject(i), "name"),
                    JSONData.getString(locations.optJSONObject(i), "address")});
        }
        // An empty string is passed as the empty-list text, unlike the other lists that use "No
        // Data Found.".
        AppConstant.showList(view, rows, "");
        return view;
    }
}
