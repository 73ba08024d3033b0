/*
 * Reads every delegate from MembersDbAdapter and lists them on the simple-list layout, using "No
 * Data Found." when there are none. Each row has the name over the contact and the e-mail, which
 * sit on separate lines.
 */
package com.rallelin.ceuteh.MembersArea;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.db.MembersDbAdapter;
import com.rallelin.ceuteh.model.MemberListItem;

import java.sql.SQLException;
import java.util.ArrayList;

/** The delegate directory: one row per stored delegate (name, contact, e-mail). */
public class MembersAreaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        ArrayList<String[]> rows = new ArrayList<>();
        MembersDbAdapter membersDb = new MembersDbAdapter(getActivity());
        try {
            membersDb.open();
            for (MemberListItem member : membersDb.loadMembers()) {
                rows.add(new String[]{member.getName(), member.getContact() + "\n" + member.getEmail()});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Closed outside the try so that it also runs after a failure.
        membersDb.close();
        AppConstant.showList(view, rows, "No Data Found.");
        return view;
    }
}
