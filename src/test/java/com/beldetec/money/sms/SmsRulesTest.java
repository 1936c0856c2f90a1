/*
 * Checks the parsing rules beneath SMS and push import at two levels. The amount helper calls
 * SmsTemplateFragment.parseAmount directly on message text and a marker. The other tests insert
 * template rows through rule, fill the fake inbox, run SmsImporter.importFromActivity, and count
 * the rows each kind of template produced. rule depends on freshProcess: on the empty database,
 * userData's currency, account and category rows get id 1, which rule's base row points at.
 */
package com.beldetec.money.sms;

import static org.junit.Assert.assertEquals;

import com.beldetec.money.MainActivity;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.catalog.sms.SmsTemplateFragment;
import java.math.BigDecimal;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing rules the SMS and push import rest on. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {

    @Before
    public void freshProcess() {
        SmsHost.freshProcess();
    }

    private static String amount(String sms, boolean right, int sequence, String marker) {
        BigDecimal value = SmsTemplateFragment.parseAmount(RuntimeEnvironment.getApplication(), sms, right, sequence, marker);
        // Scaling to two places with HALF_UP gives one fixed form, so 1987 reads 1987.00 and a
        // zero result reads 0.00.
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    @Test
    public void amountAndBalanceFormats() {
        // Each case holds message, marker occurrence counted from 0, marker, and the expected
        // amount, read to the left of the marker.
        String[][] cases = {
            {"OPLATA\nSUMMA=13.59 BYN\nOST=605.78 BYN", "0", "BYN", "13.59"},
            {"OPLATA\nSUMMA=13.59 BYN\nOST=605.78 BYN", "1", "BYN", "605.78"},
            {"Purchase 1 234.56 USD at SHOP", "0", "USD", "1234.56"},
            {"Purchase 1,234.56 USD at SHOP", "0", "USD", "1234.56"},
            {"Purchase 12,50 EUR at SHOP", "0", "EUR", "12.50"},
            {"Purchase 1.000 RUB at SHOP", "0", "RUB", "1000.00"},
            {"ECMC2222 24.10.16 16:41 zachislenie 1987r Balans: 4444.11r", "0", "r", "1987.00"},
            {"ECMC2222 24.10.16 16:41 zachislenie 1987r Balans: 4444.11r", "1", "r", "4444.11"},
            {"dostupno: 10955.71 RUB (+7852.37 RUB)", "1", "RUB", "7852.37"},
            {"2 650,00 USD from card MasterCard 1111", "0", "USD", "2650.00"},
            {"Shop 3 USD 12 345,67 from card", "0", "USD", "3.00"},
            {"Purchase 12.50 USD at SHOP", "0", "EUR", "0.00"},
        };
        // Grouping is read from the text: 1 234.56 and 1,234.56 both give 1234.56, 12,50 gives
        // 12.50, and 1.000 gives 1000.00; a missing marker gives zero rather than null, which
        // setScale would reject.
        for (String[] c : cases) {
            assertEquals(c[0] + " / " + c[2], c[3], amount(c[0], false, Integer.parseInt(c[1]), c[2]));
        }
        // With right set, the amount after the marker is taken, so the same Shop 3 USD 12 345,67
        // gives 3.00 to the left and 12345.67 to the right.
        assertEquals("45.10", amount("Paid USD 45.10 left 100", true, 0, "USD"));
        assertEquals("12345.67", amount("Shop 3 USD 12 345,67 from card", true, 0, "USD"));
        assertEquals("195.50", amount("Card No XXXX8888\nSAR 195.50\nCAREEM", true, 0, "SAR"));
    }

    @Test
    public void theFirstTemplateByPriorityWhoseWordsMatchMakesTheOneDocument() {
        SmsHost.installInbox();
        long[] ids = SmsHost.userData();
        String usd = String.valueOf(ids[0]);
        String card = String.valueOf(ids[1]);
        String shop = String.valueOf(ids[2]);
        String food = String.valueOf(SmsHost.insert("T6", "C8", "Food"));
        String other = String.valueOf(SmsHost.insert("T6", "C8", "Other"));
        rule("A", "L12", "B", "C26", shop);
        rule("A", "L12", "A", "C26", food);
        rule("A", "L12", "C", "C26", other);
        rule("B", "L12", "B", "C26", shop, "L62", "shop", "M17", "1", "L65", "Declined");
        // B's and C's rules both look for lowercase shop in a message reading Shop; only B's, with
        // M17 set, produces a document.
        rule("C", "L12", "B", "C26", shop, "L62", "shop");
        rule("D", "L12", "B", "C26", shop, "C24", "1");
        long now = System.currentTimeMillis();
        SmsHost.receiveSms("A", "Card *1111 Purchase 1.00 USD SHOP", now - 9000);
        SmsHost.receiveSms("B", "Card *1111 Purchase 2.00 USD Shop", now - 8000);
        SmsHost.receiveSms("B", "Card *1111 Declined 3.00 USD Shop", now - 7000);
        SmsHost.receiveSms("C", "Card *1111 Purchase 4.00 USD Shop", now - 6000);
        SmsHost.receiveSms("D", "Card *1111 Purchase 5.00 USD SHOP", now - 5000);
        SmsHost.receiveSms("A", "Card *2222 Purchase 6.00 USD SHOP", now - 4000);
        MainActivity activity = TestHost.start().get();

        // Two documents: A's *1111 purchase and B's 2.00 purchase; the Declined message, C's and
        // D's messages and A's *2222 message make none.
        assertEquals(2, new SmsImporter().importFromActivity(activity, 0));
        String doc = "SELECT id FROM T14 WHERE C74 = 'B' AND L10 = ? AND C75 = ? AND C46 = ? AND C26 = ?";
        // Of A's three rules, the document gets food, the category of the rule with L12 A.
        assertEquals(1, SmsHost.count(doc, "1.00", card, usd, food));
        assertEquals(1, SmsHost.count(doc, "2.00", card, usd, shop));
        assertEquals(2, SmsHost.count("SELECT id FROM T14"));
        // Running again creates nothing, since a message already imported is not imported twice.
        assertEquals(0, new SmsImporter().importFromActivity(activity, 0));
    }

    @Test
    public void eachTemplateTypeMakesItsDocumentAndAForeignBalanceIsSquaredByExchange() {
        SmsHost.installInbox();
        long[] ids = SmsHost.userData();
        String usd = String.valueOf(ids[0]);
        String card = String.valueOf(ids[1]);
        // EUR gets its own currency row, with rate 1.0.
        String eur = String.valueOf(SmsHost.insert("T4", "C8", "EUR", "C2", "EUR", "C4", "1.0"));
        String cash = String.valueOf(SmsHost.insert("T2", "C8", "Cash", "C46", usd));
        rule("FX", "L12", "B", "C46", eur, "L61", "EUR", "L81", "USD", "L82", usd, "M13", "1");
        rule("BUY", "L12", "B", "L20", "X", "C26", "0");
        rule("ATM", "L12", "B", "L20", "M", "L66", cash);
        long now = System.currentTimeMillis();
        SmsHost.receiveSms("FX", "Card *1111 Purchase 10.00 EUR SHOP Balance 90.00 USD", now - 3000);
        SmsHost.receiveSms("BUY", "Card *1111 Purchase 5.00 USD SHOP", now - 2000);
        SmsHost.receiveSms("ATM", "Card *1111 ATM 40.00 USD SHOP", now - 1000);
        MainActivity activity = TestHost.start().get();

        // Each of the three rules applies once, giving three results.
        assertEquals(3, new SmsImporter().importFromActivity(activity, 0));
        assertEquals(1, SmsHost.count("SELECT id FROM T14 WHERE C74 = 'B' AND L10 = '10.00' AND C46 = ?", eur));
        // the card's USD balance in the books is 0 before: 90.00 USD more, taken for the 10.00 EUR spent
        assertEquals(1, SmsHost.count("SELECT id FROM T19 WHERE C46 = ? AND C75 = ? AND L10 = '-90.00' AND L19 = '10.00' AND L1 = ?",
                usd, card, eur));
        // BUY's rule with L20 X yields a T10 row of 5.00 with a T11 line of 5.00 and C53 3.
        assertEquals(1, SmsHost.count("SELECT a.id FROM T10 a JOIN T11 b ON b.C1 = a.id WHERE a.L10 = '5.00' AND b.C23 = '5.00' AND b.C53 = 3"));
        // ATM's rule with L20 M and L66 yields a T18 row of type M for 40.00, with Card in C75 and
        // Cash in C80.
        assertEquals(1, SmsHost.count("SELECT id FROM T18 WHERE C74 = 'M' AND L10 = '40.00' AND C75 = ? AND C80 = ?", card, cash));
    }

    /**
     * An active SMS expense template of the sender (the first account, currency and category):
     * account "*1111", category words "SHOP", amount before "USD"; values override these columns.
     */
    private static void rule(String sender, String... values) {
        // The id 1 values rely on the first currency, account and category rows made by userData
        // on an empty database.
        String[] base = {"C8", sender, "L59", sender, "L63", "*1111", "C75", "1", "L62", "SHOP", "C26", "1",
            "L61", "USD", "C46", "1", "L27", "1", "M48", "S", "L20", "B"};
        // values is appended after base, and insert puts the pairs in order, so a column repeated
        // in values overrides the base value.
        String[] row = java.util.Arrays.copyOf(base, base.length + values.length);
        System.arraycopy(values, 0, row, base.length, values.length);
        SmsHost.insert("T29", row);
    }
}
