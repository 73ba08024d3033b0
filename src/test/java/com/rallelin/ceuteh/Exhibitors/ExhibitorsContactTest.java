/*
 * Robolectric tests of the Exhibitors list and the Contact Us form, each starting from a user who
 * is signed in and synced in @Before. The list tests seed or read the exhibitor table through
 * stored(), open the screen from the drawer, and compare the texts shown. Server failure comes
 * from stopping ConferenceBackend, which is started again in a finally block so the tests that
 * follow find it running.
 */
package com.rallelin.ceuteh.Exhibitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MainActivityOld;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.TestSupport;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.model.ExhibitorsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ConferenceBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Exhibitors list (fetch, cache, refresh, search) and Contact Us, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsContactTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so the contact test can read the intents this activity started.
     */
    private MainActivity activity;

    @Before
    public void signedInAndSynced() throws Exception {
        TestSupport.signIn(app, "1", true);
        TestSupport.sync(app);
    }

    private Fragment open(int drawerItem) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.drawer(activity, drawerItem);
    }

    private static List<String> shown(ExhibitorsFragment list) {
        return TestSupport.texts(list.getView());
    }

    /**
     * Inserts each name with sequence 10 + i, so the rows keep the order they were added. Names
     * starting with Zone get an empty exhibitor id and so become headers; the others get "9". It
     * then returns every stored name and closes the tables.
     */
    private List<String> stored(String... add) throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        for (int i = 0; i < add.length; i++) {
            tables.insertExhibitor(add[i], "", "[]", add[i].startsWith("Zone") ? "" : "9", "", "", 10 + i);
        }
        List<String> names = new ArrayList<>();
        for (ExhibitorsData e : tables.getExhibitors()) names.add(e.getName());
        tables.close();
        return names;
    }

    @Test
    public void noneStoredAreFetchedStoredAndShownAndRefreshFetchesAgainAndSyncs() throws Exception {
        ExhibitorsFragment list = (ExhibitorsFragment) open(R.id.exhibitors);
        // Six texts are the name and description of each of the three fetched exhibitors.
        TestSupport.waitUntil(() -> shown(list).size() == 6);
        assertEquals(Arrays.asList("HeartWell Pharma", "Cardiac medicines.", "CardioTech Devices",
                "Stents and monitoring devices.", "RehabPlus", "Rehabilitation equipment."), shown(list));
        // Image visibility is decided per row: shown for the first exhibitor and gone for the
        // third.
        assertEquals(View.VISIBLE, list.recyclerView.getChildAt(0).findViewById(R.id.exhibitor_image).getVisibility());
        assertEquals(View.GONE, list.recyclerView.getChildAt(2).findViewById(R.id.exhibitor_image).getVisibility());
        // The extra row is added so the refresh below can show it replaces the table: the list
        // comes back without Old Stall.
        assertEquals(Arrays.asList("HeartWell Pharma", "CardioTech Devices", "RehabPlus", "Old Stall"), stored("Old Stall"));

        final int[] syncs = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs[0]++;
            }
        }, new IntentFilter("syncBroadcast"));
        // A pull to refresh fetches the list again and also sends one sync broadcast.
        TestSupport.pullToRefresh((SwipeRefreshLayout) list.recyclerView.getParent());
        TestSupport.waitUntil(() -> syncs[0] == 1 && list.progressBar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("HeartWell Pharma", "CardioTech Devices", "RehabPlus"), stored());
    }

    @Test
    public void storedAreShownWithoutFetchAndKeptWhenAFetchFails() throws Exception {
        // With a row already stored, the list opens without fetching, so the progress bar is gone
        // at once.
        stored("Local Stall");
        ExhibitorsFragment list = (ExhibitorsFragment) open(R.id.exhibitors);
        assertEquals(View.GONE, list.progressBar.getVisibility());
        assertEquals(Arrays.asList("Local Stall"), shown(list));
        ConferenceBackend.stop();
        try {
            TestSupport.pullToRefresh((SwipeRefreshLayout) list.recyclerView.getParent());
            TestSupport.waitUntil(() -> list.progressBar.getVisibility() == View.GONE);
        } finally {
            ConferenceBackend.start();
        }
        // A failed refresh leaves both the shown list and the stored table unchanged.
        assertEquals(Arrays.asList("Local Stall"), shown(list));
        assertEquals(Arrays.asList("Local Stall"), stored());
    }

    @Test
    public void offlineWithNoneStoredSaysNoConnection() {
        // Offline with an empty table, opening the list can only report the connection error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(R.id.exhibitors);
        assertEquals("Please check your Internet Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void searchFiltersByNameTypingLeavesOutHeaders() throws Exception {
        // Zone Cardio is a header because it has an empty exhibitor id.
        stored("Zone Cardio", "CardioTech", "RehabPlus");
        ExhibitorsFragment list = (ExhibitorsFragment) open(R.id.exhibitors);
        MenuItem item = MainActivityOld.toolbar.getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // A typed query, not submitted, leaves out the header even though its name contains
        // "Cardio". The submitted query "ZONE" below does show it. Both ignore case.
        search.setQuery("CARDIO", false);
        // The filter publishes its result on the main looper, so the looper is idled before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CardioTech"), shown(list));
        search.setQuery("ZONE", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Zone Cardio"), shown(list));
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Zone Cardio", "CardioTech", "RehabPlus"), shown(list));
        search.setQuery("nobody", false);
        shadowOf(Looper.getMainLooper()).idle();
        // An unmatched query shows only the empty-list text.
        assertEquals(Arrays.asList("Coming Soon."), shown(list));
    }

    @Test
    public void contactUsPostsTheMessageAndRateOpensTheStore() throws Exception {
        View screen = open(R.id.contact_us).getView();
        EditText message = (EditText) screen.findViewById(R.id.message_field);
        // An empty message is refused with a toast.
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals("Please fill details", ShadowToast.getTextOfLatestToast());
        message.setText("Is parking free?");
        screen.findViewById(R.id.submit_button).performClick();
        // The field is cleared when the send starts, before the server answers.
        assertEquals("", message.getText().toString());
        TestSupport.waitUntil(() -> "Thank you for Contacting Us!".equals(ShadowToast.getTextOfLatestToast()));
        // The posted body carries the signed-in user's id and the message text.
        assertTrue(ConferenceBackend.received("queries").contains("{\"user_id\":\"1\",\"query\":\"Is parking free?\"}"));
        ConferenceBackend.stop();
        try {
            message.setText("Is lunch served?");
            screen.findViewById(R.id.submit_button).performClick();
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            ConferenceBackend.start();
        }
        assertEquals("Server not responding.\nPlease try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // When sending fails, the typed message is kept in the field.
        assertEquals("Is lunch served?", message.getText().toString());

        screen.findViewById(R.id.image_rate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Either the market scheme or an https link carrying details?id= is accepted.
        assertTrue(store.getData().toString().matches("(market|https)://.*details\\?id=.*"));
    }
}
