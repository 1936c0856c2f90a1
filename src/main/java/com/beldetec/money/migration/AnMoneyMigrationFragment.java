/*
 * Imports a semicolon-separated export into the app's database on a worker thread, started by the
 * proceed button. importFile reads the chosen path and the two transfer prefixes from the form,
 * shows a progress dialog, then walks the file row by row. Ordinary rows go to saveTransaction and
 * same-currency transfers go to addTransaction. Cross-currency transfer rows are merged into
 * AggregatedEntry objects keyed by date, currencies and accounts, and are written with
 * addTransactionWithSubcategory only after the whole file has been read. A result message is then
 * posted and the dialog is hidden; every database write comes from the inherited TransactionSaver
 * methods.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.file.FileBox;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Registered as its own click listener in onCreateView; the save helpers it calls come from
 * TransactionSaver.
 */
public class AnMoneyMigrationFragment extends TransactionSaver implements View.OnClickListener {

    /**
     * Compared with startsWith, so a header line with extra trailing columns still matches. Each
     * matching line is skipped and arms the initial-balance step for the next data row, so a file
     * with several header lines gets one initial balance after each of them.
     */
    private final String expectedHeader = "Account;Date;Amount;Balance;Payee;Category;Classification 1;Classification 2";

    private void importFile() {
        FileBox fileBox = (FileBox) getView().findViewById(R.id.file_dump);
        // When validate returns false, nothing is shown and no thread is started.
        if (fileBox.validate()) {
            final String fileName = fileBox.getTextValue();
            // The dialog is shown here on the UI thread and hidden only from the worker's finally
            // block, which runs on every path out of the thread's try.
            progressDialog.show();
            // Both prefixes are read from the views before the thread starts, so the worker uses
            // only these final copies and never touches the form.
            final String transferFrom = ((TextBox) (getView().findViewById(R.id.transfer_from))).getTextValue();
            final String transferTo = ((TextBox) (getView().findViewById(R.id.transfer_to))).getTextValue();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = null;
                    try {
                        // Base currency and the other currencies are fetched once per import and
                        // reused for every row's currency guess.
                        String baseCurrency = BaseFragment.getBaseCurrencyCode(getMainActivity());
                        android.support.v4.util.LongSparseArray<String> otherCurrencies = BaseFragment.getOtherCurrencies(baseCurrency, false);
                        String line;
                        String[] tokens;
                        reader = new BufferedReader(new FileReader(fileName));
                        // Becomes true on a header line and is cleared after the one data row that
                        // follows it.
                        boolean firstRow = false;
                        // Collects cross-currency transfer rows until the end of the file; the two
                        // rows of one transfer, read from two different accounts, build the same
                        // key and so share one entry.
                        ArrayMap<String, AggregatedEntry> aggregatedTransfers = new ArrayMap<>();
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith(expectedHeader)) {
                                firstRow = true;
                                continue;
                            }
                            // Every data row needs at least ten fields, since tokens[9] is read as
                            // the note. Trailing empty fields are kept by the split limit, so a
                            // row ending in empty columns still yields them. Rows before any
                            // header line are imported too, just without an initial balance.
                            tokens = line.split(";", -1);
                            String account = tokens[0];
                            String currency = baseCurrency;
                            // The first value of otherCurrencies that occurs anywhere in the
                            // account name wins; otherwise the base currency stays. For example,
                            // an account named "Wallet EUR" takes EUR when EUR is among the other
                            // currencies.
                            for (int i = 0; i < otherCurrencies.size(); i++) {
                                if (account.contains(otherCurrencies.valueAt(i))) {
                                    currency = otherCurrencies.valueAt(i);
                                    break;
                                }
                            }
                            if (firstRow) {
                                BigDecimal amount = MoneyFormat.parseAmountOrZero(tokens[2]);
                                BigDecimal balance = MoneyFormat.parseAmountOrZero(tokens[3]);
                                // The balance column is taken as the balance after this row, so
                                // the opening balance is balance minus amount. For example, amount
                                // -20 with balance 80 gives an opening balance of 100.
                                BigDecimal delta = balance.subtract(amount);
                                // A zero opening balance is not written, but firstRow is still
                                // cleared below.
                                if (BigDecimal.ZERO.compareTo(delta) != 0) {
                                    // Saved under the row's own date and the others category, with
                                    // no contact or merchant, before the row itself is saved.
                                    saveTransaction(
                                            MoneyFormat.formatMoneyAmount(delta),
                                            tokens[1],
                                            "Initial balance",
                                            currency,
                                            account,
                                            getString(R.string.default_category_others),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
                                }
                                firstRow = false;
                            }
                            String cat = tokens[5];
                            // Columns used are 1 date, 2 signed amount, 4 contact, 5 category, 6
                            // merchant and 9 note. Category, contact and merchant are split at the
                            // first colon into parent and child, so Food:Lunch is filed as Lunch
                            // under Food.
                            if (cat == null || !(cat.startsWith(transferFrom) || cat.startsWith(transferTo))) {
                                // usual transaction
                                saveTransaction(
                                        tokens[2],
                                        tokens[1],
                                        tokens[9],
                                        currency,
                                        account,
                                        cat,
                                        ":",
                                        tokens[4],
                                        ":",
                                        tokens[6],
                                        ":"
                                );
                            } else {
                                // transfer between accounts
                                if (cat.startsWith(transferFrom)) {
                                    // The text after the prefix, trimmed, names the other account,
                                    // and its currency is guessed the same way as the row's own
                                    // account.
                                    String otherAccount = cat.substring(transferFrom.length()).trim();
                                    String toCurrency = baseCurrency;
                                    for (int i = 0; i < otherCurrencies.size(); i++) {
                                        if (otherAccount.contains(otherCurrencies.valueAt(i))) {
                                            toCurrency = otherCurrencies.valueAt(i);
                                            break;
                                        }
                                    }
                                    // With matching currencies, one transfer record is written at
                                    // once, with the named account passed before this row's
                                    // account.
                                    if (currency.equals(toCurrency)) {
                                        // internal transfer
                                        addTransaction(tokens[2], tokens[1], tokens[9], currency, otherAccount, account);
                                    } else {
                                        String exchange = tokens[1] + ";" + currency + ";" +
                                                toCurrency + ";" + otherAccount + ";" + account;
                                        // The first row for a key fixes the entry's date and note;
                                        // later rows with the same key only add to the amount.
                                        AggregatedEntry ca = aggregatedTransfers.get(exchange);
                                        if (ca == null) {
                                            ca = new AggregatedEntry();
                                            aggregatedTransfers.put(exchange, ca);
                                            ca.date = tokens[1];
                                            ca.note = tokens[9];
                                        }
                                        // The out side holds this row's account, and its currency
                                        // is stored in outCategory.
                                        ca.outAccount = account;
                                        ca.outCategory = currency;
                                        // Rows that share a key are summed: out amounts -10 and -5
                                        // give -15.
                                        if (ca.outAmount == null) {
                                            ca.outAmount = tokens[2];
                                        } else {
                                            BigDecimal aggregatedAmount = MoneyFormat.parseAmountOrZero(ca.outAmount);
                                            ca.outAmount = MoneyFormat.formatMoneyAmount(aggregatedAmount.add(MoneyFormat.parseAmountOrZero(tokens[2])));
                                        }
                                    }
                                }
                                // Not an else-if, so a category that starts with both prefixes is
                                // handled by both branches.
                                if (cat.startsWith(transferTo)) {
                                    String otherAccount = cat.substring(transferTo.length()).trim();
                                    String fromCurrency = baseCurrency;
                                    for (int i = 0; i < otherCurrencies.size(); i++) {
                                        if (otherAccount.contains(otherCurrencies.valueAt(i))) {
                                            fromCurrency = otherCurrencies.valueAt(i);
                                            break;
                                        }
                                    }
                                    // internal transfers are saved by the transfer-from branch only
                                    if (!currency.equals(fromCurrency)) {
                                        // Trace: a transfer-from row on account A in currency X
                                        // naming B in Y builds date;X;Y;B;A. The transfer-to row
                                        // on B in Y naming A gets fromCurrency X and builds the
                                        // same date;X;Y;B;A.
                                        String exchange = tokens[1] + ";" + fromCurrency + ";" +
                                                currency + ";" + account + ";" + otherAccount;
                                        AggregatedEntry ca = aggregatedTransfers.get(exchange);
                                        if (ca == null) {
                                            ca = new AggregatedEntry();
                                            aggregatedTransfers.put(exchange, ca);
                                            ca.date = tokens[1];
                                            ca.note = tokens[9];
                                        }
                                        // The in side mirrors the out side: the account, its
                                        // currency in inCategory, and a running sum of amounts.
                                        ca.inAccount = account;
                                        ca.inCategory = currency;
                                        if (ca.inAmount == null) {
                                            ca.inAmount = tokens[2];
                                        } else {
                                            BigDecimal aggregatedAmount = MoneyFormat.parseAmountOrZero(ca.inAmount);
                                            ca.inAmount = MoneyFormat.formatMoneyAmount(aggregatedAmount.add(MoneyFormat.parseAmountOrZero(tokens[2])));
                                        }
                                    }
                                }
                            }
                        }

                        // Every entry needs both sides. An entry seen only from the transfer-from
                        // side has a null inAmount and is skipped, so the remaining entries are
                        // still saved. The in side supplies amount, currency and account. The
                        // out side's amount, currency and account land in the L19, L1 and C80
                        // slots.
                        for (int i = 0; i < aggregatedTransfers.size(); i++) {
                            // Entries are written in map order, each as one record holding both
                            // sides.
                            AggregatedEntry ca = aggregatedTransfers.valueAt(i);
                            if (ca.inAmount == null) {
                                continue;
                            }
                            // Only a leading minus is removed, so an in amount of -250 is saved as
                            // 250; the out amount keeps its sign.
                            if (ca.inAmount.startsWith("-")) {
                                ca.inAmount = ca.inAmount.substring(1, ca.inAmount.length());
                            }
                            addTransactionWithSubcategory(ca.inAmount, ca.date, ca.note, ca.inCategory, ca.inAccount, ca.outAmount, ca.outCategory, ca.outAccount);
                        }
                        // Reached only after the whole file has been read and every merged entry
                        // written; the success text goes through postError like the failures.
                        getMainActivity().postError(getString(R.string.done_successfully));
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException must stay ahead of IOException, its superclass, or
                        // the compiler rejects the later catch. The numbered prefixes tell the
                        // three cases apart, and stack traces print only on an emulator.
                        if (HandyApplication.isEmulator()) {
                            e.printStackTrace();
                        }
                        getMainActivity().postError("ERROR 1: " + e.getMessage());
                    } catch (IOException e) {
                        if (HandyApplication.isEmulator()) {
                            e.printStackTrace();
                        }
                        getMainActivity().postError("ERROR 2: " + e.getMessage());
                    } catch (Exception e) {
                        if (HandyApplication.isEmulator()) {
                            e.printStackTrace();
                        }
                        // Catches anything else, such as a row with fewer than ten fields. Rows
                        // already saved stay saved, but the merged cross-currency entries are
                        // written only after the loop, so none of them are written.
                        getMainActivity().postError("ERROR 3: " + e.getMessage());
                    } finally {
                        // Posted through runOnUiThread because this finally block runs on the
                        // worker thread.
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                            }
                        });
                        // reader is null when the FileReader constructor itself threw.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the proceed button is handled; other ids do nothing.
        switch (v.getId()) {
            case R.id.button_proceed: {
                importFile();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_migration_anmoney, container, false);
        view.findViewById(R.id.button_proceed).setOnClickListener(this);
        // A new dialog is created each time the view is built, before the button can be clicked,
        // so importFile always finds one to show.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        // Touches outside the dialog do not dismiss it while an import runs.
        progressDialog.setCanceledOnTouchOutside(false);
        ((TextBox) (view.findViewById(R.id.transfer_from))).setText(getString(R.string.an_money_transfer_from_attribute));
        ((TextBox) (view.findViewById(R.id.transfer_to))).setText(getString(R.string.an_money_transfer_to_attribute));
        // Both prefix boxes now hold default wording from string resources, which the user can
        // overwrite before pressing proceed.
        return view;
    }

    /**
     * Holds both sides of one cross-currency transfer while the file is read. The in and out
     * halves come from rows on different accounts, and inCategory and outCategory carry currency
     * codes, not categories.
     */
    public static class AggregatedEntry {
        public String inAccount;
        public String outAccount;
        public String inAmount;
        public String outAmount;
        public String inCategory;
        public String outCategory;
        public String date;
        public String note;
    }

}
