/*
 * Hosts the app's main screen: a navigation drawer whose items either swap a fragment into the
 * content frame or launch other activities, a toolbar with search and a notification badge, and a
 * drawer header filled from stored user data. onCreate finds the views, wires the drawer and menu
 * handlers and, when online, starts a permission chain (accounts, then phone state) that ends in
 * push registration, and uploads pending question answers. selectedNavPosition is shared by the
 * drawer handler, back handling, activity results and saved state, so the checked item and title
 * follow the shown fragment. onResume registers a broadcast receiver that onPause unregisters, and
 * it also starts a sync and, through UpdateEventAttend, an attendance upload.
 */
package com.rallelin.ceuteh;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.ceuteh.Community.CommitteeFragment;
import com.rallelin.ceuteh.ContactUs.ContactUsFragment;
import com.rallelin.ceuteh.DashBoardData.DashBoardAttachment;
import com.rallelin.ceuteh.DashBoardData.DashBoardGridFragment;
import com.rallelin.ceuteh.Exhibitors.ExhibitorsFragment;
import com.rallelin.ceuteh.Ipl.GroupsActivity;
import com.rallelin.ceuteh.Ipl.RateGrpActivity;
import com.rallelin.ceuteh.Location.VanueFragment;
import com.rallelin.ceuteh.Notification.NotificationActivity;
import com.rallelin.ceuteh.Speakers.SpeakerTabFrag;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.PermissionUtil;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.db.CommonTables;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.loginandupdate.OtherRegFrag;
import com.rallelin.ceuteh.loginandupdate.OtherRegister;
import com.rallelin.ceuteh.loginandupdate.RegisterFragment;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;
import com.rallelin.ceuteh.loginandupdate.WebViewFrag;
import com.rallelin.ceuteh.loginandupdate.WelcomeFragment;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the header's update link; every other listener is an
 * anonymous class.
 */
public class MainActivityOld extends AppCompatActivity implements View.OnClickListener{

    private RelativeLayout notificationContainer;
    /**
     * Static, so it can be reached without an activity reference. It is set in initToolbar and
     * also anchors the permission-rationale snackbars.
     */
    public static Toolbar toolbar;
    private FrameLayout contentFrame,headerBackground;
    private DrawerLayout drawerLayout;
    private TextView versionText, updateText;
    private VanueFragment venueFragment;
    public NavigationView navigationView;
    /**
     * True once the drawer has been shown to the user. It is loaded from the
     * "navigation_drawer_learned" preference, and until it is true, picking a drawer item does not
     * close the drawer.
     */
    private boolean drawerLearned;
    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * this always holds the one currently registered.
     */
    private BroadcastReceiver iplReceiver;
    public MenuItem notificationItem;
    private LinearLayout profileLayout,authorizedLayout;
    private ImageView profileImage;
    private TextView nameText,subtitleText,statusText;
    /**
     * Kept as a field so back handling and activity results can show the events dashboard without
     * building a new one.
     */
    public DashBoardGridFragment dashboardFragment;
    public SearchView searchView;
    /**
     * Static and set in onCreateOptionsMenu; it stays null until the options menu has been
     * created.
     */
    public static TextView notificationBadge;
    boolean restoredFromState = false;
    /**
     * Doubles as the index passed to getMenu().getItem(), so each number must match the item's
     * position in the drawer menu. 1 is the events dashboard, and the default 0 is Welcome.
     */
    public int selectedNavPosition;
    Tracker tracker;

    /**
     * Save preference values whenever this method is called
     *
     * @param context Context of application
     * @param key     Key of the preference to be saved
     * @param value   Value of the preference to be saved
     */
    public static void savePreference(Context context, String key, String value) {
        // Both helpers use the same private "conferenceAppPref" file, so a value written here is
        // what getPreference reads back.
        SharedPreferences preference = context.getSharedPreferences("conferenceAppPref",
                Context.MODE_PRIVATE);

        // Retrieve editor
        SharedPreferences.Editor editor = preference.edit();

        // Store preference value
        editor.putString(key, value);
        // Commit preference value
        editor.apply();
    }

