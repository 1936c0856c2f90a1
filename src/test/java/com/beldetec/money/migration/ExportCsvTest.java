/*
 * Robolectric tests of CSV export driven from the Maintenance screen. They create documents by
 * importing a CSV through MigrationUi, set the export folder and the filters, tap export, and then
 * read back the single file written to that folder. The helpers written and lines check the file
 * name, the byte order mark and the header, then split the rest into lines for exact comparison.
 * The first export runs before buyPlatinum and must be refused with the paid-functionality
 * snackbar and write nothing, so the tier check comes before any file work.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationUi.tap;
import static com.beldetec.money.migration.MigrationUi.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CSV export of the chosen documents, its tier check; the rules of its cells. */
@RunWith(RobolectricTestRunner.class)
public class ExportCsvTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Counts back from the current clock in the default time zone. The L suffix keeps the product
     * in long arithmetic: in int, 25 days times 86400000 is 2160000000, which is past the int
     * maximum and would wrap.
     */
    private static String daysAgo(int days, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(System.currentTimeMillis() - days * 86400000L);
    }

    /** The file written into the folder (named as the backups are: the database's backup name and the time). */
    private static File written(File folder) {
        File[] files = folder.listFiles();
        // Exactly one file is expected, so the folder must hold nothing else when export runs.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("HandyMoney_\\d{6}_\\d{4}\\.csv"));
        return files[0];
    }

    /** The written file's lines, without the byte order mark. */
    private static List<String> lines(File folder) throws Exception {
        File csv = written(folder);
        String content = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(content.startsWith("\ufeffID;Parent;Action;Date;Time;Account;Category;Amount;Currency;"));
        // substring(1) drops the one-char byte order mark before splitting, so element 0 is the
        // header; split also discards the empty string after the final newline.
        return Arrays.asList(content.substring(1).split("\n"));
    }

    @Test
    public void exportWritesTheDocumentsOncePaidForAndHandsTheFileToEmail() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        File folder = MigrationUi.folder();
        String day = daysAgo(5, "dd.MM.yyyy");

        MigrationUi.maintenance(activity, R.id.export_data);
        type(activity, R.id.directory, folder.getPath() + "/");
        MigrationUi.tapAndAwait(activity, R.id.button_export);
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.paid_functionality)));
        assertEquals(0, folder.list().length);

        MigrationUi.buyPlatinum(activity);
        // The lines have 8, 9 and 11 cells: an expense, a transfer to Card and an exchange to
        // Card, following the column-count rule that ImportCsvTest checks.
        MigrationUi.importCsv(activity, MigrationUi.write(MigrationUi.folder(), "in.csv", "head\n"
                + "Cash;" + day + ";-12.50;USD;Cafe;Food;Work;Lunch\n"
                + "Cash;" + day + ";100;USD;;;;Move;Card\n"
                + "Cash;" + day + ";50;USD;;;;Buy;Card;45;EUR\n"));
        MigrationUi.maintenance(activity, R.id.export_data);
        type(activity, R.id.directory, folder.getPath() + "/");
        MigrationUi.tapAndAwait(activity, R.id.button_export);
        String date = daysAgo(5, "yyyy-MM-dd");
        // Each transfer and exchange is written twice, once per account with opposite signs, while
        // the expense keeps its minus sign. subList(1, 6) skips the header and compares exactly
        // these five rows.
        assertEquals(Arrays.asList(
                "1;;Expense;" + date + ";00:00;Cash;Food;-12.50;USD;-12.50;-12.50;;;;Work;Cafe;Lunch;;;;;;;",
                "1;;Exchange from;" + date + ";00:00;Cash;;-50.00;USD;-50.00;-50.00;Card;45.00;EUR;;;Buy;;;;;;;",
                "1;;Exchange from;" + date + ";00:00;Card;;45.00;EUR;45.00;45.00;Cash;-50.00;USD;;;Buy;;;;;;;",
                "1;;Transfer to;" + date + ";00:00;Cash;;-100.00;USD;-100.00;-100.00;Card;;;;;Move;;;;;;;",
                "1;;Transfer to;" + date + ";00:00;Card;;100.00;USD;100.00;100.00;Cash;;;;;Move;;;;;;;"),
                lines(folder).subList(1, 6));

        MigrationUi.tapAndAwait(activity, R.id.button_email);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; its
        // EXTRA_STREAM must be the URI of the exported file.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.fromFile(written(folder)), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cellsAreEscapedAndOnlyTheChosenKindsAndDaysAreWritten() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.buyPlatinum(activity);
        // The 40-day-old line falls before the from date, which is set 10 days back, and the
        // 9-cell line is a transfer, which is excluded by unticking transfer. Only the middle line
        // should be exported.
        MigrationUi.importCsv(activity, MigrationUi.write(MigrationUi.folder(), "in.csv", "head\n"
                + "Cash;" + daysAgo(40, "dd.MM.yyyy") + ";-1;USD;;Food;;Too old\n"
                + "Cash;" + daysAgo(2, "dd.MM.yyyy") + " 18:45;-2;USD;;Food:Lunch;;Say \"hi\": now\n"
                + "Cash;" + daysAgo(2, "dd.MM.yyyy") + ";3;USD;;;;Not a transaction;Card\n"));
        File folder = MigrationUi.folder();
        MigrationUi.maintenance(activity, R.id.export_data);
        type(activity, R.id.directory, folder.getPath() + "/");
        Calendar from = Calendar.getInstance();
        // The from date is measured on the device clock, like daysAgo, so the cut stays between
        // the 2-day-old and the 40-day-old lines.
        from.add(Calendar.DAY_OF_MONTH, -10);
        MigrationUi.pickDate(activity, R.id.from_date, from);
        ((CheckBox) MigrationUi.view(activity, R.id.transfer)).setChecked(false);
        ((CheckBox) MigrationUi.view(activity, R.id.include_base_budget)).setChecked(false);
        MigrationUi.tapAndAwait(activity, R.id.button_export);

        List<String> lines = lines(folder);
        // Two lines means the header plus one row.
        assertEquals(2, lines.size());
        // The cell rules seen here: the colon in the category path Food:Lunch is written as a
        // comma, the double quotes in the comment become single quotes, its colon becomes a comma,
        // and the 18:45 time from the date cell goes into the Time column.
        assertEquals("2;;Expense;" + daysAgo(2, "yyyy-MM-dd") + ";18:45;Cash;Food,Lunch;-2.00;USD;;;;;;Say 'hi', now;;;;;;;",
                lines.get(1));
    }
}
