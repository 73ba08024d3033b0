/*
 * Resolves the app's launcher activity from the manifest instead of naming it, starts it with the
 * conference backend running, renders its window at 480x800 into a PNG and checks that the sign-in
 * texts appear.
 */
package com.rallelin.ceuteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.ConferenceBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's launcher activity with the stand-in backend running. Prints the
 * texts the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        // start() returns at once when a server is already registered in the system properties, so
        // calling it in every test costs nothing.
        ConferenceBackend.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity in this package must answer MAIN plus LAUNCHER, so the test starts
        // one known activity.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Views never attached to a real display have no size, so the decor view is measured and
        // laid out by hand before drawing; without this the bitmap stays blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty field counts by its hint, so "Mobile Number" can come from the empty input's
        // hint.
        List<String> texts = TestSupport.texts(screen);
        System.out.println(launcher.getSimpleName() + " shows: " + texts + "\nScreenshot: " + png.getAbsolutePath());

        assertTrue(texts.contains("+91"));
        assertTrue(texts.contains("Mobile Number"));
    }
}
