/*
 * Tests the SMS template screen under Robolectric. Each test starts from a fresh SmsHost process
 * and opens drawer item 1102. The first test imports the demo templates and reads their parsing
 * headers. It then builds a template from the received BODY by selecting substrings into rule
 * editors, saves it, and compares the stored T29 columns with the ids returned by
 * SmsHost.userData. The second test saves from the first tab and checks the defaults.
 * openParsingTab, header and row switch the ViewPager to page 1 and scroll the RecyclerView until
 * a holder is bound, because rule rows can only be read after that.
 */
package com.beldetec.money.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.sms.DemoDataFragment;
import com.beldetec.money.catalog.sms.SmsTemplateFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMS and push parsing templates (drawer 1102). */
@RunWith(RobolectricTestRunner.class)
public class SmsTemplateTest {

    /**
     * "USD" occurs twice here: occurrence 0 is the amount's currency and occurrence 1 is the
     * balance's. The balance "1 100.00" holds a space, and the balance header must keep it.
     */
    static final String BODY = "Card *1111 Purchase 12.50 USD SHOP Balance 1 100.00 USD";

    @Before
    public void freshProcess() {
        // This runs before every test, so neither test sees templates or messages left by the
        // other.
        SmsHost.freshProcess();
    }

    @Test
    public void demoTemplatesParseTheirSamplesAndATemplateIsBuiltFromAMessage() {
        // The inbox is installed and the SMS received before the activity starts, so the add form
        // can prefill its sms field with BODY.
        SmsHost.installInbox();
        SmsHost.receiveSms("BANK", BODY, 1000L);
        long[] ids = SmsHost.userData();
        MainActivity activity = TestHost.start().get();
        TestHost.openDrawerItem(activity, 1102);
        assertTrue(TestHost.shownPage(activity) instanceof DemoDataFragment);

        shadowOf(activity).clickMenuItem(R.id.import_data);
        TestHost.idle();
        // The import writes 30 T29 rows, and 18 of them have C17 = 0.
        assertEquals(30, SmsHost.count("SELECT id FROM T29"));
        assertEquals(18, SmsHost.count("SELECT id FROM T29 WHERE C17 = 0"));
        // Each name is looked up on the page the previous click left shown, so the three clicks
        // walk down to a single template.
        for (String name : new String[] {"BY", "Belinvest", "Belinvest Oplata"}) {
            SmsHost.openListRow(TestHost.shownPage(activity), name);
        }
        // The rows are collapsed here, so headers sit at consecutive positions; position 4 is left
        // unchecked.
        RecyclerView rules = openParsingTab(activity);
        assertEquals("BANK *1111 -> Card", header(rules, 0));
        assertEquals("GIPPO TRADE CENTRE -> Others", header(rules, 1));
        assertEquals("Amount: BYN -> 13.59 BYN", header(rules, 2));
        assertEquals("OPLATA Required", header(rules, 3));
        assertEquals("Balance: BYN -> 605.78 BYN", header(rules, 5));
        activity.onBackPressed();
        TestHost.idle();

        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        rules = openParsingTab(activity);
        View page = TestHost.shownPage(activity).getView();
        EditText sms = page.findViewById(R.id.sms);
        assertEquals(BODY, sms.getText().toString());
        // Headers are expanded from the bottom up, so each expansion shifts only rows below the
        // ones still to be clicked. Afterwards header k sits at 2k and its editor at 2k+1; for
        // example, Balance moves from 5 to 10 and its editor is at 11.
        for (int header = 5; header >= 0; header--) {
            SmsHost.click(row(rules, header));
        }
        View account = row(rules, 1);
        // This selects the first "*1111" in the message into the editor under header 0 (account),
        // then picks the Card account.
        SmsHost.selectInto(sms, "*1111", 0, account.findViewById(R.id.sms_part));
        SmsHost.choose(account.findViewById(R.id.account), "Card");
        View category = row(rules, 3);
        SmsHost.selectInto(sms, "SHOP", 0, category.findViewById(R.id.sms_part));
        SmsHost.choose(category.findViewById(R.id.category), "Shop");
        SmsHost.selectInto(sms, "USD", 0, row(rules, 5).findViewById(R.id.sms_part));
        SmsHost.selectInto(sms, "Purchase", 0, row(rules, 7).findViewById(R.id.sms_part));
        // Occurrence 1 is the second "USD", so this fills the balance currency at editor 11
        // instead of repeating the amount's currency.
        SmsHost.selectInto(sms, "USD", 1, row(rules, 11).findViewById(R.id.sms_part));
        assertEquals("*1111 -> Card", header(rules, 0));
        assertEquals("SHOP -> Shop", header(rules, 2));
        assertEquals("Amount: USD -> 12.50 USD", header(rules, 4));
        assertEquals("Purchase Required", header(rules, 6));
        assertEquals("Balance: USD -> 1 100.00 USD", header(rules, 10));
        ((EditText) page.findViewById(R.id.name)).setText("BANK purchase");
        ((CheckBox) page.findViewById(R.id.active)).setChecked(true);
        SmsHost.click(page.findViewById(R.id.save));
        // The list row summarizes the saved template as the sender followed by each selected part,
        // each ending with a dot.
        assertEquals("\u2191 BANK.*1111.SHOP.USD.Purchase.", SmsHost.rowDetails(TestHost.shownPage(activity), "BANK purchase"));

        Cursor t = HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                "SELECT L59, L63, C75, L62, C26, L61, C46, L58, L64, L81, L82, L78, L27, L12, M48, L20 FROM T29 WHERE C8 = ?",
                new String[] {"BANK purchase"});
        assertTrue(t.moveToFirst());
        String[] saved = new String[t.getColumnCount()];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = t.getString(i);
        }
        t.close();
        String usd = String.valueOf(ids[0]);
        // This compares the values in query order. The two currency parts each store "USD" with
        // ids[0]. L27 is "1" because active was ticked, and the row ends with B, S, B in L12, M48
        // and L20.
        assertEquals(String.join("|", "BANK", "*1111", String.valueOf(ids[1]), "SHOP", String.valueOf(ids[2]),
                "USD", usd, "0", "Purchase", "USD", usd, "1", "1", "B", "S", "B"), String.join("|", saved));
    }

    @Test
    public void aTemplateSavedFromItsFirstTabKeepsTheDefaults() {
        // No inbox is installed, so the form has no message to prefill, and the returned ids are
        // not needed.
        SmsHost.userData();
        MainActivity activity = TestHost.start().get();
        TestHost.openDrawerItem(activity, 1102);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        ((EditText) activity.findViewById(R.id.name)).setText("later");
        SmsHost.click(TestHost.shownPage(activity).getView().findViewById(R.id.save));
        // Saving returns to the template list, not to the parsing tab.
        assertTrue(TestHost.shownPage(activity) instanceof DemoDataFragment);
        // These are the values left without touching the parsing tab: L12 'B', M48 'S', L20 'B',
        // L27 0 (active was not ticked) and no L61.
        assertEquals(1, SmsHost.count("SELECT id FROM T29 WHERE C8 = 'later' AND L12 = 'B' AND M48 = 'S' AND L20 = 'B' AND L27 = 0 AND L61 IS NULL"));
    }

    private static RecyclerView openParsingTab(MainActivity activity) {
        View page = TestHost.shownPage(activity).getView();
        // The assertion fails early if the add or open action did not show the template form.
        assertTrue(TestHost.shownPage(activity) instanceof SmsTemplateFragment);
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling lets the ViewPager create and lay out page 1 before its RecyclerView is looked
        // up.
        TestHost.idle();
        return page.findViewById(R.id.transactions);
    }

    private static String header(RecyclerView rules, int position) {
        return ((TextView) row(rules, position).findViewById(R.id.item_header_name)).getText().toString();
    }

    private static View row(RecyclerView rules, int position) {
        // Scrolling and idling make sure a holder is bound at this position; otherwise
        // findViewHolderForAdapterPosition returns null and the next call throws.
        rules.scrollToPosition(position);
        TestHost.idle();
        return rules.findViewHolderForAdapterPosition(position).itemView;
    }
}
