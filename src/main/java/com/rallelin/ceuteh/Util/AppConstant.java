/*
 * Static helpers and flags the screens share: network checks, toasts and OK-only alerts, date and
 * time formatting in the device's locale, store and URL intents, screen and keyboard utilities,
 * the profile-photo file, a two-line list binder and toolbar setup. The public static fields are
 * process-wide state that other screens read and write; they return to their initial values
 * whenever the process restarts.
 */
package com.rallelin.ceuteh.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.ceuteh.Events.EventDayFragment;
import com.rallelin.ceuteh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shared state and helpers of the screens. */
public class AppConstant {

    /** The day tabs of the agenda on screen, for filter reloads. */
    public static ArrayList<EventDayFragment> dayFragments = new ArrayList<>();
    /**
     * Flags that screens set and clear to signal each other; they are static, so they are lost
     * with the process and not saved anywhere.
     */
    public static boolean reloadEvents = false;
    public static boolean restartRequired = false;
    public static boolean isManualSync = false;
    public static boolean agendaSelected = false;
    /** Cleared when an event row opens its session screen. */
    public static boolean e = false;
    public static int cornerRadius = 12;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String title, String message) {
        // A null listener on OK just dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showServerError(Context context) {
        showAlert(context, "Error", "Server not responding.\nPlease try again later.");
    }

    public static void showNoInternetDialog(Context context) {
        showAlert(context, "Network Error!!!", "Please check your Internet Connection");
    }

    /** Locks the screen to portrait where the resources ask for it. */
    public static void prepareActivity(Activity activity) {
        // The portrait_only boolean comes from resources, so it can differ per resource qualifier;
        // when it is false, the orientation is left to the system.
        if (activity.getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made on each call, since instances aren't thread-safe; the
        // text uses the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatTime(long time) {
        // A 12-hour clock with a zero-padded hour and an AM/PM marker.
        return format("hh:mm a", time);
    }

    public static String getDateString(long time) {
        // The yyyy-MM-dd form sorts correctly as text.
        return format("yyyy-MM-dd", time);
    }

    public static String getDisplayDate(long time) {
        return format("dd MMM", time);
    }

    public static String formatDate(long time) {
        return format("dd MMM yyyy", time);
    }

    public static CharSequence getStyledTitle(String title, Context context) {
        SpannableString styled = new SpannableString(title);
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /** A screen title for the key: the key itself. */
    public static String getLabel(String key, Context context) {
        return key;
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Any failure, such as the package not being found, returns 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void openPlayStore(Context context) {
        try {
            // Tries the store app's market link first and falls back to the web store page if no
            // app handles it. Should that also find no handler, openUrl's
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** True on a tablet-sized screen. */
    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits of screenLayout; LARGE and XLARGE both count as tablets,
        // since XLARGE is the higher value.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the view, so the view must be attached to the window whose keyboard
        // is hidden.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(int dp, Context context) {
        // Scales by the display density and truncates: 16 dp at density 2.0 gives 32 px, and 1 dp
        // at 1.5 gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isValidEmail(CharSequence email) {
        // The whole text must match the platform email pattern, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    public static void setLinkText(TextView textView, String text) {
        // The text is parsed as HTML inside the <u> tag, so any markup it contains is interpreted
        // too.
        textView.setText(Html.fromHtml("<u>" + text + "</u>"));
    }

    public static void exitApp(Context context) {
        ((Activity) context).finish();
    }

    /** The file the profile photo is taken into and cropped in. */
    public static File getPhotoFile(Context context) {
        // Uses external storage when mounted, otherwise the app's files folder, which is the same
        // file InternalStorageContentProvider serves.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "profilePic.jpg")
                : new File(context.getFilesDir(), "profilePic.jpg");
    }

    /** Copies a picked image into the photo file, for cropping. */
    public static void copyToTempFile(Context context, InputStream in) throws IOException {
        FileOutputStream out = new FileOutputStream(getPhotoFile(context));
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1. Both streams are closed here, so the
        // caller gives up the input stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }

    /** Shows each row (a title and a detail) in root's list, or else root's empty text. */
    public static ListView showList(View root, List<String[]> rows, String emptyText) {
        List<Map<String, String>> data = new ArrayList<>();
        // Each row needs at least two entries: index 0 feeds the first text line and index 1 the
        // second.
        for (String[] row : rows) {
            Map<String, String> item = new HashMap<>();
            item.put("title", row[0]);
            item.put("detail", row[1]);
            data.add(item);
        }
        ListView list = (ListView) root.findViewById(R.id.list);
        TextView empty = (TextView) root.findViewById(R.id.empty);
        empty.setText(emptyText);
        // The empty view is shown in place of the list whenever the adapter has no items.
        list.setEmptyView(empty);
        list.setAdapter(new SimpleAdapter(root.getContext(), data, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return list;
    }

    /** Makes the layout's toolbar the action bar, with this title and, when asked, the Up arrow. */
    public static void setToolbar(AppCompatActivity activity, String title, boolean up) {
        // The layout must contain a Toolbar with id toolbar; once it is set, getSupportActionBar
        // returns it for the title and Up calls.
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setTitle(title);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(up);
    }
}
