/*
 * Shows exhibitors in a searchable RecyclerView, backed by a local table (CommonTables) and
 * refreshed from a network endpoint. onCreateView counts the stored rows. If any exist,
 * loadFromDatabase fills the lists. If none exist and the network is up, GetExhibitorsTask fetches
 * the records, rewrites the table and reloads from it. Two lists share state: allExhibitors holds
 * everything loaded from the table, and exhibitors is what the adapter shows; search rebuilds
 * exhibitors from allExhibitors. mainActivity must be bound in onAttach before onCreateView,
 * because the table helper, the network check and the dialogs all use it.
 */
package com.rallelin.ceuteh.Exhibitors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.ConferenceApplication;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.model.ExhibitorsData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ExhibitorsFragment extends Fragment {
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public static TextView emptyText;
    /**
     * List handed to the adapter. It is cleared and refilled in place rather than replaced, so the
     * adapter keeps pointing at the same object.
     */
    public ArrayList<ExhibitorsData> exhibitors;
    public static ExhibitorsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    MainActivity mainActivity;
    private Tracker tracker;
    CommonTables commonTables;
    /**
     * Full set from the last table load, used as the source for every search so that filters never
     * stack.
     */
    ArrayList<ExhibitorsData> allExhibitors;
    Menu menu;
    SearchView searchView;

    /**
     * Runs on newer platform versions, where the host arrives as a Context.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The version check leaves binding on newer versions to onAttach(Context), so the activity
        // is bound once per attach.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    /**
     * Only a MainActivity host is kept. With any other host, mainActivity stays null for every
     * later use.
     */
    protected void bindActivity(Context mainActivity) {
        if (mainActivity instanceof MainActivity)
            this.mainActivity = (MainActivity) mainActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        this.menu = menu;
        // Both items must exist in the inflated menu, or findItem returns null and setVisible
        // throws.
        menu.findItem(R.id.cart).setVisible(true);
        menu.findItem(R.id.search).setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each query rebuilds the list from allExhibitors. For example, "AC" becomes "ac"
                // and keeps "Acme" but not "Beta". Here matching header rows are kept as well.
                exhibitors.clear();
                // An empty query restores the full list, header rows included.
                if (query.length() == 0) {
                    exhibitors.addAll(allExhibitors);
                } else {
                    query = query.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allExhibitors.size(); i++) {
                        if (allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(query)) {
                            exhibitors.add(allExhibitors.get(i));
                        }
                    }
                }
                //notify that data has been changed
                updateEmptyState();
                // updateEmptyState runs first, then refreshAdapter forces the list visible and
                // pushes the new contents.
                refreshAdapter();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                exhibitors.clear();
                if (newText.length() == 0) {
                    exhibitors.addAll(allExhibitors);
                } else {
                    newText = newText.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allExhibitors.size(); i++) {
                        // Unlike submit, live typing drops header rows even when their name
                        // matches.
                        if ((allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(newText)) && !(allExhibitors.get(i).isHeader())) {
                            //Keeping exhibitors whose name contains the search query
                            exhibitors.add(allExhibitors.get(i));
                        }
                    }
                }
                updateEmptyState();
                refreshAdapter();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through an AppTheme wrapper so the layout takes that theme whatever the host's
        // theme is.
        LayoutInflater localInflator = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
        View view = localInflator.inflate(R.layout.exhibitor_fragment, container, false);
        // Makes the host call onCreateOptionsMenu, which wires up the search box.
        setHasOptionsMenu(true);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Exhibitors");
        // Must run before any loading, since the lists and the adapter are created there.
        initViews(view);
        commonTables = new CommonTables(mainActivity);
        // An open failure is only logged, and getExhibitors is still called afterwards.
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The count only picks between the local table and the network. The table is closed here
        // because loadFromDatabase reopens it.
        int recordCount = commonTables.getExhibitors().size();
        commonTables.close();
        if (recordCount > 0)
            loadFromDatabase();
        else if (recordCount == 0) {
            if (AppConstant.isNetworkAvailable(mainActivity)) {
                new GetExhibitorsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // With an empty table and no network, the lists stay empty and the placeholder
                // text stays hidden, as initViews left it.
                AppConstant.showNoInternetDialog(mainActivity);
            }
        }
        return view;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void loadFromDatabase() {
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Both lists are cleared and refilled from one query, so after a load they hold the same
        // rows and any active filter is dropped.
        exhibitors.clear();
        allExhibitors.clear();
        exhibitors.addAll(commonTables.getExhibitors());
        allExhibitors.addAll(exhibitors);
        commonTables.close();
        updateEmptyState();
        refreshAdapter();
    }

    private void initViews(View view) {
        // Created before the adapter, which is given this exact exhibitors instance.
        exhibitors = new ArrayList();
        allExhibitors = new ArrayList();
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        // Placeholder shown by the empty-state methods whenever exhibitors has no rows.
        emptyText.setText("Coming Soon.");
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ExhibitorsAdapter(exhibitors, getActivity(), this);
        recyclerView.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The tasks run off the main thread, so the spinner is switched off right after
                // starting them. The progress bar set in onPreExecute gives the visible feedback
                // instead.
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    new GetExhibitorsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Runs alongside the exhibitor fetch on the same thread pool. The two tasks
                    // are not ordered against each other.
                    new GetLastSyncTask(mainActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    AppConstant.showNoInternetDialog(mainActivity);
                }

            }
        });
    }

    /**
     * Like updateEmptyState, but it also hides the progress bar and enables pull-to-refresh only
     * when the list is empty. A non-empty list disables swipe.
     */
    public void updateViewState() {
        if (exhibitors.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setEnabled(true);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * notifyDataSetChanged runs before setData. Both refer to the same exhibitors list here, so
     * the order does not change what is drawn.
     */
    public void refreshAdapter() {
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        adapter.setData(exhibitors); //updating search results in adapter data
    }

    public void updateEmptyState() {
        if (exhibitors.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    private class GetExhibitorsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set from the response's "flag". It stays false when the key is missing.
         */
        private boolean success;
        private int statusCode;
        /**
         * When true, onPreExecute swaps the list for the progress bar. Both call sites pass true.
         */
        boolean refreshing = false;
        /**
         * Filled on the background thread and read in onPostExecute on the main thread once
         * doInBackground has returned.
         */
        ArrayList<ExhibitorsData> exhibitorList = new ArrayList<ExhibitorsData>();

        private GetExhibitorsTask(boolean refreshing) {
            this.refreshing = refreshing;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (refreshing) {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(mainActivity);
            try {
                // The request body is a JSON object holding only conference_id.
                String[] response = jsonParser.postJson("https://api.conference.example:1344/admin/product/list", new JSONStringer().object().
                        key("conference_id").value(UserDataPreferences.getConferenceId(mainActivity)).endObject().toString());
                // Index 0 holds the status as text and index 1 the body. Non-numeric status text
                // throws, and the outer catch handles it.
                statusCode = Integer.valueOf(response[0]);
                // A non-200 status, or a false or missing flag, leaves exhibitorList empty.
                if (statusCode == 200) {
                    JSONObject rootObject = new JSONObject(response[1]);
                    success = rootObject.has("flag") ? rootObject.getBoolean("flag") : false;
                    if (success) {
                        JSONArray dataArray = rootObject.getJSONArray("data");
                        Log.d("Exhibitors", "jsonArray:" + dataArray.toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject innerObject = dataArray.getJSONObject(i);
                            // Missing keys default to an empty string, or to -1 for sequence, so a
                            // sparse record is still added.
                            String name = innerObject.has("name") ? innerObject.getString("name") : "";
                            String description = innerObject.has("desc") ? innerObject.getString("desc") : "";
                            String descriptionURL = innerObject.has("url") ? innerObject.getString("url") : "";
                            String exhibitorId = innerObject.has("id") ? innerObject.getString("id") : "";
                            // id and exhibitorId are both read from the same "id" key.
                            String id = innerObject.has("id") ? innerObject.getString("id") : "";
                            String keyword = innerObject.has("keyword") ? innerObject.getString("keyword") : "";
                            int sequence = innerObject.has("sequence") ? innerObject.getInt("sequence") : -1;
                            String images = "";
                            // Images are kept as the JSON array's text. If "images" is not an
                            // array, the error is logged and the record is kept with an empty
                            // string.
                            try {
                                if (innerObject.has("images")) {
                                    images = innerObject.getJSONArray("images").toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                images = "";
                            }
                            exhibitorList.add(new ExhibitorsData(id, name, description, images, exhibitorId, descriptionURL, keyword, sequence));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure discards the records parsed so far, so nothing partial reaches the
                // table.
                exhibitorList.clear();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            saveExhibitors(aVoid);
        }

        /**
         * An empty result leaves the stored table untouched and calls updateViewState. A non-empty
         * result replaces the table. The UI is then always rebuilt from the table. For example, a
         * failed fetch over ten stored rows still shows those ten rows.
         */
        protected void saveExhibitors(Void voids) {
            super.onPostExecute(voids);

            progressBar.setVisibility(View.GONE);
            try {
                commonTables.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (exhibitorList.size() == 0) {
                updateViewState();
            } else {
                // The table is wiped before inserting, so a fetched set replaces the old rows
                // completely instead of adding to them.
                commonTables.clearTable("exhibitors");
                for (int i = 0; i < exhibitorList.size(); i++) {
                    // The separate id field is not stored; only exhibitorId, which holds the same
                    // value, is passed on.
                    commonTables.insertExhibitor(exhibitorList.get(i).getName(),exhibitorList.get(i).getDescription(),exhibitorList.get(i).getImages(),exhibitorList.get(i).getExhibitorId(),exhibitorList.get(i).getUrl(), exhibitorList.get(i).getKeyword(), exhibitorList.get(i).getSequence());
                }
            }
            commonTables.close();
            // Reloading from the table, not from exhibitorList, keeps the lists equal to what was
            // stored.
            loadFromDatabase();
        }
    }
}
