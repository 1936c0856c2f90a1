/*
 * Runs CSV import through the maintenance import page and reads the stored records back with SQL.
 * The first test shows that without Platinum the import only shows the paid notice and stores
 * nothing. With Platinum, it saves rows up to a line with too few fields and stops there. It also
 * shows that after a backup has set the folder, the download button writes the bundled example
 * there and starts an email. The second test feeds rows of 8, 9, 11 and 12 columns to show which
 * kind of record each count makes, and how dates with time, rolled-over dates and text that is no
 * date are stored.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationUi.count;
import static com.beldetec.money.migration.MigrationUi.tap;
import static com.beldetec.money.TestHost.value;
import static com.beldetec.money.migration.MigrationUi.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CSV import into documents, its tier check, a malformed line; the layouts and dates it reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDataDirectory.class)
public class ImportCsvTest {

    @Rule
    public AppRule app = new AppRule();

    /** A transaction: amount, direction, account, category, party, project, currency, date (ms). */
    static String transaction(String comment) {
        // The left joins keep a row whose category, party or project is missing, and IFNULL turns
        // the missing name into an empty field. For example, the "Present" row, which has no
        // project, gives "…|Ann||USD|…".
        return value("SELECT d.L10||'|'||d.C74||'|'||a.C8||'|'||IFNULL(c.C8,'')||'|'||IFNULL(p.C8,'')||'|'||IFNULL(j.C8,'')"
                + "||'|'||m.C2||'|'||d.C96 FROM T14 d JOIN T2 a ON a.id = d.C75 JOIN T4 m ON m.id = d.C46"
                + " LEFT JOIN T6 c ON c.id = d.C26 LEFT JOIN T8 p ON p.id = d.C83 LEFT JOIN T24 j ON j.id = d.C42"
                + " WHERE d.L23 = ?", comment);
    }

    @Test
    public void importReadsTheFileIntoTransactionsOncePaidForAndStopsAtAMalformedLine() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // The fourth data line has only three fields and is what ends the import; the line after
        // it checks that nothing past that point is saved.
        File file = MigrationUi.write(MigrationUi.folder(), "in.csv",
                "Account;Date;Amount;Currency;Party;Category;Project;Comment\n"
                + "Cash;01.03.2024;1500.00;USD;Employer;Salary;Work;March salary\n"
                + "Cash;02.03.2024 12:30;-12.50;USD;Cafe;Food;Work;Lunch\n"
                + "Cash;03.03.2024;-5\n"
                + "Cash;04.03.2024;-7.00;USD;Cafe;Food;Work;After the bad line\n");

        MigrationUi.maintenance(activity, R.id.import_data);
        // The example text shown on the page starts with the same eight-column header that this
        // file uses.
        assertTrue(((TextView) MigrationUi.view(activity, R.id.example_txt)).getText().toString()
                .startsWith("Account;Date;Amount;Currency;Party;Category;Project;Comment\nCash;01.03.2024;1500.00;USD;"));
        type(activity, R.id.file_dump, file.getPath());
        tap(activity, R.id.button_restore);
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.paid_functionality)));
        // Refused for the tier, the import saves no document at all.
        assertEquals(0, count("SELECT COUNT(*) FROM T14"));

        MigrationUi.buyPlatinum(activity);
        MigrationUi.importCsv(activity, file);
        // The short line fails on reading index 3 of its three fields, and that message is shown
        // as the import's error.
        assertTrue(MigrationUi.snackbars(activity).contains("ERROR 3: Index 3 out of bounds for length 3"));
        // 1500.00 comes back formatted as "1 500.00". A positive amount is stored with direction
        // A; a negative one gets B and loses its sign, so -12.50 in the next row reads 12.50.
        assertEquals("1 500.00|A|Cash|Salary|Employer|Work|USD|1709251200008", transaction("March salary"));
        assertEquals("12.50|B|Cash|Food|Cafe|Work|USD|1709382600008", transaction("Lunch"));
        // Only the two lines before the malformed one were saved, and both carry L22 = 1.
        assertEquals(2, count("SELECT COUNT(*) FROM T14 WHERE L22 = 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM T14 WHERE L23 = 'After the bad line'"));
        // T23 gets one row on account Cash for each of the two saved documents.
        assertEquals(2, count("SELECT COUNT(*) FROM T23 WHERE C75 = (SELECT id FROM T2 WHERE C8 = 'Cash')"));

        // the bundled example, sent by email from the folder the backups go to
        MigrationUi.deviceDataDirectory(activity);
        // With the device data directory linked to the app's data dir, the backup can find the
        // database, and it sets the folder the download later writes to.
        MigrationUi.backup(activity, file.getParentFile());
        MigrationUi.maintenance(activity, R.id.import_data);
        tap(activity, R.id.button_download);
        // The started intent carries the email intent in its EXTRA_INTENT extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The example file is written beside the imported CSV, in the folder the backup used.
        assertTrue(new File(file.getParent(), "handy_csv_example.csv").length() > 0);
    }

    @Test
    public void theColumnCountPicksTheDocumentAndDatesWithOrWithoutTime() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.buyPlatinum(activity);
        // The header line is skipped. The remaining rows have 8, 9, 11, 8, 8 and 12 fields, and
        // their comments pick each one out below.
        MigrationUi.importCsv(activity, MigrationUi.write(MigrationUi.folder(), "in.csv", "header\n"
                + "Cash;05.03.2024;-20;USD;Ann;Gifts;;Present\n"
                + "Cash;06.03.2024 08:15;100;USD;;;;To card;Card\n"
                + "Cash;07.03.2024;50;USD;;;;Buy euro;Card;45;EUR\n"
                + "Cash;08.03.2024;-300;USD;Bob;Loans;Home;Lent to Bob;;;;x\n"
                + "Cash;31.02.2024;10;USD;;;;Rolled date\n"
                + "Cash;tomorrow;10;USD;;;;No date\n"));
        // 8 columns: a transaction, the sign picks expense or income
        assertEquals("20.00|B|Cash|Gifts|Ann||USD|1709596800008", transaction("Present"));
        // 9: a transfer to the 9th column's account
        assertEquals("100.00|Cash|Card|1709712900008", value("SELECT d.L10||'|'||a.C8||'|'||b.C8||'|'||d.C96 FROM T18 d"
                + " JOIN T2 a ON a.id = d.C75 JOIN T2 b ON b.id = d.C80 WHERE d.L23 = 'To card'"));
        // 11: an exchange, with the other amount and currency
        assertEquals("50.00|Cash|Card|45.00|EUR", value("SELECT d.L10||'|'||a.C8||'|'||b.C8||'|'||d.L19||'|'||m.C2 FROM T19 d"
                + " JOIN T2 a ON a.id = d.C75 JOIN T2 b ON b.id = d.C80 JOIN T4 m ON m.id = d.L1 WHERE d.L23 = 'Buy euro'"));
        // 12: a loan; negative is lent
        assertEquals("300.00|" + com.beldetec.money.transaction.TransactionDirection.I_LEND.getCode() + "|Bob|Loans|Home",
                value("SELECT d.L10||'|'||d.C74||'|'||p.C8||'|'||c.C8||'|'||j.C8 FROM T9 d JOIN T8 p ON p.id = d.C83"
                + " JOIN T6 c ON c.id = d.C26 JOIN T24 j ON j.id = d.C42 WHERE d.L23 = 'Lent to Bob'"));
        // lenient dates: 31 February is 2 March; text that is no date is reported and saved with the time of import
        assertEquals("1709337600008", value("SELECT C96 FROM T14 WHERE L23 = 'Rolled date'"));
        // "tomorrow" cannot be parsed, so the document is saved with the time of import; the check
        // allows one minute.
        assertTrue(Long.parseLong(value("SELECT C96 FROM T14 WHERE L23 = 'No date'")) > System.currentTimeMillis() - 60000);
        // The parse failure is also reported in a toast that quotes the text it could not read.
        assertTrue(TestHost.latestToast().startsWith("PARSE ERROR: Unparseable date: \"tomorrow\""));
    }
}
