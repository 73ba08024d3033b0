/*
 * Extends MainActivityOld, reusing its navigation view and dashboardFragment, and on a fresh start
 * puts the DashBoard grid into content_frame. Dashboard tiles call openDashboardItem with their
 * position. Depending on the position it swaps in a fragment with a back-stack entry named after
 * its title, starts another screen, or signs the user out. Quiz & Polls and the delegate directory
 * first pass through openIfProfileUpdated.
 */
package com.rallelin.ceuteh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.rallelin.ceuteh.ContactUs.ContactUsFragment;
import com.rallelin.ceuteh.DashBoardData.DashBoard;
import com.rallelin.ceuteh.DashBoardData.DashBoardAttachment;
import com.rallelin.ceuteh.Events.EventsFragment;
import com.rallelin.ceuteh.MembersArea.MembersAreaFragment;
import com.rallelin.ceuteh.Notification.NotificationActivity;
import com.rallelin.ceuteh.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.loginandupdate.LoginActivity;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;

/** The main screen: the drawer and toolbar of MainActivityOld, opening on the circle menu. */
public class MainActivity extends MainActivityOld {

    /** The agenda's day tabs while they are on screen. */
    public EventsFragment eventsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation because the fragment manager restores the dashboard itself, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new DashBoard()).commit();
            navigationView.getMenu().getItem(0).setChecked(true);
            setTitleText("Home");
        }
    }

    /** Opens the dashboard tile at this position. */
    public void openDashboardItem(int position) {
        switch (position) {
            case 0:
                // A new instance is stored each time, replacing any earlier one held in the field.
                eventsFragment = new EventsFragment();
                open(eventsFragment, "My Agenda");
                break;
            case 1:
                if (openIfProfileUpdated()) {
                    open(new QuestionAnswerFragment(), "Quiz & Polls");
                }
                break;
            case 2:
                if (openIfProfileUpdated()) {
                    open(new MembersAreaFragment(), "Delegate Directory");
                }
                break;
            case 3:
                // Request code 1; DashBoardAttachment answers with result 1 when it closes.
                startActivityForResult(new Intent(this, DashBoardAttachment.class), 1);
                break;
            case 4:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case 5:
                open(new ContactUsFragment(), "Contact Us");
                break;
            case 6:
                // The stored user is cleared before LoginActivity opens, and the task flags drop
                // every screen behind it.
                UserDataPreferences.clearUser(this);
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
                break;
        }
    }

    /** The member screens need an updated profile first, as on the circle menu. */
    private boolean openIfProfileUpdated() {
        if (UserDataPreferences.isProfileUpdated(this)) {
            return true;
        }
        // Returns false after starting the profile screen with isMemberArea true, so the caller
        // opens nothing.
        startActivity(new Intent(this, UpdateProfileActivity.class).putExtra("isMemberArea", true));
        return false;
    }

    /** Takes the grid's place: content_frame from the drawer, main_layout from the circle menu. */
    private void open(Fragment fragment, String title) {
        int container = dashboardFragment.isAdded() ? dashboardFragment.getId() : R.id.content_frame;
        // The back-stack entry named after the title lets Back return to the previous content.
        getSupportFragmentManager().beginTransaction().replace(container, fragment).addToBackStack(title).commit();
        setTitleText(title);
    }
}
