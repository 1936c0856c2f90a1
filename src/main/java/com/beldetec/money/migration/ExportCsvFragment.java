/*
 * Exports the chosen kinds of rows from the local database to a semicolon-separated CSV file,
 * limited to a time range and optional person, project and party filters, and can then offer the
 * file through a share chooser. A button click checks the form, saves the directory and date range
 * to the default preferences and starts a worker thread. The worker loads rows from each chosen
 * table into one list, sorts it by date, then writes a header and one or more lines per row. Some
 * rows expand into lines from child tables, and each transfer or exchange row becomes a pair of
 * lines. Id columns become colon-joined label paths of up to four levels, kept in a cache that all
 * lookups share; the date and time formatters made in onCreateView must exist before any line is
 * written.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.task.CategoryType;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.file.FileBox;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Screen that runs the export; it handles the clicks of its own two buttons.
 */
public class ExportCsvFragment extends TransactionSaver implements View.OnClickListener {

    /**
     * Memo of resolved labels. Keys are a table name or an enum class's simple name, then ";" and
     * an id or code. Nothing in this class clears it, so one label lookup serves every later row
     * that refers to it.
     */
    private HashMap<String, String> labelCache = new HashMap<>();

    /**
     * Both formatters stay null until onCreateView runs, so formatDate and formatTime need that
     * view to have been created first.
     */
    private SimpleDateFormat dateFormat2 = null;
    private SimpleDateFormat timeFormat = null;

    private String formatDate(Date date) {
        return dateFormat2.format(date);
    }

    private String formatTime(Date time) {
        return timeFormat.format(time);
    }

    /**
     * Same export as the plain button, but the file is handed to the share chooser once it is
     * written.
     */
    private void exportAndShare() {
        export(true);
    }

