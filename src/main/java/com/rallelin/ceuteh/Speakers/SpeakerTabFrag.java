/*
 * Hosts the speaker list as two swipeable tabs, each a SpeakerFragment that learns which group to
 * show from its "isNative" argument. The tab strip takes its titles from the adapter through
 * setupWithViewPager.
 */
package com.rallelin.ceuteh.Speakers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelin.ceuteh.R;

/** The speakers in two tabs: national (isNative 1) and international (isNative 0). */
public class SpeakerTabFrag extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
        // The pages are built straight away here, so the shared layout's loading view is hidden.
        view.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the pages owned by this fragment rather than by the
        // activity.
        viewPager.setAdapter(new SpeakerPagerAdapter(getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.sliding_tabs)).setupWithViewPager(viewPager);
        return view;
    }

    class SpeakerPagerAdapter extends FragmentPagerAdapter {

        SpeakerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            // Page 0 gets isNative 1 and page 1 gets 0, matching the titles below.
            arguments.putInt("isNative", position == 0 ? 1 : 0);
            SpeakerFragment fragment = new SpeakerFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "National" : "International";
        }
    }
}
