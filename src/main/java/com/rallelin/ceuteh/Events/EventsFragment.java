/*
 * Hosts the day pages of events in a ViewPager with tabs, one tab per date in the events database,
 * and owns the static tag lists the day pages filter by. onCreateView counts the stored events and
 * either starts a sync, when there are none, or builds the pager. setupViewPager loads the tags,
 * adds a title for each date, preselects today's tab and clears AppConstant.dayFragments before it
 * attaches the adapter. While the fragment is resumed, a receiver for "syncBroadcast" reattaches
 * it for a sync not yet handled, so its views are rebuilt, and reloads the tags when no filter is
 * selected. EventDayFragment reads and changes allTags, selectedTags and selectedPositions
 * directly.
 */
package com.rallelin.ceuteh.Events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.ceuteh.AsyncTask.GetEvents;
import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.ConferenceApplication;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MyAgenda.MyAgenda;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.EventsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment showing the events in one tab per day.
 */
public class EventsFragment extends Fragment implements View.OnClickListener {

    public ViewPager viewPager;
    TabLayout tabLayout;
    public ViewPagerAdapter pagerAdapter;
    TextView emptyText;
    RelativeLayout myAgendaLayout;
    /**
     * Distinct, non-empty, sorted tags across all events. The filter dialog lists them in this
     * order, so selectedPositions are indices into this list.
     */
    public static ArrayList<String> allTags = new ArrayList<>();
    /**
     * Tags chosen in the filter dialog. loadTags refills them from the saved preferences.
     */
    public static ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Dialog positions that run parallel to selectedTags and are used to restore the checks.
     */
    public static ArrayList<Integer> selectedPositions = new ArrayList<>();
    String hallName;
    private Menu menu;
    Tracker tracker;
    private MainActivity mainActivity;

    private BroadcastReceiver syncReceiver;


