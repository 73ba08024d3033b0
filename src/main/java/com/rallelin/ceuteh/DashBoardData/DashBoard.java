/*
 * Presents the conference sections as icons on a rotating circle menu, indexed 0 to 7, and opens
 * the chosen section when the center is clicked. When a rotation starts, every icon switches to
 * its alternate drawable and the center image and title fade out. When it finishes, they fade back
 * in, the title shows the landed item's name, and only that item gets its normal drawable back. A
 * center click maps the selected position to a section, sends an analytics event and calls
 * navigateTo, which stacks the section's fragment over this one and hides the dashboard. Child
 * index, drawable and section must line up across onRotationFinished, onRotationStart and
 * onCenterClick.
 */
package com.rallelin.ceuteh.DashBoardData;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rallelin.ceuteh.AccommodationAndMeal.MealFragment;
import com.rallelin.ceuteh.Community.CommitteeFragment;
import com.rallelin.ceuteh.ConferenceApplication;
import com.rallelin.ceuteh.ContactUs.ContactUsFragment;
import com.rallelin.ceuteh.Location.VanueFragment;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MainActivityOld;
import com.rallelin.ceuteh.MembersArea.MembersAreaFragment;
import com.rallelin.ceuteh.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Speakers.SpeakerTabFrag;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;
import com.szugyi.circlemenu.view.CircleImageView;
import com.szugyi.circlemenu.view.CircleLayout;

