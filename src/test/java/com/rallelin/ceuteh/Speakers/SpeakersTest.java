/*
 * Checks the speakers screen reached from the drawer: two tabs of SpeakerFragment over the
 * speakers stored in CommonTables, split by the isNative argument, with toolbar search,
 * pull-to-refresh, and the profile and sessions screens that a card leads to. Before each test a
 * user is signed in and synced; tests needing other data overwrite the speakers through
 * saveSpeakers before building MainActivity, since the grids read stored rows when first shown.
 * Started activities are built by hand from the shadow's next started Intent, and the looper is
 * idled after search or refresh so the grid has been redrawn before it is read.
 */
package com.rallelin.ceuteh.Speakers;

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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MainActivityOld;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.TestSupport;
import com.rallelin.ceuteh.db.CommonTables;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Speakers tabs, search, refresh, profile and sessions, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so speakerOpensProfileAndSessions can read the Intent that a card click started from
     * this activity.
     */
    private MainActivity activity;

    /**
     * Runs before each test, so every test starts signed in as user 1 with the profile updated and
     * data synced.
     */
    @Before
    public void signedInAndSynced() throws Exception {
        TestSupport.signIn(app, "1", true);
        TestSupport.sync(app);
    }

    private SpeakerTabFrag openSpeakers() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast expects the drawer's speaker item to show SpeakerTabFrag.
        return (SpeakerTabFrag) TestSupport.drawer(activity, R.id.speaker);
    }

    /**
     * Tabs are matched by their isNative argument rather than their position; 1 is the National
     * grid and 0 the International one, as the first test shows.
     */
    private static SpeakerFragment tab(SpeakerTabFrag tabs, int isNative) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("isNative") == isNative) return (SpeakerFragment) f;
        }
        throw new AssertionError("no tab " + isNative);
    }

    private static List<String> grid(SpeakerFragment list) {
        return TestSupport.texts(list.getView());
    }

    /**
     * The lenient org.json parser accepts the single-quoted, unquoted-key JSON the tests pass
     * here.
     */
    private void storeSpeakers(String json) throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        tables.saveSpeakers(new JSONArray(json));
        tables.close();
    }

    @Test
    public void drawerShowsNationalAndInternationalGrids() {
        SpeakerTabFrag tabs = openSpeakers();
        TabLayout tabLayout = (TabLayout) tabs.getView().findViewById(R.id.sliding_tabs);
        assertEquals("National", tabLayout.getTabAt(0).getText());
        assertEquals("International", tabLayout.getTabAt(1).getText());
        // Each speaker gives three texts in order: name, title and city.
        assertEquals(Arrays.asList("Dr. Anil Mehta", "Chief Cardiologist", "Mumbai",
                "Dr. Priya Nair", "Rehabilitation Specialist", "Bengaluru"), grid(tab(tabs, 1)));
        assertEquals(Arrays.asList("Dr. Sarah Collins", "Professor of Medicine", "London",
                "Dr. James Walker", "Interventional Cardiologist", "Boston"), grid(tab(tabs, 0)));
    }

    @Test
    public void gridIsSortedByRankUnrankedLastAndEmptyTabSaysSo() throws Exception {
        // Ranks 3, 1 and none: the grid shows rank 1, then rank 3, then the unranked speaker, and
        // only names appear.
        storeSpeakers("[{name:'No Rank',is_native:1},{name:'Third',rank:3,is_native:1},{name:'First',rank:1,is_native:1}]");
        SpeakerTabFrag tabs = openSpeakers();
        assertEquals(Arrays.asList("First", "Third", "No Rank"), grid(tab(tabs, 1)));
        // No stored speaker has is_native 0, so the International grid shows its empty message.
        assertEquals(Arrays.asList("No Data Found."), grid(tab(tabs, 0)));
    }

    @Test
    public void toolbarSearchFiltersByName() {
        SpeakerTabFrag tabs = openSpeakers();
        // The search item belongs to the static toolbar of MainActivityOld, not to the fragment.
        MenuItem item = MainActivityOld.toolbar.getMenu().findItem(R.id.searchView);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Submit is false, so filtering follows the typed text; the uppercase query still matches,
        // so the match ignores case.
        search.setQuery("PRIYA", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Dr. Priya Nair", "Rehabilitation Specialist", "Bengaluru"), grid(tab(tabs, 1)));
        search.setQuery("nobody", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("No Data Found."), grid(tab(tabs, 1)));
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty query restores both national speakers: two times three texts gives 6.
        assertEquals(6, grid(tab(tabs, 1)).size());
    }

    @Test
    public void pullToRefreshSyncsOnlineAndSaysOfflineWhenNot() throws Exception {
        // An empty table first, so speakers appearing later can only come from the refresh.
        storeSpeakers("[]");
        SpeakerTabFrag tabs = openSpeakers();
        SpeakerFragment national = tab(tabs, 1);
        assertEquals(Arrays.asList("No Data Found."), grid(national));
        // A one-element array, so the anonymous receiver can count syncBroadcast deliveries.
        final int[] syncs = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs[0]++;
            }
        }, new IntentFilter("syncBroadcast"));
        // The SwipeRefreshLayout is found as the recycler view's parent.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) national.recyclerView.getParent();
        TestSupport.pullToRefresh(swipe);
        TestSupport.waitUntil(() -> syncs[0] == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the sync broadcast and an idle looper, the first national speaker heads the grid
        // again.
        assertEquals("Dr. Anil Mehta", grid(national).get(0));

        // Offline, the refresh shows the connection dialog, the grid shows the empty message and
        // no further sync broadcast is sent, so the count stays 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.pullToRefresh(swipe);
        assertEquals(Arrays.asList("No Data Found."), grid(national));
        assertEquals("Please check your Internet Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, syncs[0]);
    }

    @Test
    public void speakerOpensProfileAndSessions() {
        SpeakerTabFrag tabs = openSpeakers();
        // The first card of the National grid.
        View card = tab(tabs, 1).recyclerView.getChildAt(0);
        card.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        SpeakerProfile screen = Robolectric.buildActivity(SpeakerProfile.class, profile).setup().get();
        // The profile lists the toolbar title, the speaker's name, title and city, then the
        // session count.
        assertEquals(Arrays.asList("Speaker", "Dr. Anil Mehta", "Chief Cardiologist", "Mumbai", "Sessions (2)"),
                TestSupport.texts(screen.getWindow().getDecorView()));
        screen.findViewById(R.id.sessions_button).performClick();
        Intent sessions = shadowOf(screen).getNextStartedActivity();
        SpeakerEventScreen events = Robolectric.buildActivity(SpeakerEventScreen.class, sessions).setup().get();
        ViewGroup cards = (ViewGroup) events.findViewById(R.id.main_container);
        // One card per session of this speaker.
        assertEquals(2, cards.getChildCount());
        List<String> first = TestSupport.texts(cards.getChildAt(0));
        assertEquals(Arrays.asList("Main Hall", "Main Hall , Opening Keynote: The Future of Cardiology", "17 Dec 2026",
                "Time : 09:00 AM - 10:30 AM"), first.subList(0, 4));
        // The status is not fixed, so any of the three labels is accepted.
        assertTrue(Arrays.asList("Not Started", "Started", "Completed").contains(first.get(4)));
        // After the status come the speaker's name and title, the start and end times and the
        // description.
        assertEquals(Arrays.asList("Dr. Anil Mehta", "Chief Cardiologist", "09:00 AM", "10:30 AM",
                "Where heart care is heading in the next decade."), first.subList(5, first.size()));
        assertEquals("Main Hall , Closing Session and Awards", TestSupport.texts(cards.getChildAt(1)).get(1));
    }

    @Test
    public void sessionsSkipUnknownEventsAndHideEmptySections() {
        // The data extra is built by hand with ids 104, 999 and 103.
        Intent sessions = new Intent(app, SpeakerEventScreen.class).putExtra("data", "[{id:'104'},{id:'999'},{id:'103'}]");
        ViewGroup cards = (ViewGroup) Robolectric.buildActivity(SpeakerEventScreen.class, sessions).setup().get()
                .findViewById(R.id.main_container);
        // Only two cards: the unknown id 999 is skipped.
        assertEquals(2, cards.getChildCount());
        assertEquals("Canceled", TestSupport.texts(cards.getChildAt(0)).get(4));
        List<String> tea = TestSupport.texts(cards.getChildAt(1));
        // The tea card has no speaker rows, so the texts from index 5 begin with the times, unlike
        // the keynote card.
        assertEquals(Arrays.asList("11:30 AM", "11:45 AM", "Tea and snacks in the foyer."), tea.subList(5, tea.size()));
    }
}
