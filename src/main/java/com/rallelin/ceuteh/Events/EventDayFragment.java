/*
 * Shows one day's events from the local events database as a list of header rows and detail rows,
 * with a text search in the action bar and a tag filter dialog shared by all day pages. loadEvents
 * fills allItems and displayedItems from the database, the search listener rebuilds displayedItems
 * from allItems, and the adapter draws displayedItems. Each instance adds itself to
 * AppConstant.dayFragments in onCreateView, so the filter dialog can reload every registered page
 * after it changes the static tag lists held by EventsFragment. AppConstant.reloadEvents, set by
 * the search and by pull-to-refresh, decides whether onCreateView or onResume loads the events.
 */
package com.rallelin.ceuteh.Events;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class EventDayFragment extends Fragment {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    TextView emptyView;

    CommonTables commonTables;

    Menu menu;
    /**
     * Index into the list returned by getEventDates(), read from the "fragmentNo" argument and
     * passed as position to loadEvents on every reload.
     */
    public int fragmentNo;
    public String hallName;
    public EventDayAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView searchView;
    /**
     * Full result of the last loadEvents for this day and tag filter; the search filters from this
     * list and never changes it.
     */
    public ArrayList<EventDataItems> allItems;
    /**
     * The adapter is built with this very list, so it must be cleared and refilled in place and
     * never reassigned, or the adapter would keep drawing the old list.
     */
    public ArrayList<EventDataItems> displayedItems;
    /**
     * Stays null until onCreateOptionsMenu runs; updateFilterVisibility catches the exception that
     * a call made before then throws.
     */
    public MenuItem filterItem;


    @Override
    public void onResume() {
        super.onResume();
        // Reloads when a refresh or a cleared search set the flag, or when a tag filter is active,
        // so that coming back to the page applies the current selection.
        if (AppConstant.reloadEvents || EventsFragment.selectedTags.size() > 0) {
            loadEvents(fragmentNo, hallName);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        this.menu = menu;
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_contact).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);

        MenuItem searcItem = menu.findItem(R.id.action_search);
        filterItem = menu.findItem(R.id.action_filter);
        // updateFilterVisibility declares throws Exception, so the call must be wrapped even
        // though it catches its own errors.
        try {
            updateFilterVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView = (SearchView) MenuItemCompat.getActionView(searcItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each change of the query rebuilds displayedItems from allItems. An empty query
                // restores the full list and sets reloadEvents so the next resume loads from the
                // database again. A non-empty query clears the flag, so onResume keeps the search
                // results unless a tag filter is active.
                displayedItems.clear();
                if (text.length() == 0) {
                    displayedItems.addAll(allItems);
                    AppConstant.reloadEvents = true;
                } else {
                    AppConstant.reloadEvents = false;
                    String searchText = text.toLowerCase(Locale.getDefault());
                    for (int j = 0; j < allItems.size(); j++) {
                        try {
                            // Type 0 rows are headers that hold only an event code; they are
                            // skipped, so results hold only detail rows, matched first on venue
                            // and then on tags. For example, the query "hall" keeps a row with
                            // venue "Main Hall" whatever its tags are.
                            if (allItems.get(j).getType() != 0) {
                                if (allItems.get(j).getEventVenue().toLowerCase(Locale.getDefault())
                                        .contains(searchText)) {
                                    displayedItems.add(allItems.get(j));
                                } else if (matchesTags(j, searchText)) {
                                    displayedItems.add(allItems.get(j));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshAdapter();
                // Swaps the list for the "No Events." text when nothing matches.
                if (displayedItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                return true;
            }
        });

        filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showFilterDialog();
                // Returning false leaves the click unconsumed, so the menu's normal handling still
                // runs after the dialog opens.
                return false;
            }
        });
    }

    /**
     * Hides the filter item when no tags are known. EventsFragment.loadTags calls this on each
     * registered page after it rebuilds allTags.
     */
    public void updateFilterVisibility() throws Exception {
        try {
            if (EventsFragment.allTags.size() == 0) {
                filterItem.setVisible(false);
            } else {
                filterItem.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the item's tags as a JSON array of strings and returns true at the first tag that
     * contains text. text is expected to be lower-cased already. For example, tags
     * ["Cardiology","Rehab"] with text "card" gives true. Tags that are not a JSON array gives
     * false.
     */
    private boolean matchesTags(int position, String text) {
        try {
            JSONArray tagsArray = new JSONArray(allItems.get(position).getTags());
            if (tagsArray.length() > 0) {
                for (int i = 0; i < tagsArray.length(); i++) {
                    if (tagsArray.getString(i).toLowerCase().contains(text)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The adapter holds displayedItems itself, so a notify after each change in place is all it
     * takes to redraw.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.day_fragment, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        emptyView.setText("No Events.");
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        // The bundle is filled by EventsFragment.ViewPagerAdapter.getItem, with the page position
        // as fragmentNo.
        Bundle bnd = getArguments();
        fragmentNo = bnd.getInt("fragmentNo");
        hallName = bnd.getString("hallName");
        // EventsFragment.setupViewPager clears this list before it sets the pager adapter, so the
        // pages register again each time their views are made.
        AppConstant.dayFragments.add(this);

        displayedItems = new ArrayList<>();
        allItems = new ArrayList<>();

        commonTables = new CommonTables(getActivity());
        // Linear Layout Manager
        layoutManager = new LinearLayoutManager(getActivity());

        // Set Layout Manager to RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        // Header and detail rows share this one list; the adapter gets this fragment and the page
        // number as well.
        adapter = new EventDayAdapter(displayedItems, getActivity(), this, fragmentNo);

        // Set Adapter to RecyclerView
        recyclerView.setAdapter(adapter);

        setHasOptionsMenu(true);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.app_bar_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Stays disabled until the scroll listener finds the list at its top.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With a tag filter active, the swipe only stops the spinner. Without one, it
                // starts GetLastSyncTask and sets reloadEvents so the next onResume reloads. The
                // spinner is hidden at once rather than when the sync ends. With no network it
                // shows the no-internet dialog instead.
                if (EventsFragment.selectedTags.size() == 0) {
                    swipeRefreshLayout.setRefreshing(true);
                    if (AppConstant.isNetworkAvailable(getActivity())) {
                        new GetLastSyncTask(getActivity(), true).execute();
                        AppConstant.reloadEvents = true;
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        AppConstant.showNoInternetDialog(getActivity());
                    }
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // pull-to-refresh only while the list is scrolled to the top
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0
                        : recyclerView.getChildAt(0).getTop();
                // For example, a first child at top -12 means the list is partly scrolled, so
                // refresh is off; a top of 0, or an empty list, turns it on.
                swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // When reloadEvents is set, the load is left to onResume, which reloads in that case.
        if (!AppConstant.reloadEvents) {
            loadEvents(fragmentNo, hallName);
        }

        return view;
    }

    /**
     * Rebuilds both lists for the date at index position of getEventDates(). Each distinct event
     * code gets a type 0 header followed by its type 1 detail rows. With a tag filter, only codes
     * and rows that carry a selected tag are kept. Any exception stops the build, keeps what was
     * added so far, closes the open cursors and the database, and still refreshes the view.
     */
    public void loadEvents(int position, String hallName) {
        // A fresh adapter is opened and closed on each call. If opening fails, the error is only
        // printed; the queries that follow then throw and end up in the outer catch.
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        Cursor eventCursor = null, dataCursor = null;
        try {
            Log.d("Called", "SetData for position" + position);
            displayedItems.clear();
            allItems.clear();

            try {
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<Long> dates = dbAdapter.getEventDates();
            ArrayList<Long> eventCodes = new ArrayList<>();

            // A fragmentNo past the end of dates throws here and is caught below, which leaves
            // both lists empty.
            eventCursor = dbAdapter.getEventsByDate(dates.get(position));

            eventCursor.moveToFirst();
            if (EventsFragment.selectedTags.size() > 0) {
                while (!eventCursor.isAfterLast()) {
                    // Column 1 holds the tags as a JSON array and column 0 holds the event code. A
                    // code is added once for each matching pair of selected tag and event tag, so
                    // selected ["A","B"] against tags ["A","B"] adds it twice. Rows with null tags
                    // are left out.
                    if (eventCursor.getString(1) != null) {
                        JSONArray tagsArray = new JSONArray(eventCursor.getString(1));
                        for (int i = 0; i < EventsFragment.selectedTags.size(); i++) {
                            for (int j = 0; j < tagsArray.length(); j++) {
                                if (EventsFragment.selectedTags.get(i).equals(tagsArray.getString(j))) {
                                    eventCodes.add(eventCursor.getLong(0));
                                }
                            }
                        }
                    }
                    eventCursor.moveToNext();
                }
            } else {
                while (!eventCursor.isAfterLast()) {
                    eventCodes.add(eventCursor.getLong(0));
                    eventCursor.moveToNext();
                }
            }
            eventCursor.close();

            if (eventCodes.size() > 0) {
                // Removes repeated codes but keeps the order in which they were first seen, so
                // [5,7,5] becomes [5,7].
                LinkedHashSet<Long> hashSet = new LinkedHashSet<>(eventCodes);
                eventCodes.clear();
                eventCodes.addAll(hashSet);
            }

            for (int i = 0; i < eventCodes.size(); i++) {
                // a type 0 item heads the entries of each event code
                displayedItems.add(new EventDataItems(0, String.valueOf(eventCodes.get(i))));
                allItems.add(new EventDataItems(0, String.valueOf(eventCodes.get(i))));
                // Each detail cursor is closed at the end of its turn of the loop; the catch
                // closes the last one assigned.
                dataCursor = dbAdapter.getEventDetails(eventCodes.get(i), dates.get(position));
                dataCursor.moveToFirst();

                while (!dataCursor.isAfterLast()) {
                    EventDataItems eventDataItems = EventsDbAdapter.readEvent(dataCursor);
                    // Columns 7 and 8 are copied into the item on top of what readEvent read.
                    eventDataItems.setDayId(dataCursor.getInt(7));
                    eventDataItems.setHallId(dataCursor.getLong(8));

                    // Speakers are set to the empty JSON array string "[]".
                    eventDataItems.setSpeakers(new JSONArray().toString());

                    // A row is kept only if one of its tags equals a selected tag. The inner break
                    // and the outer check add it only once, and rows with null tags are dropped.
                    if (EventsFragment.selectedTags.size() > 0) {
                        boolean mustRemove = true;
                        if (eventDataItems.getTags() != null) {
                            JSONArray tagsArray = new JSONArray(eventDataItems.getTags());
                            for (int a = 0; a < EventsFragment.selectedTags.size(); a++) {
                                for (int b = 0; b < tagsArray.length(); b++) {
                                    if (EventsFragment.selectedTags.get(a).equals(tagsArray.getString(b))) {
                                        displayedItems.add(eventDataItems);
                                        allItems.add(eventDataItems);
                                        mustRemove = false;
                                        break;
                                    }
                                }
                                if (!mustRemove ) {
                                    break;
                                }
                            }

                            // After each tagged row, both lists are rebuilt from a LinkedHashSet
                            // of displayedItems. This drops entries that are equal as
                            // EventDataItems defines equality, keeps their order, and leaves
                            // allItems a copy of displayedItems.
                            LinkedHashSet<EventDataItems> hashSet = new LinkedHashSet<>(displayedItems);
                            displayedItems.clear();
                            allItems.clear();
                            displayedItems.addAll(hashSet);
                            allItems.addAll(displayedItems);
                        }
                    } else {
                        displayedItems.add(eventDataItems);
                        allItems.add(eventDataItems);
                    }

                    dataCursor.moveToNext();
                }
                dataCursor.close();
            }

            dbAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Closes whichever cursors were opened. Rows added before the failure stay in both
            // lists and are shown.
            if (eventCursor != null) eventCursor.close();
            if (dataCursor != null) dataCursor.close();
            dbAdapter.close();
        }
        // Runs after both success and failure, so the view always matches the lists.
        refreshAdapter();
        if (displayedItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    public void showFilterDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_checklist);
        final ListView tagsList = (ListView) dialog.findViewById(R.id.tagsList);
        // The adapter reads allTags directly, so list positions are indices into allTags.
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, EventsFragment.allTags) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {

                    // A new row is styled once with black text and the app font, and its holder is
                    // kept in the view tag. The final super.getView call then gets that view back
                    // as convertView, so the styling stays.
                    convertView = super.getView(position, convertView, parent);
                    holder = new ViewHolder();
                    holder.textView = (TextView) convertView
                            .findViewById(android.R.id.text1);
                    holder.textView.setTextColor(getResources().getColor(R.color.black));
                    AppConstant.setFont(getActivity(), holder.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                return super.getView(position, convertView, parent);
            }
        };

        tagsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tagsList.setItemsCanFocus(false);
        tagsList.setAdapter(listAdapter);
        Button clearBtn, applyBtn;

        clearBtn = (Button) dialog.findViewById(R.id.clear);
        applyBtn = (Button) dialog.findViewById(R.id.apply);
        try {
            for (int i = 0; i < EventsFragment.selectedPositions.size(); i++) {
                // Positions index allTags. A null pointer while restoring them is ignored, which
                // leaves the rest unchecked.
                tagsList.setItemChecked(EventsFragment.selectedPositions.get(i), true);
            }
        } catch (NullPointerException e) {

        }
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the filter both in memory and in the saved preferences, so loadTags does
                // not bring it back.
                EventsFragment.selectedTags.clear();
                EventsFragment.selectedPositions.clear();
                UserDataPreferences.saveSelectedTags(getActivity(), new ArrayList<String>());
                UserDataPreferences.saveSelectedPositions(getActivity(), new ArrayList<Integer>());

                // Reloads each registered page, so every day tab shows the unfiltered list.
                for (int i = 0; i < AppConstant.dayFragments.size(); i++) {
                    AppConstant.dayFragments.get(i).loadEvents(AppConstant.dayFragments.get(i).fragmentNo, AppConstant.dayFragments.get(i).hallName);
                }
                dialog.dismiss();
            }
        });
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions that were checked and then unchecked can remain in this array with the
                // value false, so the value is tested.
                SparseBooleanArray checked = tagsList.getCheckedItemPositions();
                EventsFragment.selectedTags.clear();
                EventsFragment.selectedPositions.clear();
                for (int i = 0; i < checked.size(); ++i) {
                    // get the key, which corresponds to a CheckedListView item position
                    int key = checked.keyAt(i);
                    // get the boolean for this key
                    boolean value = checked.valueAt(i);
                    if (value) {
                        // For example, the entries {0:true, 2:false, 3:true} over allTags
                        // [a,b,c,d] give tags [a,d] and positions [0,3].
                        EventsFragment.selectedTags.add(listAdapter.getItem(key));
                        EventsFragment.selectedPositions.add(key);
                    }
                }
                UserDataPreferences.saveSelectedTags(getActivity(), EventsFragment.selectedTags);
                UserDataPreferences.saveSelectedPositions(getActivity(), EventsFragment.selectedPositions);
                for (int i = 0; i < AppConstant.dayFragments.size(); i++) {
                    AppConstant.dayFragments.get(i).loadEvents(AppConstant.dayFragments.get(i).fragmentNo, AppConstant.dayFragments.get(i).hallName);
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Caches the row's text view in the view tag.
     */
    static class ViewHolder {
        TextView textView;
    }

}
