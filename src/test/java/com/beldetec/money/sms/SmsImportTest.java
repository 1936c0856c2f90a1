/*
 * Tests bank SMS import end to end. Messages go into the fake inbox with dates relative to now,
 * SmsHost supplies the currency, account, category and templates, and imports run through the
 * bottom-sheet menu, the template list's reload dialog, or SmsImporter called directly. Snackbar
 * text reports each result, and row counts check what was created. The tier check passes only
 * after StoreTestSupport grants permissions and buys GOLD, so each test first asserts that nothing
 * is created before that.
 */
package com.beldetec.money.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.catalog.sms.SmsParsingDialog;
import com.beldetec.money.dashboard.BottomSheetMenu;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bank SMS import into documents. */
@RunWith(RobolectricTestRunner.class)
public class SmsImportTest {

    /**
     * One day in milliseconds, the unit of the inbox date column.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Selects documents by type, amount, account and category, bound in that order.
     */
    static final String DOCS = "SELECT id FROM T14 WHERE C74 = ? AND L10 = ? AND C75 = ? AND C26 = ?";

    @Before
    public void freshProcess() {
        SmsHost.freshProcess();
    }

    @Test
    public void bankSmsBecomeDocumentsOncePerMessageAndReparseFromADate() {
        SmsHost.installInbox();
        long now = System.currentTimeMillis();
        SmsHost.receiveSms("BANK", "Card *1111 Purchase 12.50 USD SHOP Balance 87.50 USD", now - 2 * DAY);
        SmsHost.receiveSms("BANK", "Card *1111 Purchase 7.50 USD SHOP Balance 80.00 USD", now - DAY);
        SmsHost.receiveSms("BANK", "Card *1111 Refund 3.00 USD", now - DAY);
        // No template exists for SHOP, so this message never becomes a document.
        SmsHost.receiveSms("SHOP", "Your code 1234", now - DAY);
        // BANK2's messages, 3 and 20 days old, wait for a template added later.
        SmsHost.receiveSms("BANK2", "Card *1111 Purchase 20.00 USD SHOP", now - 3 * DAY);
        SmsHost.receiveSms("BANK2", "Card *1111 Purchase 40.00 USD SHOP", now - 20 * DAY);
        long[] ids = SmsHost.userData();
        String card = String.valueOf(ids[1]);
        String shop = String.valueOf(ids[2]);
        SmsHost.template("BANK", ids, "Purchase");
        MainActivity activity = TestHost.start().get();

        importFromBottomSheet(activity);
        assertEquals("This is a paid feature", snackbar(activity));
        assertEquals("This is a paid feature", reparseFromTemplateList(activity));
        assertEquals(0, SmsHost.count("SELECT id FROM T14"));

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        importFromBottomSheet(activity);
        // Only the two BANK purchases count: the refund lacks the required word Purchase, and SHOP
        // and BANK2 have no template yet.
        assertEquals("2 new documents created", snackbar(activity));
        assertEquals(1, SmsHost.count(DOCS, "B", "12.50", card, shop));
        assertEquals(1, SmsHost.count(DOCS, "B", "7.50", card, shop));
        // the first balance (87.50) disagrees with the books (-12.50): one correction; the second agrees
        assertEquals(1, SmsHost.count(DOCS, "C", "100.00", card, shop));
        // Three rows: the two purchases and the 100.00 correction, which is 87.50 - (-12.50);
        // after it the books hold 87.50, and 87.50 - 7.50 = 80.00 agrees with the second SMS.
        assertEquals(3, SmsHost.count("SELECT id FROM T14"));
        assertEquals(1, SmsHost.count("SELECT id FROM T28 WHERE C8 = ?", "Parsed 12.50 USD"));

        importFromBottomSheet(activity);
        // Importing again creates nothing, so each message is imported once.
        assertEquals("0 new documents created", snackbar(activity));
        assertEquals(3, SmsHost.count("SELECT id FROM T14"));

        // a template made later for BANK2: its messages lie before the last import; re-parse from 10 days ago
        SmsHost.template("BANK2", ids, "Purchase");
        importFromBottomSheet(activity);
        // The plain import finds no message newer than the last one, so BANK2's rows stay out.
        assertEquals("0 new documents created", snackbar(activity));
        assertEquals("1 new documents created", reparseFromTemplateList(activity));
        // Only the 20.00 message, 3 days old, comes in; the 40.00 one, 20 days old, lies before
        // the re-parse start.
        assertEquals(1, SmsHost.count(DOCS, "B", "20.00", card, shop));
        assertEquals(4, SmsHost.count("SELECT id FROM T14"));
    }

    @Test
    public void importWithoutTheAppNeedsTier27() {
        SmsHost.installInbox();
        SmsHost.receiveSms("BANK", "Card *1111 Purchase 12.50 USD SHOP", System.currentTimeMillis() - DAY);
        SmsHost.template("BANK", SmsHost.userData(), "");
        MainActivity activity = TestHost.start().get();

        // Called directly with null, outside any page; before GOLD it creates nothing.
        new SmsImporter().openCompany(null);
        assertEquals(0, SmsHost.count("SELECT id FROM T14"));

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        new SmsImporter().openCompany(null);
        assertEquals(1, SmsHost.count("SELECT id FROM T14 WHERE L10 = ?", "12.50"));
    }

    private static void importFromBottomSheet(MainActivity activity) {
        // Menu.FIRST + 1 opens BottomSheetMenu, which is then found by its class-name tag.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        TestHost.idle();
        BottomSheetMenu sheet = (BottomSheetMenu) activity.getSupportFragmentManager()
                .findFragmentByTag(BottomSheetMenu.class.getName());
        // Tapping sms_image starts the import, whose result shows in the snackbar.
        SmsHost.click(sheet.getView().findViewById(R.id.sms_image));
    }

    private static String reparseFromTemplateList(MainActivity activity) {
        TestHost.openDrawerItem(activity, 1102);
        shadowOf(activity).clickMenuItem(R.id.reload);
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SmsParsingDialog.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        String shown = snackbar(activity);
        // The snackbar is read first, then drawer item 1 is opened, where the bottom-sheet import
        // starts.
        TestHost.openDrawerItem(activity, 1);
        return shown;
    }

    static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }
}
