package com.rallelin.ceuteh.Community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stored committee: one row per member (name, role). */
public class CommitteeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        JSONArray committee = UserDataPreferences.getList(getActivity(), "committee");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < committee.length(); i++) {
            JSONObject member = committee.optJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            row.put("name", JSONData.getString(member, "name"));
            row.put("role", JSONData.getString(member, "role"));
            rows.add(row);
        }
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "role"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return view;
    }
}
