package com.rallelin.ceuteh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.ceuteh.AsyncTask.GetLastSyncTask;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.ConferenceBackend;

import org.json.JSONObject;

/** What the tests share: the stand-in backend, waiting for AsyncTasks, a signed-in user. */
public class TestSupport {

    /** Runs the main looper until the condition holds (AsyncTasks post their results there). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Signs in a user of the backend's data as CheckOtp would, with the conference as LoginActivity keeps it. */
    public static void signIn(Context context, String userId, boolean profileUpdated) throws Exception {
        ConferenceBackend.start();
        UserDataPreferences.saveUser(context, new JSONObject().put("id", userId).put("name", "Asha Rao")
                .put("status", "Delegate").put("image", "false").put("is_authorized", true)
                .put("is_profile_updated", profileUpdated));
        UserDataPreferences.saveConference(context, "1", "Conference", "", "2026-12-17", "2026-12-18", "Chennai",
                "13.0", "80.2", "", "", "", "");
    }

    /** Runs the sync against the backend and waits until it has stored the data. */
    public static void sync(Context context) {
        new GetLastSyncTask(context, false).execute();
        waitUntil(() -> UserDataPreferences.getSyncState(context) == 1);
    }

    /** Picks a drawer item and gives the fragment it shows. */
    public static Fragment drawer(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts (or else the hints) of every visible TextView under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            CharSequence text = ((TextView) root).getText().length() > 0 ? ((TextView) root).getText() : ((TextView) root).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Drags the list down as a user pulls to refresh. Robolectric does not end the spinner's view
     * animation, which is what calls the listener, so once the drag has started the refresh, the
     * listener is called here.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 1000; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        if (layout.isRefreshing()) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
