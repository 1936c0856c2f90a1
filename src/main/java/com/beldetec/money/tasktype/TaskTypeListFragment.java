/*
 * Lists task-type records from table T1, titles each row with its type label, and registers
 * TaskTypeEditFragment as the detail class through initList. buildQuery joins T26 and adds a sort
 * key. isRowVisible hides rows whose C18 flag is 1.
 */
package com.beldetec.money.tasktype;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;

public class TaskTypeListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public String describeTitle(Context context, Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("L20"));

        // A null or blank code falls back to NOTE, and so does an unknown code below. For example,
        // a row with L20 "E" gets the type label, a space, then the email label.
        if (type == null || "".equals(type.trim())) {
            type = TaskType.NOTE.getCode();
        }

        TaskType taskType = TaskType.fromCode(type);
        if (taskType == null) {
            taskType = TaskType.NOTE;
        }

        StringBuilder title = new StringBuilder(context.getString(R.string.type_lbl)).append(" ")
                .append(context.getString(taskType.getLabelRes()));

        return title.toString();
    }

    @Override
    public String buildQuery(String selectionCondition, String sortingSql) {
        StringBuilder query = new StringBuilder();

        // M30 turns an empty or null L47 into the largest 64-bit value, so rows without a manual
        // order sort last when sortingSql orders by it. selectionCondition and sortingSql are
        // inserted verbatim and must be non-empty SQL.
        query.append("SELECT x.*,")
                .append("sd.L43 AS M9, ")
                .append("CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30")
                .append(" FROM ")
                .append(getTableName())
                .append(" x LEFT JOIN ").append("T26").append(" sd ON x.L36 = sd.L36")
                .append(" WHERE ")
                .append(selectionCondition)
                .append(" ORDER BY ").append(sortingSql);

        return query.toString();
    }

    @Override
    public boolean isRowVisible(Cursor cursor) {
        int skipOnSync = cursor.getInt(cursor.getColumnIndex("C18"));
        return skipOnSync != 1;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table name is set before initList, which receives the edit fragment class used for
        // the rows.
        setTableName("T1");

        View rootView = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(rootView, TaskTypeEditFragment.class);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_task_type);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_task_type;
    }
}
