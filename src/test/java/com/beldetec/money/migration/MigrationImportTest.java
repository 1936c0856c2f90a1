/*
 * Robolectric tests of the Migration page, which reads files from other budgeting apps into
 * accounts, categories and documents. startWithUsdBase prepares a host with USD and EUR, with USD
 * as the base currency. migrate runs one importer on a written file, and doc and move read back a
 * single document, transfer or exchange by its comment. The text importers run in sequence on one
 * database, so accounts such as Wallet and Bank that one importer creates are reused by later
 * ones. The second test builds an old SQLite database by hand and checks that it replaces the
 * current tables only after storage permission is granted.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationUi.count;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.StoreTestSupport;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Import from each other app's file that the code reads, through Maintenance, Migration. */
@RunWith(RobolectricTestRunner.class)
public class MigrationImportTest {

    @Rule
    public AppRule app = new AppRule();

    /** A document: amount, direction, account, category, party, project (names), by its comment. */
    static String doc(String comment) {
        // IFNULL and the LEFT JOINs turn a missing direction, category, party or project into an
        // empty field, which is why some expected rows end in pipes.
        return value("SELECT d.L10||'|'||IFNULL(d.C74,'')||'|'||a.C8||'|'||IFNULL(c.C8,'')||'|'||IFNULL(p.C8,'')||'|'||IFNULL(j.C8,'')"
                + " FROM T14 d JOIN T2 a ON a.id = d.C75 LEFT JOIN T6 c ON c.id = d.C26 LEFT JOIN T8 p ON p.id = d.C83"
                + " LEFT JOIN T24 j ON j.id = d.C42 WHERE d.L23 = ?", comment);
    }

    /** A transfer (T18) or exchange (T19): amount, from account, to account[, to amount, to currency]. */
    static String move(String table, String comment) {
        // The table name is concatenated into the SQL. For T19 the row also carries L19 and the
        // code of the currency in L1.
        return value("SELECT d.L10||'|'||a.C8||'|'||b.C8" + ("T19".equals(table) ? "||'|'||d.L19||'|'||c.C2" : "")
                + " FROM " + table + " d JOIN T2 a ON a.id = d.C75 JOIN T2 b ON b.id = d.C80"
                + ("T19".equals(table) ? " JOIN T4 c ON c.id = d.L1" : "") + " WHERE d.L23 = ?", comment);
    }

