/*
 * Drives the main activity the way a user would in Robolectric tests. Every action finds the
 * visible page through shown, looks up a view on it by id, acts on it, and then calls
 * TestHost.idle so the next lookup sees the page that results. startThroughWizard chains these
 * steps through the whole first-run wizard. It assumes the greeting page is on screen first, so it
 * only works on a fresh install.
 */
package com.beldetec.money.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
        // Searching from the end returns the newest added, visible page in the container; with
        // none it returns null, and page and tap then throw NullPointerException.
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
        // These three taps leave the currency, rates and category pages in turn and stop on the
        // balance page; the rates page is passed without fetching rates.
        for (int page = 0; page < 3; page++) {
            tap(activity, com.beldetec.money.R.id.next_page);
        }
        if (account != null) {
            // The first row of the balance page's content holds the account select box at child 0
            // and, inside child 1, the amount field, which is set directly with no typing events.
            ViewGroup row = (ViewGroup) ((ViewGroup) page(activity).findViewById(com.beldetec.money.R.id.content)).getChildAt(0);
            pick(activity, (TextView) row.getChildAt(0), account);
            ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).setText(amount);
        }
        // From here the taps go from balance to modes, pick expert, then modes to final and final
        // to the dashboard.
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
        // Idling after every click lets the page change or dialog it causes finish before the next
        // lookup.
        TestHost.idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) page(activity).findViewById(id)).getText().toString();
    }

    /** Types a name into a select box: taps the suggestion of that name, or confirms it as new. */
    static void pick(FragmentActivity activity, TextView view, String name) {
        // The cast throws ClassCastException unless view is a SelectBox.
        TestHost.pick(activity, (SelectBox) view, name);
    }
}
