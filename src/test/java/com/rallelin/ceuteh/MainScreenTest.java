/*
 * Robolectric tests of MainActivity after sign-in: the drawer and its items, the toolbar badge and
 * search, the circle menu, the dashboard grid's tiles and the jobs started in the background. Each
 * test seeds preferences or tables through TestSupport, UserDataPreferences or the database
 * adapters, then launches the activity and idles the main looper. Activities launched in response
 * are never run; their intents are read from the activity's shadow and checked by class name.
 * Several checks read static toolbar members of MainActivityOld, so they see the activity launched
 * last.
 */
package com.rallelin.ceuteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.rallelin.ceuteh.Community.CommitteeFragment;
import com.rallelin.ceuteh.ContactUs.ContactUsFragment;
import com.rallelin.ceuteh.DashBoardData.DashBoard;
import com.rallelin.ceuteh.DashBoardData.DashBoardAttachment;
import com.rallelin.ceuteh.DashBoardData.DashBoardGridFragment;
import com.rallelin.ceuteh.Exhibitors.ExhibitorsFragment;
import com.rallelin.ceuteh.Ipl.GroupsActivity;
import com.rallelin.ceuteh.Ipl.RateGrpActivity;
import com.rallelin.ceuteh.Location.VanueFragment;
import com.rallelin.ceuteh.MembersArea.MembersAreaFragment;
import com.rallelin.ceuteh.Notification.NotificationActivity;
import com.rallelin.ceuteh.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.ceuteh.Speakers.SpeakerTabFrag;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.loginandupdate.LoginActivity;
import com.rallelin.ceuteh.loginandupdate.OtherRegFrag;
import com.rallelin.ceuteh.loginandupdate.OtherRegister;
import com.rallelin.ceuteh.loginandupdate.RegisterFragment;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;
import com.rallelin.ceuteh.loginandupdate.WebViewFrag;
import com.rallelin.ceuteh.loginandupdate.WelcomeFragment;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen after sign-in: drawer, toolbar, circle menu, grid, background jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, and idling then runs the work those callbacks posted.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity a, int container) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    private static Fragment pick(MainActivity a, int item) {
        a.navigationView.getMenu().performIdentifierAction(item, 0);
        // Idling for a second of clock time lets the drawer's close and the delayed fragment
        // switch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.drawer).computeScroll(); // the frame that ends the drawer's closing slide
        return shown(a, R.id.content_frame);
    }

    private static boolean checked(MainActivity a, int item) {
        return a.navigationView.getMenu().findItem(item).isChecked();
    }

    private static String title(MainActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * For drawer items that start an activity for a result, not ones started plainly.
     */
    private static String startedForResult(MainActivity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    private static Intent started(MainActivity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * A user who is not authorized is sent to UpdateProfileActivity with isMemberArea set to true.
     */
    private static void assertMemberGate(MainActivity a) {
        assertTrue(started(a, UpdateProfileActivity.class).getBooleanExtra("isMemberArea", false));
    }

    private static void tile(MainActivity a, int position) {
        // The grid is looked up in whatever fragment holds the content frame at that moment.
        RecyclerView grid = (RecyclerView) shown(a, R.id.content_frame).getView().findViewById(R.id.rvNumbers);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void firstScreenIsTheCircleMenu_drawerOpensOnFirstRunOnly() throws Exception {
        TestSupport.signIn(app, "1", true);
        MainActivity first = launch();
        assertTrue(shown(first, R.id.content_frame) instanceof DashBoard);
        // The circle menu's centre title starts on Agenda.
        assertEquals("Agenda", text(first.getWindow().getDecorView(), R.id.title));
        assertTrue(((DrawerLayout) first.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
        // The second launch shares the same preferences, so the drawer no longer opens by itself.
        MainActivity second = launch();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerItemsOpenTheirScreens_backLeavesFromTheGrid() throws Exception {
        TestSupport.signIn(app, "1", true);
        MainActivity a = launch();
        // Each entry is a drawer item id, the fragment class expected in the content frame, and
        // the toolbar title. The item is also expected to become checked.
        Object[][] items = {{R.id.agenda, DashBoardGridFragment.class, "CONFERENCE EVENTS"},
                {R.id.home, WelcomeFragment.class, "Welcome"}, {R.id.submission, OtherRegFrag.class, "Submissions"},
                {R.id.wetlab, OtherRegFrag.class, "Wet Lab"}, {R.id.liveSurgery, WebViewFrag.class, "Live Surgery"},
                {R.id.filmfestival, OtherRegFrag.class, "Entertainment"}, {R.id.speaker, SpeakerTabFrag.class, "Speakers"},
                {R.id.exhibitors, ExhibitorsFragment.class, "Exhibitors"},
                {R.id.committeemembers, CommitteeFragment.class, "Committee"}, {R.id.near_location, VanueFragment.class, "Venue"},
                {R.id.contact_us, ContactUsFragment.class, "Contact Us"}};
        for (Object[] item : items) {
            assertEquals(item[1], pick(a, (Integer) item[0]).getClass());
            assertEquals(item[2], title(a));
            assertTrue(checked(a, (Integer) item[0]));
        }
        // These two items start activities for a result and leave the content frame as it was.
        pick(a, R.id.notification);
        assertEquals(GroupsActivity.class.getName(), startedForResult(a));
        pick(a, R.id.attachments);
        assertEquals(DashBoardAttachment.class.getName(), startedForResult(a));

        // The first back press returns to the grid, with its title and agenda item restored, and
        // only the second one finishes the activity.
        a.onBackPressed();
        assertTrue(shown(a, R.id.content_frame) instanceof DashBoardGridFragment);
        assertEquals("CONFERENCE EVENTS", title(a));
        assertTrue(checked(a, R.id.agenda));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void memberOnlyDrawerItemsNeedAuthorization() throws Exception {
        TestSupport.signIn(app, "2", false);
        // User "2" is saved with is_authorized false, so every member-only item below leads to the
        // gate.
        UserDataPreferences.saveUser(app, new JSONObject().put("id", "2").put("name", "Vikram Shah").put("is_authorized", false));
        MainActivity a = launch();
        for (int item : new int[]{R.id.submission, R.id.wetlab, R.id.filmfestival, R.id.notification}) {
            // The dashboard stays in place while the gate is started.
            assertTrue(pick(a, item) instanceof DashBoard);
            assertMemberGate(a);
        }
    }

    @Test
    public void gridShowsProfileAndTilesOpenTheirScreens() throws Exception {
        TestSupport.signIn(app, "2", false);
        // With a saved latest version code of 2, the grid shows "Update available" next to "V :
        // 1.0".
        UserDataPreferences.saveSync(app, new JSONObject().put("latest_version_code", 2));
        MainActivity a = launch();
        View grid = pick(a, R.id.agenda).getView();
        // The greeting and the status come first, then the seven tile labels at grid positions 0
        // through 6.
        assertEquals(Arrays.asList("Hello Asha Rao", "Delegate", "My Agenda", "Surveys", "Member Directory", "Downloads",
                "Announcements", "Feedback", "Logout", "V : 1.0", "Update available"), TestSupport.texts(grid));

        tile(a, 0);
        // Tile 0 shows the same eventsFragment instance the activity keeps.
        assertSame(a.eventsFragment, shown(a, R.id.content_frame));
        a.onBackPressed();
        // The saved user is replaced before the Surveys tile is tapped; its new name is only
        // checked after the profile result below.
        UserDataPreferences.saveUser(app, new JSONObject().put("id", "2").put("name", "Vikram Shah").put("is_profile_updated", true));
        tile(a, 1);
        assertTrue(shown(a, R.id.content_frame) instanceof QuestionAnswerFragment);
        a.onBackPressed();
        tile(a, 2);
        assertTrue(shown(a, R.id.content_frame) instanceof MembersAreaFragment);
        a.onBackPressed();
        tile(a, 3);
        started(a, DashBoardAttachment.class);
        tile(a, 4);
        started(a, NotificationActivity.class);
        tile(a, 5);
        assertTrue(shown(a, R.id.content_frame) instanceof ContactUsFragment);
        a.onBackPressed();

        shown(a, R.id.content_frame).getView().findViewById(R.id.profileLayout).performClick();
        Intent profile = started(a, UpdateProfileActivity.class);
        // A RESULT_OK result from the profile screen makes the greeting show the newly saved name.
        shadowOf(a).receiveResult(profile, Activity.RESULT_OK, null);
        assertTrue(TestSupport.texts(shown(a, R.id.content_frame).getView()).contains("Hello Vikram Shah"));

        // The last tile logs out: it starts the login screen, clears the saved user id and
        // finishes.
        tile(a, 6);
        started(a, LoginActivity.class);
        assertEquals("", UserDataPreferences.getUserId(app));
        assertTrue(a.isFinishing());
    }

    @Test
    public void circleMenuTurnsAndTheCentreOpensTheItem() throws Exception {
        TestSupport.signIn(app, "1", true);
        MainActivity a = launch();
        View circle = a.findViewById(R.id.circle_layout);
        ((ViewGroup) circle).getChildAt(1).performClick();
        assertEquals("Speakers", text(a.getWindow().getDecorView(), R.id.title));
        // The centre point is half the view's width and height; a down then an up there counts as
        // a tap on the centre.
        float x = circle.getWidth() / 2f, y = circle.getHeight() / 2f;
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The chosen item opens in main_layout, not in content_frame.
        assertTrue(shown(a, R.id.main_layout) instanceof SpeakerTabFrag);
        assertEquals("Speakers", title(a));
    }

    @Test
    public void toolbarBadgeSearchAndDrawerHeader() throws Exception {
        TestSupport.signIn(app, "1", true);
        TestSupport.sync(app);
        // A saved count of 3 becomes the badge text "3".
        UserDataPreferences.setNotificationCount(app, 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        idle();
        Menu menu = MainActivityOld.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.search).isVisible());
        assertEquals("3", MainActivityOld.notificationBadge.getText().toString());
        menu.findItem(R.id.notificationMenu).getActionView().performClick();
        started(a, NotificationActivity.class);

        View header = a.navigationView.getHeaderView(0);
        assertEquals("Asha Rao", text(header, R.id.nameText));
        assertEquals("Delegate", text(header, R.id.statusText));
        UserDataPreferences.saveUser(app, new JSONObject().put("id", "1").put("name", "Asha Rao").put("is_authorized", true));
        // Pausing and resuming makes the header read the saved user again, and the new
        // is_authorized value turns the status into Authorized.
        controller.pause().resume();
        assertEquals("Authorized", text(header, R.id.statusText));
    }

    @Test
    public void backgroundJobsRegisterPushAndSendPending() throws Exception {
        TestSupport.signIn(app, "1", true);
        TestSupport.sync(app);
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        // An event that is not already a favourite is picked, so setting it creates a change that
        // still has to be sent.
        String eventId = events.getEvent("106").getFavourite() == 0 ? "106" : "105";
        events.setFavourite(eventId, 1, 1);
        CommonTables tables = new CommonTables(app);
        tables.open();
        // An answer saved locally gives the background job a second pending item to send.
        tables.saveAnswer(2, "Yes");

        MainActivity a = launch();
        // The first permission request is the GET_ACCOUNTS one.
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        int code = 6; // the system answers GET_ACCOUNTS (6), then READ_PHONE_STATE (5)
        for (String permission : new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}) {
            shadowOf(app).grantPermissions(permission);
            a.onRequestPermissionsResult(code--, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        TestSupport.waitUntil(() -> !UserDataPreferences.getGcmRegistrationId(app).isEmpty());
        // Once both permissions are granted and a registration id is saved, a new launch asks for
        // no permission.
        assertNull(shadowOf(launch()).getLastRequestedPermission());

        TestSupport.waitUntil(() -> {
            Cursor pending = events.getEventAttendance(), answers = tables.getQuestionAnswers();
            // Done when no attendance row is pending and column 3 of the second answer row reads
            // 1. Both cursors are closed on every poll so repeated polls do not leave them open.
            boolean done = pending.getCount() == 0 && answers.moveToPosition(1) && answers.getInt(3) == 1;
            pending.close();
            answers.close();
            return done;
        });
        TestSupport.sync(app); // the server kept the favourite
        // The favourite survives a full sync, so the server received it.
        assertEquals(1, events.getEvent(eventId).getFavourite());
        events.close();
        tables.close();
    }

    @Test
    public void ratingFromFourthLaunch_iplOffOpensRating() throws Exception {
        TestSupport.signIn(app, "1", true);
        // The first three launches show no rating dialog.
        for (int i = 0; i < 3; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How about a rating on the Play Store, then?", shadowOf(rating).getMessage().toString());
        // The negative button is pressed, and the fifth launch below creates no new dialog: the
        // latest one is still the same object.
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        launch();
        assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());

        MainActivity a = launch();
        // An ipl broadcast with isIplActive false starts the group rating screen.
        app.sendBroadcast(new Intent("iplBroadcast").putExtra("isIplActive", false));
        idle();
        started(a, RateGrpActivity.class);
    }

    @Test
    public void registrationScreensFromTheDrawer() throws Exception {
        TestSupport.signIn(app, "1", true);
        TestSupport.sync(app);
        MainActivity a = launch();
        RegisterFragment register = (RegisterFragment) pick(a, R.id.registration);
        assertEquals("Registration", title(a));
        assertTrue(checked(a, R.id.registration));
        View view = register.getView();
        assertEquals("Spot Reg.", TestSupport.texts(view.findViewById(R.id.priceContainer)).get(0));
        TextView toggle = (TextView) view.findViewById(R.id.toggleText);
        // The toggle text switches between Hide and More on each tap.
        toggle.performClick();
        assertEquals("Hide", toggle.getText().toString());
        toggle.performClick();
        assertEquals("More", toggle.getText().toString());
        // Submit opens the registration page in a browser view intent.
        view.findViewById(R.id.submit).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.conference.example/make-registration.php", page.getDataString());
        SupportMapFragment map = (SupportMapFragment) register.getChildFragmentManager().findFragmentById(R.id.map);
        assertEquals("ITC Grand Chola", map.getMap().getMarkers().get(0).getTitle());

        OtherRegister other = (OtherRegister) pick(a, R.id.other_registration);
        assertEquals("Other Registration", title(a));
        TabLayout tabs = (TabLayout) other.getView().findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Wet Lab Registration", tabs.getTabAt(0).getText().toString());
        OtherRegFrag tab = (OtherRegFrag) other.getChildFragmentManager().getFragments().get(0);
        // Tapping the message opens the login page for the user's mobile number.
        tab.getView().findViewById(R.id.message).performClick();
        assertEquals("https://www.registration.example/app-login.php?mob=0000000000", shadowOf(a).getNextStartedActivity().getDataString());
        a.getSupportFragmentManager().beginTransaction().detach(other).attach(other).commitNow(); // its view is built again
        // After the view is built again the tab count is still three, so rebuilding does not add
        // the tabs a second time.
        assertEquals(3, ((TabLayout) other.getView().findViewById(R.id.sliding_tabs)).getTabCount());
    }
}
