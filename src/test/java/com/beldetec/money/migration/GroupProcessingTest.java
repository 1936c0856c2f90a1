/*
 * Drives group processing through the app's screens and checks the reassigned projects with SQL.
 * Without the paid tier, proceeding only shows the paid-functionality notice. After buying
 * Platinum, three documents are imported from CSV and a project "Home" is added. A Food category
 * filter with a Home result then moves both Food documents to Home and leaves the salary on Work.
 * A second pass filters on Food and Home, sets the result to Work, and checks that a line row
 * added under the Lunch document follows it.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group processing re-assigns the filtered documents; its tier check. */
@RunWith(RobolectricTestRunner.class)
public class GroupProcessingTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Proceeding acts only after the confirmation dialog's positive button is pressed, so both
     * steps are always done together here.
     */
    private static void proceed(MainActivity activity) {
        MigrationUi.tap(activity, R.id.button_proceed);
        MigrationUi.confirm();
    }

    @Test
    public void proceedSetsTheNewProjectOnTheFilteredDocumentsOncePaidFor() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.maintenance(activity, R.id.group_processing);
        proceed(activity);
        // Only the snackbar is checked for the unpaid case; the documents are imported after the
        // purchase, so there is nothing to change yet.
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.paid_functionality)));

        MigrationUi.buyPlatinum(activity);
        // The first line is a header and is skipped. All three rows start on project Work: two are
        // in Food (Lunch and Groceries) and one is in Salary (Pay), so the filter has something to
        // leave out.
        MigrationUi.importCsv(activity, MigrationUi.write(MigrationUi.folder(), "in.csv", "head\n"
                + "Cash;01.03.2024;-12.50;USD;Cafe;Food;Work;Lunch\n"
                + "Cash;02.03.2024;-40.00;USD;Market;Food;Work;Groceries\n"
                + "Cash;03.03.2024;1500;USD;Employer;Salary;Work;Pay\n"));
        MigrationUi.addProject(activity, "Home");
        MigrationUi.maintenance(activity, R.id.group_processing);
        MigrationUi.choose(activity, R.id.category, "Food");
        ((ViewPager) MigrationUi.view(activity, R.id.viewpager)).setCurrentItem(1);
        TestHost.idle();
        // The summary ends with the chosen category, which shows the filter was applied.
        assertTrue(((TextView) MigrationUi.view(activity, R.id.filter_summary)).getText().toString().endsWith(". Category Food. "));
        MigrationUi.choose(activity, R.id.project_result, "Home");
        proceed(activity);

        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.done_successfully)));
        // Ordered by comment: Groceries and Lunch, the Food rows, now point to Home, while Pay
        // still points to Work.
        assertEquals("Groceries:Home,Lunch:Home,Pay:Work", value("SELECT group_concat(x) FROM (SELECT d.L23||':'||j.C8 AS x"
                + " FROM T14 d JOIN T24 j ON j.id = d.C42 ORDER BY d.L23)"));

        // a filter and a result on the same column: a document's lines follow it
        HandyApplication.getDatabase().getWritableDatabase().execSQL("INSERT INTO T36 (C1, L10, C26, C42, L23)"
                + " SELECT id, L10, C26, C42, 'Lunch line' FROM T14 WHERE L23 = 'Lunch'");
        // Both Food documents are now in Home, so this filter matches them; the result is set on
        // the same project column the filter uses.
        MigrationUi.maintenance(activity, R.id.group_processing);
        MigrationUi.choose(activity, R.id.category, "Food");
        MigrationUi.choose(activity, R.id.project, "Home");
        ((ViewPager) MigrationUi.view(activity, R.id.viewpager)).setCurrentItem(1);
        TestHost.idle();
        MigrationUi.choose(activity, R.id.project_result, "Work");
        proceed(activity);
        // The inserted line copied the Lunch document's project, Home; after proceeding, both the
        // document and its line read Work.
        assertEquals("Lunch:Work,Lunch line:Work", value("SELECT d.L23||':'||j.C8||','||s.L23||':'||k.C8 FROM T36 s"
                + " JOIN T14 d ON d.id = s.C1 JOIN T24 j ON j.id = d.C42 JOIN T24 k ON k.id = s.C42"));
    }
}
