package com.rallelin.ceuteh.AccommodationAndMeal;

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

/** The stored meals: one row per meal (name, "time · place"). */
public class MealFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        JSONArray meals = UserDataPreferences.getList(getActivity(), "meals");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < meals.length(); i++) {
            JSONObject meal = meals.optJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            row.put("name", JSONData.getString(meal, "name"));
            row.put("when", JSONData.getString(meal, "time") + " \u00b7 " + JSONData.getString(meal, "place"));
            rows.add(row);
        }
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "when"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return view;
    }
}
