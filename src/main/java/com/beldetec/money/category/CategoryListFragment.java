/*
 * Lists category rows from "T6", opening CategoryEditor for an item, and shapes each row through
 * the overrides. buildQuery adds an icon column and a sort key, describeTitle builds the subtitle
 * from the type code, and isRowVisible drops rows flagged hidden in reports.
 */
package com.beldetec.money.category;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class CategoryListFragment extends CatalogListFragment implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T6");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(view, CategoryEditor.class);
        return view;
    }

    @Override
    public String describeTitle(Context context, Cursor cursor) {
        int typeColumn = cursor.getColumnIndex("L20");
        // fromCode maps null or unknown codes to COMMON, so a label resource is always found.
        int categoryType = CategoryType.fromCode(cursor.getString(typeColumn)).getLabelRes();
        return context.getString(R.string.type_lbl) + " " + context.getString(categoryType);
    }

    @Override
    public String buildQuery(String selection, String orderBy) {
        // M9 is the "L43" icon of the joined "T26" row, or null when the LEFT JOIN finds no match.
        // M30 turns a null or empty "L47" into the largest long value, so when ordering by M30
        // ascending, a row with "L47" = 3 lists before an unsorted row. selection and orderBy are
        // pasted in as given.
        return "SELECT x.*,sd.L43 AS M9, CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30 FROM "
                + getTableName() + " x LEFT JOIN T26 sd ON x.L36 = sd.L36 WHERE " + selection + " ORDER BY " + orderBy;
    }

    @Override
    public boolean isRowVisible(Cursor cursor) {
        int hiddenInReportsColumn = cursor.getColumnIndex("L46");
        // A row is hidden only when "L46" equals 1; 0 keeps it visible.
        return 1 != cursor.getLong(hiddenInReportsColumn);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_category);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_category;
    }


}
