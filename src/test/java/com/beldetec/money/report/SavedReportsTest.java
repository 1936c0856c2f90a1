/*
 * Checks that a money-balance filter saved under a name can be reopened and then deleted. The
 * first test adds two entries, applies a filter date, saves it as "March end", and finds the saved
 * report as a drawer item whose id is 1000000 plus its row id. It then opens that item and reads
 * the filtered table, and deletes the report from the custom-reports list. At each step it checks
 * the database row, the list and the drawer. The second test recreates the activity while the name
 * dialog is open and saves from the restored dialog. savedReportId reads the saved row back by
 * name.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.moneybalance.MoneyBalanceFilterDialog;
import com.beldetec.money.moneybalance.MoneyBalanceFragment;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A filter saved under a name, reopened from the drawer, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SavedReportsTest {

    @Test
    public void savedFilterReopensFromTheDrawerAndIsDeletedFromTheList() {
        MainActivity a = startApp();
        // One entry falls before the filter date (March 10) and one after it (April 5), so the
        // table shows whether the date was kept.
        money(a, "B", "100", "Cash", "USD", "Food", day(2025, 3, 10));
        money(a, "A", "250", "Cash", "USD", "Salary", day(2025, 4, 5));

        TestHost.openDrawerItem(a, 1000000);
        View filter = openFilter(a, MoneyBalanceFilterDialog.class);
        date(filter.findViewById(R.id.date), day(2025, 3, 31));
        // The neutral button of the filter dialog leads to SaveReportDialog, which the next line
        // reads.
        clickDialog(a, MoneyBalanceFilterDialog.class.getName(), android.content.DialogInterface.BUTTON_NEUTRAL);
        View save = dialogView(a, SaveReportDialog.class);
        ((TextView) save.findViewById(R.id.name)).setText("March end");
        choose(save.findViewById(R.id.date_type), "D");
        clickDialog(a, SaveReportDialog.class.getName(), android.content.DialogInterface.BUTTON_POSITIVE);

        // The drawer id is derived from this row id. For example, row 3 gives item 1000003.
        long id = savedReportId("March end");
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertEquals("March end", nav.getMenu().findItem(1000000 + (int) id).getTitle().toString());

        // Leaves the filtered page first, so the table checked below comes from opening the saved
        // report and not from the page still on screen.
        TestHost.openDrawerItem(a, 1);
        TestHost.openDrawerItem(a, 1000000 + (int) id);
        assertEquals(MoneyBalanceFragment.class, page(a).getClass());
        // Only the 100 entry of March 10 falls on or before March 31, so the 250 of April 5 is
        // absent from both rows.
        assertEquals(Arrays.asList("-100.00", "-100.00"), tableRows(a, R.id.table_data));

        shadowOf(a).clickMenuItem(R.id.custom_reports);
        TestHost.idle();
        RecyclerView list = dialogView(a, CustomReportsDialog.class).findViewById(R.id.item_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("March end", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Delete asks for confirmation first. The positive button of the newest dialog confirms
        // it.
        row.findViewById(R.id.delete).performClick();
        TestHost.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // After the delete, the database row, the adapter item and the drawer item are all gone.
        assertEquals(-1, savedReportId("March end"));
        assertNull(nav.getMenu().findItem(1000000 + (int) id));
    }

    @Test
    public void theNameDialogIsKeptWhenTheScreenIsRecreated() {
        HandyApplication.closeDatabase();
        TestHost.skipWizard();
        // The test uses the controller rather than startApp because it needs controller.recreate.
        ActivityController<MainActivity> controller = TestHost.start();
        TestHost.openDrawerItem(controller.get(), 1000000);
        openFilter(controller.get(), MoneyBalanceFilterDialog.class);
        clickDialog(controller.get(), MoneyBalanceFilterDialog.class.getName(), android.content.DialogInterface.BUTTON_NEUTRAL);
        controller.recreate();
        TestHost.idle();
        MainActivity a = controller.get();
        ((TextView) dialogView(a, SaveReportDialog.class).findViewById(R.id.name)).setText("Kept");
        clickDialog(a, SaveReportDialog.class.getName(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(-1, savedReportId("Kept"));
    }

    /**
     * Returns the id of the first row whose C8 equals the name, or -1 when there is none. Only
     * column 0 is read. The cursor is closed in finally, even if reading fails.
     */
    private static long savedReportId(String name) {
        Cursor c = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT id, L9, L27 FROM T31 WHERE C8 = ?", new String[] {name});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
