/*
 * Drives each catalog page through CatalogUi the way a user would: adding from the menu, editing
 * by tapping a row, and nesting or moving records from a row's popup. Each result is checked
 * twice, once in the rows the list shows and once in the database through TestHost.value. Removal
 * always runs in the same order. A popup delete moves the record out of the list, trash opens the
 * recycle bin, and clean purges it. The snackbar counts then show which records were kept because
 * another record still refers to them.
 */
package com.beldetec.money.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.dashboard.cards.BalanceCard;
import com.beldetec.money.widget.ConfirmDialog;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each catalog's adding, editing and deleting, and the tree they share. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    @Test
    public void accountsWithGroupsTypesAndOpeningBalance() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1004);
        ui.menu(R.id.add);
        // The name is two spaces while the type and balance are valid, so the refusal can only
        // come from the name being treated as empty.
        ui.type(R.id.name, "  ");
        ui.spinner(R.id.type, "Cash");
        ui.type(R.id.balance, "150");
        ui.save();
        // a name of spaces is refused: the form stays, and nothing is saved or posted
        assertEquals(ui.activity.getString(R.string.required_field_error),
                String.valueOf(((TextView) ui.page().findViewById(R.id.name)).getError()));
        // Both counts are joined into one string, so a single query proves that neither T2 nor T14
        // got a row from the refused save.
        assertEquals("0 0", TestHost.value("SELECT (SELECT COUNT(*) FROM T2) || ' ' || (SELECT COUNT(*) FROM T14)"));
        ui.type(R.id.name, "Wallet");
        ui.save();
        ui.menu(R.id.add);
        ui.type(R.id.name, "Cards");
        ui.save();
        // The subitem popup makes the next saved record a child of that row, so it shows up only
        // after tapping into that row.
        ui.popup("Cards", R.string.popup_add_subitem);
        ui.type(R.id.name, "Visa");
        ui.spinner(R.id.type, "Credit card");
        ui.type(R.id.cc_limit, "500");
        ui.save();
        // The rows are not in insertion order: the second record added comes first. A record saved
        // without touching the spinner gets the type "Bank account".
        assertEquals(Arrays.asList("Cards | Type Bank account. Currency USD", "Wallet | Type Cash. Currency USD"), ui.rows());
        ui.tap("Cards");
        // Inside a folder, the first row is "...", which leads back up and carries the folder's
        // name.
        assertEquals(Arrays.asList("... | Cards", "Visa | Type Credit card. Currency USD. Credit limit 500"), ui.rows());
        long wallet = CatalogUi.id("T2", "Wallet");
        // The opening balance of 150 became a single T14 row whose C75 is the first account's id.
        // The credit limit of the child adds no row.
        assertEquals("C 150 " + wallet, TestHost.value("SELECT C74 || ' ' || L10 || ' ' || C75 FROM T14"));

        // Tapping a row without children opens its editor instead of opening it as a folder.
        ui.tap("Visa");
        ui.type(R.id.name, "Visa Gold");
        ui.save();
        assertEquals("Visa Gold | Type Credit card. Currency USD. Credit limit 500", ui.rows().get(1));
        // Saving an edit does not post the opening balance again: T14 still holds one row.
        assertEquals("1", TestHost.value("SELECT COUNT(*) FROM T14"));

        ui.open(1);
        DashboardFragment home = (DashboardFragment) ui.shown();
        int card = 0;
        // Walks the dashboard's card list to the first BalanceCard. A dashboard without one would
        // run past the end of the list.
        while (!(home.adapter.getItems().get(card) instanceof BalanceCard)) {
            card++;
        }
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so the
        // card is scrolled to and the recycler is laid out through ui.rows, whose result is
        // dropped, before the click.
        home.recyclerView.scrollToPosition(card);
        ui.rows(home.recyclerView);
        home.recyclerView.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.show_details).performClick();
        TestHost.idle();
        ui.rows(home.recyclerView);
        List<String> shown = ui.texts();
        // After the details open, each account's balance is the text that directly follows its
        // name. The opening balance of 150 reads "150.00 USD".
        assertEquals("150.00 USD", shown.get(shown.indexOf("Wallet") + 1));

        // an account with documents stays in the recycle bin; an unused one goes
        ui.open(1004);
        ui.popup("Wallet", R.string.popup_delete);
        ui.trash();
        ui.clean();
        // Only one record went to the bin, and it was skipped because its T14 row still refers to
        // it.
        assertEquals("Recycle bin cleaned: 0 deleted, 1 skipped, 0 failed", ui.snackbar());
        // After the clean, the bin still lists the account that was kept.
        assertEquals(Arrays.asList("Wallet | Type Cash. Currency USD"), ui.rows());
    }

    @Test
    public void categoriesAsATreeWithIcons() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1005);
        // The page starts with three predefined records, each of type Common.
        assertEquals(Arrays.asList("Balance adjustment | Type Common", "BankService | Type Common", "Others | Type Common"), ui.rows());
        ui.menu(R.id.add);
        ui.type(R.id.name, "Food");
        ui.spinner(R.id.type, "Expense");
        ui.save();
        ui.popup("Food", R.string.popup_add_subitem);
        ui.type(R.id.name, "Bread");
        ui.save();
        assertEquals("Food | Type Expense", ui.rows().get(0));
        // The icon shows whether a row has children: the row with a child gets the folder icon, a
        // row without one gets the element icon.
        assertEquals(R.drawable.catalog_folder, ui.icon("Food"));
        assertEquals(R.drawable.catalog_element, ui.icon("Others"));
        // A folder row shows how many children it has.
        assertEquals("1", ui.count("Food"));

        ui.tap("Food");
        // A subitem does not take its parent's type: it is saved as Common.
        assertEquals(Arrays.asList("... | Food", "Bread | Type Common"), ui.rows());
        assertEquals(R.drawable.catalog_folder_up, ui.icon("..."));
        ui.tap("Bread");
        ui.spinner(R.id.type, "Expense");
        ui.save();
        assertEquals("Bread | Type Expense", ui.rows().get(1));
        ui.tap("...");
        // Back at the top level there are the three predefined rows plus the new folder. The child
        // is not listed there.
        assertEquals(4, ui.rows().size());
    }

    @Test
    public void goodsWithCategoryAndPriceAndACategoryInUseStays() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1005);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Food");
        ui.save();
        ui.open(1006);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Milk");
        ui.choose(R.id.category, "Food");
        ui.type(R.id.price, "1.20");
        ui.save();
        // A goods record already exists before this test adds any. Each row shows the category and
        // then the price, each followed by a period.
        assertEquals(Arrays.asList("Goods item | 1.00.", "Milk | Food. 1.20."), ui.rows());
        ui.tap("Milk");
        ui.type(R.id.price, "1.35");
        ui.save();
        assertEquals("Milk | Food. 1.35.", ui.rows().get(1));

        ui.open(1005);
        ui.popup("Food", R.string.popup_delete);
        ui.trash();
        ui.clean();
        // The category is skipped because the goods record still points at it.
        assertEquals("Recycle bin cleaned: 0 deleted, 1 skipped, 0 failed", ui.snackbar());

        ui.open(1006);
        ui.popup("Milk", R.string.popup_delete);
        // A deleted record leaves the list at once, before the bin is cleaned.
        assertEquals(Arrays.asList("Goods item | 1.00."), ui.rows());
        ui.trash();
        ui.clean();
        assertEquals("Recycle bin cleaned: 1 deleted, 0 skipped, 0 failed", ui.snackbar());
        // Once unused, the record is purged from T7 as well, so the lookup by name finds no row
        // and value returns null.
        assertEquals(null, TestHost.value("SELECT id FROM T7 WHERE C8 = ?", "Milk"));
    }

    @Test
    public void projectsAddEditAndDelete() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1008);
        ui.menu(R.id.add);
        ui.type(R.id.name, "House");
        ui.type(R.id.comment, "repairs");
        ui.check(R.id.tasks_on_separate_widget, true);
        ui.save();
        assertEquals(Arrays.asList("House | repairs"), ui.rows());
        // The checked box is stored as 1 in the project's M24 column.
        assertEquals("1", TestHost.value("SELECT M24 FROM T24 WHERE C8 = ?", "House"));
        ui.tap("House");
        ui.type(R.id.name, "Cottage");
        ui.save();
        assertEquals(Arrays.asList("Cottage | repairs"), ui.rows());

        ui.popup("Cottage", R.string.popup_delete);
        // The deleted project leaves the list, which is now empty.
        assertEquals(0, ui.rows().size());
        ui.trash();
        ui.popup("Cottage", R.string.popup_restore);
        // The second trash call leaves the bin, and the restored project is back in the list.
        ui.trash();
        assertEquals(Arrays.asList("Cottage | repairs"), ui.rows());
        ui.popup("Cottage", R.string.popup_delete);
        ui.trash();
        ui.clean();
        assertEquals("Recycle bin cleaned: 1 deleted, 0 skipped, 0 failed", ui.snackbar());
    }

    @Test
    public void familyMembersAndAnAccountOwnerStays() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1101);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Anna");
        ui.type(R.id.comment, "daughter");
        ui.save();
        ui.menu(R.id.add);
        ui.type(R.id.name, "Paul");
        ui.save();
        // A record without a comment shows only its name, with no separator.
        assertEquals(Arrays.asList("Anna | daughter", "Paul"), ui.rows());
        ui.tap("Paul");
        ui.type(R.id.comment, "son");
        ui.save();
        assertEquals(Arrays.asList("Anna | daughter", "Paul | son"), ui.rows());

        ui.open(1004);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Pocket money");
        ui.choose(R.id.person, "Anna");
        ui.save();
        // The account stores the chosen member's id in L71. That reference is what keeps the
        // member in the bin later.
        assertEquals(String.valueOf(CatalogUi.id("T32", "Anna")), TestHost.value("SELECT L71 FROM T2"));

        ui.open(1101);
        ui.popup("Anna", R.string.popup_delete);
        ui.popup("Paul", R.string.popup_delete);
        ui.trash();
        ui.clean();
        // Both members went to the bin. The referenced one is skipped, and the unreferenced one is
        // purged.
        assertEquals("Recycle bin cleaned: 1 deleted, 1 skipped, 0 failed", ui.snackbar());
        assertEquals(Arrays.asList("Anna | daughter"), ui.rows());
    }

    @Test
    public void quotesShownOnTheDashboard() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1106);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Thrift");
        ui.type(R.id.author, "Franklin");
        ui.type(R.id.comment, "A penny saved is a penny earned");
        ui.save();
        // A quote row shows the author, then the text.
        assertEquals(Arrays.asList("Thrift | Franklin. A penny saved is a penny earned"), ui.rows());
        ui.tap("Thrift");
        ui.type(R.id.author, "B. Franklin");
        ui.save();
        // Finds the edited row by its new author and checks that its L27 is 1.
        assertEquals("1", TestHost.value("SELECT L27 FROM T33 WHERE L75 = ?", "B. Franklin"));

        // the quote card draws from the active quotes when the dashboard loads (next start)
        CatalogUi again = new CatalogUi(TestHost.start().get());
        again.rows(((DashboardFragment) again.shown()).recyclerView);
        List<String> shown = again.texts();
        // Within the card, the quote text sits two texts after the "Quote" label and the author
        // three texts after it.
        assertEquals("A penny saved is a penny earned", shown.get(shown.indexOf("Quote") + 2));
        assertEquals("B. Franklin", shown.get(shown.indexOf("Quote") + 3));

        // The rest of the test drives the restarted activity.
        ui = again;
        ui.open(1106);
        ui.popup("Thrift", R.string.popup_delete);
        ui.trash();
        ui.clean();
        assertEquals("Recycle bin cleaned: 1 deleted, 0 skipped, 0 failed", ui.snackbar());
    }

    @Test
    public void theCategoryTreeKeepsItsCountsWhenRecordsMove() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1005);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Food");
        ui.save();
        for (String child : new String[] {"Bread", "Milk"}) {
            ui.popup("Food", R.string.popup_add_subitem);
            ui.type(R.id.name, child);
            ui.save();
        }
        // The folder's count follows its two subitems.
        assertEquals("2", ui.count("Food"));
        // nothing is above the top level to move up to
        assertFalse(ui.popupEntries("Others").contains("Move up"));

        ui.popup("Others", R.string.popup_move_to_folder);
        ui.pickInDialog("Food");
        // Moving a top-level record into the folder raises its count from 2 to 3.
        assertEquals("3", ui.count("Food"));
        ui.tap("Food");
        assertEquals(Arrays.asList("... | Food", "Bread | Type Common", "Milk | Type Common", "Others | Type Common"), ui.rows());
        ui.popup("Others", R.string.popup_move_up);
        // Move up takes the record out of the folder, so the folder lists only its two children
        // again.
        assertEquals(Arrays.asList("... | Food", "Bread | Type Common", "Milk | Type Common"), ui.rows());
        ui.tap("...");
        assertEquals("2", ui.count("Food"));
        // A row with no children shows an empty count, not "0".
        assertEquals("", ui.count("Others"));

        // a deep copy takes the children along, each copied name after the prefix's space
        ui.popup("Food", R.string.popup_deep_copy);
        // A deep copy waits for confirmation before it runs.
        ui.confirm();
        assertEquals("2", ui.count("Copy of Food"));
        ui.tap("Copy of Food");
        assertEquals(Arrays.asList("... | Copy of Food", " Bread | Type Common", " Milk | Type Common"), ui.rows());
        ui.tap("...");

        // a folder goes to the bin alone; its children still point at it, so it is kept there
        ui.popup("Food", R.string.popup_delete);
        ui.trash();
        // Only the folder is in the bin: its children stay where they are.
        assertEquals(Arrays.asList("Food | Type Common"), ui.rows());
        ui.clean();
        assertEquals("Recycle bin cleaned: 0 deleted, 1 skipped, 0 failed", ui.snackbar());
    }

    @Test
    public void aConfirmationWhoseActionIsLostIsClosedWhenTheScreenIsRecreated() {
        // Stores the flag that TestHost documents as the finished first-run wizard, before the
        // activity starts.
        TestHost.skipWizard();
        ActivityController<MainActivity> controller = TestHost.start();
        CatalogUi ui = new CatalogUi(controller.get());
        ui.open(1005);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Food");
        ui.save();
        ui.popup("Food", R.string.popup_add_subitem);
        ui.type(R.id.name, "Bread");
        ui.save();
        // Opens the deep-copy confirmation and leaves it unanswered, so a dialog is showing when
        // the activity is recreated.
        ui.popup("Food", R.string.popup_deep_copy);
        controller.recreate();
        TestHost.idle();
        // After the recreation, no fragment in the manager is a ConfirmDialog, so the dialog whose
        // action was lost is not shown again.
        for (Fragment shown : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(shown instanceof ConfirmDialog);
        }
    }
}
