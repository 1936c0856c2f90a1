/*
 * Runs a search from the bottom sheet's search box over a small seeded set of accounts,
 * transactions and a task, first on the free tier and then on the silver tier. Results form a
 * tree: top rows name a group and its count, and tapping a row's title opens its children beneath
 * it. The helpers therefore walk down by clicking titles and taking the first child each time. A
 * long press on a leaf opens that record's own editor, and back returns to the search page, whose
 * root view is fetched again after each return. The text search runs first; the amount search is
 * then typed into the results page's own box.
 */
package com.beldetec.money.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.migration.SearchFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.widget.CommentBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The search from the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchTest {

    @Test
    public void searchFindsRecordsByTextAndAmountAndOpensTheChosenOne() {
        MainActivity activity = AppInput.startWithWizard(true);
        AppInput in = new AppInput(activity);
        in.account("Bank card", "USD");
        in.account("Wallet", "USD");
        in.transaction(0, "Bank card", "Others", "12.50", "USD");
        in.transaction(1, "Wallet", "Others", "100", "USD");
        in.task("Call the bank", null);
        // Seeding ends on the dashboard, where the search helper opens the sheet.
        in.dashboard();

        // free tier: the search page opens, the search stops at the notice
        search(in, "bank");
        // On the free tier the search page still opens; the tier check stops the search itself, so
        // the result list stays empty.
        assertTrue(TestHost.shownPage(activity) instanceof SearchFragment);
        assertTrue(in.snackbarShows(activity.getString(R.string.paid_functionality)));
        assertEquals(0, ((ViewGroup) TestHost.shownPage(activity).getView().findViewById(R.id.result_content)).getChildCount());

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.SILVER, R.id.silver_price, true);
        // After buying silver the dashboard is shown again so the same search can start from the
        // sheet.
        in.dashboard();
        search(in, "bank");
        View page = TestHost.shownPage(activity).getView();
        // "bank" matches one record in each of three groups; the Task count comes from "Call the
        // bank" and the Account count from "Bank card".
        assertEquals("Category: 1; Account: 1; Task: 1", results(page));
        // The task lies three levels below its group row, so three expand calls are chained, each
        // followed by first on the children it opened.
        TextView task = first(expand(first(expand(first(expand(find(page, "Task ...")))))));
        assertTrue(task.getText().toString().contains("Call the bank"));
        // A long press opens the record, while the helpers use a plain tap to expand rows.
        task.performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof TaskDocumentFragment);
        assertEquals("Call the bank", ((TextView) TestHost.shownPage(activity).getView().findViewById(R.id.name)).getText().toString());

        activity.onBackPressed();
        TestHost.idle();
        // The page view is looked up again after returning from the task editor, not reused from
        // before.
        page = TestHost.shownPage(activity).getView();
        // The account lies one level down, so a single expand reaches it.
        TextView account = first(expand(find(page, "Account ...")));
        assertEquals("Bank card", account.getText().toString());
        account.performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof AccountEditorFragment);
        assertEquals("Bank card", ((TextView) TestHost.shownPage(activity).getView().findViewById(R.id.name)).getText().toString());

        // amounts: "> 50" finds the income of 100 only
        activity.onBackPressed();
        TestHost.idle();
        page = TestHost.shownPage(activity).getView();
        // This time the page's own search box is used instead of the sheet's, so the second search
        // runs on the results page.
        CommentBox box = page.findViewById(R.id.search_request);
        box.setText("> 50");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestHost.idle();
        // "> 50" filters by amount: 100 passes, 12.50 does not, and no other group appears.
        assertEquals("Transaction: 1", results(page));
        TextView transaction = first(expand(first(expand(first(expand(find(page, "Transaction ...")))))));
        // The leaf shows the amount with two decimals, "100.00 USD", while the editor below shows
        // the bare "100" that was typed.
        assertTrue(transaction.getText().toString().contains("100.00 USD. Wallet"));
        transaction.performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof TransactionFragment);
        assertEquals("100", ((TextView) TestHost.shownPage(activity).getView().findViewById(R.id.amount)).getText().toString());
    }

    /** The top result rows as "group: count". */
    private static String results(View page) {
        ViewGroup rows = page.findViewById(R.id.result_content);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // For example, a row titled "Task ...  " with count 1 becomes "Task: 1"; the replace
            // strips the marker only with exactly those two trailing spaces.
            text.append(i > 0 ? "; " : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().replace(" ...  ", ""))
                    .append(": ").append(((TextView) rows.getChildAt(i).findViewById(R.id.qty)).getText());
        }
        return text.toString();
    }

    /** Taps a result row's title: its children open below it. */
    private static ViewGroup expand(TextView title) {
        title.performClick();
        TestHost.idle();
        // The children container is looked up from the title's grandparent, the row view that
        // holds both the title and its children.
        return ((View) title.getParent().getParent()).findViewById(R.id.children);
    }

    private static TextView first(ViewGroup children) {
        // Takes the title of the first child row; an empty container makes getChildAt return null
        // and this call fail.
        return children.getChildAt(0).findViewById(R.id.title);
    }

    private static void search(AppInput in, String text) {
        BottomSheetMenu sheet = in.quickActions();
        CommentBox box = sheet.getView().findViewById(R.id.search_request);
        box.setText(text);
        // The done editor action starts the search, as the keyboard's done key would.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestHost.idle();
    }

    private static TextView find(View view, String title) {
        // A depth-first walk of the view tree returns the first TextView with id title whose text
        // starts with the prefix, or null when nothing matches.
        if (view.getId() == R.id.title && ((TextView) view).getText().toString().startsWith(title)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }
}
