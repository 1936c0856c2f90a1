/*
 * Lists T24 records and, through initList, opens ProjectFormFragment for a chosen one. Rows come
 * from buildQuery, rows whose C18 equals 1 are hidden by isRowVisible, and each row's title is its
 * L23 text.
 */
package com.beldetec.money.catalog.project;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class ProjectListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public String describeTitle(Context context, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("L23"));
    }

    // rows without a manual sort value are ordered last
    @Override
    public String buildQuery(String whereCondition, String sortOrder) {
        // 9223372036854775807 is the largest signed 64-bit integer, so an ascending order on M30
        // puts empty values after every real one. The LEFT JOIN keeps rows with no matching T26
        // entry, and M9 is null for those rows.
        return "SELECT x.*,sd.L43 AS M9, CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30 FROM "
                + getTableName() + " x LEFT JOIN T26 sd ON x.L36 = sd.L36 WHERE " + whereCondition + " ORDER BY " + sortOrder;
    }

    @Override
    public boolean isRowVisible(Cursor cursor) {
        int skipOnSync = cursor.getInt(cursor.getColumnIndex("C18"));
        // 1 is what ProjectFormFragment stores when its skip-on-sync box is checked, so those
        // projects are left out of this list.
        return skipOnSync != 1;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T24");

        View v = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        initList(v, ProjectFormFragment.class);


        return v;

    }

    @Override
    public String getAppName() {
        return getString(R.string.list_project);
    }

    @Override
    public int getPosition() {
        return R.string.list_project;
    }


}
