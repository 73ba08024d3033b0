/*
 * Hosts a tabbed ViewPager of OtherRegFrag pages that link to extra registration forms. bindViews
 * fills matching lists of tab titles and URLs, but only when UserDataPreferences reports other
 * registration as enabled, and it creates the adapter. setupViewPager then connects the pager to
 * the TabLayout. The adapter takes its page count from tabTitles and reads the URL at the same
 * index from tabUrls, so both lists must keep the same length and order. It also sets the
 * analytics screen name and adjusts the menu items.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.ceuteh.ConferenceApplication;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.util.ArrayList;
import java.util.Stack;

public class OtherRegister extends Fragment {

	public ViewPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	TabLayout tabLayout;
	/**
	 * Index i in tabTitles labels the page whose URL is at index i in tabUrls.
	 */
	ArrayList<String> tabTitles = new ArrayList<>(), tabUrls = new ArrayList<>();
	Tracker tracker;
	private  Stack<Fragment> fragmentStack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
		// bindViews must run first because it sets viewPager, tabLayout and pagerAdapter, and
		// fragmentStack is created before setupViewPager so that getItem can push pages onto it.
		bindViews(view);
		ConferenceApplication application = (ConferenceApplication) getActivity().getApplication();
		setHasOptionsMenu(true);
		tracker = application.getDefaultTracker();
		tracker.setScreenName("Other Registration");
		fragmentStack = new Stack<>();
		setupViewPager();
		return view;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While this fragment is shown, filter and refresh are visible and search is hidden.
		MenuItem filterItem = menu.findItem(R.id.action_filter);
		filterItem.setVisible(true);
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		refreshItem.setVisible(true);
		menu.findItem(R.id.action_search).setVisible(false);
	}

	private void bindViews(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
		// Clearing first stops the field lists from growing each time onCreateView runs again on
		// the same fragment instance.
		tabTitles.clear();
		tabUrls.clear();
		// When this is false, both lists stay empty, the adapter reports zero pages and no tabs
		// appear.
		if (UserDataPreferences.isOtherRegistrationEnabled(getActivity())) {
			tabTitles.add("Wet Lab Registration");
			tabTitles.add("Poster Submission");
			tabTitles.add("Film Festival");
			tabUrls.add("https://www.registration.example/app-login.php?mob=0000000000");
			tabUrls.add("https://www.registration.example/app-login.php?mob=0000000000");
			tabUrls.add("https://www.registration.example/app-login.php?mob=0000000000");
		}
		// The child fragment manager nests the page fragments inside this fragment.
		pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
		RelativeLayout loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.GONE);
	}

	public void setupViewPager() {
		viewPager.setVisibility(View.VISIBLE);
		// A limit equal to the tab count, for example 3, keeps every page alive while the user
		// swipes.
		viewPager.setOffscreenPageLimit(tabTitles.size());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		// Selecting a tab moves the pager to the same index.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet; each new
	 * page gets its URL and position in a Bundle and is pushed onto fragmentStack.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bnd = new Bundle();
			// OtherRegFrag reads this "url" key and splits it on commas.
			bnd.putString("url",tabUrls.get(position));
			bnd.putInt("pos",position);
			OtherRegFrag regFrag = new OtherRegFrag();
			regFrag.setArguments(bnd);
			fragmentStack.add(regFrag);
			return regFrag;
		}

		@Override
		public int getCount() {
			return tabTitles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}
	}
}
