/*
 * Resolves the launch intent the package manager reports for the app and builds that activity
 * through Robolectric. It renders the activity's decor view into a bitmap and writes it as PNG
 * below the working directory. It then checks that the launcher activity is LoginActivity and
 * that, with nothing set up yet, it has already started FirstLaunchActivity.
 */
package com.privavia.msafe.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, resolved from the
 * manifest. Prints which activity shows and saves a PNG of its window to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentShowsLoginAndOpensFirstLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Showing: " + activity.getClass().getSimpleName());

        View window = activity.getWindow().getDecorView();
        // Uses the window's size after setup; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; it is false when the folder already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png");

        // No earlier step consumed the started intents, so this is the first activity
        // LoginActivity started; if it started none, the next line throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened over it: " + next.getComponent().getShortClassName());
        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(FirstLaunchActivity.class.getName(), next.getComponent().getClassName());
    }
}
