/*
 * Builds an alert dialog that lists owned store purchases, one line each with a product title and
 * purchase date, or shows an empty-list message. newInstance keeps the purchase list in a field of
 * the new fragment rather than in its arguments Bundle, and onCreateDialog reads that field when
 * the dialog is built.
 */
package com.beldetec.money.sales;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.R;
import com.beldetec.money.billing.OwnedPurchase;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the purchases the store reports as owned: product title and purchase date.
 */
public class PurchaseHistoryDialog extends BaseDialogFragment {

    private List<OwnedPurchase> purchases;

    /**
     * A null list (prices and purchases never loaded) shows as an empty history.
     */
    public static PurchaseHistoryDialog newInstance(List<OwnedPurchase> purchases) {
        PurchaseHistoryDialog dialog = new PurchaseHistoryDialog();
        dialog.setArguments(new Bundle());
        dialog.purchases = purchases == null ? new ArrayList<OwnedPurchase>() : purchases;
        return dialog;
    }

    /**
     * The part of the signing key that PinLockActivity.buildKey takes from here. This class holds
     * no such part, so it gives none.
     */
    public static String getEncodedKey() {
        return "";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.history))
                .setPositiveButton(getString(R.string.ok_btn), null);
        // A dialog created without newInstance has a null list, and this check shows that as empty
        // too.
        if (purchases == null || purchases.isEmpty()) {
            builder.setMessage(getString(R.string.empty_list));
        } else {
            // The date pattern is read from preference S11 on every build and falls back to
            // day/month/four-digit year; the formatter uses the app's current locale.
            SimpleDateFormat format = new SimpleDateFormat(BaseActivity.getDefaultPrefs().getString("S11", "dd/MM/yyyy"),
                    AppUtils.getCurrentLocale());
            String[] lines = new String[purchases.size()];
            for (int i = 0; i < lines.length; i++) {
                OwnedPurchase purchase = purchases.get(i);
                // When fromSku gives null for an unknown SKU, the raw SKU string is shown in place
                // of a title.
                AppConstants product = AppConstants.fromSku(purchase.getSku());
                String title = product == null ? purchase.getSku() : getString(product.getTitleRes());
                // new Date reads getPurchaseTime as milliseconds since the epoch; each line is the
                // title, " - ", then the date.
                lines[i] = title + " - " + format.format(new Date(purchase.getPurchaseTime()));
            }
            // The lines get no click listener.
            builder.setItems(lines, null);
        }
        AlertDialog dialog = builder.create();
        setupDialog(dialog);
        return dialog;
    }
}