public class DashBoard extends Fragment implements View.OnClickListener, CircleLayout.OnCenterClickListener,
        CircleLayout.OnItemClickListener, CircleLayout.OnItemSelectedListener, CircleLayout.OnRotationFinishedListener, CircleLayout.OnRotationStartListener {

    TextView titleView;
    TextView subtitleView;
    /**
     * Used by onCenterClick and navigateTo for the fragment manager, action bar and title. It is
     * assigned only in bindActivity, so it stays null when the host is not a MainActivity.
     */
    MainActivityOld mainActivity;
    CircleLayout circleLayout;
    /**
     * Shared 300 ms fades, created in onCreateView and started on both the center image and the
     * title.
     */
    AlphaAnimation fadeInAnimation;
    AlphaAnimation fadeOutAnimation;
    CircleImageView centerImage;
    /**
     * Analytics tracker taken from the application object; onCenterClick sends one event per click
     * before navigating.
     */
    Tracker tracker;
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding happens here only below M; from M on it is left to the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context activity) {
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivityOld) activity;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the group item is hidden here; the other menu items keep whatever visibility the
        // host gave them.
        menu.findItem(R.id.item_group).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Theme_NewTheme));
        View rootView = localInflater.inflate(R.layout.dashboard_layout, container, false);

        setHasOptionsMenu(true);
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeInAnimation.setDuration(300);
        fadeOutAnimation.setDuration(300);
        // Assumes the application object is a ConferenceApplication; the cast throws otherwise.
        tracker = ((ConferenceApplication) getActivity().getApplication()).getDefaultTracker();

        centerImage = (CircleImageView) rootView.findViewById(R.id.center_circle);
        circleLayout = (CircleLayout) rootView.findViewById(R.id.circle_layout);
        // The fragment is registered for all five callbacks, but only rotation start, rotation
        // finish and center click change anything.
        circleLayout.setOnItemSelectedListener(this);
        circleLayout.setOnItemClickListener(this);
        circleLayout.setOnRotationFinishedListener(this);
        circleLayout.setOnRotationStartListener(this);
        circleLayout.setOnCenterClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.title);

        subtitleView = (TextView) rootView.findViewById(R.id.subtitle);
        // The subtitle is hidden here, and every later path leaves it GONE.
        subtitleView.setVisibility(View.GONE);

        // The title starts with the name of whatever item the layout reports as selected.
        titleView.setText(((CircleImageView) circleLayout.getSelectedItem()).getName());
        // Child 0 gets its normal drawable at start. If there is no child there or it is not a
        // CircleImageView, the exception is printed and the view is still returned.
        try {
            ((CircleImageView) circleLayout.getChildAt(0)).setImageResource(R.drawable.agenda);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Selection and item clicks need no handling; the dashboard acts only when a rotation ends and
     * when the center is clicked.
     */
    @Override
    public void onItemClick(View view, String s) {

    }

    @Override
    public void onItemSelected(View view, String s) {

    }

    /**
     * Called with the item the rotation stopped on, where i is its child index. For example,
     * stopping on index 3 fades the title back in with that item's name and scales the passed view
     * up from zero about its center with an overshoot. It then sets child 3 to qns, while the
     * other children keep the alternate drawables set in onRotationStart.
     */
    @Override
    public void onRotationFinished(View view, String name, int i) {
        showTitles();
        titleView.setText(name);
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0,
                1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(300);
        scaleAnim.setInterpolator(new OvershootInterpolator());
        view.startAnimation(scaleAnim);
        // An index outside 0 to 7 matches no case and leaves every icon on its alternate drawable.
        switch (i) {
            case 0:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.agenda);

                break;
            case 1:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.speaker);

                break;
            case 2:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.members);

                break;
            case 3:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.qns);

                break;
            case 4:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.meals);

                break;
            case 5:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.committee);

                break;
            case 6:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.venue);

                break;
            case 7:
                ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.contact);

                break;
        }
    }

    /**
     * Running animations are cleared first so a fade-in still playing from showTitles does not
     * carry on. Visibility is set directly rather than when the fade ends, so the views end up
     * invisible whatever the animation does.
     */
    private void hideTitles() {
        centerImage.clearAnimation();
        titleView.clearAnimation();
        subtitleView.clearAnimation();
        centerImage.startAnimation(fadeOutAnimation);
        titleView.startAnimation(fadeOutAnimation);
        centerImage.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.GONE);
    }

    /**
     * Counterpart of hideTitles using the shared fade-in, started on both views at once; the
     * subtitle stays GONE.
     */
    private void showTitles() {
        centerImage.startAnimation(fadeInAnimation);
        titleView.startAnimation(fadeInAnimation);
        centerImage.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);

    }

    @Override
    public void onCenterClick() {
        circleLayout.getSelectedItem();
        // The selected position picks the section. Each case sends its analytics event first, then
        // navigates and turns off the action bar's home-as-up and home button.
        switch (circleLayout.getSelectedItemPosition()) {
            case 0:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Agenda").setAction("Agenda").setLabel("submit").build());
                // Agenda alone sets the shared AppConstant.agendaSelected flag and reuses the
                // activity's dashboardFragment instance; the other cases create a new fragment on
                // every click.
                AppConstant.agendaSelected=true;
                navigateTo(mainActivity.dashboardFragment, "Agenda");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 1:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Speaker Screen").setAction("Speakers").setLabel("submit").build());
                navigateTo(new SpeakerTabFrag(), "Speakers");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 2:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Members Area").setAction("E-Directory").setLabel("submit").build());
                // The directory here and Q&A in case 3 need an updated profile. Otherwise
                // UpdateProfileActivity is started with isMemberArea true, the dashboard stays
                // shown, and the action bar is left unchanged, though the analytics event has
                // already been sent.
                if (UserDataPreferences.isProfileUpdated(getActivity())){
                    navigateTo(new MembersAreaFragment(), "Delegate Directory");
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                }
                else {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("isMemberArea", true);
                    startActivity(intent);
                }
                break;
            case 3:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Q & A").setAction("Question And Answers").setLabel("submit").build());
                if (UserDataPreferences.isProfileUpdated(getActivity())) {
                    navigateTo(new QuestionAnswerFragment(), "Quiz & Polls");
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                }
                else {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("isMemberArea", true);
                    startActivity(intent);
                }
                break;
            case 4:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Meals").setAction("Meals").setLabel("submit").build());
                navigateTo(new MealFragment(),"Meal");
                mainActivity.setTitleText("Meal");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 5:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Executive Coimmittee").setAction("Community").setLabel("submit").build());
                navigateTo(new CommitteeFragment(),"Committee");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 6:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Venue Details").setAction("Near By Location").setLabel("submit").build());
                navigateTo(new VanueFragment(), "Venue Details");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 7:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Contact Us Screen").setAction("Contact Us").setLabel("submit").build());
                navigateTo(new ContactUsFragment(), "Contact Us");
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                break;
        }

    }

    /**
     * Runs before every rotation. It hides the titles and gives each child with index 0 to 7 its
     * alternate drawable, so no item looks selected while the circle turns; onRotationFinished
     * restores only the landed item.
     */
    @Override
    public void onRotationStart() {
        Log.d("DashBoard", "onRotationStart");
        hideTitles();
        for (int i = 0; i < circleLayout.getChildCount(); i++) {
            switch (i) {
                case 0:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.agenda1);
                    break;
                case 1:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.speaker1);
                    break;
                case 2:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.members1);
                    break;
                case 3:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.qns1);
                    break;
                case 4:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.meals1);
                    break;
                case 5:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.committe1);
                    break;
                case 6:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.venue1);
                    break;
                case 7:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.contact1);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {

        // The center is handled through onCenterClick; this case does nothing.
        switch (view.getId()) {
            case R.id.center_circle:
                break;

        }
    }

    /**
     * Adds rather than replaces, so this fragment keeps its view and state while hidden. The
     * back-stack entry, named by the title, lets back pop the new fragment and show the dashboard
     * again. The title is saved to preferences before the transaction, and set on the activity
     * after commit, which itself runs later on the main thread.
     */
    private void navigateTo(Fragment newFragment, String title) {
        UserDataPreferences.saveScreenTitle(mainActivity, title);
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_layout, newFragment);
        fragmentTransaction.hide(this);
        fragmentTransaction.addToBackStack(title);
        fragmentTransaction.commit();
        mainActivity.setTitleText(title);
    }
}
