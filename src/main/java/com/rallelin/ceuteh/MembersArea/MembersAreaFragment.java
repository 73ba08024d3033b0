package com.rallelin.ceuteh.MembersArea;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.db.MembersDbAdapter;
import com.rallelin.ceuteh.model.MemberListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/** The delegate directory: one row per stored delegate (name, contact, e-mail). */
public class MembersAreaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        MembersDbAdapter membersDb = new MembersDbAdapter(getActivity());
        try {
            membersDb.open();
            for (MemberListItem member : membersDb.loadMembers()) {
                HashMap<String, String> row = new HashMap<>();
                row.put("name", member.getCode());
                row.put("contact", member.getDate());
                row.put("email", member.getEmail());
                rows.add(row);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        membersDb.close();
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.members_area_row,
                new String[]{"name", "contact", "email"},
                new int[]{R.id.member_name, R.id.member_contact, R.id.member_email}));
        return view;
    }
}
