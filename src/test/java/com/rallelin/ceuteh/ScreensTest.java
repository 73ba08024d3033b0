/*
 * Drives MainActivity and the screens it opens under Robolectric, checking what each screen shows
 * and what it stores or sends. Each test signs a user in through TestSupport, usually syncs,
 * builds MainActivity, then reaches a screen through the drawer, the circle menu or a dashboard
 * tile, and reads the visible strings back through TestSupport.texts. Activities that a screen
 * starts are not run on their own, so a test takes the next started Intent from the shadow, builds
 * that activity by hand and feeds results back with receiveResult. The main looper is idled after
 * clicks so that posted work such as fragment transactions has run before a container is read.
 */
package com.rallelin.ceuteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.rallelin.ceuteh.AccommodationAndMeal.MealFragment;
import com.rallelin.ceuteh.Community.CommitteeFragment;
import com.rallelin.ceuteh.DashBoardData.DashBoardAttachment;
import com.rallelin.ceuteh.DashBoardData.DashBoardGridFragment;
import com.rallelin.ceuteh.Ipl.GroupsActivity;
import com.rallelin.ceuteh.Ipl.RateGrpActivity;
import com.rallelin.ceuteh.Location.VanueFragment;
import com.rallelin.ceuteh.MembersArea.MembersAreaFragment;
import com.rallelin.ceuteh.Notification.NotificationActivity;
import com.rallelin.ceuteh.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;
import com.rallelin.ceuteh.loginandupdate.WebViewFrag;
import com.rallelin.ceuteh.loginandupdate.WelcomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.ConferenceBackend;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens the drawer, the circle menu, the dashboard tiles and the toolbar open, with their data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, shared by the preferences, the CommonTables helper and the
     * connectivity shadow used across the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Signs in and syncs before building the activity, so MainActivity's setup already sees the
     * user and the flag; passing false for profileUpdated leaves the member tiles gated, which
     * memberTilesAskForTheProfileUntilItIsSaved relies on.
     */
    private MainActivity main(String userId, boolean profileUpdated) throws Exception {
        TestSupport.signIn(app, userId, profileUpdated);
        TestSupport.sync(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Turns the circle menu to the item and taps the centre. */
    private static Fragment circle(MainActivity main, int item) {
        ViewGroup circle = (ViewGroup) main.findViewById(R.id.circle_layout);
        // Clicking the child only selects that item; nothing opens until the centre is tapped.
        circle.getChildAt(item).performClick();
        // Only an ACTION_UP is dispatched, with zero timestamps, at half the circle's width and
        // height.
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, circle.getWidth() / 2f, circle.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Circle items land in main_layout, while the dashboard tiles land in content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Taps a tile of the dashboard grid (the agenda). */
    private static Fragment tile(MainActivity main, int position) {
        // Opens the agenda first so the grid is laid out; findViewHolderForAdapterPosition returns
        // null for a position that has no laid-out holder, and the click below would then throw.
        TestSupport.drawer(main, R.id.agenda);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.rvNumbers);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static List<String> texts(Object screen) {
        // A fragment is read from its own root view, an activity from its whole decor view; any
        // other object fails the cast.
        View view = screen instanceof Fragment ? ((Fragment) screen).getView() : ((Activity) screen).getWindow().getDecorView();
        return TestSupport.texts(view);
    }

    @Test
    public void homeShowsTheStoredConference() throws Exception {
        MainActivity main = main("1", true);
        // Switches away to the agenda first, so selecting home is a real change of screen rather
        // than the start state.
        TestSupport.drawer(main, R.id.agenda);
        Fragment welcome = TestSupport.drawer(main, R.id.home);
        assertTrue(welcome instanceof WelcomeFragment);
        assertTrue(texts(welcome).containsAll(List.of("Conference", "2026-12-17 - 2026-12-18", "Chennai")));
    }

    @Test
    public void liveSurgeryLoadsItsPage() throws Exception {
        Fragment live = TestSupport.drawer(main("1", true), R.id.liveSurgery);
        assertTrue(live instanceof WebViewFrag);
        // The fragment's root view must be a WebView for this cast; the shadow reports the last
        // URL it was asked to load.
        assertEquals("https://conference.example/live-surgery.php", shadowOf((WebView) live.getView()).getLastLoadedUrl());
    }

    @Test
    public void venueShowsTheAddressAndTheLocations() throws Exception {
        MainActivity main = main("1", true);
        // Stored after MainActivity is built but before the venue screen opens, so the fragment
        // reads the one stored location when it is created.
        UserDataPreferences.setLocations(app, "[{\"name\":\"Main_Hall\",\"address\":\"Ground floor\"}]");
        Fragment venue = TestSupport.drawer(main, R.id.near_location);
        assertTrue(venue instanceof VanueFragment);
        // An exact list, so the order counts: city first, then the location's name and address.
        assertEquals(List.of("Chennai", "Main_Hall", "Ground floor"), texts(venue));
    }

    @Test
    public void committeeListsTheMembers() throws Exception {
        Fragment committee = TestSupport.drawer(main("1", true), R.id.committeemembers);
        assertTrue(committee instanceof CommitteeFragment);
        assertTrue(texts(committee).containsAll(List.of("Dr. Kavita Joshi", "Organising Chair", "Ms. Leena Gokhale", "Treasurer")));
    }

    @Test
    public void mealsListTheMeals() throws Exception {
        // Index 4 is the circle layout's fifth child.
        Fragment meals = circle(main("1", true), 4);
        assertTrue(meals instanceof MealFragment);
        assertTrue(texts(meals).containsAll(List.of("Lunch", "13:00 - 14:00 \u00b7 Dining Hall", "Gala Dinner")));
    }

    @Test
    public void delegateDirectoryShowsNameContactAndEmail() throws Exception {
        Fragment members = tile(main("1", true), 2);
        assertTrue(members instanceof MembersAreaFragment);
        List<String> texts = texts(members);
        // Each member gives two texts, the name and then phone and email joined by a newline in
        // one view, so indices 0 and 1 are the first member.
        assertEquals(List.of("Arjun Das", "9811100003\narjun@mail.example"), texts.subList(0, 2));
        // Index 5 is the contact text of the third member, which ends with the email.
        assertTrue(texts.get(5).endsWith("rahul@mail.example"));
        assertFalse(texts.contains("MBBS, MD"));
    }

    @Test
    public void anAnswerGivenOfflineIsSentOnTheNextStart() throws Exception {
        MainActivity main = main("1", true);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // The live network info is kept before going offline so the second half of the test can
        // restore it.
        shadowOf(manager).setActiveNetworkInfo(null);
        Fragment quiz = tile(main, 1);
        assertTrue(quiz instanceof QuestionAnswerFragment);
        assertTrue(texts(quiz).containsAll(List.of("How would you rate the keynote?", "Good", "Which track interests you most?")));
        // The option is found by position: child 2 of the question container and child 1 of that
        // group; a change in that layout breaks this lookup.
        RadioButton good = (RadioButton) ((ViewGroup) ((ViewGroup) quiz.getView().findViewById(R.id.question_container)).getChildAt(2)).getChildAt(1);
        good.performClick();
        assertFalse(good.isEnabled());
        // The row reads answered, sent and answer, so "1 0 Good" is answered but not yet sent
        // while offline.
        assertEquals("1 0 Good", answer(1));

        shadowOf(manager).setActiveNetworkInfo(online);
        // With the network back, a fresh MainActivity start is what sends the stored answer;
        // waitUntil polls until the sent column turns to 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> answer(1).equals("1 1 Good"));
        // The recorded answers payload must end with this one object closing the JSON array.
        assertTrue(ConferenceBackend.received("answers").endsWith("{\"user_id\":\"1\",\"question_id\":\"1\",\"answer\":\"Good\"}]"));
    }

    /** "answered sent answer" of the stored question. */
    private String answer(int questionId) {
        // Reads every row of getQuestionAnswers and keeps the last whose column 0 matches,
        // building the text from columns 2, 3 and 4.
        CommonTables tables = new CommonTables(app);
        try {
            tables.open();
            Cursor cursor = tables.getQuestionAnswers();
            // Stays empty when no row matches, so the waitUntil predicate is false rather than
            // throwing.
            String row = "";
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == questionId) {
                    row = cursor.getInt(2) + " " + cursor.getInt(3) + " " + cursor.getString(4);
                }
            }
            cursor.close();
            return row;
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called from the lambda passed to waitUntil.
            throw new RuntimeException(e);
        } finally {
            // Closes the helper on every path, including a failed open.
            tables.close();
        }
    }

    @Test
    public void memberTilesAskForTheProfileUntilItIsSaved() throws Exception {
        MainActivity main = main("3", false);
        // With the profile not updated, this tile starts UpdateProfileActivity instead of showing
        // a fragment.
        tile(main, 1);
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertTrue(gate.getBooleanExtra("isMemberArea", false));
        // Built from the gate intent so the isMemberArea extra reaches the profile screen and
        // selects the member-area message.
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class, gate).setup().get();
        assertTrue(texts(profile).contains("Please update your profile to enter the member area."));
        ((EditText) profile.findViewById(R.id.name)).setText("Meera Iyer");
        ((EditText) profile.findViewById(R.id.email)).setText("meera@mail.example");
        ((EditText) profile.findViewById(R.id.city)).setText("Chennai");
        profile.findViewById(R.id.save_button).performClick();
        // Saving finishes the activity asynchronously, so the test polls instead of checking at
        // once.
        TestSupport.waitUntil(profile::isFinishing);
        assertEquals("Meera Iyer", UserDataPreferences.getUserName(app));
        assertTrue(UserDataPreferences.isProfileUpdated(app));
        // Once the profile is saved, a member tile opens the directory with no gate.
        assertTrue(tile(main, 2) instanceof MembersAreaFragment);
    }

    @Test
    public void profilePhotoIsPickedAfterThePermissionAndCropped() throws Exception {
        // No sync and no MainActivity here; the profile screen is built alone for the signed-in
        // user 3.
        TestSupport.signIn(app, "3", true);
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        profile.findViewById(R.id.profileImage).performClick();
        // Item 0 of the chooser dialog is the one that asks for storage permission before picking.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Zero is PackageManager.PERMISSION_GRANTED, passed for each of two entries.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(app.getFilesDir(), "picked.png");
        // Writes a real 8 by 6 PNG so the pick result points at content that can be decoded.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An OK pick carrying the file URI makes the screen start the crop activity next.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        ImageView photo = (ImageView) profile.findViewById(R.id.profileImage);
        // A width of 8 shows the picked bitmap reached the ImageView at its original size after
        // the empty crop result.
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        ((EditText) profile.findViewById(R.id.name)).setText("Meera Iyer");
        profile.findViewById(R.id.save_button).performClick();
        TestSupport.waitUntil(profile::isFinishing);
        // After saving, the stored image is the relative path built on user id 3.
        assertEquals("images/u3.jpg", UserDataPreferences.getProfileImage(app));
    }

    @Test
    public void notificationsNewestFirstAndTheBadgeCleared() throws Exception {
        MainActivity main = main("1", true);
        // Idles so the badge update posted during setup has run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // notificationBadge is a static field on MainActivityOld, read through the class rather
        // than through this activity.
        assertEquals("2", MainActivityOld.notificationBadge.getText().toString());
        main.notificationItem.getActionView().performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        List<String> texts = texts(notifications);
        // The first check makes a missing title fail instead of passing as index -1 before
        // "Welcome".
        assertTrue(texts.indexOf("Schedule change") >= 0 && texts.indexOf("Schedule change") < texts.indexOf("Welcome"));
        // Opening the list resets the stored count to 0 and hides the badge.
        assertEquals(0, UserDataPreferences.getNotificationCount(app));
        assertEquals(View.GONE, MainActivityOld.notificationBadge.getVisibility());
    }

    /** Up from a screen started for result 1 returns 1, and the main screen then shows the agenda. */
    private static void upShowsTheAgenda(MainActivity main, Activity screen, Intent request) {
        // Clicking android.R.id.home is the toolbar Up action.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        // Hands result code 1 back to MainActivity for the same request intent, with no data.
        shadowOf(main).receiveResult(request, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The agenda is the DashBoardGridFragment in content_frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashBoardGridFragment);
    }

    @Test
    public void downloadsOpenTheirUrlAndUpShowsTheAgenda() throws Exception {
        MainActivity main = main("1", true);
        // This drawer item starts an activity for result rather than swapping a fragment, so the
        // request is read from the started-for-result record.
        TestSupport.drawer(main, R.id.attachments);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        DashBoardAttachment downloads = Robolectric.buildActivity(DashBoardAttachment.class, request.intent).setup().get();
        assertTrue(texts(downloads).containsAll(List.of("Programme", "Venue map")));
        // Position 1 is the second row, whose click starts a view intent for that document's URL.
        shadowOf((ListView) downloads.findViewById(R.id.list)).performItemClick(1);
        assertEquals("http://conference.example/docs/venue-map.pdf", shadowOf(downloads).getNextStartedActivity().getDataString());
        upShowsTheAgenda(main, downloads, request.intent);
    }

    @Test
    public void groupsShowAndUpShowsTheAgenda() throws Exception {
        MainActivity main = main("1", true);
        // The drawer item R.id.notification starts GroupsActivity for result.
        TestSupport.drawer(main, R.id.notification);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, request.intent).setup().get();
        assertTrue(texts(groups).containsAll(List.of("Cardiology", "Rehabilitation", "Nursing")));
        upShowsTheAgenda(main, groups, request.intent);
    }

    @Test
    public void rateGroupsSubmitsAndCloses() throws Exception {
        MainActivity main = main("1", true);
        // The "iplBroadcast" with isIplActive false makes MainActivity start the rating screen
        // once the looper runs.
        main.sendBroadcast(new Intent("iplBroadcast").putExtra("isIplActive", false));
        shadowOf(Looper.getMainLooper()).idle();
        RateGrpActivity rate = Robolectric.buildActivity(RateGrpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout ratings = (LinearLayout) rate.findViewById(R.id.rating_container);
        assertTrue(texts(rate).containsAll(List.of("Cardiology", "Rehabilitation", "Nursing")));
        ((RatingBar) ratings.getChildAt(1)).setRating(4);
        rate.findViewById(R.id.submit_ratings).performClick();
        // The test only requires that submitting finishes the screen, polled because it happens
        // asynchronously.
        TestSupport.waitUntil(rate::isFinishing);
    }
}