    /**
     * Runs on the UI thread. It reads and checks the form, then passes the values as finals to a
     * worker thread, so that disk and database work stays off the UI thread.
     */
    private void export(final boolean share) {
        // This check runs before any validation, so the dialog appears even when the form is
        // incomplete.
        if (getMainActivity().isLevelBelow28()) {
            getMainActivity().showPaidFeatureDialog();
            return;
        }
        FileBox directoryTextBox = getView().findViewById(R.id.directory);
        DateTimeBox fromDateBox = getView().findViewById(R.id.from_date);
        DateTimeBox toDateBox = getView().findViewById(R.id.to_date);

        // Any invalid directory or date box ends the export silently at this point, before
        // anything is saved.
        if (!directoryTextBox.validate()
                || !fromDateBox.isValid()
                || !toDateBox.isValid()) {
            return;
        }

        final String directory = directoryTextBox.getTextValue();
        final long fromTime = fromDateBox.getTime();
        final long toTime = toDateBox.getTime();
        // The three saved values are read back by onCreateView as starting values the next time
        // the screen opens. apply() writes them without waiting.
        BaseActivity.getDefaultPrefs().edit()
                .putString("I18", directory)
                .putLong("I19", fromTime)
                .putLong("I20", toTime)
                .apply();

        final boolean transactions = ((CheckBox) getView().findViewById(R.id.transaction)).isChecked();
        final boolean transfers = ((CheckBox) getView().findViewById(R.id.transfer)).isChecked();
        final boolean exchanges = ((CheckBox) getView().findViewById(R.id.exchange)).isChecked();
        final boolean deals = ((CheckBox) getView().findViewById(R.id.deal)).isChecked();
        final boolean purchases = ((CheckBox) getView().findViewById(R.id.purchase)).isChecked();
        final boolean tasks = ((CheckBox) getView().findViewById(R.id.task)).isChecked();

        // When no kind of row is ticked, the method returns without showing the progress dialog or
        // starting a thread.
        if (!transactions
                && !transfers
                && !exchanges
                && !deals
                && !purchases
                && !tasks) {
            return;
        }

        // Shown here and hidden in the worker's finally block, so it closes whether the export
        // ends well or not.
        progressDialog.show();

        // exportToFile catches its own errors from the writing stage. This catch therefore sees
        // errors raised before that stage, such as during loading or sorting. Rethrowing them ends
        // the worker thread unchecked, after the finally block has run.
        Runnable exportTask = new Runnable() {
            @Override
            public void run() {
                try {
                    exportToFile(share, directory, fromTime, toTime,
                            transactions,
                            transfers,
                            exchanges,
                            deals,
                            purchases,
                            tasks);
                } catch (Exception e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    throw new RuntimeException(e);
                } finally {
                    // The null check skips hiding the dialog when the fragment has no activity by
                    // the time the work ends.
                    if (getMainActivity() != null) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                            }
                        });
                    }
                }
            }
        };
        Thread thread = new Thread(exportTask);
        thread.start();
    }

    /**
     * Filters, loads, sorts and writes on the worker thread. The try block covers only file
     * creation and writing.
     */
    private void exportToFile(boolean share, String directory, long fromTime, long toTime,
                              boolean transactions,
                              boolean transfers,
                              boolean exchanges,
                              boolean deals,
                              boolean purchases,
                              boolean tasks) {
        SelectBox personBox = getView().findViewById(R.id.person);
        SelectBox projectBox = getView().findViewById(R.id.project);
        SelectBox partyBox = getView().findViewById(R.id.party);
        Long personId = personBox.getEntityId();
        Long partyId = partyBox.getEntityId();
        Long projectId = projectBox.getEntityId();

        // The filter strings are appended to every page query in loadRows. filterByPerson builds
        // up person and project conditions. When no party is chosen, filterByParty stays empty, so
        // those conditions reach only the tables that are loaded with filterByPerson.
        String filterByPerson = "";
        String filterByParty = "";
        if (personId != null && personId > 0) {
            filterByPerson = " AND a.L71 = '" + personId + "' ";
        }
        if (projectId != null && projectId > 0) {
            filterByPerson += " AND a.C42 = '" + projectId + "' ";
        }
        // Example with person 5, project 7 and party 9: filterByParty holds the person, project
        // and party conditions. filterByPerson gains "a.id = '0'", which can never hold beside
        // loadRows' "a.id > 0", so exchanges and transfers add no rows at all.
        if (partyId != null && partyId > 0) {
            filterByParty = filterByPerson + " AND a.C83 = '" + partyId + "' ";
            filterByPerson += " AND a.id = '0' ";
        }

        // Rows from every chosen table share one list, appended in the order of the if blocks and
        // by id within a table.
        ArrayList<Transaction> list = new ArrayList<>();
        if (transactions) {
            loadRows(fromTime, toTime, list, "T14", filterByParty);
        }
        if (exchanges) {
            loadRows(fromTime, toTime, list, "T19", filterByPerson);
        }
        if (transfers) {
            loadRows(fromTime, toTime, list, "T18", filterByPerson);
        }
        if (deals) {
            loadRows(fromTime, toTime, list, "T9", filterByParty);
        }
        if (purchases) {
            loadRows(fromTime, toTime, list, "T10", filterByParty);
        }
        if (tasks) {
            loadRows(fromTime, toTime, list, "T12", filterByParty);
        }

        // Orders rows by date, oldest first. Collections.sort is stable, so rows with the same
        // date keep the table-then-id order in which they were loaded.
        Collections.sort(list, new Comparator() {
            public int compareTransactions(Transaction first, Transaction second) {
                if (first.date > second.date) {
                    return 1;
                }
                if (first.date < second.date) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareTransactions((Transaction) o1, (Transaction) o2);
            }
        });

        // Stays null until the stream opens, so the finally block closes only a writer that
        // exists.
        BufferedWriter out = null;
        boolean includeBaseBudget;
        try {
            // The name is the helper's result plus ".csv". It is joined to the directory with no
            // separator, so the saved directory must already end with one. FileOutputStream
            // overwrites any file of that name.
            String filename = BackupFragment.isTrashLearned() + ".csv";
            String absoluteFile = directory + filename;
            includeBaseBudget = ((CheckBox) getView().findViewById(R.id.include_base_budget)).isChecked();
            // The budget currency falls back to the base currency when its key is absent. A
            // missing base currency gives 0, and buildPath turns 0 into an empty label.
            long baseCurrencyId = getMainActivity().getAppPrefs().getLong("K6", 0L);
            long budgetCurrencyId = getMainActivity().getAppPrefs().getLong("K54", baseCurrencyId);
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(absoluteFile), StandardCharsets.UTF_8));
            // UTF-8 byte order mark
            out.write('\ufeff');

            writeHeader(out, includeBaseBudget, baseCurrencyId, budgetCurrencyId);

            // The line break is written before each row, not after, so the header stays on the
            // first line and the file ends without a trailing newline.
            for (int i = 0; i < list.size(); i++) {
                out.append("\n");
                Transaction transaction = list.get(i);
                writeRow(out, transaction, personId, projectId, partyId, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
            }
            // The toast comes before sharing, so it appears even if the chooser never opens.
            getMainActivity().showToastOnUi(getString(R.string.done_successfully) + " - " + filename);
            if (share) {
                File file = new File(absoluteFile);
                Uri uri = Uri.fromFile(file);
                shareFile(uri);
            }
        } catch (Exception e) {
            // Write errors are shown to the user and logged under "EXP"; they are not rethrown, so
            // the worker's own catch never sees them.
            showMessage("ERROR: " + e.getMessage());
            BaseActivity.logErrorToDatabase(getActivity(), e, "EXP");
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        } finally {
            // Closing flushes the BufferedWriter; the last buffered rows reach the file only
            // through this close. A failed close is only printed, and only on an emulator.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Reads the table in pages of 999 rows, continuing after the last id seen until a page is empty.
    private void loadRows(long fromTime, long toTime, ArrayList<Transaction> list, String tableName, String whereString) {
        // Paging starts at id 0. Example: a table with 1500 matching rows gives pages of ids 1–999
        // and then 1000–1500. The third query returns nothing, nextId stays -1 and the loop ends.
        long lastId = 0;
        while (lastId > -1) {
            long nextId = -1;
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                    " SELECT " +
                            " * " +
                            " FROM " + tableName + " a " +
                            " WHERE " +
                            " a.C96 >= '" + fromTime + "' " +
                            " AND a.C96 <= '" + toTime + "' " +
                            " AND a.id > '" + lastId + "' " +
                            " AND a.L22 = '1' " +
                            whereString + " " +
                            " ORDER BY id LIMIT 999 ", new String[]{});

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Starting from lastId covers the case where a non-empty page somehow yields
                    // no rows; the row loop then overwrites it with the last id read.
                    nextId = lastId;
                    while (cursor.moveToNext()) {
                        Transaction transaction = new Transaction();
                        list.add(transaction);
                        // title carries the source table name, not text for the user. writeRow
                        // uses it to choose the line layout.
                        transaction.title = tableName;
                        transaction.id = cursor.getLong(cursor.getColumnIndex("id"));
                        nextId = transaction.id;
                        // readRow runs first, so for these four tables the category read from C74
                        // is replaced by a fixed direction code. Rows from T14 and T9 keep the
                        // category stored in the row.
                        readRow(cursor, transaction);
                        if ("T19".equals(tableName)) {
                            transaction.category = TransactionDirection.EXCHANGE_FROM.getCode();
                        } else if ("T18".equals(tableName)) {
                            transaction.category = TransactionDirection.TRANSFER_TO.getCode();
                        } else if ("T10".equals(tableName)) {
                            transaction.category = TransactionDirection.PURCHASE.getCode();
                        } else if ("T12".equals(tableName)) {
                            transaction.category = TransactionDirection.TASK.getCode();
                        }
                    }
                }
                cursor.close();
                lastId = nextId;
            }
        }
    }

    /**
     * Copies each column only if this table's SELECT * result contains it, because the tables have
     * different column sets. Fields for absent columns keep their defaults. The field names do not
     * match their contents here: parentId receives C42, the column the project filter tests, and
     * createdAt receives C83, the column the party filter tests.
     */
    private void readRow(Cursor cursor, Transaction transaction) {

        if (cursor.getColumnIndex("L23") > -1) {
            transaction.classification1 = cursor.getString(cursor.getColumnIndex("L23"));
        }
        if (cursor.getColumnIndex("C74") > -1) {
            transaction.category = cursor.getString(cursor.getColumnIndex("C74"));
        }
        if (cursor.getColumnIndex("C8") > -1) {
            transaction.tag = cursor.getString(cursor.getColumnIndex("C8"));
        }
        if (cursor.getColumnIndex("L12") > -1) {
            transaction.color = cursor.getString(cursor.getColumnIndex("L12"));
        }
        if (cursor.getColumnIndex("L13") > -1) {
            transaction.icon = cursor.getString(cursor.getColumnIndex("L13"));
        }
        // Payee and memo hold amounts as text. They are normalized so that writeLine prints them
        // with dot decimals and MoneyFormat can parse the payee.
        if (cursor.getColumnIndex("L10") > -1) {
            transaction.payee = normalizeNumber(cursor.getString(cursor.getColumnIndex("L10")));
        }
        if (cursor.getColumnIndex("L19") > -1) {
            transaction.memo = normalizeNumber(cursor.getString(cursor.getColumnIndex("L19")));
        }
        // True only when L77 is exactly 1. For T14 and T9 rows this flag makes writeRow write
        // child rows instead of the row itself.
        if (cursor.getColumnIndex("L77") > -1) {
            transaction.reconciled = cursor.getInt(cursor.getColumnIndex("L77")) == 1;
        }
        if (cursor.getColumnIndex("C96") > -1) {
            transaction.date = cursor.getLong(cursor.getColumnIndex("C96"));
        }
        if (cursor.getColumnIndex("C26") > -1) {
            transaction.categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
        }
        if (cursor.getColumnIndex("C75") > -1) {
            transaction.transferId = cursor.getLong(cursor.getColumnIndex("C75"));
        }
        if (cursor.getColumnIndex("C42") > -1) {
            transaction.parentId = cursor.getLong(cursor.getColumnIndex("C42"));
        }
        if (cursor.getColumnIndex("C83") > -1) {
            transaction.createdAt = cursor.getLong(cursor.getColumnIndex("C83"));
        }
        if (cursor.getColumnIndex("C46") > -1) {
            transaction.accountId = cursor.getLong(cursor.getColumnIndex("C46"));
        }
        if (cursor.getColumnIndex("L1") > -1) {
            transaction.scheduleId = cursor.getLong(cursor.getColumnIndex("L1"));
        }
        if (cursor.getColumnIndex("C80") > -1) {
            transaction.budgetId = cursor.getLong(cursor.getColumnIndex("C80"));
        }
    }

    /**
     * Uses ACTION_SENDTO with a mailto: address that is left empty and attaches the file as
     * EXTRA_STREAM, inside a chooser. A null uri does nothing.
     */
    private void shareFile(Uri uri) {
        if (uri != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Handy Money Export");
            emailIntent.putExtra(Intent.EXTRA_TEXT, ".");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(emailIntent, "Send data to ..."));
        }
    }

    /**
     * Picks the line layout from the source table. T10 rows always expand into item lines.
     * Reconciled T14 and T9 rows expand into their child rows. T18 and T19 each give two lines,
     * and every other row gives one line, with outgoing amounts given a minus sign.
     */
    private void writeRow(Writer out, Transaction transaction, Long personId, Long projectId, Long partyId,
                          boolean includeBaseBudget,
                          Long baseCurrencyId, Long budgetCurrencyId) throws IOException {
        if ("T10".equals(transaction.title)) {
            writeSubRows(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        } else if (transaction.reconciled && "T14".equals(transaction.title)) {
            writeJoinedRows(out, transaction, "T36", personId, projectId, partyId, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        } else if (transaction.reconciled && "T9".equals(transaction.title)) {
            writeJoinedRows(out, transaction, "T37", personId, projectId, partyId, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        } else if ("T18".equals(transaction.title)) {
            // The copy is made before the minus sign is added, so the second line keeps the
            // positive amount and has budgetId and transferId swapped. Each account therefore
            // appears once in each of the two account columns.
            Transaction transaction2 = transaction.copy();
            long budgetId = transaction.budgetId;
            transaction2.budgetId = transaction.transferId;
            transaction2.transferId = budgetId;
            transaction.payee = "-" + transaction.payee;
            writeLine(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
            out.append("\n");
            writeLine(out, transaction2, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        } else if ("T19".equals(transaction.title)) {
            // Here the minus sign is added before the copy. Example: payee "100" and memo "90"
            // give line one as amount -100 with to-amount 90. Line two becomes amount 90 with
            // to-amount -100, and its accounts and both currency ids (accountId and scheduleId)
            // are swapped.
            transaction.payee = "-" + transaction.payee;
            Transaction transaction2 = transaction.copy();
            long budgetId = transaction.budgetId;
            long scheduleId = transaction.scheduleId;
            String memo = transaction.memo;
            transaction2.scheduleId = transaction.accountId;
            transaction2.accountId = scheduleId;
            transaction2.budgetId = transaction.transferId;
            transaction2.transferId = budgetId;
            transaction2.memo = transaction.payee;
            transaction2.payee = memo;
            writeLine(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
            out.append("\n");
            writeLine(out, transaction2, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        } else {
            if (TransactionDirection.isOutgoing(transaction.category)) {
                transaction.payee = "-" + transaction.payee;
            }
            writeLine(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
        }
    }

    /**
     * Writes one line per child row of the parent in tableName, reusing the parent object. Fields
     * a child does not set, such as date, account, budget and memo, keep the parent's values. If
     * there are no child rows, the parent itself produces no line at all.
     */
    private void writeJoinedRows(Writer out, Transaction transaction, String tableName, Long personId, Long projectId, Long partyId,
                                 boolean includeBaseBudget, Long baseCurrencyId, Long budgetCurrencyId) throws IOException {
        // version is set to the parent id before id is overwritten, so every child line shows the
        // parent id in the second column.
        transaction.version = transaction.id;
        String query =
                "SELECT " +
                        "* " +
                        "FROM " + tableName + " " +
                        "WHERE " +
                        "C1 = ? ";

        Cursor cursorSub2 = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[]{String.valueOf(transaction.id)});
        boolean first = true;
        if (cursorSub2 != null) {
            if (cursorSub2.getCount() > 0) {
                while (cursorSub2.moveToNext()) {
                    transaction.category = cursorSub2.getString(cursorSub2.getColumnIndex("C74"));
                    transaction.payee = normalizeNumber(cursorSub2.getString(cursorSub2.getColumnIndex("L10")));
                    if (TransactionDirection.isOutgoing(transaction.category)) {
                        transaction.payee = "-" + transaction.payee;
                    }

                    transaction.id = cursorSub2.getLong(cursorSub2.getColumnIndex("id"));
                    transaction.categoryId = cursorSub2.getLong(cursorSub2.getColumnIndex("C26"));
                    transaction.transferId = cursorSub2.getLong(cursorSub2.getColumnIndex("C75"));
                    transaction.createdAt = cursorSub2.getLong(cursorSub2.getColumnIndex("C83"));
                    transaction.parentId = cursorSub2.getLong(cursorSub2.getColumnIndex("C42"));
                    String classification1Sub2 = cursorSub2.getString(cursorSub2.getColumnIndex("L23"));
                    // A blank child value keeps the current classification1. Because the object is
                    // reused, that can be the value of an earlier child rather than the parent's.
                    if (classification1Sub2 != null
                            && !"".equals(classification1Sub2)) {
                        transaction.classification1 = classification1Sub2;
                    }
                    // Skipped children write nothing. If every child is skipped, the line break
                    // the caller already wrote is left as an empty line.
                    if ((projectId != null && projectId > 0 && transaction.parentId != projectId)
                            || (partyId != null && partyId > 0 && transaction.createdAt != partyId)) {
                        continue;
                    }

                    // The first flag puts line breaks only between written lines, since the caller
                    // has already broken the line before this row.
                    if (!first) {
                        out.append("\n");
                    }
                    writeLine(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
                    first = false;
                }
            }
            cursorSub2.close();
        }
    }

    /**
     * Expands a T11 parent into one line per item row. The LEFT JOIN takes the category id from
     * the T7 row referenced by C53; it stays null, and so reads as 0, when there is no match.
     */
    private void writeSubRows(Writer out, Transaction transaction, boolean includeBaseBudget,
                              Long baseCurrencyId, Long budgetCurrencyId) throws IOException {
        transaction.version = transaction.id;
        Cursor cursorSub2 = HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.*," +
                "b.C26" +
                " AS C26 " +
                " FROM T11 a " +
                " LEFT JOIN T7 b ON a.C53 = b.id " +
                "WHERE a.C1 = ? ", new String[]{String.valueOf(transaction.id)});
        boolean first2 = true;
        if (cursorSub2 != null) {
            if (cursorSub2.getCount() > 0) {
                while (cursorSub2.moveToNext()) {

                    // The object is reused for each item, so id changes per line while version
                    // keeps the parent id.
                    transaction.id = cursorSub2.getLong(cursorSub2.getColumnIndex("id"));

                    transaction.classification2 = normalizeNumber(cursorSub2.getString(cursorSub2.getColumnIndex("C22")));
                    transaction.currency = normalizeNumber(cursorSub2.getString(cursorSub2.getColumnIndex("C23")));
                    // Item amounts always get a minus sign, whatever the direction.
                    transaction.payee = "-" + normalizeNumber(cursorSub2.getString(cursorSub2.getColumnIndex("C21")));
                    // The amount field holds the T7 row id here; writeLine prints it as the T7
                    // label path in its own column, not as a sum.
                    transaction.amount = cursorSub2.getLong(cursorSub2.getColumnIndex("C53"));
                    transaction.categoryId = cursorSub2.getLong(cursorSub2.getColumnIndex("C26"));


                    if (!first2) {
                        out.append("\n");
                    }
                    writeLine(out, transaction, includeBaseBudget, baseCurrencyId, budgetCurrencyId);
                    first2 = false;
                }
            }
            cursorSub2.close();
        }
    }


    /**
     * The column order and count must match writeLine exactly: 22 columns, or 24 with the two
     * converted-amount columns. The titles of those two columns include the currency label in
     * parentheses. No semicolon follows the last title.
     */
    private void writeHeader(Writer out, boolean includeBaseBudget, long baseCurrencyId, long budgetCurrencyId) throws IOException {
        out.append("ID").append(";")
                .append(getString(R.string.export_parent)).append(";")
                .append(getString(R.string.export_action)).append(";")
                .append(getString(R.string.export_date)).append(";")
                .append(getString(R.string.export_time)).append(";")
                .append(getString(R.string.export_account)).append(";")
                .append(getString(R.string.export_category)).append(";")
                .append(getString(R.string.export_amount)).append(";");
        out.append(getString(R.string.export_currency)).append(";");
        if (includeBaseBudget) {
            out.append(getString(R.string.export_base_amount) + " (" + buildPath("T4", baseCurrencyId) + ")").append(";");
            out.append(getString(R.string.export_budget_amount) + " (" + buildPath("T4", budgetCurrencyId) + ")").append(";");
        }
        out.append(getString(R.string.export_to_account)).append(";")
                .append(getString(R.string.export_to_amount)).append(";")
                .append(getString(R.string.export_to_currency)).append(";")
                .append(getString(R.string.export_project)).append(";")
                .append(getString(R.string.export_party)).append(";")
                .append(getString(R.string.export_comment)).append(";")
                .append(getString(R.string.export_goods)).append(";")
                .append(getString(R.string.export_qty)).append(";")
                .append(getString(R.string.export_price)).append(";")
                .append(getString(R.string.export_title)).append(";")
                .append(getString(R.string.export_type)).append(";")
                .append(getString(R.string.export_priority)).append(";")
                .append(getString(R.string.export_status));
    }

    /**
     * Resolves an id to a label path by following C19 up to three levels of parents. The top
     * ancestor comes first. Example: ancestors "A" and "B", an empty parent label and own label
     * "D" give "A:B:D". A missing own label ends the path in "?".
     */
    private String buildPath(String tableName, long categoryId) {
        if (categoryId > 0) {
            // The key includes the table, because ids from different tables would otherwise
            // collide in the shared cache.
            String strCacheKey = tableName + ";" + categoryId;
            if (labelCache.containsKey(strCacheKey)) {
                return labelCache.get(strCacheKey);
            }
            // T4 stores its label in C2; every other table looked up here uses C8.
            String labelColumn = "C8";
            if ("T4".equals(tableName)) {
                labelColumn = "C2";
            }
            String query =
                    "SELECT " +
                            "a." + labelColumn + " AS C27, " +
                            "b." + labelColumn + " AS C28, " +
                            "c." + labelColumn + " AS C29, " +
                            "d." + labelColumn + " AS C30 " +
                            "FROM " + tableName + " a " +
                            "LEFT JOIN " + tableName + " b ON a.C19 = b.id " +
                            "LEFT JOIN " + tableName + " c ON b.C19 = c.id " +
                            "LEFT JOIN " + tableName + " d ON c.C19 = d.id " +
                            "WHERE " +
                            "a.id = '" + categoryId + "' ";

            Cursor cursorSub2 = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[]{});
            if (cursorSub2 != null) {
                String path = "";
                if (cursorSub2.getCount() > 0) {
                    cursorSub2.moveToFirst();

                    String label4 = cursorSub2.getString(cursorSub2.getColumnIndex("C30"));
                    if (label4 != null && !"".equals(label4)) {
                        // Labels pass through escapeCsv, so a ":" or ";" inside a label becomes
                        // ",". That leaves ":" only as the level separator and ";" only as the
                        // field separator.
                        path += escapeCsv(label4.trim());
                        path += ":";
                    }
                    String label3 = cursorSub2.getString(cursorSub2.getColumnIndex("C29"));
                    if (label3 != null && !"".equals(label3)) {
                        path += escapeCsv(label3.trim());
                        path += ":";
                    }
                    String label2 = cursorSub2.getString(cursorSub2.getColumnIndex("C28"));
                    if (label2 != null && !"".equals(label2)) {
                        path += escapeCsv(label2.trim());
                        path += ":";
                    }
                    String label1 = cursorSub2.getString(cursorSub2.getColumnIndex("C27"));
                    if (label1 != null && !"".equals(label1)) {
                        path += escapeCsv(label1.trim());
                    } else {
                        path += "?";
                    }
                }
                // An id with no matching row is cached as an empty path, so it is not queried
                // again. Ids of 0 or less return "" without a query or a cache entry.
                labelCache.put(strCacheKey, path);
                cursorSub2.close();
                return path;
            }
        }
        return "";
    }

    /**
     * Writes one data line without a trailing break. Amount-like fields (payee, memo,
     * classification2, currency) are printed as they are. Label text and the free-text fields
     * classification1 and tag pass through escapeCsv.
     */
    private void writeLine(Writer out, Transaction transaction, boolean includeBaseBudget,
                           Long baseCurrencyId, Long budgetCurrencyId) throws IOException {
        Date date = new Date(transaction.date);
        out.append(String.valueOf(transaction.id)).append(";")
                .append(transaction.version > 0 ? String.valueOf(transaction.version) : "").append(";")
                .append(translateKind(transaction.category)).append(";")
                .append(formatDate(date)).append(";")
                .append(formatTime(date)).append(";")
                .append(buildPath("T2", transaction.transferId)).append(";")
                .append(buildPath("T6", transaction.categoryId)).append(";")
                .append(transaction.payee != null ? transaction.payee : "").append(";");
        out.append(buildPath("T4", transaction.accountId)).append(";");

        if (includeBaseBudget) {
            // An unparsable or missing payee counts as zero, so the converted columns still print
            // a value.
            BigDecimal accountAmount = MoneyFormat.parseAmountOrZero(transaction.payee);
            BigDecimal baseAmount = convertAmount(transaction.date, accountAmount, transaction.accountId, baseCurrencyId, null, BigDecimal.ONE);
            // When the budget and base currencies are the same, the base result is reused instead
            // of converting a second time.
            BigDecimal budgetAmount = budgetCurrencyId == null
                    ? null
                    : budgetCurrencyId.equals(baseCurrencyId)
                    ? baseAmount
                    : convertAmount(transaction.date, accountAmount, transaction.accountId, budgetCurrencyId, null, null);
            out.append(baseAmount == null ? "" : normalizeNumber(MoneyFormat.formatMoneyAmount(baseAmount))).append(";");
            out.append(budgetAmount == null ? "" : normalizeNumber(MoneyFormat.formatMoneyAmount(budgetAmount))).append(";");
        }
        out.append(buildPath("T2", transaction.budgetId)).append(";");

        out.append(transaction.memo != null ? transaction.memo : "").append(";")
                .append(buildPath("T4", transaction.scheduleId)).append(";")
                .append(buildPath("T24", transaction.parentId)).append(";") // PRJKT
                .append(buildPath("T8", transaction.createdAt)).append(";") // PRTNR
                .append(escapeCsv(transaction.classification1 != null ? transaction.classification1 : "")).append(";")
                .append(buildPath("T7", transaction.amount)).append(";")
                .append(transaction.classification2 != null ? transaction.classification2 : "").append(";")
                .append(transaction.currency != null ? transaction.currency : "").append(";")
                .append(escapeCsv(transaction.tag != null ? transaction.tag : "")).append(";")
                .append(buildPath("T1", transaction.updatedAt)).append(";")
                .append(translateStatus(transaction.color)).append(";").append(translatePriority(transaction.icon));
    }

    /**
     * Strips every space and turns commas into dots. Example: "1 234,50" becomes "1234.50". Null
     * stays null.
     */
    private String normalizeNumber(String str) {
        return str == null ? null : str.replaceAll(" ", "").replaceAll(",", ".");
    }

    /**
     * Turns a direction code into its localized label, cached under the enum's simple name so that
     * it cannot collide with table keys. Null or empty gives "".
     */
    private String translateKind(String str) {
        if (str == null || "".equals(str)) {
            return "";
        }
        String strCacheKey = TransactionDirection.class.getSimpleName() + ";" + str;
        if (labelCache.containsKey(strCacheKey)) {
            return labelCache.get(strCacheKey);
        } else {
            String str22 = getString(TransactionDirection.getLabelResForCode(str));
            labelCache.put(strCacheKey, str22);
            return str22;
        }
    }

    /**
     * Same caching pattern as translateKind, using CategoryType labels.
     */
    private String translateStatus(String str) {
        if (str == null || "".equals(str)) {
            return "";
        }
        String strCacheKey = CategoryType.class.getSimpleName() + ";" + str;
        if (labelCache.containsKey(strCacheKey)) {
            return labelCache.get(strCacheKey);
        } else {
            String str22 = getString(CategoryType.labelResFor(str));
            labelCache.put(strCacheKey, str22);
            return str22;
        }
    }

    /**
     * Same caching pattern as translateKind, using TaskStatusFilter labels.
     */
    private String translatePriority(String str) {
        if (str == null || "".equals(str)) {
            return "";
        }
        String strCacheKey = TaskStatusFilter.class.getSimpleName() + ";" + str;
        if (labelCache.containsKey(strCacheKey)) {
            return labelCache.get(strCacheKey);
        } else {
            String str22 = getString(TaskStatusFilter.labelIdFor(str));
            labelCache.put(strCacheKey, str22);
            return str22;
        }
    }

    /**
     * Keeps free text from breaking the layout. Example: a;b:"c" becomes a,b,'c', and each line
     * break becomes ",,," so a row stays on one line. The input must not be null.
     */
    private String escapeCsv(String str) {
        return str.replaceAll(";", ",").replaceAll(":", ",").replaceAll("\"", "'").replaceAll("\n", ",,,");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        getMainActivity().hapticFeedback(v);
        // Haptic feedback comes first, then one of the two buttons chooses whether the file is
        // shared after writing.
        if (v.getId() == R.id.button_export) {
            export(false);
        } else if (v.getId() == R.id.button_email) {
            exportAndShare();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the menu is locked, the existing menu is left alone. Otherwise it is cleared, so
        // this screen adds no items of its own.
        if (getMainActivity().isMenuLocked()) {
            return;
        }
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form each time the view is created. Every kind checkbox and the
        // converted-amounts box start ticked, because only the directory and date range are
        // restored from preferences.
        View view = inflater.inflate(R.layout.fragment_export_csv, container, false);
        view.findViewById(R.id.button_export).setOnClickListener(this);
        view.findViewById(R.id.button_email).setOnClickListener(this);

        // The dialog is created here and used by export; it cannot be cancelled by touching
        // outside it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        ((CheckBox) view.findViewById(R.id.transaction)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.transfer)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.exchange)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.deal)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.purchase)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.task)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.include_base_budget)).setChecked(true);

        SharedPreferences preferences = BaseActivity.getDefaultPrefs();
        // When preference B42 is off, the person filter box is hidden.
        if (!BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_filter_box).setVisibility(View.GONE);
        }
        ((FileBox) view.findViewById(R.id.directory)).setText(preferences.getString("I18", ""));
        // Without saved values, the range runs from the start of today minus one year to the end
        // of today.
        DateTimeBox fromDateBox = view.findViewById(R.id.from_date);
        fromDateBox.setTimeAndRefresh(preferences.getLong("I19",
                AppUtils.addYearsToMillis(AppUtils.startOfDay(System.currentTimeMillis()), -1)));
        DateTimeBox toDateBox = view.findViewById(R.id.to_date);
        toDateBox.setTimeAndRefresh(preferences.getLong("I20",
                AppUtils.endOfDay(System.currentTimeMillis())));

        // The date and time patterns follow the current locale. Creating them here is what makes
        // formatDate and formatTime usable during an export.
        dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getCurrentLocale());
        timeFormat = new SimpleDateFormat("HH:mm", AppUtils.getCurrentLocale());
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getAppName() {
        return getString(R.string.export_data_title);
    }

    @Override
    public int getPosition() {
        // Returns the same string resource that getAppName resolves.
        return R.string.export_data_title;
    }
}