    /**
     * Both currencies must exist before configure can pick USD as the base. MaintenanceTest starts
     * from the same state.
     */
    static MainActivity startWithUsdBase() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.addCurrency(activity, "USD");
        MigrationUi.addCurrency(activity, "EUR");
        MigrationUi.configure(activity, "USD");
        return activity;
    }

    @Test
    public void eachTextFormatLandsInAccountsCategoriesAndDocuments() throws Exception {
        MainActivity activity = startWithUsdBase();
        File dir = MigrationUi.folder();

        // The first row shows a balance of 80 after -20, so the account held 100 before it. Food:
        // Lunch is split into a parent and a child category.
        MigrationUi.migrate(activity, R.id.anmoney_migration, MigrationUi.write(dir, "an.csv",
                "Account;Date;Amount;Balance;Payee;Category;Classification 1;Classification 2;Cleared;Note\n"
                + "Wallet;01.03.2024;-20;80;Shop;Food: Lunch;Trip;;;Sandwich\n"
                + "Bank;02.03.2024;30;30;;Transfer from Wallet;;;;Savings\n"));
        // The 100 is the worked result 80 - (-20), stored as an income on Wallet with the comment
        // Initial balance.
        assertEquals("100.00|A|Wallet|Others||", doc("Initial balance"));
        assertEquals("20.00|B|Wallet|Lunch|Shop|Trip", doc("Sandwich"));
        // Lunch's parent is Food, so the text before the colon became the parent category.
        assertEquals("Food", value("SELECT p.C8 FROM T6 c JOIN T6 p ON p.id = c.C19 WHERE c.C8 = 'Lunch'"));
        // The category text Transfer from Wallet turns the Bank row into a T18 transfer from
        // Wallet.
        assertEquals("30.00|Wallet|Bank", move("T18", "Savings"));

        // Same layout as the previous file; Card is a new account.
        MigrationUi.migrate(activity, R.id.budget_blitz_migration, MigrationUi.write(dir, "blitz.csv",
                "Account;Date;Amount;Balance;Payee;Category;Classification 1;Classification 2;Cleared;Note\n"
                + "Card;08.03.2024;-12;38;Kiosk;Food: Snack;;;;Gum\n"
                + "Card;09.03.2024;-3;35;Kiosk;Food: Snack;;;;\n"));
        assertEquals("12.00|B|Card|Snack|Kiosk|", doc("Gum"));
        // a row with nothing in its last columns is imported too
        assertEquals("1", value("SELECT COUNT(*) FROM T14 WHERE L10 = '3.00'"));

        // Comma-separated, with yyyyMMdd dates. The salary row goes to the Income column's Bank,
        // and the Transfer row moves 100 from the Expense column's Bank to the Income column's
        // Cash.
        MigrationUi.migrate(activity, R.id.andro_money_migration, MigrationUi.write(dir, "andro.csv",
                "Id,Currency,Amount,Category,Sub-Category,Date,Expense,Income,Note,Periodic,Project,Payee,uid,Time\n"
                + "1,USD,1500,Income,Salary,20240302,,Bank,March,,,Employer,u2,900\n"
                + "2,USD,100,Transfer,,20240303,Bank,Cash,Withdraw,,,,u3,800\n"));
        // 1500 is stored as 1 500.00, the same form the CSV import shows.
        assertEquals("1 500.00|A|Bank|Salary|Employer|", doc("March"));
        assertEquals("100.00|Bank|Cash", move("T18", "Withdraw"));

        // Cells are quoted. Food > Dinner is read back as the category Dinner, and the -30 row
        // with a Transfers account becomes a transfer from Wallet to Bank.
        MigrationUi.migrate(activity, R.id.moneywiz_migration, MigrationUi.write(dir, "wiz.csv",
                "\"Name\";\"Balance\";\"Account\";\"Transfers\";\"Description\";\"Payee\";\"Category\";\"Date\";\"Time\";\"Amount\";\"Currency\"\n"
                + "\"\";\"\";\"Wallet\";\"\";\"Pizza\";\"Cafe\";\"Food > Dinner\";\"04/03/2024\";\"19:30\";\"-15.00\";\"USD\"\n"
                + "\"\";\"\";\"Wallet\";\"Bank\";\"Transfer to Bank\";\"\";\"\";\"05/03/2024\";\"09:00\";\"-30.00\";\"USD\"\n"
                + "\"\";\"\";\"Bank\";\"Wallet\";\"Transfer from Wallet\";\"\";\"\";\"05/03/2024\";\"09:00\";\"30.00\";\"USD\"\n"));
        assertEquals("15.00|B|Wallet|Dinner|Cafe|", doc("Pizza"));
        assertEquals("30.00|Wallet|Bank", move("T18", "Transfer to Bank"));

        // The two legs differ in currency, 30 USD out and 27 EUR in, so they are stored as a T19
        // exchange carrying the euro amount.
        MigrationUi.migrate(activity, R.id.moneywiz2_migration, MigrationUi.write(dir, "wiz2.csv",
                "\"Name\",\"Balance\",\"Account\",\"Payee\",\"Description\",\"Notes\",\"Category\",\"Date\",\"Time\",\"Memo\",\"Amount\",\"Currency\"\n"
                + ",,\"Wallet\",,\"Taxi\",\"Cab\",\"Travel\",\"06/03/2024\",\"22:10\",,\"-8.00\",\"USD\"\n"
                + ",,\"Wallet\",,\"Transfer to Card\",,,\"07/03/2024\",\"09:00\",,\"-30.00\",\"USD\"\n"
                + ",,\"Card\",,\"Transfer from Wallet\",,,\"07/03/2024\",\"09:00\",,\"27.00\",\"EUR\"\n"));
        assertEquals("8.00|B|Wallet|Travel|Cab|", doc("Taxi"));
        assertEquals("30.00|Wallet|Card|27.00|EUR", move("T19", "Transfer to Card"));

        MigrationUi.migrate(activity, R.id.financisto_migration, financisto(dir));
        // The location title is put in front of the note, giving "Paris. Sandwich". -1250 in minor
        // units is 12.50, and the category is the leaf Dinner.
        assertEquals("12.50|B|Purse|Dinner|Bistro|Tour", doc("Paris. Sandwich"));
        // Account 51 is in EUR, so the -10000 and 9200 pair becomes an exchange of 100.00 for
        // 92.00 EUR.
        assertEquals("100.00|Purse|Old card|92.00|EUR", move("T19", "To card"));
        // The inactive account is placed under a parent account named Closed.
        assertEquals("Closed", value("SELECT p.C8 FROM T2 a JOIN T2 p ON p.id = a.C19 WHERE a.C8 = 'Old card'"));
        // The 1.08 rate is stored with five decimals.
        assertEquals("1.08000", value("SELECT C4 FROM T5 WHERE C25 = 1709251200000"));
    }

    static File financisto(File dir) throws Exception {
        // Entities sit between #START and #END, each a block ending in $$. Categories nest by left
        // and right bounds: Dinner's 2..3 lies inside Meals' 1..4.
        return MigrationUi.gzip(dir, "fin.backup", "#START\n$ENTITY:currency\n_id:1\nname:USD\n$$\n$ENTITY:currency\n_id:2\nname:EUR\n$$\n"
                + "$ENTITY:account\n_id:50\ntitle:Purse\ncurrency_id:1\nis_active:1\n$$\n"
                + "$ENTITY:account\n_id:51\ntitle:Old card\ncurrency_id:2\nis_active:0\n$$\n"
                + "$ENTITY:category\n_id:20\ntitle:Meals\nleft:1\nright:4\n$$\n"
                + "$ENTITY:category\n_id:21\ntitle:Dinner\nleft:2\nright:3\n$$\n"
                + "$ENTITY:payee\n_id:30\ntitle:Bistro\n$$\n$ENTITY:project\n_id:40\ntitle:Tour\n$$\n"
                + "$ENTITY:locations\n_id:60\ntitle:Paris\n$$\n"
                + "$ENTITY:currency_exchange_rate\nfrom_currency_id:2\nto_currency_id:1\nrate_date:1709251200000\nrate:1.08\n$$\n"
                + "$ENTITY:transactions\n_id:100\nfrom_account_id:50\nto_account_id:0\nfrom_amount:-1250\nto_amount:0\n"
                + "category_id:21\nproject_id:40\npayee_id:30\nlocation_id:60\ndatetime:1709290800000\nnote:Sandwich\n"
                + "is_template:0\nparent_id:0\n$$\n"
                + "$ENTITY:transactions\n_id:101\nfrom_account_id:50\nto_account_id:51\nfrom_amount:-10000\nto_amount:9200\n"
                + "category_id:0\nproject_id:0\ndatetime:1709377200000\nnote:To card\nis_template:0\nparent_id:0\n$$\n#END\n");
    }

    @Test
    public void oldBudgetDatabaseReplacesTheTablesOnceStorageMayBeRead() throws Exception {
        MainActivity activity = startWithUsdBase();
        // The listed tables are created with only id and name and left empty; only the tables
        // created after them carry rows.
        File old = new File(MigrationUi.folder(), "budget.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        for (String table : new String[] {"goods", "currency_rate_history", "task_type", "life_event", "party", "sms_templates",
                "task_rows", "task", "payment_template", "cash_transfer", "cash_exchange", "loan", "purchase_rows", "purchase",
                "budget_rows", "budget"}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, name TEXT)");
        }
        db.execSQL("CREATE TABLE configuration_data (key_data TEXT, value_data TEXT)");
        db.execSQL("INSERT INTO configuration_data VALUES ('currency_id', '7'), ('currency_name', 'GBP')");
        db.execSQL("CREATE TABLE currency (id INTEGER PRIMARY KEY, name TEXT, literal_code TEXT, rate TEXT)");
        db.execSQL("INSERT INTO currency VALUES (7, 'Pound', 'GBP', '1')");
        db.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY, name TEXT, currency_id INTEGER)");
        db.execSQL("INSERT INTO account VALUES (5, 'Old wallet', 7)");
        db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT, parent_id INTEGER)");
        db.execSQL("INSERT INTO category VALUES (8, 'Home', NULL), (9, 'Rent', 8)");
        db.execSQL("CREATE TABLE cash_transaction (id INTEGER PRIMARY KEY, doc_date INTEGER, amount TEXT, direction TEXT,"
                + " account_id INTEGER, category_id INTEGER, currency_id INTEGER, comment TEXT, posted INTEGER)");
        // One posted expense of 700.00 in GBP on account 5, in category 9, which is Rent under
        // Home.
        db.execSQL("INSERT INTO cash_transaction VALUES (3, 1709251200000, '700.00', 'B', 5, 9, 7, 'March rent', 1)");
        db.close();

        MigrationUi.maintenance(activity, R.id.migration);
        MigrationUi.tap(activity, R.id.budget_migration);
        MigrationUi.type(activity, R.id.file_dump, old.getPath());
        // This first proceed runs without storage permission and must leave the data alone, so USD
        // is still present afterwards.
        MigrationUi.tap(activity, R.id.button_proceed);
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.no_permission_to_access_external_storage)));
        assertEquals(1, count("SELECT COUNT(*) FROM T4 WHERE C2 = 'USD'"));
        StoreTestSupport.grantAllPermissions(activity);
        MigrationUi.migrate(activity, R.id.budget_migration, old);
        // After the grant, the currencies are replaced outright: only GBP remains, and its id 7 is
        // written to K6.
        assertEquals("GBP", value("SELECT group_concat(C2) FROM T4"));
        assertEquals(7L, activity.getAppPrefs().getLong("K6", 0));
        assertEquals("Home", value("SELECT p.C8 FROM T6 c JOIN T6 p ON p.id = c.C19 WHERE c.C8 = 'Rent'"));
        assertEquals("700.00|B|Old wallet|Rent||", doc("March rent"));
        // Ids carry over, since C75 is still 5, and the 700.00 amount appears in T23 as 70000.
        assertEquals(1, count("SELECT COUNT(*) FROM T23 WHERE C75 = 5 AND L10 = 70000"));
    }
}
