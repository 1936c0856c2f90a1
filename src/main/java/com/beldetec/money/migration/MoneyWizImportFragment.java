/*
 * Imports a semicolon-separated export file into the app's transactions on a background thread.
 * onCreateView builds the form and a progress dialog, and the proceed button calls isTrashLearned,
 * which reads the form on the UI thread and then parses the file line by line. Rows whose account
 * name starts with the transfer-from or transfer-to prefix are gathered in a map whose keys let
 * the two halves of one transfer meet in one TransferRow. Every other row goes straight to
 * saveTransaction. After the whole file is read, each complete pair is written, and the dialog is
 * hidden on the UI thread whatever the outcome.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class MoneyWizImportFragment extends TransactionSaver implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        View constraintLayout = inflater.inflate(R.layout.fragment_migration_moneywiz, container, false);
        constraintLayout.findViewById(R.id.button_proceed).setOnClickListener(this);
        // The dialog is kept in the progressDialog field so the worker thread can hide it later,
        // and touching outside it does not dismiss it while an import runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);
        ((TextBox)constraintLayout.findViewById(R.id.transfer_from)).setText(getString(R.string.moneywiz_transfer_from_attribute));
        ((TextBox)constraintLayout.findViewById(R.id.transfer_to)).setText(getString(R.string.moneywiz_transfer_to_attribute));
        return constraintLayout;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.button_proceed) {
            isTrashLearned();
        }
    }

    /**
     * Returns at once if the file box fails validation; otherwise it shows the dialog and starts a
     * new background thread for this click.
     */
    private void isTrashLearned() {
        FileBox edtFile = (FileBox) getView().findViewById(R.id.file_dump);
        if(!edtFile.validate()) {
            return;
        }

        final String file = edtFile.getTextValue();
        progressDialog.show();

        // Both prefixes are read here, on the UI thread, and captured as finals because the worker
        // thread must not touch the views.
        final String transferFrom = ((TextBox)getView().findViewById(R.id.transfer_from)).getTextValue();
        final String transferTo = ((TextBox)getView().findViewById(R.id.transfer_to)).getTextValue();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                BufferedReader br = null;
                try {
                    // br stays null if opening the file throws, which the finally block checks
                    // before closing.
                    br = new BufferedReader(new FileReader(file));
                    String line;
                    ArrayMap<String, TransferRow> transferRows = new ArrayMap<String, TransferRow>();

                    while ((line = br.readLine()) != null) {
                        // String.split drops trailing empty fields, so a line whose last columns
                        // are empty can end up with fewer than eleven parts and be skipped.
                        String [] buffer = line.split(";");
                        // Index 10 holds the currency, so at least eleven fields are needed;
                        // shorter lines are ignored without any message.
                        if(buffer.length > 10) {
                            // only lines with an empty first or second column are imported
                            if (buffer[0] == null || "".equals(unquote(buffer[0])) || buffer[1] == null || "".equals(unquote(buffer[1]))) {
                                // Columns used: 2 is kept as temp, 4 is the account, 5 the
                                // description, 6 the subcategory, 7 the date, 8 the time, 9 the
                                // amount and 10 the currency.
                                String temp = unquote(buffer[2]);
                                String currency = unquote(buffer[10]);
                                String subCategoryName = unquote(buffer[6]);
                                String amount = unquote(buffer[9]);
                                String accountName = unquote(buffer[4]);
                                String description = unquote(buffer[5]);
                                String date = unquote(buffer[7]);
                                String oTime = unquote(buffer[8]);
                                // A date a/b/c with time t becomes "a.b.c t". This string is also
                                // part of the transfer key, so both halves must carry the same
                                // date and time to meet.
                                date = date.replaceAll("/", ".") + " " + oTime;
                                // Every amount is put into MoneyFormat's output form before it is
                                // summed or saved.
                                BigDecimal amountAsBigDecimal = MoneyFormat.parseAmount(amount);
                                amount = MoneyFormat.formatMoneyAmount(amountAsBigDecimal);

                                // Two separate checks follow, not else-if, so a name that starts
                                // with both prefixes feeds both sides. An empty prefix matches
                                // every account name and turns every row into a transfer half.
                                if (accountName != null && (accountName.startsWith(transferFrom) || accountName.startsWith(transferTo))) {
                                    String key;
                                    TransferRow transferRow;

                                    if (accountName.startsWith(transferFrom)) {
                                        // With prefixes P and Q, a from row in account "P Cash"
                                        // with temp Bank and a to row in account "Q Bank" with
                                        // temp Cash both build the key "date;Cash;Bank" and share
                                        // one TransferRow.
                                        key = date + ";" + accountName.substring(transferFrom.length()).trim() + ";" + temp;
                                        transferRow = transferRows.get(key);
                                        if (transferRow == null) {
                                            transferRow = new TransferRow();
                                            transferRows.put(key, transferRow);
                                            transferRow.date = date;
                                            // date and accountName come from whichever half
                                            // created the row, and the other half does not
                                            // overwrite them.
                                            transferRow.accountName = accountName;
                                        }

                                        // Repeated from rows with one key overwrite account and
                                        // currency with the latest values and add up their
                                        // amounts: 10 and 5 leave the formatted 15.
                                        transferRow.fromAccount = temp;
                                        transferRow.fromCurrency = currency;
                                        if (transferRow.fromAmount == null) {
                                            transferRow.fromAmount = amount;
                                        } else {
                                            BigDecimal transferRowAmount = MoneyFormat.parseAmount(transferRow.fromAmount);
                                            transferRowAmount = transferRowAmount.add(MoneyFormat.parseAmount(amount));
                                            transferRow.fromAmount = MoneyFormat.formatMoneyAmount(transferRowAmount);
                                        }
                                    }

                                    if (accountName.startsWith(transferTo)) {
                                        key = date + ";" + temp + ";" + accountName.substring(transferTo.length()).trim();
                                        transferRow = transferRows.get(key);
                                        if (transferRow == null) {
                                            transferRow = new TransferRow();
                                            transferRows.put(key, transferRow);
                                            transferRow.date = date;
                                            transferRow.accountName = accountName;
                                        }

                                        transferRow.toAccount = temp;
                                        transferRow.toCurrency = currency;
                                        if (transferRow.toAmount == null) {
                                            transferRow.toAmount = amount;
                                        } else {
                                            BigDecimal transferRowAmount = MoneyFormat.parseAmount(transferRow.toAmount);
                                            transferRowAmount = transferRowAmount.add(MoneyFormat.parseAmount(amount));
                                            transferRow.toAmount = MoneyFormat.formatMoneyAmount(transferRowAmount);
                                        }
                                    }
                                } else {
                                    // Ordinary rows are saved while reading, so if a later line
                                    // throws, the rows already passed to saveTransaction are not
                                    // undone here.
                                    saveTransaction(amount, date, accountName, currency, temp, subCategoryName, " > ", description, null, null, null);
                                }
                            }
                        }
                    }

                    // Transfers are written only after the whole file is read, in ArrayMap index
                    // order, which does not follow file order.
                    for(int i = 0; i < transferRows.size(); i++) {
                        TransferRow transferRow = transferRows.valueAt(i);
                        // A key seen on only one side is dropped without being saved or reported.
                        if(transferRow.toAmount == null || transferRow.fromAmount == null) {
                            continue;
                        }
                        // Only toAmount is made positive; fromAmount keeps the sign it had in the
                        // file.
                        if(transferRow.toAmount.startsWith("-")) {
                            // drop the minus sign of a negative amount
                            transferRow.toAmount = transferRow.toAmount.substring(1, transferRow.toAmount.length());
                        }
                        // Equal currencies need only one amount; otherwise the from amount and
                        // currency are passed as well.
                        if(transferRow.toCurrency.equals(transferRow.fromCurrency)) {
                            addTransaction(transferRow.toAmount, transferRow.date, transferRow.accountName, transferRow.toCurrency, transferRow.toAccount, transferRow.fromAccount);
                        } else {
                            addTransactionWithSubcategory(transferRow.toAmount, transferRow.date, transferRow.accountName, transferRow.toCurrency, transferRow.toAccount, transferRow.fromAmount, transferRow.fromCurrency, transferRow.fromAccount);
                        }
                    }

                    getMainActivity().showMessage(getString(R.string.done_successfully));

                } catch (FileNotFoundException ex) {
                    if (HandyApplication.isDebugMode()) {
                        ex.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 1: " + ex.getMessage());
                } catch (IOException ex) {
                    if (HandyApplication.isDebugMode()) {
                        ex.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 2: " + ex.getMessage());
                } catch (Exception ex) {
                    if (HandyApplication.isDebugMode()) {
                        ex.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 3: " + ex.getMessage());
                } finally {
                    // The hide is posted to the UI thread, and because it sits in finally it runs
                    // after success and after every caught error.
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                        }
                    });
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

        thread.start();

    }

    /**
     * Removes every double quote in the field, not only the outer pair, so a quoted 12.50 becomes
     * 12.50; a null field throws NullPointerException.
     */
    private String unquote(String trash) {
       return trash.replaceAll("\"", "");
    }

    /**
     * Holds the two halves of one transfer as strings. The to fields come from to-prefix rows and
     * the from fields from from-prefix rows, and a pair is written only when both amounts are set.
     */
    public static class TransferRow {
        public String toAccount;
        public String fromAccount;
        public String toAmount;
        public String fromAmount;
        public String toCurrency;
        public String fromCurrency;
        public String date;
        public String accountName;
    }
}
