/*
 * Lists the rows of table T32, uses each row's L23 as its title, and opens FamilyEditFragment for
 * a row. The query adds M9 from table T26 and a sort key M30 derived from L47.
 */
package com.beldetec.money.catalog.family;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class FamilyListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public String describeTitle(Context context, Cursor c) {
        return c.getString(c.getColumnIndex("L23"));
    }

    @Override
    public String buildQuery(String where, String orderBy) {
        // The LEFT JOIN keeps rows that have no matching L36 in T26, with M9 null. M30 replaces a
        // null or empty L47 with 9223372036854775807, the largest signed 64-bit value, so an
        // ascending order on M30 puts those rows after every numbered one. where and orderBy are
        // pasted into the SQL unchanged.
        return "SELECT x.*,"
                + "sd." + "L43" + " AS " + "M9"
                + ", CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30"
                + " FROM " + getTableName() + " x"
                + " LEFT JOIN " + "T26" + " sd ON x.L36 = sd.L36"
                + " WHERE " + where + " ORDER BY " + orderBy;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T32");
        View rootView = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(rootView, FamilyEditFragment.class);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.list_family);
    }

    @Override
    public int getPosition() {
        return R.string.list_family;
    }
}
