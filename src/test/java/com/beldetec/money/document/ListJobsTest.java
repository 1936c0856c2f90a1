/*
 * Exercises the journal, the per-type lists and the recycle bin on a fixed data set made by
 * `startWithTwoDocuments`. Row actions go through `popup`, which finds a row by its text and calls
 * the popup menu's listener directly. Filters are reached through `dialog`, which finds the dialog
 * fragment by the tag formed from its class name. Results are read back from the adapters, from
 * shown texts, and from the T14/T18 rows and balances. The flags `C24` and `L22` on a T14 row
 * track whether a document is deleted and whether it is posted.
 */
package com.beldetec.money.document;

import static com.beldetec.money.document.DocTestSupport.*;
import static com.beldetec.money.TestHost.shownTexts;
import static com.beldetec.money.TestHost.value;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The journal, the per-type lists, and the recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /** An expense of 40 and a transfer of 300 to "Bank", both from "Wallet". */
    private static MainActivity startWithTwoDocuments() {
        // Wallet ends at 100000 - 4000 - 30000 = 66000 minor units, the base figure for the
        // balance checks below.
        MainActivity a = startThroughWizard();
        openForm(a, R.id.money_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "40");
        save(a);
        openForm(a, R.id.transfer_btn_vertical);
        create(a, R.id.account_to, "Bank");
        type(a, R.id.amount, "300");
        save(a);
        return a;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // the README's screen: the toolbar has room for Add and Filter
    public void journalListsEveryDocumentFiltersAndOpensNewOnes() {
        MainActivity a = startWithTwoDocuments();
        TestHost.openDrawerItem(a, 2);
        RecyclerView list = view(a, R.id.item_list);
        // The journal shows four rows, including the wizard's balance correction next to the two
        // saved documents.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(asList("Journal", "Add", "Filter"), shownTexts(a.findViewById(R.id.toolbar)));
        assertTrue(shownTexts(page(a)).containsAll(asList("Correction. Wallet. Balance adjustment", "40.00 USD", "Wallet. Others",
                "300.00 USD", "Wallet -> Bank", "660.00/300.00")));

        // a row's conversion: the expense becomes a transfer; the expense goes to the recycle bin
        assertEquals("Convert to transfer", popup(a, list, "Wallet. Others", R.id.popup_convert_to_transfer));
        // The conversion opens a transfer form filled from the expense, so its amount carries
        // over.
        assertEquals("40", ((android.widget.EditText) view(a, R.id.amount)).getText().toString());
        pick(a, R.id.account_to, "Ban");
        save(a);
        // The expense stays in T14 but is flagged `1|0`, which is how this suite marks a deleted,
        // unposted document.
        assertEquals("1|0", value("SELECT C24||'|'||L22 FROM T14 WHERE L10 = '40'"));
        assertEquals("40,300", value("SELECT group_concat(L10) FROM (SELECT L10 FROM T18 ORDER BY L10 + 0)"));
        // Both amounts now leave Wallet as transfers, and Bank receives 300 + 40 = 340.
        assertEquals("66000", balance("Wallet", "USD"));
        assertEquals("34000", balance("Bank", "USD"));
        // The journal is reopened so the list below reflects the converted documents.
        TestHost.openDrawerItem(a, 2);
        list = view(a, R.id.item_list);

        shadowOf(a).clickMenuItem(R.id.filter);
        AlertDialog filter = dialog(a, com.beldetec.money.journal2.FilterDialog.class);
        ((android.widget.Spinner) filter.findViewById(R.id.type)).setSelection(3);
        assertEquals("Transfer from", ((android.widget.Spinner) filter.findViewById(R.id.type)).getSelectedItem().toString());
        TestHost.idle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        List<String> shown = shownTexts(page(a));
        assertTrue(shown.contains("Wallet -> Bank"));
        assertFalse(shown.contains("Wallet. Others"));

        // a swipe takes a row off the screen until the list is loaded again
        int rows = list.getAdapter().getItemCount();
        swipe(list, list.getChildAt(rows - 1));
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        shadowOf(a).clickMenuItem(R.id.refresh);
        TestHost.idle();
        assertEquals(rows, list.getAdapter().getItemCount());

        shadowOf(a).clickMenuItem(R.id.add);
        // New documents are started from the Add dialog. Picking a deal replaces the journal with
        // the deal form.
        dialog(a, com.beldetec.money.journal2.NewDocumentDialog.class).findViewById(R.id.deal).performClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(a) instanceof com.beldetec.money.deal.DealFragment);
    }

    @Test
    public void eachTypeListShowsItsOwnDocumentsWithFilterAndSwipe() {
        MainActivity a = startWithTwoDocuments();
        // Drawer item 14 lists split documents only, so the transfer must be absent.
        TestHost.openDrawerItem(a, 14);
        assertTrue(shownTexts(page(a)).containsAll(asList("40.00 USD", "Wallet. Others")));
        assertFalse(shownTexts(page(a)).contains("Wallet -> Bank"));
        shadowOf(a).clickMenuItem(R.id.filter);
        AlertDialog filter = dialog(a, com.beldetec.money.document.list.SplitFilterDialog.class);
        ((android.widget.Spinner) filter.findViewById(R.id.type)).setSelection(2);
        TestHost.idle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Filter position 2 matches none of the saved documents, so the list shows its empty text.
        assertTrue(shownTexts(page(a)).contains(a.getString(R.string.empty_list)));

        // Drawer item 15 lists transfers.
        TestHost.openDrawerItem(a, 15);
        assertTrue(shownTexts(page(a)).containsAll(asList("300.00 USD", "Wallet -> Bank")));
        assertFalse(shownTexts(page(a)).contains("Wallet. Others"));
        RecyclerView list = view(a, R.id.item_list);
        assertEquals(2, list.getAdapter().getItemCount());
        swipe(list, list.getChildAt(list.getChildCount() - 1));
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(a).clickMenuItem(R.id.filter);
        // Confirming the filter dialog reloads the list, which brings back the swiped row.
        dialog(a, com.beldetec.money.transfer.TransferFilterDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // The remaining type lists have no documents of their own after this setup.
        for (int item : new int[] {12, 13, 16, 17, 18, 19}) {
            TestHost.openDrawerItem(a, item);
            assertTrue(item + "", shownTexts(page(a)).contains(a.getString(R.string.empty_list)));
        }
    }

    @Test
    public void deletedDocumentGoesToTheRecycleBinToBeRestoredOrCleaned() {
        MainActivity a = startWithTwoDocuments();
        TestHost.openDrawerItem(a, 14);
        RecyclerView list = view(a, R.id.item_list);
        assertEquals("Delete", popup(a, list, "40.00 USD", R.id.popup_delete));
        // Delete flags the document `1|0` and takes its posting back: 100000 - 30000 = 70000.
        assertEquals("1|0", value("SELECT C24||'|'||L22 FROM T14 WHERE L10 = '40'"));
        assertEquals("70000", balance("Wallet", "USD"));
        assertFalse(shownTexts(page(a)).contains("40.00 USD"));

        shadowOf(a).clickMenuItem(R.id.trash);
        TestHost.idle();
        assertTrue(shownTexts(page(a)).containsAll(asList("Recycle bin", "40.00 USD")));
        // In the recycle bin the same menu item reads Restore. Restoring clears the deleted flag
        // but does not post, so the row shows `0|0`.
        assertEquals("Restore", popup(a, list, "40.00 USD", R.id.popup_delete));
        assertEquals("0|0", value("SELECT C24||'|'||L22 FROM T14 WHERE L10 = '40'"));
        shadowOf(a).clickMenuItem(R.id.trash);
        TestHost.idle();
        // Saving posts it again, giving `0|1`, and the 40 is taken from Wallet once more: 70000 -
        // 4000 = 66000.
        assertEquals("Save", popup(a, list, "40.00 USD", R.id.popup_save));
        assertEquals("0|1", value("SELECT C24||'|'||L22 FROM T14 WHERE L10 = '40'"));
        assertEquals("66000", balance("Wallet", "USD"));

        popup(a, list, "40.00 USD", R.id.popup_delete);
        shadowOf(a).clickMenuItem(R.id.trash);
        TestHost.idle();
        // Cleaning the bin removes the deleted row from T14 for good, leaving only the row from
        // before the expense.
        tap(a, R.id.clean_recycle_bin);
        assertEquals("1", value("SELECT count(*) FROM T14"));
        assertTrue(shownTexts(page(a)).contains(a.getString(R.string.empty_list)));
    }

    /** Taps the menu icon of the row showing text, then the popup item; returns the item's title. */
    private static String popup(MainActivity a, RecyclerView list, String text, int itemId) {
        // The menu item is clicked through its listener rather than on screen, because the popup
        // is reached only through its shadow. The returned title lets callers check the label the
        // item had in that context.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).findViewById(R.id.menu_icon).performClick();
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                android.view.MenuItem item = menu.getMenu().findItem(itemId);
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                TestHost.idle();
                return item.getTitle().toString();
            }
        }
        // The test fails here if no row on screen shows the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void anOpenFilterComesBackWhenTheScreenIsRecreated() {
        TestHost.skipWizard();
        ActivityController<MainActivity> controller = TestHost.start();
        TestHost.openDrawerItem(controller.get(), 15);
        shadowOf(controller.get()).clickMenuItem(R.id.filter);
        TestHost.idle();
        // Recreating the activity must restore the open filter dialog from the fragment manager,
        // and its OK button must still work.
        controller.recreate();
        AlertDialog filter = dialog(controller.get(), com.beldetec.money.transfer.TransferFilterDialog.class);
        assertTrue(filter.isShowing());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(filter.isShowing());
    }

    /**
     * The fragment manager is first allowed to settle, so the dialog fragment is found under its
     * class-name tag before it is read.
     */
    private static AlertDialog dialog(MainActivity a, Class<?> type) {
        TestHost.idle();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(type.getName())).getDialog();
    }
}
