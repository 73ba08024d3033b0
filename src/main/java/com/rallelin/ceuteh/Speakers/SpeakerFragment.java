/*
 * Shows one tab of speakers in a two-column grid, read from CommonTables for the "isNative" value
 * in the fragment's arguments. onCreateView builds the views and a SpeakerAdapter, then
 * loadSpeakers fills the list that the adapter also uses as its visible list. While the fragment
 * is resumed, a receiver for "syncBroadcast" reloads the speakers. The search field filters
 * through the adapter, and pull-to-refresh starts GetLastSyncTask when a network is available. The
 * host MainActivity is captured on attach and passed to the database helper, the adapter and the
 * sync task.
 */
package com.rallelin.ceuteh.Speakers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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
import com.rallelin.ceuteh.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

public class SpeakerFragment extends Fragment {

    /** This tab's empty text; the adapter gets it too, for filterSpeakers to toggle. */
    public TextView emptyView;
    public ArrayList<String> speakers;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    SearchView searchView;
    SwipeRefreshLayout swipeRefresh;
    private CommonTables dbTables;
    MainActivity mainActivity;

    private RecyclerView.LayoutManager layoutManager;
    private SpeakerAdapter adapter;
    Menu menu;
    private Tracker tracker;
    private BroadcastReceiver syncReceiver;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity is set only when the host is a MainActivity; otherwise it stays null, and
        // that null is what the adapter and CommonTables receive.
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            bindActivity(activity);
    }

    protected void bindActivity(Context activity) {
        if (activity instanceof MainActivity)
            mainActivity = (MainActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on every resume, so onPause always unregisters the latest one;
        // the priority of 1000 matters only for ordered broadcasts.
        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        intentFilter.setPriority(1000);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rereads the database, replacing the grid's contents with fresh rows.
                loadSpeakers();
            }
        };
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        // These items belong to the host's menu; this tab shows both view toggles and search, and
        // hides bookmarks.
        menu.findItem(R.id.toggleRecentScreenView).setVisible(true);
        menu.findItem(R.id.listViewToggle).setVisible(true);

        menu.findItem(R.id.searchView).setVisible(true);
        menu.findItem(R.id.bookmarks).setVisible(false);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchView));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed and does nothing more, since every keystroke already
                // filters.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters from the adapter's sorted full list; clearing the text brings every
                // speaker back.
                adapter.filterSpeakers(newText);
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate with the recycler view theme applied
        final View mainView = inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(), R.style.RecyclerViewStyle))
                .inflate(R.layout.locationview, container, false);
        setHasOptionsMenu(true);
        // Must run before loadSpeakers, which uses the list, adapter, grid and empty view created
        // here.
        initViews(mainView);
        tracker = ((ConferenceApplication)getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Speakers");
        loadSpeakers();
        return mainView;
    }

    private void loadSpeakers() {
        // A new CommonTables is made on each call; if opening fails, the error is printed and
        // getSpeakers is still called.
        dbTables = new CommonTables(mainActivity);
        // This is the adapter's visible list, so clearing it also empties the grid's data.
        speakers.clear();
        try {
            dbTables.open();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        // A missing "isNative" key reads as 0, and getArguments must not be null.
        int isNative = getArguments().getInt("isNative");
        Cursor cursor = dbTables.getSpeakers(isNative);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 0 holds each speaker's JSON string, the form SpeakerAdapter parses.
                speakers.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            dbTables.close();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // setSpeakers sorts this same list in place while copying it, so both the visible and
            // the full list end up in rank order.
            adapter.setSpeakers(speakers);
        } else {
            cursor.close();
            dbTables.close();
            showEmpty();
        }
    }

    private void initViews(View view) {
        speakers = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        emptyView.setText("No Data Found.");

        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        // Two columns, while SpeakerAdapter adds a bottom margin only at the last position.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SpeakerAdapter(speakers, mainActivity, R.layout.speaker_list_row);
        // Must be assigned before any search, because filterSpeakers toggles it without a null
        // check.
        adapter.emptyView = emptyView;
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                // With a network, the manual-sync flag is set and the task runs on the shared
                // thread pool instead of the serial executor; the spinner is hidden at once, not
                // when the sync ends. Offline, the grid gives way to the empty text and a
                // no-internet dialog opens.
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    AppConstant.isManualSync = true;
                    new GetLastSyncTask(mainActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showEmpty();
                    AppConstant.showNoInternetDialog(mainActivity);
                }
            }
        });
    }


    /**
     * loadSpeakers makes the grid visible again once rows are found.
     */
    public void showEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
