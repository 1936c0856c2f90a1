package com.beldetec.money;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.widget.SelectBox;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host around the app in tests. install() does what the device does for an installed app and
 * Robolectric leaves out: the package carries the certificate it was signed with (a debug
 * certificate here, not the maker's), and a new install gets its own database. The rest starts and drives MainActivity as a user does.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void install() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name);
        info.signatures = new Signature[] {new Signature("308201a2a00302010202")};
        // A test's app is a new install: its database, not the one a previous test left open
        HandyApplication.reopenDatabase();
    }

    /** The first-run wizard is done (what WizardFinalFragment stores). */
    public static void skipWizard() {
        RuntimeEnvironment.getApplication().getSharedPreferences("K1", Context.MODE_PRIVATE)
                .edit().putBoolean("K22", true).commit();
    }

    public static ActivityController<MainActivity> start() {
        install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main looper holds, posted delays included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a drawer item as a tap on it does. */
    public static void openDrawerItem(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        activity.onNavigationItemSelected(item);
        idle();
    }

    /** The page shown in the container (the activity hides the pages it leaves, it keeps them). */
    public static Fragment shownPage(MainActivity activity) {
        Fragment shown = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getId() == R.id.container && page.isAdded() && !page.isHidden()) {
                shown = page;
            }
        }
        return shown;
    }

    /** The first column of the query's first row, or null. */
    public static String value(String sql, String... args) {
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Whether v is on screen: visible and, once laid out, with an area (the word of a control takes
     * none while the control is gone).
     */
    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE && (!v.isLaidOut() || v.getWidth() > 0 && v.getHeight() > 0);
    }

    /** The visible texts under v, joined by " | ". */
    public static String texts(View v) {
        return String.join(" | ", shownTexts(v));
    }

    /** Every non-empty text shown under v, in view order. */
    public static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!shown(v)) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Types a name into a select box: taps the suggestion of that name, or confirms it as new. */
    public static void pick(FragmentActivity activity, SelectBox box, String name) {
        box.requestFocus();
        box.setText(name);
        idle();
        SelectBox.EntityAdapter suggestions = (SelectBox.EntityAdapter) box.getAdapter();
        for (int i = 0; i < suggestions.getItems().size(); i++) {
            if (name.equals(suggestions.getItems().get(i).name)) {
                box.getOnItemClickListener().onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 5, 0));
        idle();
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectBox.class.getName());
        if (d != null && d.getDialog() != null && d.getDialog().isShowing()) {
            ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View text = toast.getView() == null ? null : toast.getView().findViewById(R.id.text);
        return text instanceof TextView ? ((TextView) text).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
