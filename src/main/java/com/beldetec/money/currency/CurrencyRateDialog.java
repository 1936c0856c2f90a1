/*
 * Shows a dialog to add or edit one "T5" rate row for a currency. newInstance packs the currency
 * id, rate id and literal code into arguments and links the host list. buildDialog fills the view
 * through setupView and wires the buttons. Save calls saveRate, which writes inside a transaction
 * and then asks the host to reload its rates.
 */
package com.beldetec.money.currency;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.DateTimeBox;

public class CurrencyRateDialog extends BaseDialogFragment {

    /**
     * Set by setupView and read by saveRate, so saving depends on the dialog having been built.
     */
    private View dialogView;
    /**
     * Set directly by newInstance; when the fragment is recreated without it, buildDialog restores
     * it from the target fragment.
     */
    private CurrencyRateListFragment host;

    /**
     * A rateId of 0 means a new rate is added rather than an existing row edited.
     */
    public static CurrencyRateDialog newInstance(CurrencyRateListFragment host, long currencyId, String literalCode, long rateId) {
        CurrencyRateDialog f = new CurrencyRateDialog();

        Bundle args = new Bundle();
        args.putLong("CI", currencyId);
        args.putLong("RI", rateId);
        args.putString("CN", literalCode);
        f.setArguments(args);

        f.host = host;
        f.setTargetFragment(host, 0);

        return f;
    }

    private void setupView(LayoutInflater inflater, View layout) {
        dialogView = layout;

        // A missing "RI" argument reads as 0 and is treated as a new rate.
        Long rateId = getArguments().getLong("RI");

        // A new rate starts at the current time with rate "1".
        if (rateId == 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.date)).setTimeAndRefresh(System.currentTimeMillis());
            ((CalculatorBox) dialogView.findViewById(R.id.rate)).setTextSilently("1");
        } else {
            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            String sql = "SELECT * FROM T5 WHERE id == '" + rateId + "' ";
            Cursor c = db.rawQuery(sql, new String[0]);

            if (c != null) {
                if (c.getCount() > 0) {
                    // Only the first returned row is read; the loop breaks after it.
                    while (c.moveToNext()) {
                        int dateColumn = c.getColumnIndex("C25");
                        long date = c.getLong(dateColumn);
                        int rateColumn = c.getColumnIndex("C4");
                        String rate = c.getString(rateColumn);

                        ((DateTimeBox) dialogView.findViewById(R.id.date)).setTimeAndRefresh(date);
                        ((CalculatorBox) dialogView.findViewById(R.id.rate)).setTextSilently(rate);
                        break;
                    }
                }

                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    }

    /**
     * A new rate (rateId 0) is inserted with "C46" linking it to the currency. An existing one
     * updates only date and rate, so it keeps its currency link.
     */
    private void saveRate() {
        final long currencyId = getArguments().getLong("CI");
        final long rateId = getArguments().getLong("RI");

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("C25", ((DateTimeBox) dialogView.findViewById(R.id.date)).getTime());
            values.put("C4", ((CalculatorBox) dialogView.findViewById(R.id.rate)).getDigitalValue());

            if (rateId == 0) {
                values.put("C46", currencyId);

                db.insert("T5", null, values);
            } else {
                String[] params = new String[1];
                params[0] = String.valueOf(rateId);

                db.update("T5", values, " id = ? ", params);
            }

            db.setTransactionSuccessful();

            // Records the time of this save in the "S88" preference.
            BaseActivity.getDefaultPrefs().edit().putLong("S88", System.currentTimeMillis()).apply();


            DashboardFragment.refreshTasks = true;
        } catch (Exception e) {
            host.showError("ERROR: " + e.getMessage());
            // The exception is rethrown after the error is shown. endTransaction then rolls back
            // and reloadRates is not reached.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }

        // Reached only after the commit succeeds, so the host reloads committed rows.
        host.reloadRates();
    }

    /**
     * A null host is recovered from the target fragment before any button can use it.
     */
    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        if (host == null) {
            host = (CurrencyRateListFragment) getTargetFragment();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_currency_rate, null);
        setupView(inflater, layout);

        // The dialog title is the literal code passed as "CN".
        final android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity()) //
                .setTitle(getArguments().getString("CN")) //
                .setView(dialogView) //
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v7.app.AlertDialog dlg2 = (android.support.v7.app.AlertDialog) dialog;
                        Button button = dlg2.getButton(DialogInterface.BUTTON_NEGATIVE);

                        // Haptic feedback is tied to the pressed button before the dialog is
                        // dismissed.
                        host.getMainActivity().hapticFeedback(button);

                        dialog.dismiss();
                    }
                }) //
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v7.app.AlertDialog dlg2 = (android.support.v7.app.AlertDialog) dialog;
                        Button button = dlg2.getButton(DialogInterface.BUTTON_POSITIVE);

                        host.getMainActivity().hapticFeedback(button);

                        // The AlertDialog dismisses itself after the positive button's handler
                        // returns.
                        saveRate();
                    }

                }) //
                .create();

        setupDialog(dlg);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creating the dialog is delegated entirely to buildDialog.
        return buildDialog(savedInstanceState);
    }
}
