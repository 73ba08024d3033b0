/*
 * Shows the downloads stored under "attachments" as rows of title and url, and opens a row's url
 * when it is tapped. The JSON objects are kept in a field so the click handler can find the tapped
 * entry by position. Both Back and the toolbar's up button end the screen with result code 1 for
 * the caller that started it for a result.
 */
package com.rallelin.ceuteh.DashBoardData;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The conference's downloads; a tap opens the file's url. Leaving returns result 1. */
public class DashBoardAttachment extends AppCompatActivity {

    /**
     * Filled in the same order as the rows passed to showList, so a list position indexes straight
     * into it.
     */
    private final ArrayList<JSONObject> attachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        AppConstant.setToolbar(this, "Downloads", true);

        JSONArray array = UserDataPreferences.getList(this, "attachments");
        for (int i = 0; i < array.length(); i++) {
            attachments.add(array.optJSONObject(i));
        }
        ArrayList<String[]> rows = new ArrayList<>();
        for (JSONObject attachment : attachments) {
            rows.add(new String[]{attachment.optString("title"), attachment.optString("url")});
        }
        // The click handler is attached to the list view that showList returns.
        AppConstant.showList(findViewById(android.R.id.content), rows, "No Downloads.").setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppConstant.openUrl(DashBoardAttachment.this, attachments.get(position).optString("url"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so that both exits set the same result.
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
