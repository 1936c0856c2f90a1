package com.beldetec.money.settings;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.SelectBox;
import java.util.List;

/** What a user does on the pages of this area: tap, type, pick; and what the screen shows. */
final class Ui {

    private Ui() {
    }

    /** The page on screen (a page shown again is un-hidden, not re-added: take the last visible). */
    static Fragment shown(MainActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            if (f.getId() == com.beldetec.money.R.id.container && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /** A fresh install through the first-run wizard: the locale's currency (USD), expert mode. */
    static MainActivity startThroughWizard() {
        return startThroughWizard(null, null);
    }

    /** The same, with an opening balance of amount on a new account of that name (when not null). */
    static MainActivity startThroughWizard(String account, String amount) {
        MainActivity activity = TestHost.start().get();
        tap(activity, com.beldetec.money.R.id.next_page);
        tap(activity, com.beldetec.money.R.id.currency_proposal_apply);
        for (int page = 0; page < 3; page++) {
            tap(activity, com.beldetec.money.R.id.next_page);
        }
        if (account != null) {
            ViewGroup row = (ViewGroup) ((ViewGroup) page(activity).findViewById(com.beldetec.money.R.id.content)).getChildAt(0);
            pick(activity, (TextView) row.getChildAt(0), account);
            ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).setText(amount);
        }
        tap(activity, com.beldetec.money.R.id.next_page);
        tap(activity, com.beldetec.money.R.id.radio_expert);
        tap(activity, com.beldetec.money.R.id.next_page);
        tap(activity, com.beldetec.money.R.id.next_page);
        return activity;
    }

    static View page(MainActivity activity) {
        return shown(activity).getView();
    }

    static void tap(MainActivity activity, int id) {
        page(activity).findViewById(id).performClick();
        TestHost.idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) page(activity).findViewById(id)).getText().toString();
    }

    /** Types a name into a select box: taps the suggestion of that name, or confirms it as new. */
    static void pick(FragmentActivity activity, TextView view, String name) {
        SelectBox box = (SelectBox) view;
        box.requestFocus();
        box.setText(name);
        TestHost.idle();
        SelectBox.EntityAdapter suggestions = (SelectBox.EntityAdapter) box.getAdapter();
        for (int i = 0; i < suggestions.getItems().size(); i++) {
            if (name.equals(suggestions.getItems().get(i).name)) {
                box.getOnItemClickListener().onItemClick(null, null, i, i);
                TestHost.idle();
                return;
            }
        }
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 5, 0));
        TestHost.idle();
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectBox.class.getName());
        if (d != null && d.getDialog() != null && d.getDialog().isShowing()) {
            ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.idle();
        }
    }
}