    /**
     * @param context  Context of the application
     * @param key      Key of the preference to be retrieved
     * @param defValue Default value of the key provided above
     * @return Key value if key exists else defValue is returned
     */
    public static String getPreference(Context context, String key, String defValue) {
        // Returns defValue when the key was never saved; for example, the drawer flag reads
        // "false" on first launch.
        SharedPreferences preference = context.getSharedPreferences("conferenceAppPref",
                Context.MODE_PRIVATE);
        // return key value if exists else default defValue
        return preference.getString(key, defValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppConstant.prepareActivity(this);
        setContentView(R.layout.activity_main);
        // Cleared on each creation of this activity, so a restart requested earlier counts as done
        // once this screen is rebuilt.
        AppConstant.restartRequired=false;

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        tracker = ((ConferenceApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("Main Activity Screen");
        // Created up front so back handling and onActivityResult have a dashboard to show even if
        // the user never picks Agenda.
        dashboardFragment = new DashBoardGridFragment();
        headerBackground = (FrameLayout) findViewById(R.id.headerBackground);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The header is inflated into the NavigationView, so its views must be looked up on
        // headerView and not through the activity's findViewById.
        View headerView = ((NavigationView) findViewById(R.id.navigation_view)).inflateHeaderView(R.layout.profile_view);
        profileLayout = (LinearLayout) headerView.findViewById(R.id.profileLayout);
        authorizedLayout= (LinearLayout) headerView.findViewById(R.id.authorizedLayout);
        profileImage= (ImageView) headerView.findViewById(R.id.profileImage);
        statusText= (TextView) headerView.findViewById(R.id.statusText);
        nameText = (TextView) headerView.findViewById(R.id.nameText);
        subtitleText = (TextView) headerView.findViewById(R.id.subtitleText);
        versionText = (TextView) headerView.findViewById(R.id.versionText);
        updateText = (TextView) headerView.findViewById(R.id.updateText);
        updateText.setOnClickListener(this);
        PackageManager manager = this.getPackageManager();
        try {
            String appVersionName = manager.getPackageInfo(this.getPackageName(), 0).versionName;
            if (appVersionName.length() > 0) {
                versionText.setText("V : " + appVersionName);
            }
            // Shows the update link only when the stored latest version code is above the
            // installed one; for example, 12 against 10 shows it, and 10 against 10 hides it.
            if (UserDataPreferences.getLatestVersionCode(this) > AppConstant.getAppVersionCode(this)) {
                updateText.setVisibility(View.VISIBLE);
            } else {
                updateText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adds 24dp of top padding to the profile header on Lollipop and above.
        if (AppConstant.isLollipopOrAbove())
            profileLayout.setPadding(0, AppConstant.dpToPx(24, this), 0, 0);

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityOld.this,UpdateProfileActivity.class);
                // Shares profileImage with the profile screen under the transition name
                // "profileImage". The transition bundle is passed only on Lollipop and above.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivityOld.this,profileImage,
                        "profileImage");
                if(AppConstant.isLollipopOrAbove())
                    startActivityForResult(intent, 11,options.toBundle());
                else
                    startActivityForResult(intent,11);
            }
        });
        // The preference is stored as a string, so it is parsed back to a boolean; any value other
        // than "true" counts as false.
        drawerLearned = Boolean.valueOf(getPreference(this, "navigation_drawer_learned", "false"));
        /*DrawerListener method to get closing and opening state of drawer*/
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            //Called when a drawer's position changes.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            //Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                AppConstant.hideKeyboard(MainActivityOld.this,drawerView);
                // Makes the system call onCreateOptionsMenu again, which rebuilds the search view
                // and refreshes the notification badge count.
                invalidateOptionsMenu();
            }
            //Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View drawerView) {
            }

            //Called when the drawer motion state changes. The new state will be one of STATE_IDLE, STATE_DRAGGING or STATE_SETTLING.
            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // A non-null bundle means the activity is being recreated, so the last drawer position is
        // restored before any drawer item can be picked.
        if (savedInstanceState != null) {
            selectedNavPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restoredFromState = true;
        }
            /*INITIALISE TOOBAR*/
        initToolbar();
        setupDrawerToggle();
        loadProfileImage();

        //Handling the click event of the Navigation Drawer
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // The returned flag decides whether the tapped item is shown as selected. Gated items
        // return false when the user is not authorized, so the highlight stays where it was.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {// This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                boolean flag = true;
                // Before the drawer has been learned it stays open after a tap.
                closeDrawerIfLearned();
                switch (menuItem.getItemId()) {
                    case R.id.home:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Welcome").setLabel("submit").build());
                        // Picking the item already shown still sends the analytics event but
                        // rebuilds nothing.
                        if(selectedNavPosition == 0)
                            break;

                        menuItem.setChecked(true);
                        showFragment(new WelcomeFragment(),"Welcome");
                        selectedNavPosition = 0;
                        setTitleText("Welcome");
                        break;

                    case R.id.agenda:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Agenda").setLabel("submit").build());
                        if(selectedNavPosition == 1)
                            break;

                        menuItem.setChecked(true);
                        dashboardFragment = new DashBoardGridFragment();
                        showFragment(dashboardFragment, "CONFERENCE EVENTS");
                        selectedNavPosition = 1;
                        setTitleText("CONFERENCE EVENTS");
                        break;

                    case R.id.submission:
                        // Submissions, Wet Lab and Entertainment require an authorized user.
                        // Otherwise the profile screen opens with "isMemberArea" set, no analytics
                        // event is sent and the selection is refused.
                        if (!UserDataPreferences.isAuthorized(MainActivityOld.this)) {
                            Intent intent = new Intent(MainActivityOld.this, UpdateProfileActivity.class);
                            intent.putExtra("isMemberArea", true);
                            startActivity(intent);
                            flag = false;
                            break;
                        }
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Submissions").setLabel("submit").build());
                        if(selectedNavPosition == 2)
                            break;
                        menuItem.setChecked(true);
                        // OtherRegFrag reads a "url" and a "type". The three drawer uses pass
                        // types 1, 2 and 3.
                        Bundle b = new Bundle();
                        b.putString("url", "https://conference.example/poster-submission-bl.php");
                        b.putInt("type",1);
                        OtherRegFrag submissionFragment = new OtherRegFrag();
                        submissionFragment.setArguments(b);
                        showFragment(submissionFragment,"Submissions");
                        selectedNavPosition = 2;
                        setTitleText("Submissions");
                        break;
                    case R.id.wetlab:
                        if (!UserDataPreferences.isAuthorized(MainActivityOld.this)) {
                            Intent intent = new Intent(MainActivityOld.this, UpdateProfileActivity.class);
                            intent.putExtra("isMemberArea", true);
                            startActivity(intent);
                            flag = false;
                            break;
                        }
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Wet Lab").setLabel("submit").build());
                        if(selectedNavPosition == 3)
                            break;
                        menuItem.setChecked(true);
                        Bundle wetLabBundle = new Bundle();
                        wetLabBundle.putString("url", "https://conference.example/app-login.php?mob=0000000000");
                        wetLabBundle.putInt("type",2);

                        OtherRegFrag wetLabFragment = new OtherRegFrag();
                        wetLabFragment.setArguments(wetLabBundle);
                        showFragment(wetLabFragment,"Wet Lab");
                        selectedNavPosition = 3;
                        setTitleText("Wet Lab");
                        break;
                    case R.id.liveSurgery:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Live Surgery").setLabel("submit").build());
                        if(selectedNavPosition == 4)
                            break;
                        menuItem.setChecked(true);
                        // Live Surgery needs no authorization and passes only a url to a plain
                        // WebViewFrag.
                        Bundle liveBundel = new Bundle();
                        liveBundel.putString("url", "https://conference.example/live-surgery.php");
                        WebViewFrag webViewFrag = new WebViewFrag();
                        webViewFrag.setArguments(liveBundel);
                        showFragment(webViewFrag, "Live Surgery");
                        selectedNavPosition = 4;
                        setTitleText("Live Surgery");
                        break;
                    case R.id.filmfestival:
                        if (!UserDataPreferences.isAuthorized(MainActivityOld.this)) {
                            Intent intent = new Intent(MainActivityOld.this, UpdateProfileActivity.class);
                            intent.putExtra("isMemberArea", true);
                            startActivity(intent);
                            flag = false;
                            break;
                        }
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Entertainment").setLabel("submit").build());
                        if(selectedNavPosition == 5)
                            break;
                        menuItem.setChecked(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://conference.example/film-festival-instruction.php");
                        bundle.putInt("type", 3);

                        OtherRegFrag filmfestRegFrag = new OtherRegFrag();
                        filmfestRegFrag.setArguments(bundle);
                        showFragment(filmfestRegFrag,"Entertainment");
                        selectedNavPosition = 5;
                        setTitleText("Entertainment");
                        break;
                    case R.id.speaker:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Speaker").setLabel("submit").build());
                        if(selectedNavPosition == 6)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new SpeakerTabFrag(), "Speakers");
                        selectedNavPosition = 6;
                        setTitleText("Speakers");
                        break;
                    case R.id.exhibitors:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Exhibitors").setLabel("submit").build());
                        if(selectedNavPosition == 7)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new ExhibitorsFragment(), "Exhibitors");
                        selectedNavPosition = 7;
                        setTitleText("Exhibitors");
                        break;
                    case R.id.committeemembers:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Main Activity").setAction("Organizing Committee").setLabel("submit").build());
                        if(selectedNavPosition == 8)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new CommitteeFragment(), "Committee");
                        selectedNavPosition = 8;
                        setTitleText("Committee");
                        break;

                    // Unlike the other gated items, the unauthorized path leaves flag true. The
                    // authorized path opens GroupsActivity for request 1 without changing
                    // selectedNavPosition, and a result code of 1 later switches to the events
                    // dashboard.
                    case R.id.notification:
                        if (!UserDataPreferences.isAuthorized(MainActivityOld.this)) {
                            Intent intent = new Intent(MainActivityOld.this, UpdateProfileActivity.class);
                            intent.putExtra("isMemberArea", true);
                            startActivity(intent);
                            break;
                        }
                        Intent i = new Intent(MainActivityOld.this, GroupsActivity.class);
                        startActivityForResult(i, 1);
                        break;

                    case R.id.contact_us:
                        // Contact Us is position 10 and Venue is 9, so these numbers must follow
                        // the menu order and not the order of the cases.
                        if(selectedNavPosition == 10)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new ContactUsFragment(), "Contact Us");
                        selectedNavPosition = 10;
                        setTitleText("Contact Us");
                        break;
                    case R.id.near_location:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Venue Details").setAction("Near By Location").setLabel("submit").build());
                        if(selectedNavPosition == 9)
                            break;
                        menuItem.setChecked(true);
                        venueFragment = new VanueFragment();
                        showFragment(venueFragment, "Venue");
                        selectedNavPosition = 9;
                        setTitleText("Venue");
                        break;
                    // Re-checks the item at the current position so the highlight stays on the
                    // fragment still shown while DashBoardAttachment is open; returning true would
                    // otherwise check Attachments.
                    case R.id.attachments:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Attachments").setAction("Attachments").setLabel("submit").build());
                        navigationView.getMenu().getItem(selectedNavPosition).setChecked(true);
                        Intent attachmentInten = new Intent(MainActivityOld.this, DashBoardAttachment.class);
                        startActivityForResult(attachmentInten, 1);
                        break;
                    // Registration (13) and Other Registration (14) send no analytics event and
                    // need no authorization.
                    case R.id.registration:
                        if(selectedNavPosition == 13)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new RegisterFragment(), "Registration");
                        selectedNavPosition = 13;
                        setTitleText("Registration");
                        break;
                    case R.id.other_registration:
                        if(selectedNavPosition == 14)
                            break;
                        menuItem.setChecked(true);
                        showFragment(new OtherRegister(), "Other Registration");
                        selectedNavPosition = 14;
                        setTitleText("Other Registration");
                        break;

                }
                return flag;
            }
        });
        // The permission chain and the answer upload run only when a network is available at
        // creation time.
        if (AppConstant.isNetworkAvailable(this)) {
            requestStartupPermissions();
            sendPendingAnswers();
        }
        // Counted on every onCreate, including recreations such as rotation. The rating dialog
        // appears when no rating choice is stored and the count passes 3; for example, a stored 3
        // becomes 4 and the dialog shows.
        int deviceRunCount = UserDataPreferences.getLaunchCount(this);
        deviceRunCount++;
        UserDataPreferences.setLaunchCount(this, deviceRunCount);
        if (UserDataPreferences.getRatingStatus(this) == 0 && deviceRunCount > 3) {
            showRatingDialog();
        }
    }

    /**
     * Makes the toolbar's navigation icon open the drawer, and on first run opens it once and
     * stores that it has been shown.
     */
    private void setupDrawerToggle() {
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
        if (!drawerLearned) {
            drawerLayout.openDrawer(GravityCompat.START);
            drawerLearned = true;
            savePreference(this,"navigation_drawer_learned","true");
        }

    }

    /**
     * Lets drawer item handling leave the drawer open until it has been learned.
     */
    private void closeDrawerIfLearned() {
        if (drawerLearned) {
            drawerLayout.closeDrawer(GravityCompat.START);

        }
    }

    /**
     * Changes the header only for authorized users. A blank stored status shows "Authorized", and
     * any other status is shown as stored. Called from onResume, so returning from the profile
     * screen refreshes it.
     */
    public void updateProfileHeader() {
        if (headerBackground != null && authorizedLayout != null) {
            if (UserDataPreferences.isAuthorized(this)) {
                headerBackground.setBackgroundResource(R.drawable.app_logo_transilogo2);
                authorizedLayout.setVisibility(View.VISIBLE);
                if (UserDataPreferences.getUserStatus(this).equals("")) {
                    statusText.setText("Authorized");
                } else {
                    statusText.setText(UserDataPreferences.getUserStatus(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 11 comes from the profile header. Request 1 with result code 1 comes from
        // GroupsActivity or DashBoardAttachment and switches to the events dashboard.
        if (requestCode == 11 ) {
            loadProfileImage();
        }
        else if (requestCode == 1 && resultCode==1) {
            showFragment(dashboardFragment, "CONFERENCE EVENTS");
            selectedNavPosition = 1;
            navigationView.getMenu().getItem(selectedNavPosition).setChecked(true);
            setTitleText("CONFERENCE EVENTS");

        }

    }

    /**
     * Fills the header's image and name from stored user data; the subtitle is always hidden.
     */
    private void loadProfileImage() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_logo_transilogo2) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The stored value "false" means no image. Any other value is a path appended to the API
        // base address, and the logo is shown while it loads.
        if (!UserDataPreferences.getProfileImage(this).equals("false"))
            ImageLoader.getInstance().displayImage("https://api.example:1344/"+UserDataPreferences.getProfileImage(this), profileImage, options);
        nameText.setText(UserDataPreferences.getUserName(this));
        subtitleText.setVisibility(View.GONE);
    }

    /**
     * Runs after onCreate has set up navigationView, so the restored position can be re-checked in
     * the drawer.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedNavPosition = savedInstanceState.getInt("selected_navigation_drawer_position", 0);
        navigationView.getMenu().getItem(selectedNavPosition).setChecked(true);
    }

    /**
     * Either button stores a rating status of 1 so the dialog stops appearing. Dismissing it with
     * back or an outside tap stores nothing, so it shows again on the next creation.
     */
    private void showRatingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Like " + getString(R.string.app_name) + "App?")
                .setMessage("How about a rating on the Play Store, then?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserDataPreferences.setRatingStatus(MainActivityOld.this, 1);
                        dialog.dismiss();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserDataPreferences.setRatingStatus(MainActivityOld.this, 1);
                String appPackageName = getPackageName();
                // Tries the store app's market scheme first and falls back to the web page when no
                // app can handle that intent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.dismiss();
            }
        }).setCancelable(true).show();
    }

    /**
     * The permission chain, and the push registration it ends in, run only while no registration
     * id is stored.
     */
    private void requestStartupPermissions() {
        if (UserDataPreferences.getGcmRegistrationId(this).equals("")) {
            requestAccountsPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 5 is phone state, the last step of the chain, so granting it registers for push
        // messages. Request 6 is accounts, and granting it moves on to the phone-state request.
        if (requestCode == 5) {
            // Check if the only required permission has been granted
            if (PermissionUtil.verifyPermissions(grantResults)) {
                registerGcm();
            } else {
                // Denial is reported on contentFrame, while the rationale snackbars anchor on the
                // toolbar.
                Snackbar.make(contentFrame, "You will not be able to receive notification.", Snackbar.LENGTH_SHORT).show();
            }

        }
        if (requestCode == 6) {
            // Check if the only required permission has been granted
            if (PermissionUtil.verifyPermissions(grantResults)) {
                requestPhoneStatePermission();
            } else {
                Snackbar.make(contentFrame, "You will not be able to receive notification.", Snackbar.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * First step of the chain. Below Marshmallow there are no runtime permissions, so it skips
     * straight to the phone-state step. On Marshmallow and above, a held permission also skips
     * ahead, and otherwise request 6 is sent, after an explanation if the system asks for one.
     */
    private void requestAccountsPermission() {
        if (AppConstant.isMarshmallowOrAbove()) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.GET_ACCOUNTS)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Snackbar.make(toolbar,
                            "Permission required to receive Notification.",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(MainActivityOld.this,
                                            new String[]{Manifest.permission.GET_ACCOUNTS},
                                            6);

                                }
                            })
                            .show();
                } else {
                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(MainActivityOld.this,
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            6);

                }
            } else {
                requestPhoneStatePermission();
            }
        } else {
            requestPhoneStatePermission();
        }
    }

    /**
     * Second step of the chain. It either sends request 5, after an explanation if needed, or
     * registers at once when the permission is already held.
     */
    private void requestPhoneStatePermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Snackbar.make(toolbar,
                        "Permission required to receive Notification.",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivityOld.this,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        5);

                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(MainActivityOld.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        5);

            }
        } else {
            registerGcm();
        }
    }

    /**
     * Registration is started on a background thread through an AsyncTask.
     */
    private void registerGcm() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new GCMIntentService(MainActivityOld.this).register();
                return null;
            }
        }.execute();
    }

    /**
     * Uploads each stored answer row whose third column is 1 and whose fourth is 0. It passes the
     * first column as an int and the fifth as a string to SendQuetionAnswerResultTask, one task
     * per row.
     */
    public void sendPendingAnswers() {
        CommonTables commonTables = new CommonTables(this);
        Cursor cursor;
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        cursor = commonTables.getQuestionAnswers();
        // moveToFirst returns false on an empty cursor, so no rows means no tasks.
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(2) == 1 && cursor.getInt(3) == 0) {
                    // The network is checked again for each row, so rows found after a connection
                    // drops are skipped.
                    if (AppConstant.isNetworkAvailable(this))
                        new SendQuetionAnswerResultTask(cursor.getInt(0), this, cursor.getString(4)).execute();
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed before the tables that produced it.
        cursor.close();
        commonTables.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the position is in the bundle that onCreate and
        // onRestoreInstanceState read back.
        outState.putInt("selected_navigation_drawer_position", selectedNavPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(iplReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfileHeader();
        final Handler handler = new Handler();
        // Any sync state other than 1 starts GetLastSyncTask on every resume.
        if (UserDataPreferences.getSyncState(this)!=1) {
            try {
                new GetLastSyncTask(this,false).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs 10ms later on the main thread. The attendance upload starts only if the sync flag
        // is set, and the flag is then set to true whatever it was.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserDataPreferences.shouldSyncEventAttend(MainActivityOld.this)) {
                    new UpdateEventAttend(MainActivityOld.this).execute();
                }
                UserDataPreferences.setSyncEventAttend(MainActivityOld.this,true);
            }
        }, 10);

        // Receiver for IPL state broadcasts
        IntentFilter iplIntentFilter = new IntentFilter(
                "iplBroadcast");
        // Priority only orders delivery of ordered broadcasts among receivers of the
        // "iplBroadcast" action.
        iplIntentFilter.setPriority(1000);
        iplReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Opens RateGrpActivity only when the extra is present and false; a true value or
                // a missing extra does nothing.
                if (intent.hasExtra("isIplActive")) {
                    if (!intent.getBooleanExtra(
                            "isIplActive", false)) {
                        Intent i = new Intent(MainActivityOld.this, RateGrpActivity.class);
                        i.putExtra("isIplActive", intent
                                .getBooleanExtra("isIplActive", false));
                        startActivity(i);
                    }
                }
            }
        };
        registerReceiver(iplReceiver, iplIntentFilter);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home item opens the profile screen; any other item goes to the default handling.
            case android.R.id.home:
                Intent intent = new Intent(this, UpdateProfileActivity.class);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Also runs again after each invalidateOptionsMenu from the drawer listener, so the badge
     * count is re-read from preferences each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem    searchItem = menu.findItem(R.id.search);
        searchItem.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        notificationItem=menu.findItem(R.id.notificationMenu);
        notificationContainer = (RelativeLayout) MenuItemCompat.getActionView(notificationItem);
        // The badge sits inside the notification item's custom action view. A count of 0 hides it,
        // and any other count is shown as text.
        notificationBadge = (TextView)menu.findItem(R.id.notificationMenu).getActionView().findViewById(R.id.notification_badge);
        if(UserDataPreferences.getNotificationCount(this)==0)
            notificationBadge.setVisibility(View.GONE);
        else {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(UserDataPreferences.getNotificationCount(this)+"");
        }
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notificationIntent =new Intent(MainActivityOld.this,NotificationActivity.class);
                startActivity(notificationIntent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_down);
            }
        });
        // Returning false lets the SearchView collapse as usual after the notification item is
        // shown again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                notificationItem.setVisible(true);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the notification item while the search field is expanded so the two do not
                // share the toolbar space.
                notificationItem.setVisible(false);
                searchView.requestFocus();
            }
        });

        return true;
    }

    /**
     * Pops the top back-stack entry at once before adding the new one, so switching sections
     * replaces the entry and the stack stays at one. onBackPressed relies on that count.
     */
    private void showFragment(Fragment fragment,String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.replace(R.id.content_frame, fragment).commit();

    }

    /**
     * Installs the layout's toolbar as the support action bar when the layout has one; otherwise
     * toolbar stays null and setupDrawerToggle skips its icon setup.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }


    /**
     * An open drawer is closed first. With one entry and the dashboard shown, back leaves the app.
     * Any other section, or an empty stack, goes back to the dashboard. For example, Speakers then
     * back shows the dashboard, and back again calls exitApp.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // More than one entry is popped and then replaced by the dashboard, so the stack
            // returns to a single entry.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
                navigationView.getMenu().getItem(1).setChecked(true);
                showFragment(dashboardFragment, "CONFERENCE EVENTS");
                selectedNavPosition = 1;
                setTitleText("CONFERENCE EVENTS");
            }
            else{
                if (selectedNavPosition == 1 && fragmentManager.getBackStackEntryCount() == 1) {
                    AppConstant.exitApp(this);
                }
                else {
                    navigationView.getMenu().getItem(1).setChecked(true);
                    showFragment(dashboardFragment, "CONFERENCE EVENTS");
                    selectedNavPosition = 1;
                    setTitleText("CONFERENCE EVENTS");
                }
            }

        }

    }


    /**
     * This function sets the title text
     *
     * @param title String to be set as tile to toolbar
     */
    public void setTitleText(String title) {
        // The title is styled by AppConstant before it is set on the action bar.
        getSupportActionBar().setTitle(AppConstant.getStyledTitle(title, this));
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The update link is the only view using this listener; it is visible only when a
            // newer version is stored.
            case R.id.updateText:
                AppConstant.openPlayStore(this);
                break;
        }
    }

    /**
     * Uploads the locally stored event attendance. The constructor opens the database on the
     * calling thread, doInBackground reads the rows and posts them, and onPostExecute marks them
     * synced on success and closes the database, so it stays open for the task's whole run.
     */
    private class UpdateEventAttend extends AsyncTask<Void, Void, Void> {
        Context     context;
        EventsDbAdapter eventsDb;
        ArrayList<String> eventIds;
        ArrayList<Boolean> willAttendFlags;
        JSONObject  requestBody=new JSONObject();
        boolean serverFlag=false;
        /**
         * Stays 0 unless a response arrives, so onPostExecute treats any failure as not synced.
         */
        int responseCode=0;

        public UpdateEventAttend(Context activity) {
            this.context = activity;
            eventsDb = new EventsDbAdapter(context);
            try {
                eventsDb.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            eventIds = new ArrayList<String>();
            willAttendFlags = new ArrayList<Boolean>();
            Cursor eventCursor = eventsDb.getEventAttendance();
            // An empty result leaves both lists empty, which skips the request and any database
            // update.
            if (eventCursor.getCount() > 0) {
                eventCursor.moveToFirst();
                while (!eventCursor.isAfterLast()) {
                    eventIds.add(eventCursor.getString(0));
                    // A second column of 0 maps to willAttend true, and any other value to false.
                    if (eventCursor.getInt(1) == 0) {
                        willAttendFlags.add(true);
                    } else {
                        willAttendFlags.add(false);
                    }

                    eventCursor.moveToNext();
                }

            }
            eventCursor.close();
            JSONArray jsonArray = new JSONArray();
            if (eventIds.size()>0) {
                try {
                    requestBody.put("user_id", UserDataPreferences.getUserId(context));
                    requestBody.put("conference_id", UserDataPreferences.getConferenceId(context));
                    // The two lists are filled in step, so index i pairs an id with its flag. For
                    // example, rows ("7",0) and ("9",1) give
                    // [{"eventId":"7","willAttend":true},{"eventId":"9","willAttend":false}].
                    for (int i = 0;i < eventIds.size();i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("eventId", eventIds.get(i));
                        jsonObject.put("willAttend", willAttendFlags.get(i));

                        jsonArray.put(jsonObject);
                    }
                    requestBody.put("events", jsonArray);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (eventIds.size()>0) {
                JSONParser parser = new JSONParser(context);
                try {
                    // postJson returns the status code as text at index 0 and the body at index 1.
                    String response[] = parser.postJson("https://api.example:1344/attend-events-sync", requestBody.toString());
                    responseCode = Integer.parseInt(response[0]);
                    if(responseCode==200){
                        JSONObject  responseBody=new JSONObject(response[1]);
                        // A missing "flag" counts as false, so the rows stay unsynced and are sent
                        // again on a later run.
                        serverFlag= responseBody.has("flag") ?responseBody.getBoolean("flag"):false;
                    }
                }
                catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                catch (IOException e) {

                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rows are marked synced only when the server answered 200 and the flag was true; each
            // uploaded id gets status 0.
            if (responseCode==200 && serverFlag&&eventIds.size()>0) {
                for (int i=0;i<eventIds.size();i++) {
                    eventsDb.setAttendSyncStatus(eventIds.get(i), 0);
                }
            }
            // Closed here on every outcome, since the database was opened in the constructor.
            eventsDb.close();
        }
    }
}
