package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationImportTest.doc;
import static com.beldetec.money.migration.MigrationImportTest.move;
import static com.beldetec.money.migration.MigrationUi.count;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the other apps' imports rest on: transfer halves, currencies, skipped rows, splits, errors. */
@RunWith(RobolectricTestRunner.class)
public class MigrationRulesTest {

    @Rule
    public AppRule app = new AppRule();

    /** The head of a Financisto dump: USD and the accounts Purse (id 50) and Card (id 51). */
    private static final String PURSE_AND_CARD = "$ENTITY:currency\n_id:1\nname:USD\n$$\n"
            + "$ENTITY:account\n_id:50\ntitle:Purse\ncurrency_id:1\nis_active:1\n$$\n"
            + "$ENTITY:account\n_id:51\ntitle:Card\ncurrency_id:1\nis_active:1\n$$\n";

    @Test
    public void transferHalvesMeetSkippedRowsStayOutAndAShortRowEndsTheImport() throws Exception {
        MainActivity activity = MigrationImportTest.startWithUsdBase();
        File dir = MigrationUi.folder();
        String header = "Account;Date;Amount;Balance;Payee;Category;Classification 1;Classification 2;Cleared;Note\n";
        // AnMoney: an account named with a currency code keeps that currency; the two halves of a
        // transfer between currencies make one exchange; the first row after a header opens the balance
        MigrationUi.migrate(activity, R.id.anmoney_migration, MigrationUi.write(dir, "an.csv", header
                + "Cash;10.03.2024;-110;0;;Transfer to Savings EUR;;;;Swap\n"
                + "Savings EUR;10.03.2024;100;100;;Transfer from Cash;;;;Swap\n"));
        assertEquals("110.00|Cash|Savings EUR|100.00|EUR", move("T19", "Swap"));
        assertEquals("110.00|A|Cash|Others||", doc("Initial balance"));
        assertEquals(0, count("SELECT COUNT(*) FROM T14 WHERE L23 = 'Swap'") + count("SELECT COUNT(*) FROM T18"));
        // a row with fewer fields than the note's column stops the import there
        MigrationUi.migrate(activity, R.id.anmoney_migration, MigrationUi.write(dir, "short.csv", header
                + "Cash;12.03.2024;-4;0;;Food;;;;Tea\n"
                + "Cash;13.03.2024;-5\n"
                + "Cash;14.03.2024;-6;0;;Food;;;;Cake\n"));
        assertEquals("ERROR 3: Index 5 out of bounds for length 3", TestHost.latestToast());
        assertEquals("4.00|B|Cash|Food||", doc("Tea"));
        assertEquals(null, doc("Cake"));

        // MoneyWiz: halves under one date and pair of accounts are added up
        MigrationUi.migrate(activity, R.id.moneywiz_migration, MigrationUi.write(dir, "wiz.csv", ""
                + "\"\";\"\";\"Wallet\";\"\";\"Transfer to Bank\";\"\";\"\";\"15/03/2024\";\"09:00\";\"-20.00\";\"USD\"\n"
                + "\"\";\"\";\"Wallet\";\"\";\"Transfer to Bank\";\"\";\"\";\"15/03/2024\";\"09:00\";\"-10.00\";\"USD\"\n"
                + "\"\";\"\";\"Bank\";\"\";\"Transfer from Wallet\";\"\";\"\";\"15/03/2024\";\"09:00\";\"20.00\";\"USD\"\n"
                + "\"\";\"\";\"Bank\";\"\";\"Transfer from Wallet\";\"\";\"\";\"15/03/2024\";\"09:00\";\"10.00\";\"USD\"\n"));
        assertEquals("30.00|Wallet|Bank", move("T18", "Transfer to Bank"));
        assertEquals(1, count("SELECT COUNT(*) FROM T18"));

        // AndroMoney: the header and zero amounts stay out; the id column is the time, padded to HHmm
        MigrationUi.migrate(activity, R.id.andro_money_migration, MigrationUi.write(dir, "andro.csv",
                "Id,Currency,Amount,Category,Sub,Date,Expense,Income,Note,Periodic,Project,Payee,uid,Time\n"
                + "1,USD,0,Food,,20240312,Cash,,Nothing,,,,u1,5\n"
                + "2,USD,9.99,Food,,20240312,Cash,,Snack,,,,u2,7\n"));
        assertEquals("9.99|B|Cash|Food||", doc("Snack"));
        assertEquals("1710202020008", value("SELECT C96 FROM T14 WHERE L23 = 'Snack'"));
        assertEquals(0, count("SELECT COUNT(*) FROM T14 WHERE L23 = 'Nothing'"));
    }

