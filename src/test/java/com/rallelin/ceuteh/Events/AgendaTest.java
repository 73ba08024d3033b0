/*
 * Robolectric tests that drive the agenda screen end to end. Each test signs in, usually syncs
 * through TestSupport.sync or GetLastSyncTask, and then opens MainActivity. It moves from the
 * drawer's agenda item to the dashboard grid and taps its first tile. Results are read from the
 * day tabs' RecyclerViews and from the SQLite tables through EventsDbAdapter, CommonTables and
 * MembersDbAdapter. Server failure is produced by stopping ConferenceBackend, which each test
 * starts again so the tests that follow find it running. The tall screen qualifier lets every row
 * of a day be laid out as a RecyclerView child, which rows() depends on because it reads children,
 * not the adapter.
 */
package com.rallelin.ceuteh.Events;

import static com.rallelin.ceuteh.TestSupport.texts;
import static com.rallelin.ceuteh.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MyAgenda.MyAgenda;
import com.rallelin.ceuteh.MyAgenda.SessionActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.TestSupport;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.db.MembersDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ConferenceBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The agenda, opened by the dashboard grid's "My Agenda" tile, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AgendaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncFillsTablesAndBroadcasts_failureKeepsThem() throws Exception {
        signIn();
        // The flag is set first so that the assertFalse after the sync shows the sync itself
        // cleared it.
        UserDataPreferences.setSyncHandled(app);
        // A one-element array lets the anonymous receiver count broadcasts, since it may only
        // capture effectively final locals.
        final int[] broadcasts = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("syncBroadcast"));
        Robolectric.buildActivity(MainActivity.class).setup(); // not synced yet: MainActivityOld starts the sync
        waitUntil(() -> broadcasts[0] == 1);
        assertEquals(1, UserDataPreferences.getSyncState(app));
        assertFalse(UserDataPreferences.isSyncHandled(app));
        // Six events in total: four on day 1 and two on day 2, as the day lists in the other tests
        // show.
        assertEquals(6, eventCount());
        CommonTables tables = new CommonTables(app);
        tables.open();
        assertEquals(2, tables.getSpeakers(1).getCount()); // national speakers
        assertEquals(2, tables.getQuestionAnswers().getCount());
        MembersDbAdapter members = new MembersDbAdapter(app);
        members.open();
        assertEquals(3, members.loadMembers().size());

        // With the server down, a second sync must leave all six rows in place and send no second
        // broadcast. A failed sync therefore neither empties the tables nor wakes listeners.
        ConferenceBackend.stop();
        runSync();
        assertEquals(6, eventCount());
        assertEquals(1, broadcasts[0]);
        // The server is started again so later tests in the same run reach it.
        ConferenceBackend.start();
    }

    @Test
    public void retryTextFetchesEvents() throws Exception {
        signIn();
        ConferenceBackend.stop();
        MainActivity activity = openAgenda(); // no events: its sync fails
        TextView retry = (TextView) activity.findViewById(R.id.emptyView);
        assertEquals("No events Found.\nTap here to retry", retry.getText().toString());
        retry.performClick(); // the server is still down: an error
        waitUntil(() -> "Server not responding.\nPlease try again later."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Once the server is back, the same retry view loads both days: two tabs and six stored
        // events.
        ConferenceBackend.start();
        retry.performClick();
        waitUntil(() -> activity.eventsFragment.tabLayout.getTabCount() == 2);
        assertEquals(6, eventCount());
    }

    @Test
    public void noEventsSyncsThenShowsDayTabs() throws Exception {
        signIn();
        UserDataPreferences.saveSync(app, new JSONObject()); // synced once, with no events then
        MainActivity activity = openAgenda();
        waitUntil(() -> activity.eventsFragment.tabLayout.getTabCount() == 2); // after the sync's broadcast
        assertEquals("Day 1\n17 Dec", tabTitle(activity, 0));
        assertEquals("Day 2\n18 Dec", tabTitle(activity, 1));
    }

    @Test
    public void dayListsHeadersAndEvents() throws Exception {
        MainActivity activity = syncAndOpenAgenda();
        List<String> day1 = texts(day(activity, 0).getView());
        day1.remove(4); // the status, by the clock
        // The first twelve texts are the 09:00 AM header, the keynote row's fields, then the 10:00
        // AM header with the workshop's title and hall. The rows after that are only checked for
        // presence, because their exact order is not asserted.
        assertEquals(Arrays.asList("09:00 AM", "Opening Keynote: The Future of Cardiology", "Main Hall", "End Time 10:30 AM",
                "Dr. Anil Mehta", "Chief Cardiologist", "09:00 AM", "10:30 AM", "Where heart care is heading in the next decade.",
                "10:00 AM", "Cardiac Rehab Workshop", "Seminar Hall"), day1.subList(0, 12));
        assertTrue(day1.containsAll(Arrays.asList("11:30 AM", "Tea Break", "02:00 PM", "Heart Failure Panel", "Canceled")));
        assertEquals(View.VISIBLE, star(row(activity, 0, "Opening Keynote")).getVisibility());
        assertEquals(View.GONE, star(row(activity, 0, "Tea Break")).getVisibility()); // reminder status 1: no star
        // Day 2 holds exactly the two remaining events of the six.
        assertEquals(Arrays.asList("Interventional Cardiology Update", "Closing Session and Awards"), titles(activity, 1));
    }

    @Test
    public void statusByClock_opensOnToday() throws Exception {
        signIn();
        UserDataPreferences.saveSync(app, new JSONObject());
        // One hour in milliseconds, 60 × 60 × 1000 = 3600000.
        long now = System.currentTimeMillis(), hour = 3600000L;
        // Local midnight of the current day, used as the date of the four events that belong on
        // today's tab.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Times relative to now decide each status. Done ended two hours ago and shows Completed.
        // Running spans one hour either side of now and shows Started. Later begins in two hours
        // and shows Not yet Started. Dropped spans the same window as Running but has agenda
        // status 0 and shows Canceled. Yesterday only adds a first tab.
        JSONArray events = new JSONArray()
                .put(event("1", "Yesterday", today - 24 * hour, now - 25 * hour, now - 24 * hour, 1))
                .put(event("2", "Done", today, now - 3 * hour, now - 2 * hour, 1))
                .put(event("3", "Running", today, now - hour, now + hour, 1))
                .put(event("4", "Later", today, now + 2 * hour, now + 3 * hour, 1))
                .put(event("5", "Dropped", today, now - hour, now + hour, 0));
        // The rows go straight into the table through saveEvents, bypassing the server.
        db().saveEvents(events);
        MainActivity activity = openAgenda();
        // Tab 0 holds the event dated yesterday, so position 1 shows the agenda selects the tab
        // whose date is today.
        assertEquals(1, activity.eventsFragment.tabLayout.getSelectedTabPosition()); // today's tab
        assertEquals("Completed", text(row(activity, 1, "Done"), R.id.session_item_status));
        assertEquals("Started", text(row(activity, 1, "Running"), R.id.session_item_status));
        assertEquals("Not yet Started", text(row(activity, 1, "Later"), R.id.session_item_status));
        assertEquals("Canceled", text(row(activity, 1, "Dropped"), R.id.session_item_status));
    }

    @Test
    public void searchByVenueOrTag() throws Exception {
        MainActivity activity = syncAndOpenAgenda();
        SearchView search = (SearchView) toolbar(activity).getMenu().findItem(R.id.action_search).getActionView();
        // The query is applied as it is typed (submit false). "seminar" matches the venue Seminar
        // Hall and "REHAB" matches in upper case, so matching ignores case and covers venue as
        // well as tags.
        search.setQuery("seminar", false);
        assertEquals(Arrays.asList("Cardiac Rehab Workshop"), titles(activity, 0));
        search.setQuery("REHAB", false);
        assertEquals(Arrays.asList("Cardiac Rehab Workshop"), titles(activity, 0));
        search.setQuery("", false);
        // An empty query brings back all four day-1 events.
        assertEquals(4, titles(activity, 0).size());
        search.setQuery("no such thing", false);
        // The whole day view is compared, so with no match the list is hidden and only the empty
        // message remains. rows() yields nothing while the list is not visible.
        assertEquals(Arrays.asList("No Events."), texts(day(activity, 0).getView()));
    }

    @Test
    public void tagFilterOnEveryDay_clearRestores() throws Exception {
        MainActivity activity = syncAndOpenAgenda();
        runSync(); // a sync while the tabs show reloads them
        assertTrue(toolbar(activity).getMenu().findItem(R.id.action_filter).isVisible());
        ListView tags = openFilter(activity);
        // Each tag appears once across all events, in this order.
        assertEquals(Arrays.asList("Cardiology", "Interventional", "Rehab"), texts(tags));
        // Positions 1 and 2 are Interventional and Rehab.
        tags.setItemChecked(1, true);
        tags.setItemChecked(2, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.apply).performClick();
        // The filter keeps an event when any of its tags is selected and applies to every day. Day
        // 1 keeps only the workshop, through Rehab, and day 2 keeps only the Interventional
        // session.
        assertEquals(Arrays.asList("Cardiac Rehab Workshop"), titles(activity, 0));
        assertEquals(Arrays.asList("Interventional Cardiology Update"), titles(activity, 1));
        // The selection is saved in preferences, in list order.
        assertEquals(Arrays.asList("Interventional", "Rehab"), UserDataPreferences.getSelectedTags(app));

        tags = openFilter(activity);
        // Reopening the dialog checks the two saved tags again.
        assertEquals(2, tags.getCheckedItemCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.clear).performClick();
        // Clearing restores the full lists of four and two events and empties the saved tags.
        assertEquals(4, titles(activity, 0).size());
        assertEquals(2, titles(activity, 1).size());
        assertTrue(UserDataPreferences.getSelectedTags(app).isEmpty());
    }

    @Test
    public void starFavourite_clash_offline_myAgenda_session() throws Exception {
        MainActivity activity = syncAndOpenAgenda();
        // The My Agenda entry stays hidden until some event is a favourite.
        assertEquals(View.GONE, activity.eventsFragment.myAgendaLayout.getVisibility());
        // Event id 101 is the keynote.
        star(row(activity, 0, "Opening Keynote")).performClick();
        assertEquals(1, event("101").getFavourite());
        // The star drawable switches to the filled icon on the same row.
        assertEquals(R.drawable.ico_star, shadowOf(star(row(activity, 0, "Opening Keynote")).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.eventsFragment.myAgendaLayout.getVisibility());
        runSync(); // runs after WillAttendTask: the server now keeps it
        assertEquals(1, event("101").getFavourite());

        star(row(activity, 0, "Cardiac Rehab")).performClick(); // overlaps the keynote
        assertEquals("Cannot attend", ShadowToast.getTextOfLatestToast());
        // The clashing event is refused with a toast, and its favourite stays 0.
        assertEquals(0, event("102").getFavourite());

        // With no active network the star is still saved locally, and the change is kept as the
        // one unsynced attendance row for event 104.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        star(row(activity, 0, "Heart Failure")).performClick();
        assertEquals(1, event("104").getFavourite());
        Cursor unsynced = db().getEventAttendance(); // attend_sync 1, for attend-events-sync
        assertEquals(1, unsynced.getCount());
        // && short-circuits, so getString runs only after moveToFirst has placed the cursor on a
        // row.
        assertTrue(unsynced.moveToFirst() && unsynced.getString(0).equals("104"));

        // Robolectric does not launch the started activity, so the intent is read from the shadow
        // and the screen is built from it by hand.
        activity.eventsFragment.myAgendaLayout.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyAgenda.class.getName(), intent.getComponent().getClassName());
        MyAgenda agenda = Robolectric.buildActivity(MyAgenda.class, intent).setup().get();
        List<String> favourites = texts(agenda.findViewById(R.id.list)); // title, room and time per favourite
        assertEquals(Arrays.asList("Opening Keynote: The Future of Cardiology", "Heart Failure Panel"),
                Arrays.asList(favourites.get(0), favourites.get(2)));
        star(row(activity, 0, "Heart Failure")).performClick();
        // A second tap removes the favourite again.
        assertEquals(0, event("104").getFavourite());

        // A tap on the row body, not on its star, opens the session details.
        row(activity, 0, "Cardiac Rehab").performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), intent.getComponent().getClassName());
        SessionActivity session = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
        assertTrue(texts(session.getWindow().getDecorView()).containsAll(Arrays.asList("Cardiac Rehab Workshop",
                "Seminar Hall, Seminar Hall", "Dr. Sarah Collins", "Rehab, Cardiology")));
    }

    private void signIn() throws Exception {
        // User "1" with the boolean flag true; the same sign-in is shared by every test here.
        TestSupport.signIn(app, "1", true);
    }

    private MainActivity syncAndOpenAgenda() throws Exception {
        signIn();
        TestSupport.sync(app);
        return openAgenda();
    }

    /** DashBoard, drawer "agenda" (the dashboard grid), then the "My Agenda" tile. */
    private MainActivity openAgenda() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationView.getMenu().performIdentifierAction(R.id.agenda, 0);
        // Idling runs the posted fragment transaction, so the grid exists before it is searched.
        idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rvNumbers);
        // Grid position 0 is the My Agenda tile.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menuItemContainer).performClick();
        idle();
        return activity;
    }

    /**
     * A fresh task is needed for each sync because an AsyncTask instance can be executed only
     * once. The poll returns only after its status is FINISHED, so its broadcast and table writes
     * have already happened.
     */
    private void runSync() {
        GetLastSyncTask sync = new GetLastSyncTask(app, false);
        sync.execute();
        waitUntil(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tabTitle(MainActivity activity, int position) {
        // Spaces around the line break are removed, so a title laid out as "Day 1  \n 17 Dec"
        // compares as "Day 1\n17 Dec".
        return activity.eventsFragment.tabLayout.getTabAt(position).getText().toString().trim().replaceAll(" *\n *", "\n");
    }

    private static EventDayFragment day(MainActivity activity, int position) {
        for (Fragment fragment : activity.eventsFragment.getChildFragmentManager().getFragments()) {
            // Day fragments are matched by fragmentNo, not by their index in the fragment list. A
            // missing day fails with an AssertionError that names the position, instead of
            // returning null.
            if (fragment instanceof EventDayFragment && ((EventDayFragment) fragment).fragmentNo == position) {
                return (EventDayFragment) fragment;
            }
        }
        throw new AssertionError("no day " + position);
    }

    private static List<View> rows(MainActivity activity, int position) {
        // Idling first lets pending adapter updates, such as a search or filter, be laid out
        // before the children are read.
        idle();
        RecyclerView list = (RecyclerView) day(activity, position).getView().findViewById(R.id.my_recycler_view);
        List<View> rows = new ArrayList<>();
        // The visibility test ends the loop at once when the list is hidden, so an empty day
        // yields no rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            // Only children with an item_title count, which skips the time header rows.
            if (list.getChildAt(i).findViewById(R.id.item_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> titles(MainActivity activity, int position) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity, position)) {
            titles.add(text(row, R.id.item_title));
        }
        return titles;
    }

    private static View row(MainActivity activity, int position, String title) {
        for (View row : rows(activity, position)) {
            // Titles are matched by prefix, so short names like "Tea Break" find the full title.
            if (text(row, R.id.item_title).startsWith(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ImageView star(View row) {
        return (ImageView) row.findViewById(R.id.session_item_action);
    }

    private static Toolbar toolbar(MainActivity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static ListView openFilter(MainActivity activity) {
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_filter, 0);
        idle();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tagsList);
    }

    private EventsDbAdapter db() throws Exception {
        // Each call opens a new adapter on the app's database, so reads see what the screen has
        // written.
        EventsDbAdapter db = new EventsDbAdapter(app);
        db.open();
        return db;
    }

    private int eventCount() throws Exception {
        return db().getEventsCount();
    }

    private EventDataItems event(String id) throws Exception {
        return db().getEvent(id);
    }

    private static JSONObject event(String id, String name, long date, long start, long end, int agendaStatus) throws Exception {
        // Each event gets the venue "Hall" and an empty tags array, so tag and venue play no part
        // in the status test.
        return new JSONObject().put("id", id).put("name", name).put("venue", "Hall").put("date", date)
                .put("start_time", start).put("end_time", end).put("agenda_status", agendaStatus).put("tags", new JSONArray());
    }
}
