package com.rallelin.ceuteh.Location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/** The conference address and the stored locations (name, address). */
public class VanueFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venue, container, false);
        ((TextView) view.findViewById(R.id.venue_address))
                .setText(JSONData.getString(UserDataPreferences.getConference(getActivity()), "address"));
        JSONArray locations = UserDataPreferences.getList(getActivity(), "locations");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", JSONData.getString(locations.optJSONObject(i), "name"));
            row.put("address", JSONData.getString(locations.optJSONObject(i), "address"));
            rows.add(row);
        }
        ((ListView) view.findViewById(R.id.venue_list)).setAdapter(new SimpleAdapter(getActivity(), rows,
                android.R.layout.simple_list_item_2, new String[]{"name", "address"},
                new int[]{android.R.id.text1, android.R.id.text2}));
        return view;
    }
}
