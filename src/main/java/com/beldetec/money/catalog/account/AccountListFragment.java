/*
 * Lists T2 accounts in a catalog list and opens AccountEditorFragment for a row. buildQuery joins
 * the currency name from T4 as C47 and adds a sort column, M30. describeTitle turns type, currency
 * and credit limit into one line of text. isRowVisible hides rows flagged in C18.
 */
package com.beldetec.money.catalog.account;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class AccountListFragment extends CatalogListFragment implements View.OnClickListener {

    /**
     * Joins C52 and C46 with a semicolon, e.g. "1;3". Because of string concatenation, a NULL
     * column appears as the text "null".
     */
    public static String buildCurrencyKey(Cursor c) {
        return c.getString(c.getColumnIndex("C52")) + ";" +
                c.getString(c.getColumnIndex("C46"));
    }

    @Override
    public String describeTitle(Context context, Cursor c) {
        // The type part is always present. The currency and credit-limit parts are added only when
        // non-empty, each after ". ", so an account with no currency and no limit shows just its
        // type.
        String desc = (context.getString(R.string.type_lbl) + " " +
                context.getString(AccountType.fromCode(c.getString(c
                        .getColumnIndex("L20"))).getLabelResId()));

        String currency = c.getString(c.getColumnIndex("C47"));
        if (currency != null && !"".equals(currency)) {
            desc = desc + ". ";
            desc = desc
                    + (context.getString(R.string.currency_lbl) + " " + currency);
        }

        String credit_limit = c.getString(c.getColumnIndex("L45"));

        if (credit_limit != null && !"".equals(credit_limit)) {
            desc = desc + ". ";
            desc = desc
                    + (context.getString(R.string.cc_limit_lbl) + " " + credit_limit);
        }
        return desc;
    }

    @Override
    public String buildQuery(String filter, String sorting) {
        //9223372036854775807
        return "SELECT x.*, a.C8 AS C47,sd.L43 AS M9, CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN " + Long.MAX_VALUE + " ELSE x.L47 END AS M30 FROM " + getTableName() +
                " x" +
                " LEFT JOIN T4 a ON x.C46 = a.id" + " LEFT JOIN T26 sd ON x.L36 = sd.L36" +
                " WHERE " + filter + " ORDER BY " + sorting;
    }

    @Override
    public boolean isRowVisible(Cursor c) {
        // Hides rows whose C18 is exactly 1, the column the editor's skip_on_sync checkbox writes.
        return (c.getInt(c.getColumnIndex("C18")) != 1);
    }

    @Override
    public String describeSubtitle(Context context, Cursor c) {
        return buildCurrencyKey(c);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table is set before initList, which opens AccountEditorFragment for items.
        setTableName("T2");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(view, AccountEditorFragment.class);
        return view;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_account);
    }

    @Override
    public int getPosition() {
        // Uses the same string resource as getAppName.
        return R.string.main_menu_account;
    }
}
