/*
 * Lets the user record a balance correction: the dialog shows the current balance of the chosen
 * account and currency, takes the balance the user says is right, and on save writes one
 * correction row holding the difference into table T14. initViews fills the account, currency and
 * category pickers from the preferences K33 to K38 and hooks listeners that refresh the shown
 * balance. saveAdjustment writes those same keys back, so the next dialog opens with the last
 * choice. The dialog needs a host card, set only through newInstance, whose own host supplies the
 * main activity, error display and the change notice sent after a save.
 */
package com.beldetec.money.dashboard;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.cards.BalanceCard;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SelectBox;

import java.math.BigDecimal;
import java.util.Map;

public class BalanceAdjustmentDialog extends BaseDialogFragment {

    protected View dialogView;
    /**
     * Card the dialog was opened from. It is set only by newInstance and is not kept in the
     * arguments Bundle, so a fragment recreated by the system has it null and createDialog returns
     * null.
     */
    protected BalanceCard host;

    public static BalanceAdjustmentDialog newInstance(BalanceCard host) {
        BalanceAdjustmentDialog fragment = new BalanceAdjustmentDialog();
        fragment.setArguments(new Bundle());
        fragment.host = host;
        return fragment;
    }

    // Shows the current balance of the chosen account in the chosen currency
    private void refreshExtraText(SelectBox currency, SelectBox account) {
        // getBalance is called with the current time and the two pickers' ids. The formatted
        // result is shown as extra text on the currency picker, not on the account picker.
        BigDecimal prevAmount = DocumentFormFragment.getBalance(System.currentTimeMillis(), currency.getEntityId(), account.getEntityId());
        String extraText = MoneyFormat.formatMoneyAmount(prevAmount);
        currency.setExtraTextAndRedraw(extraText);
    }

    private void initViews(View v) {
        dialogView = v;
        // The preferences hold the last saved currency, account and category as id/name pairs
        // under K33 to K38, written by saveAdjustment. An absent key yields null, which passes the
        // casts below.
        Map<String, ?> appPrefs = host.host.getMainActivity().getAllAppPrefs();

        final SelectBox account = (SelectBox) dialogView.findViewById(R.id.account);
        final SelectBox currency = (SelectBox) dialogView.findViewById(R.id.currency);
        SelectBox category = (SelectBox) dialogView.findViewById(R.id.category);

        currency.restoreEntity((Long) appPrefs.get("K33"), (String) appPrefs.get("K34"));
        account.restoreEntity((Long) appPrefs.get("K35"), (String) appPrefs.get("K36"));
        category.restoreEntity((Long) appPrefs.get("K37"), (String) appPrefs.get("K38"));

        // Currency changes arrive through the chosen-entity callback while account changes arrive
        // through text changes. Both recompute the shown balance from the two pickers' current
        // ids.
        currency.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox e, long id, Long groupId, String value, String groupName) {
                refreshExtraText(currency, account);
            }
        });
        account.setTextChangeListener(new SelectBox.TextChangeListener() {
            @Override
            public void onTextChange(SelectBox e, String s) {
                refreshExtraText(currency, account);
            }
        });

        // The first balance is shown only when both restored entities are valid, so with nothing
        // saved no balance appears until the user picks both.
        if (currency.hasValidEntity() && account.hasValidEntity()) {
            refreshExtraText(currency, account);
        }
    }

    public void giveHapticFeedback(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // Without a host the dialog cannot reach the activity or its preferences, so no dialog is
        // built.
        if (host == null) return null;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_balance_adjustment, null);
        initViews(view);
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.balance_adjustment))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) dialog;
                        giveHapticFeedback(d.getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    // The record is written first and only then is the host's host told the card
                    // changed. The AlertDialog closes itself after a button click, so no explicit
                    // dismiss is needed here.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) dialog;
                        giveHapticFeedback(d.getButton(DialogInterface.BUTTON_POSITIVE));
                        saveAdjustment();
                        host.host.markChanged(host);
                    }
                })
                .create();
        setupDialog(dialog);
        return dialog;
    }

    protected void saveAdjustment() {
        CalculatorBox calculatorBoxAmount = (CalculatorBox) dialogView.findViewById(R.id.amount);
        final SelectBox selectBoxCurrency = (SelectBox) dialogView.findViewById(R.id.currency);
        final SelectBox selectBoxAccount = (SelectBox) dialogView.findViewById(R.id.account);
        final SelectBox selectBoxCategory = (SelectBox) dialogView.findViewById(R.id.category);
        // The amount is parsed before the check. The check requires non-empty amount text and
        // valid entities in all three pickers; otherwise nothing is saved or remembered.
        BigDecimal newAmount = MoneyFormat.parseAmountOrZero(calculatorBoxAmount.getDigitalValue());
        long insertId;
        if (selectBoxCurrency.hasValidEntity() && selectBoxAccount.hasValidEntity() && selectBoxCategory.hasValidEntity() && calculatorBoxAmount.getText().toString().length() > 0) {
            // The balance is re-read at save time so it matches the current pickers. Example: a
            // current balance of 120.00 and an entered 100.00 give 120.00 − 100.00 = 20.00,
            // negated to −20.00, while an entered 150.00 gives +30.00.
            BigDecimal prevAmount = DocumentFormFragment.getBalance(System.currentTimeMillis(), selectBoxCurrency.getEntityId(), selectBoxAccount.getEntityId());
            // The correction record carries the difference between the entered and the current balance
            BigDecimal adjustLocalAmount = prevAmount.subtract(newAmount).negate();
            // The choice is remembered before the insert, so it persists even if the insert then
            // fails.
            host.host.getMainActivity().getAppPrefs().edit()
                    .putLong("K35", selectBoxAccount.getEntityId())
                    .putString("K36", selectBoxAccount.getEntityName())
                    .putLong("K33", selectBoxCurrency.getEntityId())
                    .putString("K34", selectBoxCurrency.getEntityName())
                    .putLong("K37", selectBoxCategory.getEntityId())
                    .putString("K38", selectBoxCategory.getEntityName())
                    .apply();

            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            // setTransactionSuccessful is reached only if insert returns without throwing, and
            // endTransaction in finally then commits or rolls back.
            db.beginTransaction();
            try {
                ContentValues val = new ContentValues();
                // C96 and C25 both get the current time in milliseconds and L22 is set to 0. C74
                // marks the row as a correction, and L10 stores the signed difference as formatted
                // text.
                val.put("C96", System.currentTimeMillis());
                val.put("L22", 0);
                val.put("C25", System.currentTimeMillis());
                val.put("C46", selectBoxCurrency.getEntityId());
                val.put("C75", selectBoxAccount.getEntityId());
                val.put("C26", selectBoxCategory.getEntityId());
                val.put("C74", TransactionDirection.CORRECTION.getCode());
                val.put("L10", MoneyFormat.formatMoneyAmount(adjustLocalAmount));
                insertId = db.insert("T14", null, val);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // A failure is shown to the user and rethrown, so insertId is always assigned
                // whenever the code after the try runs.
                host.host.showError("ERROR: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
            // db.insert returns −1 on failure without throwing, so only a positive row id reaches
            // the post-save step, which uses a new TransactionFragment bound to the activity and
            // table T14.
            if (insertId > 0) {
                TransactionFragment tFragment = new TransactionFragment();
                tFragment.setMainActivity(host.host.getMainActivity());
                tFragment.setTableName("T14");
                tFragment.afterSaveRecord(insertId, false);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

}
