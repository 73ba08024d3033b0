package com.rallelin.ceuteh.Ipl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

/** The conference's groups. Leaving returns result 1. */
public class GroupsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Groups");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        JSONArray groups = UserDataPreferences.getList(this, "groups");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            names.add(groups.optJSONObject(i).optString("name"));
        }
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText("No Groups.");
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
