/*
 * Imports semicolon-separated transaction rows from a chosen file into the current account. The
 * proceed button runs isTrashLearned. That method validates the file box, shows the progress
 * dialog, and reads the file on a background thread, saving rows through the saveTransaction and
 * addTransaction methods of TransactionSaver. The first row after each header line may also
 * produce an initial-balance entry. Rows whose category starts with one of the two transfer
 * prefixes from the text boxes are handled as transfers. Every outcome ends with a message through
 * the main activity, and the dialog is hidden on the UI thread.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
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

public class MigrationFragment extends TransactionSaver implements View.OnClickListener
{
    /**
     * Header lines are matched by prefix and never saved. Each one makes the next data row the one
     * checked for an opening balance.
     */
    private final String expectedHeader = "Account;Date;Amount;Balance;Payee;Category;Classification 1;Classification 2";

    private void isTrashLearned()
    {
        final FileBox file = (FileBox) getView().findViewById(R.id.file_dump);

        if (file.validate()) {
            final String importedFile = file.getTextValue();
            progressDialog.show();

            // Both prefixes are read on the UI thread before the worker starts; the worker sees
            // only these final copies.
            final String transferFrom = ((TextBox) getView().findViewById(R.id.transfer_from)).getTextValue();
            final String transferTo = ((TextBox) getView().findViewById(R.id.transfer_to)).getTextValue();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    BufferedReader br = null;

                    try {
                        boolean reconcile = false;

                        // Every row of the file goes under this one account key, which is read
                        // once before the loop.
                        String accountId = BaseFragment.getAccountKey(getMainActivity());

                        br = new BufferedReader(new FileReader(importedFile));

                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.startsWith(expectedHeader)) {
                                reconcile = true;
                                continue;
                            }

                            // Trailing empty fields are kept by split. A row with too few
                            // fields throws and ends the import through the last catch, leaving
                            // the rows before it already saved.
                            String[] columns = line.split(";", -1);

                            if (reconcile) {
                                BigDecimal amount = MoneyFormat.parseAmountOrZero(columns[2]);
                                BigDecimal balance = MoneyFormat.parseAmountOrZero(columns[3]);

                                // The balance after the row minus the row's amount gives the
                                // balance before it. For example, amount -20.00 with balance 80.00
                                // gives 100.00, which is saved as an Initial balance entry with
                                // that row's date and account. compareTo ignores scale, so 0.00
                                // counts as zero and saves nothing. The row itself is still
                                // handled below.
                                BigDecimal initialBalanceDiff = balance.subtract(amount);
                                if (BigDecimal.ZERO.compareTo(initialBalanceDiff) != 0) {
                                    saveTransaction(MoneyFormat.formatMoneyAmount(initialBalanceDiff), columns[1], "Initial balance", accountId, columns[0], getString(R.string.default_category_others), null, null, null, null, null);
                                }

                                // Only the first row after each header gets this check.
                                reconcile = false;
                            }

                            // check for money transfer
                            String category = columns[5];
                            // The from prefix is tested first, so a category that matches both
                            // prefixes becomes a transfer. A row matching only the to prefix is
                            // skipped, so only the sending side creates a record. An empty from
                            // box matches every category, which turns every row into a transfer.
                            if (category != null && (category.startsWith(transferFrom) || category.startsWith(transferTo))) {
                                if (category.startsWith(transferFrom)) {
                                    // The destination account name starts one character past the
                                    // prefix. With prefix "T", category "T: Savings" gives
                                    // "Savings". Math.min keeps a category equal to the bare
                                    // prefix from throwing, and that case gives an empty name.
                                    String accountDest = category.substring(Math.min(transferFrom.length() + 1, category.length())).trim();
                                    addTransaction(columns[2], columns[1], columns[9], accountId, accountDest, columns[0]);
                                }

                                continue;
                            }

                            // Ordinary rows pass the amount, date, column 9, account, category,
                            // payee and the first classification, with ":" arguments in fixed
                            // positions between them.
                            saveTransaction(columns[2], columns[1], columns[9], accountId, columns[0], category, ":", columns[4], ":", columns[6], ":");
                        }

                        // Reached only when every line was read and handled without an exception.
                        getMainActivity().showMessage(getString(R.string.done_successfully));
                    }
                    catch (FileNotFoundException ex) {
                        if (HandyApplication.isEmulator()) {
                            ex.printStackTrace();
                        }

                        // Each catch adds its own numbered prefix, so the shown message tells
                        // which kind of failure ended the import.
                        getMainActivity().showMessage("ERROR 1: " + ex.getMessage());
                    }
                    catch (IOException ex) {
                        if (HandyApplication.isEmulator()) {
                            ex.printStackTrace();
                        }

                        getMainActivity().showMessage("ERROR 2: " + ex.getMessage());
                    }
                    catch (Exception ex) {
                        if (HandyApplication.isEmulator()) {
                            ex.printStackTrace();
                        }

                        getMainActivity().showMessage("ERROR 3: " + ex.getMessage());
                    }
                    finally {
                        // Dialog calls belong on the UI thread, so the hide is posted there.
                        // Because it sits in finally, it runs on success and after every caught
                        // failure.
                        getMainActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.hide();
                            }
                        });

                        if (br != null) {
                            try {
                                br.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_proceed) {
            isTrashLearned();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_migration_budget_blitz, container, false);
        view.findViewById(R.id.button_proceed).setOnClickListener(this);

        // A new dialog is built each time the view is created, and the worker reaches it through
        // this field.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        ((TextBox) view.findViewById(R.id.transfer_from)).setText(getString(R.string.an_money_transfer_from_attribute));
        ((TextBox) view.findViewById(R.id.transfer_to)).setText(getString(R.string.an_money_transfer_to_attribute));

        return view;
    }
}
