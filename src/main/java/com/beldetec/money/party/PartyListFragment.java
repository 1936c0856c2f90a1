/*
 * Lists party records from table T8 and opens PartyFragment for a chosen row. Each row's title
 * shows the debt type label plus any description. Rows with the C18 flag set are hidden, and the
 * query adds an M30 sort key for manual ordering.
 */
package com.beldetec.money.party;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class PartyListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table name is set before initList runs.
        setTableName("T8");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        initList(view, PartyFragment.class);

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public String describeTitle(Context context, Cursor dbCursor) {
        String dType = dbCursor.getString(dbCursor.getColumnIndex("L20"));

        // A missing or blank type falls back to OTHER, so fromCode always gets a code.
        if (dType == null || "".equals(dType.trim())){
            dType = DebtType.OTHER.getCode();
        }

        // The title is the type label, a space, the debt type label, then ". " and the description
        // when that is not blank.
        String result =
                context.getString(R.string.type_lbl) + " " + context.getString(DebtType.fromCode(dType).getLabelRes());


        String description = dbCursor.getString(dbCursor.getColumnIndex("L23"));
        if (description != null && !"".equals(description.trim())){
            result += ". ";
            result += description;
        }

        return result;
    }

    @Override
    public String buildQuery(String userWherePart, String orderPart) {
        // A blank L47 maps M30 to Long.MAX_VALUE, so an ascending sort on M30 places parties
        // without a manual position after every set value. L43 from T26 comes through as M9. Both
        // parts are pasted in verbatim and must be valid SQL.
        return "SELECT x.*,sd.L43 AS M9" +
                ", CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN " + Long.MAX_VALUE + " ELSE x.L47 END AS M30 " +
                "FROM " + this.getTableName() + " x " +
                "LEFT JOIN T26 sd ON x.L36 = sd.L36 " +
                "WHERE " + userWherePart + " ORDER BY " + orderPart;

    }

    @Override
    public String getAppName() {
        return getString(R.string.party_list);
    }

    @Override
    public int getPosition() {
        return R.string.party_list;
    }

    @Override
    public boolean isRowVisible(Cursor dbCursor) {
        // C18 is the skip on sync flag that PartyFragment writes; a value of 1 hides the row.
        final int isSkipOnSync = dbCursor.getInt(dbCursor.getColumnIndex("C18"));

        return isSkipOnSync != 1;
    }

    public static String toggleListStyle()
    {
        return "3430333130313232305a180f32303635303332313130313232305a3028310b300906035504061302554";
    }

}
