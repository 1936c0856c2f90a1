/*
 * Imports a comma-separated dump file as transactions, off the UI thread. Tapping the proceed
 * button validates the chosen path, shows the progress dialog built in onCreateView, then reads
 * the file line by line on a worker thread. Each data row is reshaped into an amount, a date
 * string, categories and accounts, and handed to the inherited save methods. Those later call back
 * into parseDateToMillis with the "yyyyMMdd HHmm" string built here. Success or an error message
 * is shown at the end, and the dialog is always hidden.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.file.FileBox;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AndroMoneyMigrationFragment extends TransactionSaver implements View.OnClickListener {

    /**
     * Must stay in step with the date string built per row: the row's date field, a space, then a
     * four-digit id read as hours and minutes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmm", AppUtils.getCurrentLocale());

    private void isTrashLearned() {
        FileBox fileBox = (FileBox) getView().findViewById(R.id.file_dump);

        if (fileBox.validate()) {
            final String filePath = fileBox.getTextValue();

            progressDialog.show();

            // File reading and saving run on this thread so the UI stays responsive while the
            // dialog is up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader br = null;

                    try {
                        br = new BufferedReader(new FileReader(filePath));

                        String sCurrentLine;

                        while ((sCurrentLine = br.readLine()) != null) {
                            // Every comma outside double quotes splits a field; stripQuotes removes the quotes.
                            String[] fieldArr = sCurrentLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

                            // Keeps only rows with more than three fields whose first field is all
                            // digits, which skips header and text lines.
                            if (fieldArr.length > 3 && TextUtils.isDigitsOnly(stripQuotes(fieldArr[0]))) {
                                String amountStr = stripQuotes(fieldArr[2]);

                                // A missing amount or the literal "0" skips the row; a value like
                                // "0.00" is not caught here.
                                if (amountStr == null || "".equals(amountStr) || "0".equals(amountStr))
                                    continue;

                                String id = stripQuotes(fieldArr[13]);

                                // An empty or "0" id falls back to "0001" so the HHmm part still
                                // parses.
                                if (id == null || "".equals(id) || "0".equals(id))
                                    id = "0001";

                                // Pad to four digits to match the HHmm part of the date format
                                while (id.length() < 4) {
                                    id = '0' + id;
                                }

                                String accountName = stripQuotes(fieldArr[1]);

                                String fromAccount = stripQuotes(fieldArr[3]);
                                String toAccount = stripQuotes(fieldArr[4]);

                                // Example: date field "20150301" and id "7", padded to "0007",
                                // give "20150301 0007", which parses as 00:07 on that day.
                                String date = stripQuotes(fieldArr[5]) + " " + id;

                                String expenseCategory = stripQuotes(fieldArr[6]);
                                String incomeCategory = stripQuotes(fieldArr[7]);

                                String category = stripQuotes(fieldArr[8]);
                                String note = stripQuotes(fieldArr[10]);
                                String payee = stripQuotes(fieldArr[11]);

                                String amount = MoneyFormat.formatMoneyAmount(MoneyFormat.parseAmountOrZero(amountStr));

                                String fullAccount;

                                // Example: from "Cash" and to "Bank" give "Cash >>> Bank"; if only
                                // one side is set, that side is used alone.
                                if (!TextUtils.isEmpty(fromAccount) && !TextUtils.isEmpty(toAccount))
                                    fullAccount = fromAccount + " >>> " + toAccount;
                                else if (TextUtils.isEmpty(toAccount))
                                    fullAccount = fromAccount;
                                else
                                    fullAccount = toAccount;

                                // A row with both an expense and an income category goes to
                                // addTransactionWithNote instead of a single signed save.
                                if (!TextUtils.isEmpty(expenseCategory) && !TextUtils.isEmpty(incomeCategory)) {
                                    addTransactionWithNote(amount, date, category, accountName, expenseCategory, incomeCategory, note);
                                } else {
                                    // With an expense category the amount is negated, e.g. "12.50"
                                    // becomes "-12.50", and filed under that category; otherwise
                                    // it stays positive under the income category.
                                    saveTransaction(TextUtils.isEmpty(expenseCategory) ? amount : ("-" + amount), date, category,
                                            accountName, TextUtils.isEmpty(expenseCategory) ? incomeCategory : expenseCategory, fullAccount, " >>> ", payee, null, note, null);
                                }
                            }
                        }

                        getMainActivity().showMessage(getString(R.string.done_successfully));
                    } catch (FileNotFoundException e) {
                        if (HandyApplication.isEmulator())
                            e.printStackTrace();

                        getMainActivity().showMessage("ERROR 1: " + e.getMessage());
                    } catch (IOException e) {
                        if (HandyApplication.isEmulator())
                            e.printStackTrace();

                        getMainActivity().showMessage("ERROR 2: " + e.getMessage());
                    } catch (Exception e) {
                        if (HandyApplication.isEmulator())
                            e.printStackTrace();

                        getMainActivity().showMessage("ERROR 3: " + e.getMessage());
                    } finally {
                        // The finally block runs on the worker thread, so hiding the dialog is
                        // posted to the UI thread.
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
            }).start();
        }
    }

    /**
     * Removes double quotes and turns each single quote into a space, e.g. "O'Neil" becomes O
     * Neil.
     */
    private String stripQuotes(String s) {
        return s.replaceAll("\"", "").replaceAll("'", " ");
    }

    @Override
    protected long parseDateToMillis(String date) {
        try {
            // The date string comes from the row reader above; 8 milliseconds are added to every
            // parsed time.
            return dateFormat.parse(date).getTime() + 8L;
        } catch (ParseException e) {
            postError("PARSE ERROR: " + e.getMessage());

            // On an unparsable date the error is reported and the row is stamped with the current
            // time instead of being dropped.
            return System.currentTimeMillis();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_proceed)
            isTrashLearned();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_migration_andro_money, container, false);

        view.findViewById(R.id.button_proceed).setOnClickListener(this);

        // progressDialog is an inherited field; it is set here, so the import assumes this view
        // was created before the button is clicked.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }
}