    @Override
    public void onPause() {
        super.onPause();
        // The receiver is created and registered in onResume, so each unregister here matches one
        // register there.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (myAgendaLayout != null) {
            updateAgendaVisibility();
        }

        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        intentFilter.setPriority(1000);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reattach runs only while the saved flag says the sync is unhandled, and then
                // sets the flag, so repeated broadcasts do not rebuild the views again.
                if (!UserDataPreferences.isSyncHandled(context)) {
                    reloadFragment();
                    UserDataPreferences.setSyncHandled(context);
                }
                // Refreshes the tag list only while no filter is selected; loadTags then restores
                // the selection from the preferences.
                if (selectedTags != null && selectedTags.size() == 0) {
                    loadTags();
                }

            }
        };
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        setMainActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setMainActivity(activity);
        }
    }


    /**
     * Stores the host only when it is a MainActivity; otherwise mainActivity stays null, and
     * loadTags passes it to the preference reads.
     */
    protected void setMainActivity(Context context) {
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        initViews(view);

        ConferenceApplication application = (ConferenceApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName("My Agenda Screen");

        hallName = "";
        // With no stored events the pager is not built here. It is built only when the view is
        // made again, for example by reloadFragment from the sync receiver.
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        int eventsCount;
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        eventsCount = dbAdapter.getEventsCount();
        dbAdapter.close();

        if (eventsCount == 0) {
            new GetLastSyncTask(getActivity(), true).execute();
        } else {
            setupViewPager();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        this.menu = menu;
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_contact).setVisible(true);
        // The container hides search and filter; each day page shows them again in its own
        // onCreateOptionsMenu.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
    }

    private void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // A new adapter is made on every view creation, so its titles start empty. The child
        // manager makes the day pages belong to this fragment.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        emptyText = (TextView) view.findViewById(R.id.emptyView);
        emptyText.setText("No events Found.\nTap here to retry");
        myAgendaLayout = (RelativeLayout) view.findViewById(R.id.relativeMyAgenda);
        myAgendaLayout.setOnClickListener(this);
        emptyText.setOnClickListener(this);
    }

    public void reloadFragment() {
        // Detaching and then attaching destroys and recreates the view, so onCreateView runs again
        // and rebuilds the pager from the database.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void setupViewPager() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<Long> arrayList = dbAdapter.getEventDates();
        dbAdapter.close();

        // Tags are loaded before the pages are made, so each page applies the current selection
        // when it loads.
        loadTags();

        if (arrayList.size() > 0) {
            int selectedPosition = 0;
            emptyText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // A limit equal to the number of days keeps every page alive, so dayFragments holds
            // all days and the filter dialog reloads them all.
            viewPager.setOffscreenPageLimit(arrayList.size());
            // Dates are compared as formatted strings. If the second date matches today, the pager
            // opens on tab 1; with no match it stays on tab 0.
            String todayDate = AppConstant.getDateString(System.currentTimeMillis());
            for (int i = 0; i < arrayList.size(); i++) {
                // Html.fromHtml followed by toString keeps only the text, with the br tag as a
                // line break, so the title shows "Day 1" above the display date.
                String title = Html.fromHtml("<font size='1'> Day " + (i + 1) + " </font> <br> <font size='5'> " +
                        AppConstant.getDisplayDate(arrayList.get(i)) + " </font>").toString();
                pagerAdapter.addTitle(title);

                if (todayDate.equals(AppConstant.getDateString(arrayList.get(i)))) {
                    selectedPosition = i;
                }
            }

            // Cleared before setAdapter; each day page registers itself as its view is made,
            // also the pages a reload reuses without getItem.
            AppConstant.dayFragments.clear();
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(selectedPosition);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });


        } else {
            emptyText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
    }

    /**
     * Column 13 holds each event's tags as a JSON array. Rows with invalid JSON are skipped, and
     * empty tags are dropped. For example, ["b","a"] and ["a",""] give [a,b].
     */
    private void loadTags() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor cursor = dbAdapter.getAllEvents();
        cursor.moveToFirst();
        // The selected lists are cleared here too, so the saved preferences read at the end are
        // their only source.
        allTags.clear();
        selectedTags.clear();
        selectedPositions.clear();
        while (!cursor.isAfterLast()) {
            try {
                if (cursor.getString(13) != null) {
                    String tags = cursor.getString(13);
                    if (tags != null) {
                        JSONArray tagsArray = new JSONArray(tags);
                        if (tagsArray != null) {
                            for (int i = 0; i < tagsArray.length(); i++) {
                                String tag = tagsArray.getString(i);
                                if (!tag.equals("")) {
                                    allTags.add(tag);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
        }
        cursor.close();

        // The HashSet removes duplicates but loses the order, so the sort gives the dialog a
        // stable alphabetical order.
        HashSet<String> hashSet = new HashSet<>(allTags);
        allTags.clear();
        allTags.addAll(hashSet);
        Collections.sort(allTags);
        dbAdapter.close();

        // Shows or hides the filter item on each registered page now that allTags is rebuilt.
        for (int i = 0; i < AppConstant.dayFragments.size(); i++) {
            try {
                AppConstant.dayFragments.get(i).updateFilterVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        selectedTags.addAll(UserDataPreferences.getSelectedTags(mainActivity));
        selectedPositions.addAll(UserDataPreferences.getSelectedPositions(mainActivity));
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.relativeMyAgenda) {
            Intent intent = new Intent(getActivity(), MyAgenda.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else if (v.getId() == R.id.emptyView) {
            // The empty-state tap retries by fetching the events with GetEvents.
            new GetEvents(getActivity(), this, false).execute();
        }
    }

    public void updateAgendaVisibility() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The My Agenda entry is shown only when the database holds at least one agenda entry.
        if (dbAdapter.getAgendaCount() > 0) {
            Log.d("Agenda", "visible");
            myAgendaLayout.setVisibility(View.VISIBLE);
        } else {
            Log.d("Agenda", "Gone");
            myAgendaLayout.setVisibility(View.GONE);
        }
        dbAdapter.close();
    }


    /**
     * The page count is the number of titles added. getItem creates a day fragment, and
     * FragmentPagerAdapter calls it only when the manager holds no fragment for that position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page gets its position and the current hallName, which onCreateView sets to an
            // empty string.
            EventDayFragment fragment = new EventDayFragment();
            Bundle args = new Bundle();

            args.putInt("fragmentNo", position);
            args.putString("hallName", hallName);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        public void addTitle(final String title) {
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return titles.get(position);
        }
    }
}
