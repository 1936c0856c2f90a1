/*
 * Lists T33 quotes and opens QuoteFormFragment for a chosen row. It uses the same query shape as
 * the project list, and each title joins the author to the quote text.
 */
package com.beldetec.money.catalog.quote;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class QuoteListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public String describeTitle(Context context, Cursor cursor) {
        String author = cursor.getString(cursor.getColumnIndex("L75"));

        // Blank or whitespace-only authors are dropped from the title. Author "A" with text
        // "Quote" gives "A. Quote", while author "  " gives just "Quote".
        if(author!=null && !"".equals(author.trim())){
            return author+". "+cursor.getString(cursor.getColumnIndex("L23"));
        }else {
            return cursor.getString(cursor.getColumnIndex("L23"));
        }
    }

    // rows without a manual sort value are ordered last
    @Override
    public String buildQuery(String whereCondition, String sortOrder) {
        // Rows with an empty or null L47 get the largest signed 64-bit integer as M30, so an
        // ascending order on M30 lists them after every row that has a value. The LEFT JOIN still
        // returns quotes with no matching T26 row.
        return "SELECT x.*,sd.L43 AS M9, CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30 FROM "
                + getTableName() + " x LEFT JOIN T26 sd ON x.L36 = sd.L36 WHERE " + whereCondition + " ORDER BY " + sortOrder;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T33");

        View v = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        // Passing the form class tells the base list which fragment to open for a selected quote.
        initList(v, QuoteFormFragment.class);


        return v;

    }

    @Override
    public String getAppName() {
        return getString(R.string.list_quote);
    }

    @Override
    public int getPosition() {
        return R.string.list_quote;
    }


}
