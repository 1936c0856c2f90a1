/*
 * Every step of the document tests goes through these helpers, which act on whatever page TestHost
 * reports as shown. Each action ends with TestHost.idle so the main looper runs the work it posted
 * before the next step reads the screen. startThroughWizard must run first in a test: it reopens
 * the database and leaves the dashboard showing. The form helpers then find views by id inside the
 * shown page, and balance reads the outcome back with SQL through TestHost.value.
 */
package com.beldetec.money.document;

import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.subaction.FabButton;

/**
 * Drives the app as a user does for the document tests: the first-run wizard (the proposed
 * currency, an account with its opening balance), then forms filled by typing into their boxes,
 * picking suggestions and tapping buttons, tabs and popups.
 */
final class DocTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private DocTestSupport() {
    }

    /** Fresh install through the wizard: USD proposed, account "Wallet" holding 1000, expert mode. */
    static MainActivity startThroughWizard() {
        // the handle is static and outlives a test in this JVM: opened again on this test's file
        HandyApplication.reopenDatabase();
        MainActivity a = TestHost.start().get();
        tap(a, R.id.next_page);                      // greeting
        tap(a, R.id.currency_proposal_apply);        // currency: the locale's (USD)
        tap(a, R.id.next_page);
        tap(a, R.id.next_page);                      // rates
        tap(a, R.id.next_page);                      // category (seed rows preselected)
        LinearLayout rows = view(a, R.id.content);
        // The last row of the content list is filled in: child 0 takes the account's name by
        // inline creation, and the first child of child 1 takes its opening balance.
        LinearLayout row = (LinearLayout) rows.getChildAt(rows.getChildCount() - 1);
        create(a, (SelectBox) row.getChildAt(0), "Wallet");
        ((EditText) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).setText("1000");
        tap(a, R.id.next_page);                      // balance
        tap(a, R.id.radio_expert);
        tap(a, R.id.next_page);                      // modes
        tap(a, R.id.next_page);                      // final
        // If any tap above missed its page, the wizard does not reach the dashboard and the test
        // fails here rather than in a later form step.
        assertTrue(TestHost.shownPage(a) instanceof DashboardFragment);
        return a;
    }

    /** A dashboard FAB menu button (money_btn_vertical, transfer_btn_vertical, ...). */
    /** After the wizard: EUR added at rate 1.1 in the currency catalog, and an exchange form from Wallet to a new EUR account "Euro cash". */
    static MainActivity startEuroExchange() {
        MainActivity a = startThroughWizard();
        TestHost.openDrawerItem(a, 1003);
        // clickMenuItem fires the options-menu item directly, without opening the menu.
        shadowOf(a).clickMenuItem(R.id.add);
        TestHost.idle();
        type(a, R.id.name, "EUR");
        type(a, R.id.literal_code, "EUR");
        type(a, R.id.rate, "1.1");
        save(a);
        // openForm switches to the dashboard first whenever another page is showing, so it can be
        // called right after the currency is saved.
        openForm(a, R.id.exchange_btn_vertical);
        pick(a, R.id.account, "Wal");
        // The target account is new, so it is created inline rather than picked.
        create(a, R.id.account_to, "Euro cash");
        // The EUR entry can be picked only because the currency was saved above.
        pick(a, R.id.currency_to, "EUR");
        return a;
    }

    static void openForm(MainActivity a, int fabId) {
        // Drawer item 1 leads back to the dashboard, whose floating menu holds the form buttons.
        if (!(TestHost.shownPage(a) instanceof DashboardFragment)) {
            TestHost.openDrawerItem(a, 1);
        }
        // The button is looked up in the whole activity, not in the page.
        a.findViewById(fabId).performClick();
        TestHost.idle();
    }

    static View page(MainActivity a) {
        return TestHost.shownPage(a).getView();
    }

    static <T extends View> T view(MainActivity a, int id) {
        return page(a).findViewById(id);
    }

    static void tap(MainActivity a, int id) {
        // The page is searched first and the activity only when the page lacks the id, so buttons
        // outside the page are still found, and a view inside the page wins when ids repeat.
        View v = page(a).findViewById(id);
        (v == null ? a.findViewById(id) : v).performClick();
        TestHost.idle();
    }

    /** Taps a tab of the form's toolbar tabs (project, split, party, comment, ...). */
    static void tab(MainActivity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(position).select();
        TestHost.idle();
    }

    static void type(MainActivity a, int id, String text) {
        type((EditText) view(a, id), text);
    }

    static void type(EditText box, String text) {
        // setText fires any text listeners the form attached, as typing would; idling lets the
        // work they post finish.
        box.setText(text);
        TestHost.idle();
    }

    static void choose(MainActivity a, int id, int position) {
        ((SpinnerBox) view(a, id)).setSelection(position);
        TestHost.idle();
    }

    /** Types a name the catalog lacks and taps the box's save icon (inline creation). */
    static void create(MainActivity a, SelectBox box, String name) {
        box.setText(name);
        TestHost.idle();
        // A down and an up at the same instant at point (1, 1) inside the box form a tap; the
        // box's own touch handling decides what that point hits.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestHost.idle();
        Fragment confirm = a.getSupportFragmentManager().findFragmentByTag(SelectBox.class.getName());
        // A confirmation dialog tagged with SelectBox's class name is accepted only when it exists
        // and is showing, so boxes that ask nothing pass straight on.
        if (confirm != null && ((DialogFragment) confirm).getDialog() != null
                && ((DialogFragment) confirm).getDialog().isShowing()) {
            ((AlertDialog) ((DialogFragment) confirm).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle();
        }
    }

    static void create(MainActivity a, int id, String name) {
        create(a, (SelectBox) view(a, id), name);
    }

    /** Types the start of a name and taps the suggestion that begins with it. */
    static void pick(SelectBox box, String name) {
        box.setText(name);
        TestHost.idle();
        // Items are scanned in order and the first whose text starts with the prefix wins; "Wal"
        // picks the wizard's "Wallet".
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            if (box.getAdapter().getItem(i).toString().startsWith(name)) {
                // The match must also be offered in an open popup, so a suggestion the box would
                // not display fails the test.
                assertTrue(box.isPopupShowing());
                // setListSelection plus performCompletion stand in for a tap on the suggestion, so
                // the box runs its normal completion.
                box.setListSelection(i);
                box.performCompletion();
                TestHost.idle();
                return;
            }
        }
        // Reached when no item starts with the text, including when the adapter is empty.
        throw new AssertionError("no suggestion " + name);
    }

    static void pick(MainActivity a, int id, String name) {
        pick((SelectBox) view(a, id), name);
    }

    /** Taps a date box, turns the picker to the date and confirms. */
    static void pickDate(MainActivity a, int id, int year, int month, int day) {
        tap(a, id);
        // The dialog is found by the tag it was shown under, the class name of
        // DateTimePickerDialog.
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(com.beldetec.money.widget.DateTimePickerDialog.class.getName());
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        // DatePicker counts months from zero, so callers pass 0 for January.
        datePicker.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    /** Taps the form's round save button. */
    static void save(MainActivity a) {
        // The button is searched only among the page root's direct children.
        fab(page(a)).performClick();
        TestHost.idle();
    }

    /**
     * Long press on the round button opens its menu, each item worded beside its shape; then
     * "save and copy" keeps the form open.
     */
    static void saveAndCopy(View form) {
        fab(form).performLongClick();
        TestHost.idle();
        // Each item's word is read from its parent view, and each shownTexts list prints with
        // brackets, so the three one-word lists join into the expected string.
        assertEquals("[Delete][Preliminary save][Save and copy]",
                TestHost.shownTexts((View) form.findViewById(R.id.delete).getParent()).toString()
                + TestHost.shownTexts((View) form.findViewById(R.id.preliminary_save).getParent())
                + TestHost.shownTexts((View) form.findViewById(R.id.save_and_copy).getParent()));
        form.findViewById(R.id.save_and_copy).performClick();
        TestHost.idle();
    }

    static View fab(View form) {
        // The cast requires the form root to be a ViewGroup; a plain view fails with
        // ClassCastException.
        ViewGroup root = (ViewGroup) form;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FabButton) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no save button");
    }

    /** Swipes a list row sideways with a finger, from a quarter of its width (past the drag handle). */
    static void swipe(RecyclerView list, View row) {
        // The finger stays at the row's vertical middle and moves from a quarter of the list's
        // width to its full width in ten steps: for a width of 400 it starts at 100 and moves 30
        // pixels a step up to 400.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + x * 3 * i / 10f, y, 0));
        }
        // The up comes at 120 ms, 20 ms after the last move, at x * 4, the list's right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x * 4, y, 0));
        TestHost.idle();
    }

    /** The account's balance carried in T22 for the month of now, as the forms show it. */
    static String balance(String account, String currency) {
        // Of the rows joined to the named account and currency, matched by their C8 values, only
        // the one with the largest b.L4 is read, returned as text; for example "115000" when the
        // shown balance is 1 150.00.
        return value("SELECT b.L10 FROM T22 b JOIN T2 a ON a.id = b.C75 JOIN T4 c ON c.id = b.C46"
                + " WHERE a.C8 = ? AND c.C8 = ? ORDER BY b.L4 DESC LIMIT 1", account, currency);
    }
}
