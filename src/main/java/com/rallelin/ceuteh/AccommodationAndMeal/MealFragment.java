/*
 * Builds the meals screen from the list stored under "meals". Each entry becomes a two-string row,
 * its name over "time · place", and AppConstant.showList puts the rows into the inflated
 * simple-list layout, with "No Data Found." as the empty text.
 */
package com.rallelin.ceuteh.AccommodationAndMeal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stored meals: one row per meal (name, "time · place"). */
public class MealFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        JSONArray meals = UserDataPreferences.getList(getActivity(), "meals");
        ArrayList<String[]> rows = new ArrayList<>();
        // Rows keep the stored order. The second string joins time and place with a middle dot, so
        // a time of "12:30" and a place of "Hall B" give "12:30 · Hall B".
        for (int i = 0; i < meals.length(); i++) {
            JSONObject meal = meals.optJSONObject(i);
            rows.add(new String[]{JSONData.getString(meal, "name"),
                    JSONData.getString(meal, "time") + " \u00b7 " + JSONData.getString(meal, "place")});
        }
        AppConstant.showList(view, rows, "No Data Found.");
        return view;
    }
}
