/*
 * Renders one activity to a PNG and prints its texts, and runs either as a JUnit test or through
 * main. render starts the rate-feed and Drive servers and points the app at them through system
 * properties, installs the app as TestHost does, then builds and idles the activity and draws its
 * decor view into a bitmap. The printed texts come from TestHost.shownTexts over the same decor
 * view, so only views on screen are listed.
 */
package com.beldetec.money;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not picked up by surefire: the name matches none of its patterns).
 * Starts the activity named by -Dactivity (MainActivity) under Robolectric, writes its screen to
 * -Dout as a PNG and prints the texts shown. The rate feeds and Drive are the local stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityScreenshot {

    @Test
    public void render() throws Exception {
        String name = System.getProperty("activity", MainActivity.class.getName());
        File out = new File(System.getProperty("out", "target/activity.png"));
        // A name that is missing or not an Activity fails here with ClassNotFoundException or
        // ClassCastException, before any server starts.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // The servers start and their addresses go into the properties before the activity is
        // built, so they are in place for its first load.
        System.setProperty(ratefeeds.RateFeedServer.SETTING,
                ratefeeds.RateFeedServer.start(new File("stubs/ratefeeds/rates.csv"), 0).address());
        // Drive's files go into a drive folder beside the output PNG, so each run keeps them next
        // to its picture.
        File drive = new File(out.getAbsoluteFile().getParentFile(), "drive");
        drive.mkdirs();
        System.setProperty(driverest.DriveRestServer.SETTING, driverest.DriveRestServer.start(drive, 0).address());
        TestHost.install();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs main-looper work posted up to two seconds ahead, so delayed loads finish before the
        // screen is drawn.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, two pixels per dp, so a full-screen decor gives
        // a 720x1280 bitmap; a decor with no size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect; a false return fails the run
            // instead of leaving a broken file unnoticed.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("wrote " + out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : TestHost.shownTexts(decor)) {
            System.out.println("text: " + text);
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ActivityScreenshot.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 on success and 1 on any failure, with each failure's stack trace on stderr,
        // so a script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
