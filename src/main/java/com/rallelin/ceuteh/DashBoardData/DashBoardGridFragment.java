/*
 * Builds the dashboard screen. On view creation it inflates the layout with a small-font theme,
 * shows the app version and, when a newer version code is stored, an update link. It fills the
 * greeting and avatar from stored user data and sets up a grid of menu tiles. Tapping a tile
 * passes its position to the host's openDashboardItem, and tapping the profile area starts a
 * profile activity whose result refreshes the greeting and avatar. mainActivity is set in onAttach
 * and must be set before onCreateView uses it for the theme wrapper and grid manager.
 */
package com.rallelin.ceuteh.DashBoardData;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.UserDataPreferences;
import com.rallelin.ceuteh.customcontroll.DividerItemDecoration;
import com.rallelin.ceuteh.loginandupdate.UpdateProfileActivity;

public class DashBoardGridFragment extends Fragment implements View.OnClickListener
{

    private View rootView;
    /**
     * Set only when the host is a MainActivity; any other host leaves it null.
     */
    private MainActivity mainActivity;
    private RecyclerView recyclerView;
    private ImageView avatarImage;
    private TextView greetingText;
    private TextView nameText;
    private LinearLayout profileLayout;
    /**
     * Static, so it holds the scroll view of the dashboard on screen and scrollToTopDelayed can
     * be called without an instance. onDestroyView clears it.
     */
    public static ScrollView scrollView;
    /**
     * Static, so once any delayed scroll has run, every later view of this fragment skips the
     * automatic scroll for the rest of the process.
     */
    public static boolean scrolled = false;
    private TextView versionText;
    private TextView updateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cloning the inflater applies SmallFontStyle to this fragment's views only, leaving the
        // activity's own theme unchanged.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(mainActivity, R.style.SmallFontStyle));
        rootView = inflater.inflate(R.layout.dashboard_grid_fragment, container, false);
        setHasOptionsMenu(true);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvNumbers);
        avatarImage = (ImageView) rootView.findViewById(R.id.imgAvatar);
        greetingText = (TextView) rootView.findViewById(R.id.tvGreeting);
        nameText = (TextView) rootView.findViewById(R.id.tvName);
        profileLayout = (LinearLayout) rootView.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(this);

        versionText = (TextView) rootView.findViewById(R.id.txt_version);
        updateText = (TextView) rootView.findViewById(R.id.txt_update_version);
        updateText.setOnClickListener(this);

        PackageManager manager = getActivity().getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);

            String versionName = info.versionName;
            // A null versionName throws here and is caught below, which also skips the update-link
            // check.
            if (versionName.length() > 0)
            {
                versionText.setText("V : " + versionName);
            }

            // show the update link when a newer version is known
            if(UserDataPreferences.getLatestVersionCode(getActivity()) > AppConstant.getAppVersionCode(getActivity())){
                updateText.setVisibility(View.VISIBLE);
            } else {
                updateText.setVisibility(View.GONE);
            }

        }
        catch (Exception e)
        {
            // On a failed lookup the version text stays unset and the update link keeps the
            // visibility its layout gives it.
            e.printStackTrace();
        }
        updateProfile();

        setupMenu();
        // The first view created scrolls to the top; later ones skip it once the runnable has set
        // the flag.
        if (!scrolled)
            scrollToTopDelayed();
        return rootView;
    }

    /**
     * Scrolls the shared scroll view to the top 600 ms later on the UI thread. scrolled is set
     * only when the runnable actually runs. If scrollView is null, the exception is caught and
     * logged; if the view is gone by the time the runnable runs, nothing scrolls.
     */
    static public void scrollToTopDelayed()
    {
        try
        {
            scrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (scrollView != null)
                        scrollView.fullScroll(View.FOCUS_UP);
                    // The flag is set even when the view was already cleared and nothing scrolled.
                    scrolled = true;
                }
            }, 600L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setupMenu()
    {
        String[] menuTitle = getActivity().getResources().getStringArray(R.array.dashboard_menu_titles);
        MenuAdapter adapter = new MenuAdapter(menuTitle);
        // One decoration per orientation is added, so the grid gets dividers along both axes.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Four columns when AppConstant.isTablet is true, otherwise two. For example, seven tiles in two
        // columns make four rows, and the last row has one tile.
        GridLayoutManager manager = new GridLayoutManager(mainActivity, (AppConstant.isTablet(getActivity()) ? 4 : 2));
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
    }

    private void updateProfile()
    {
        // String concatenation turns a null user name into "Hello null".
        greetingText.setText("Hello " + UserDataPreferences.getUserName(getActivity()));
        nameText.setText(UserDataPreferences.getUserStatus(getActivity()));

        // The placeholder shows while loading, and results are cached in memory and on disk.
        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.noimage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The stored strings "null" and "false" both mean no profile image, and then the avatar
        // keeps the placeholder from the layout.
        if (!UserDataPreferences.getProfileImage(getActivity()).equals("null") && !UserDataPreferences.getProfileImage(getActivity()).equals("false")) {
            // The stored value is appended to a fixed server base as a relative path.
            ImageLoader.getInstance().displayImage("https://api.backend.example:1344/" + UserDataPreferences.getProfileImage(getActivity()), avatarImage, options);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the static reference stops it from holding the destroyed view. A scroll
        // runnable that runs later sees null and skips the scroll.
        scrollView = null;
    }

    public class MenuAdapter extends RecyclerView.Adapter
    {
        private String[] titles;

         /**
          * Icons are matched to titles by index. The title array may have at most seven entries,
          * or bindHolder reads past the end of this array.
          */
         private int[] iconIds = {R.drawable.ico_myagenda,
                R.drawable.ico_surveys,
                R.drawable.ico_memberdir,
                R.drawable.ico_download,
                R.drawable.ico_announce,
                R.drawable.ico_feedback,
                R.drawable.ico_logout};

        public MenuAdapter(String[] titles)
        {
            this.titles = titles;
        }

        public MenuAdapter.ViewHolder createHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_grid, parent, false);
            return new MenuAdapter.ViewHolder(v);
        }

        public void bindHolder(MenuAdapter.ViewHolder holder, final int position)
        {
            holder.titleText.setText(titles[position]);
            // For a given position, this icon comes from the same index as the title above.
            holder.iconImage.setImageResource(iconIds[position]);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            bindHolder((DashBoardGridFragment.MenuAdapter.ViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount()
        {
            // The tile count follows the resource titles, not the icon array.
            return titles.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            LinearLayout itemLayout;
            TextView titleText;
            ImageView iconImage;

            public ViewHolder(View itemView)
            {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.menuItemContainer);
                titleText = (TextView) itemView.findViewById(R.id.txt_item_title);
                itemLayout.setOnClickListener(this);
                iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.menuItemContainer:
                        ((MainActivity) getActivity()).openDashboardItem(getLayoutPosition());
                        break;

                }
            }
        }

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.profileLayout:
                // Request code 12 is the one onActivityResult checks to refresh the profile.
                startActivityForResult(new Intent(mainActivity, UpdateProfileActivity.class), 12);
                break;
            case R.id.txt_update_version:
                AppConstant.openPlayStore(getActivity());
                break;
            default:break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // On API 23 and up the host is recorded here.
        setActivity(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // On API 23 and up, setActivity is left to onAttach(Context), so only older platforms
        // record the host here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setActivity(activity);
    }

    private void setActivity(Context context)
    {
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result code refreshes the profile, so a canceled edit also reloads the stored name,
        // status and image.
        if (requestCode == 12)
            updateProfile();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // These ids must exist in the menu already inflated by the host, since findItem returns
        // null for a missing item. Geofence and font size are shown and details is hidden on the
        // dashboard.
        menu.findItem(R.id.action_geofence).setVisible(true);
        menu.findItem(R.id.action_details).setVisible(false);
        menu.findItem(R.id.action_fontSize).setVisible(true);
    }
}
