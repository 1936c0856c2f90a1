/*
 * Imports a comma-separated export on a background thread, showing a progress dialog until it
 * finishes. Rows whose first or second field is empty are the ones imported. Rows whose
 * description starts with one of two user-editable prefixes are treated as halves of a transfer
 * and merged into TransferEntry objects in a map. All other such rows are saved at once through
 * saveTransaction. Once the file has been read, each entry that has both halves is saved as a
 * single transfer through addTransaction or addTransactionWithSubcategory.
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

public class MoneyWiz2MigrationFragment extends TransactionSaver implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_migration_moneywiz2, parent, false);

        view.findViewById(R.id.button_proceed).setOnClickListener(this);

        // The dialog is built here and shown by isTrashLearned, so it exists before the proceed
        // button can be clicked.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        // The prefix boxes start with values from resources; rows are matched against whatever
        // text they hold at click time.
        TextBox tb = (TextBox) view.findViewById(R.id.transfer_from);
        tb.setText(getString(R.string.moneywiz_transfer_from_attribute));
        tb = (TextBox) view.findViewById(R.id.transfer_to);
        tb.setText(getString(R.string.moneywiz_transfer_to_attribute));

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.button_proceed) {
            isTrashLearned();
        }
    }

    private void isTrashLearned() {

        FileBox filePath = (FileBox) getView().findViewById(R.id.file_dump);
        if (!filePath.validate()) {
            return;
        }

        final String path = filePath.getTextValue();
        progressDialog.show();

        // Both prefixes are read on the UI thread before the worker starts, so the worker never
        // touches the views.
        String transferFrom = ((TextBox) getView().findViewById(R.id.transfer_from)).getTextValue();

                String transferTo = ((TextBox) getView().findViewById(R.id.transfer_to)).getTextValue();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                BufferedReader br = null;
                try {

                    br = new BufferedReader(new FileReader(path));

                    String line = "";

                    // both halves of a transfer are collected under a shared key: date;from account;to account
                    ArrayMap<String, TransferEntry> processedEntries = new ArrayMap<>();

                    String[] row;
                    String tempDate;
                    String amount;
                    String transactionTag;

                    while ((line = br.readLine()) != null) {

                        // Every comma outside double quotes splits a field. Quotes are removed per
                        // field afterwards by cleanField.
                        row = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

                        // No header is skipped; any line, the header included, is imported only if
                        // it has more than one field and its first or second field is empty after
                        // cleaning.
                        if (row.length > 1 && (row[0] == null || "".equals(cleanField(row[0])) || row[1] == null || "".equals(cleanField(row[1])))) {

                            // Fields up to index 11 are read, so a qualifying row with fewer than
                            // 12 fields throws and ends the import with "ERROR 3".
                            String account = cleanField(row[2]);
                            String currency = cleanField(row[11]);
                            String category = cleanField(row[6]);
                            amount = cleanField(row[10]);
                            String description = cleanField(row[4]);
                            String payee = cleanField(row[3]);
                            String notes = cleanField(row[5]);
                            // Slashes in the date field become dots, and the time field is
                            // appended after one space.
                            String date = cleanField(row[7]).replaceAll("/", ".") + " " + cleanField(row[8]);
                            String finalAmount = MoneyFormat.formatMoneyAmount(MoneyFormat.parseAmountOrZero(amount));

                            if (description != null && (description.startsWith(transferFrom) || description.startsWith(transferTo))) {

                                if (description.startsWith(transferFrom)) {

                                    tempDate = date;

                                    // A row on account Cash whose description is the from prefix
                                    // plus "Bank" gets key date;Bank;Cash. A row on Bank whose
                                    // description is the to prefix plus "Cash" builds the same
                                    // key, so the two rows merge into one entry.
                                    String keyFrom = tempDate + ";" + description.substring(transferFrom.length()).trim() + ";" + account;
                                    TransferEntry te = processedEntries.get(keyFrom);
                                    if (te == null) {
                                        te = new TransferEntry();
                                        processedEntries.put(keyFrom, te);
                                        te.date = tempDate;
                                        // Date and description come from whichever half of the
                                        // transfer is read first.
                                        te.description = description;
                                    }
                                    te.fromAccount = account;
                                    te.fromCurrency = currency;
                                    // A second row with the same key adds its amount to the stored
                                    // one instead of replacing it.
                                    if (te.fromAmount == null) {
                                        te.fromAmount = finalAmount;
                                    } else {
                                        te.fromAmount = MoneyFormat.formatMoneyAmount(MoneyFormat.parseAmountOrZero(te.fromAmount).add(MoneyFormat.parseAmountOrZero(finalAmount)));
                                    }
                                }

                                // This is a separate if rather than an else, so a description that
                                // starts with both prefixes fills both sides of the entry.
                                if (description.startsWith(transferTo)) {

                                    tempDate = date;
                                    String keyTo = tempDate + ";" + account + ";" + description.substring(transferTo.length()).trim();
                                    TransferEntry te = processedEntries.get(keyTo);
                                    if (te == null) {
                                        te = new TransferEntry();
                                        processedEntries.put(keyTo, te);
                                        te.date = tempDate;
                                        te.description = description;
                                    }
                                    te.toAccount = account;
                                    te.toCurrency = currency;
                                    if (te.toAmount == null) {
                                        te.toAmount = finalAmount;
                                    } else {
                                        te.toAmount = MoneyFormat.formatMoneyAmount(MoneyFormat.parseAmountOrZero(te.toAmount).add(MoneyFormat.parseAmountOrZero(finalAmount)));
                                    }
                                }

                            } else {
                                // Rows that are not transfers are saved right away with the tag "
                                // > ".
                                transactionTag = " > ";

                                saveTransaction(
                                        finalAmount,
                                        date,
                                        description,
                                        currency,
                                        account,
                                        category,
                                        transactionTag,
                                        notes,
                                        null,
                                        null,
                                        null
                                );
                            }
                        }
                    }

                    TransferEntry te;

                    for (int i = 0; i < processedEntries.size(); i++) {

                        te = processedEntries.valueAt(i);
                        // Entries missing either side are dropped without a message.
                        if (te.fromAccount == null || te.toAccount == null) {
                            continue;
                        }
                        // A leading minus is removed only from the destination amount, so "-50.00"
                        // becomes "50.00"; fromAmount keeps its sign.
                        if (te.toAmount.startsWith("-")) {
                            te.toAmount = te.toAmount.substring(1, te.toAmount.length());
                        }

                        // With matching currencies only the destination amount is saved. Otherwise
                        // both amounts and both currencies are passed.
                        if (te.toCurrency.equals(te.fromCurrency)) {
                            addTransaction(
                                    te.toAmount,
                                    te.date,
                                    te.description,
                                    te.toCurrency,
                                    te.toAccount,
                                    te.fromAccount
                            );
                        } else {

                            addTransactionWithSubcategory(
                                    te.toAmount,
                                    te.date,
                                    te.description,
                                    te.toCurrency,
                                    te.toAccount,
                                    te.fromAmount,
                                    te.fromCurrency,
                                    te.fromAccount
                            );
                        }
                    }

                    getMainActivity().showMessage(getString(R.string.done_successfully));

                } catch (FileNotFoundException e) {
                    // Stack traces are printed only on an emulator; the user always gets the
                    // numbered error message.
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 1: " + e.getMessage());

                } catch (IOException ex) {
                    if (HandyApplication.isEmulator()) {
                        ex.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 2: " + ex.getMessage());

                } catch (Exception ex) {
                    if (HandyApplication.isEmulator()) {
                        ex.printStackTrace();
                    }
                    getMainActivity().showMessage("ERROR 3: " + ex.getMessage());

                } finally {
                    // The dialog is hidden through the UI thread on both success and failure,
                    // before the reader is closed.
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                        }
                    });


                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Removes double quotes and turns single quotes into spaces, so "\"it's\"" becomes "it s". A
     * null value would throw.
     */
    private String cleanField(String value) {
        return value.replaceAll("\"", "").replaceAll("'", " ");
    }

    /**
     * Fields prefixed "from" are set by rows matching the from prefix, and fields prefixed "to" by
     * rows matching the to prefix. The amounts are formatted strings that are summed when halves
     * repeat.
     */
    public static class TransferEntry {
        public String fromAmount;
        public String fromAccount;
        public String date;
        public String description;

        public String toAccount;
        public String toAmount;
        public String fromCurrency;
        public String toCurrency;
    }
}
