/*
 * Lists the committee stored under "committee" in preferences, one row per entry with the name
 * above the role. The rows go through AppConstant.showList on the simple-list layout, which shows
 * "No Data Found." when there are none.
 */
package com.rallelin.ceuteh.Community;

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

/** The stored committee: one row per member (name, role). */
public class CommitteeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        JSONArray committee = UserDataPreferences.getList(getActivity(), "committee");
        ArrayList<String[]> rows = new ArrayList<>();
        // Rows follow the stored array order, and both fields of a row are read through
        // JSONData.getString from the same entry.
        for (int i = 0; i < committee.length(); i++) {
            rows.add(new String[]{JSONData.getString(committee.optJSONObject(i), "name"),
                    JSONData.getString(committee.optJSONObject(i), "role")});
        }
        AppConstant.showList(view, rows, "No Data Found.");
        return view;
    }
}
