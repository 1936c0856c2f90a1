/*
 * Helpers the widget tests call to act as a user on a running MainActivity. They open the new
 * transaction form, tap a box at a point or at its end icon, and find a showing dialog fragment by
 * tag and press its buttons. They also find and pick a row in a dialog's list, find a page's FAB,
 * and run a stretch of drawn frames. Every action ends with TestHost.idle, so posted work and
 * fragment transactions finish before the caller asserts. shownDialog gives null rather than
 * throwing, so a caller that goes on using the result fails at that use.
 */
package com.beldetec.money.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.subaction.FabButton;
import java.util.concurrent.TimeUnit;

/** Taps and looks-ups the widget tests share: a user's touches on icons, rows and dialog buttons. */
final class WidgetTestSupport {

    /**
     * No instances; only static helpers.
     */
    private WidgetTestSupport() {
    }

    /** Start -> dashboard -> the FAB menu's money button: a new transaction form. */
    static View newTransactionForm(MainActivity activity) {
        activity.findViewById(R.id.money_btn_vertical).performClick();
        TestHost.idle();
        // Reads the page shown after the idle, so it is the form the button opened.
        return TestHost.shownPage(activity).getView();
    }

    /** A finger tap at x (from the box's left edge), half way down the box. */
    static void tap(View box, float x) {
        int[] screen = new int[2];
        box.getLocationOnScreen(screen);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Built at screen coordinates, then shifted back into the box's own, as
            // dispatchTouchEvent on the box expects. For a box at screen (100, 300) and x 20, the
            // event goes from (120, 300 + h/2) to (20, h/2).
            MotionEvent event = MotionEvent.obtain(time, time, action, screen[0] + x, screen[1] + box.getHeight() / 2f, 0);
            event.offsetLocation(-screen[0], -screen[1]);
            box.dispatchTouchEvent(event);
            // Each event goes back to MotionEvent's pool once dispatched.
            event.recycle();
        }
        TestHost.idle();
    }

    /** A tap on the icon at the right end of a box (the box's dialog opener). */
    static void tapIcon(View box) {
        // 2 px in from the right edge lands on the end icon.
        tap(box, box.getWidth() - 2);
    }

    /** A tap on the point x, y of a view, in its own coordinates. */
    static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Unlike tap, x and y are already in the view's own coordinates, so no shift is made.
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        TestHost.idle();
    }

    static Dialog shownDialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag, when its dialog is not built, or when it is not
        // showing.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        TestHost.idle();
    }

    /** In an open SelectionDialog (or file list), the row whose text is name, scrolled to as a user does. */
    static View row(Dialog dialog, String name) {
        RecyclerView list = dialog.findViewById(R.id.item_list);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Scrolls position by position, because the RecyclerView only has children for the
            // rows on screen; the visible children are searched after each scroll.
            list.scrollToPosition(position);
            TestHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.item_text);
                if (name.equals(text.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        // Reached only after every position has been scrolled to without a match.
        throw new AssertionError("no row " + name);
    }

    /** Picks the catalog row name in the box's SelectionDialog, as a user does. */
    static void pick(MainActivity activity, SelectBox box, String name) {
        tapIcon(box);
        row(shownDialog(activity, SelectionDialog.class.getName()), name).performClick();
        TestHost.idle();
    }

    static FabButton fab(View page) {
        // Only the page's direct children are searched, so a FAB nested deeper is not found.
        ViewGroup root = (ViewGroup) page;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FabButton) {
                return (FabButton) root.getChildAt(i);
            }
        }
        throw new AssertionError("no FAB");
    }

    /** Screen frames for a second: the clock moves and the window is drawn, as the device does. */
    static void frames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor must be laid out: Bitmap.createBitmap throws when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            // 60 steps of 20 ms move the main looper's clock 1.2 s in all, with a draw after each
            // step so animations that advance while drawing keep going.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            decor.draw(new Canvas(bitmap));
        }
        TestHost.idle();
    }
}
