/*
 * Lists the rows of table T7 and opens GoodsEditFragment for a row. The query joins T6 to get the
 * category name as C27 and T26 to get M9, and adds the sort key M30 derived from L47.
 * describeTitle builds each row's subtitle from the category and price, and isRowVisible hides
 * rows with no category or with C18 set to 1.
 */
package com.beldetec.money.catalog.goods;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class GoodsListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public String describeTitle(Context context, Cursor c) {
        // Each part is added only if it is non-null and non-empty. For example, category "Food"
        // and price "2.50" give "Food. 2.50.", a price alone gives "2.50.", and neither gives "".
        String title = "";
        final String category = c.getString(c.getColumnIndex("C27"));
        if (category != null && !"".equals(category)) {
            title = title + category;
            title = title + ". ";
        }
        String price = c.getString(c.getColumnIndex("C23"));
        if (price != null && !"".equals(price)) {
            title = title + price;
            title = title + ".";
        }
        return title;
    }

    @Override
    public String buildQuery(String where, String orderBy) {
        StringBuilder summarySql = new StringBuilder("SELECT x.*,");
        summarySql.append(" a.C8 AS ").append("C27");
        summarySql.append(",sd.").append("L43").append(" AS ").append("M9");
        // A null or empty L47 becomes 9223372036854775807, the largest signed 64-bit value, so an
        // ascending order on M30 puts those rows last.
        summarySql.append(", CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30");
        summarySql.append(" FROM ").append(getTableName()).append(" x");
        // Both joins are LEFT, so goods without a category or without a match in T26 stay in the
        // result with C27 or M9 null.
        summarySql.append(" LEFT JOIN ").append("T6").append(" a ON x.").append("C26").append(" = a.id");
        summarySql.append(" LEFT JOIN ").append("T26").append(" sd ON x.L36 = sd.L36");
        summarySql.append(" WHERE ").append(where);
        summarySql.append(" ORDER BY ").append(orderBy);
        return summarySql.toString();
    }

    @Override
    public boolean isRowVisible(Cursor cursor) {
        // A row is shown only if it has a nonzero category id in C26 and C18 is not 1. For
        // example, C26 = 5 with C18 = 0 is shown, while C26 = 0 or C18 = 1 is hidden.
        final long categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
        return categoryId != 0L && cursor.getInt(cursor.getColumnIndex("C18")) != 1;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T7");
        View rootView = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(rootView, GoodsEditFragment.class);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_goods);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_goods;
    }
}