    @Test
    public void financistoSplitsAndTemplates() throws Exception {
        MainActivity activity = MigrationImportTest.startWithUsdBase();
        MigrationUi.migrate(activity, R.id.financisto_migration, MigrationUi.gzip(MigrationUi.folder(), "f.backup",
                PURSE_AND_CARD
                + "$ENTITY:category\n_id:20\ntitle:Meals\nleft:1\nright:2\n$$\n$ENTITY:category\n_id:22\ntitle:Fuel\nleft:3\nright:4\n$$\n"
                + "$ENTITY:transactions\n_id:300\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-3000\ncategory_id:-1\n"
                + "datetime:1710000000000\nnote:Shop\nis_template:0\nparent_id:0\n$$\n"
                + "$ENTITY:transactions\n_id:301\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-1000\ncategory_id:20\n"
                + "datetime:1710000000000\nnote:Food part\nis_template:0\nparent_id:300\n$$\n"
                + "$ENTITY:transactions\n_id:302\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-2000\ncategory_id:22\n"
                + "datetime:1710000000000\nnote:Fuel part\nis_template:0\nparent_id:300\n$$\n"
                + "$ENTITY:transactions\n_id:304\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-100\ncategory_id:20\n"
                + "datetime:1710000000000\nnote:Every month\nis_template:1\nparent_id:0\n$$\n"
                + "$ENTITY:transactions\n_id:305\nfrom_account_id:50\nto_account_id:51\nfrom_amount:-500\nto_amount:500\n"
                + "category_id:0\nproject_id:0\ndatetime:1710000000000\nnote:Monthly move\nis_template:1\nparent_id:0\n$$\n"));
        // a split (category -1) keeps the dump's ids: the parts go under it and are what is posted
        assertEquals("30.00|B|Purse|Others||", doc("Shop"));
        assertEquals(1, count("SELECT COUNT(*) FROM T14 WHERE id = 300 AND L77 = 1"));
        assertEquals("300:Meals:10.00,300:Fuel:20.00", value("SELECT group_concat(x) FROM (SELECT s.C1||':'||c.C8||':'||s.L10 AS x"
                + " FROM T36 s JOIN T6 c ON c.id = s.C26 ORDER BY s.id)"));
        assertEquals("20:1000,22:2000", value("SELECT group_concat(x) FROM (SELECT C26||':'||L10 AS x FROM T23 WHERE L7 = 300 ORDER BY C26)"));
        // templates stay out
        assertEquals(0, count("SELECT COUNT(*) FROM T14 WHERE L23 = 'Every month'"));
        assertEquals(0, count("SELECT COUNT(*) FROM T18 WHERE L23 = 'Monthly move'"));
    }

    @Test
    public void financistoKeepsTheDataWhenThePathOrARecordCannotBeReadAndKeepsColonsInValues() throws Exception {
        MainActivity activity = MigrationImportTest.startWithUsdBase();
        String links = "SELECT group_concat(quote(C19)||quote(C17)||quote(L43)) FROM T6";
        String before = value(links);
        // an empty path, then a file that is not there: nothing is cleared, and the second is shown as an error
        MigrationUi.migrate(activity, R.id.financisto_migration, new File(""));
        MigrationUi.migrate(activity, R.id.financisto_migration, new File(MigrationUi.folder(), "none.backup"));
        assertEquals(before, value(links));
        assertTrue(MigrationUi.snackbars(activity).contains("ERROR: "));
        // a value keeps what follows its first colon; a transfer with no date stops the import with an error
        MigrationUi.migrate(activity, R.id.financisto_migration, MigrationUi.gzip(MigrationUi.folder(), "f.backup",
                PURSE_AND_CARD
                + "$ENTITY:transactions\n_id:300\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-300\ncategory_id:0\n"
                + "datetime:1710000000000\nnote:Tea: green\nis_template:0\nparent_id:0\n$$\n"
                + "$ENTITY:transactions\n_id:301\nfrom_account_id:50\nto_account_id:51\nfrom_amount:-500\nto_amount:500\n"
                + "note:Undated\nis_template:0\nparent_id:0\n$$\n"));
        assertEquals("3.00|B|Purse|Others||", doc("Tea: green"));
        assertEquals("ERROR: Cannot parse null string\n", MigrationUi.snackbars(activity));
    }
}
