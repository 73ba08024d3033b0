/*
 * Lists the group names stored under "groups", one row each with an empty second line. The screen
 * ends with result code 1 whether the user presses Back or the toolbar's up button.
 */
package com.rallelin.ceuteh.Ipl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

/** The conference's groups. Leaving returns result 1. */
public class GroupsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        AppConstant.setToolbar(this, "Groups", true);

        JSONArray groups = UserDataPreferences.getList(this, "groups");
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            // Only the name is shown; the second string of each row is left empty.
            rows.add(new String[]{groups.optJSONObject(i).optString("name"), ""});
        }
        AppConstant.showList(findViewById(android.R.id.content), rows, "No Groups.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that both exits return the same result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(1);
        finish();
    }
}
