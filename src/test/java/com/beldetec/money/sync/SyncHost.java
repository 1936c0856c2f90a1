package com.beldetec.money.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.BottomSheetMenu;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device around the sync jobs: its network, its data directory, the sign-in screen, waiting for workers. */
final class SyncHost {

    private SyncHost() {
    }

    /** The device is on Wi-Fi. */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** On a device /data/data/<package> is the app's data dir (where the backup reads the database). */
    @Implements(Environment.class)
    public static class DataDirectory extends ShadowEnvironment {
        static File root = new File("/data");

        @Implementation
        protected static File getDataDirectory() {
            return root;
        }
    }

    static void dataDirectory(Activity activity) throws Exception {
        File device = Files.createTempDirectory("i12").toFile();
        new File(device, "data").mkdirs();
        Files.createSymbolicLink(new File(device, "data/" + activity.getPackageName()).toPath(),
                activity.getDataDir().toPath());
        DataDirectory.root = device;
    }

    /** The options menu's quick actions, then one action of the sheet. */
    static void quickAction(MainActivity activity, int actionId) {
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        TestHost.idle();
        BottomSheetMenu sheet = (BottomSheetMenu) activity.getSupportFragmentManager()
                .findFragmentByTag(BottomSheetMenu.class.getName());
        sheet.getView().findViewById(actionId).performClick();
        TestHost.idle();
    }

    /** The account chooser the sign-in opened (request code 3) answers with the account picked. */
    static void pickAccount(MainActivity activity, String email) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        TestHost.idle();
    }

    /** Drawer "Projects", add, type the name, save. */
    static void addProject(MainActivity activity, String name) {
        TestHost.openDrawerItem(activity, 1008);
        shadowOf(activity).clickMenuItem(com.beldetec.money.R.id.add);
        TestHost.idle();
        ((android.widget.EditText) TestHost.shownPage(activity).getView().findViewById(com.beldetec.money.R.id.name)).setText(name);
        TestHost.shownPage(activity).getView().findViewById(com.beldetec.money.R.id.save).performClick();
        TestHost.idle();
    }

    /** Runs the main looper until done holds (work on threads and posted back), at most 20 s. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
