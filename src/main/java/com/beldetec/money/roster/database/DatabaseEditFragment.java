/*
 * Edit form for one record of table T27, built on RecordFormFragment's hooks. queryById fetches
 * the row and onRecordLoaded copies L27, C12 and C13 into the form; prepareValues copies them back
 * into ContentValues. A new record gets defaults from onEmptyRecord instead. attachHelper
 * validates only the backup field, and the floating action button triggers the save.
 */
package com.beldetec.money.roster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.roster.RecordFormFragment;
import com.beldetec.money.widget.TextBox;

public class DatabaseEditFragment extends RecordFormFragment implements View.OnClickListener {

    /**
     * Container ids handed to setupSmartGrid along with preference key B79.
     */
    private Integer[] fieldIds = {R.id.name_smart_box, R.id.database_smart_box, R.id.backup_smart_box,
            R.id.active_smart_box };

    @Override
    protected boolean attachHelper() {
        View formView = getView();
        TextBox backupField = (TextBox) formView.findViewById(R.id.backup);
        // Returns the TextBox's own validation of the backup field; the database name and active
        // flag are not checked here.
        return backupField.validate();
    }

    @Override
    protected Cursor queryById(long id) {
        String tableName = getTableName();
        // The id is bound as a parameter, and only the table name is concatenated into the SQL.
        Cursor curCheck = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT a.* FROM " + tableName + " a WHERE a.id = ? ", new String[]{String.valueOf(id)});
        return curCheck;
    }

    @Override
    protected void prepareValues(ContentValues values, boolean update) {
        // The same three columns are written for insert and update; the checkbox is stored as 1 or
        // 0.
        values.put("L27", ((CheckBox) getView().findViewById(R.id.active)).isChecked() ? 1 : 0);
        values.put("C12", ((EditText) getView().findViewById(R.id.database)).getText().toString());
        values.put("C13", ((EditText) getView().findViewById(R.id.backup)).getText().toString());
    }

    @Override
    protected void onRecordLoaded(View formView, Cursor tableData) {
        // Any stored value other than 1 shows the checkbox unchecked.
        int active = tableData.getInt(tableData.getColumnIndex("L27"));
        CheckBox activeCheckBox = (CheckBox) formView.findViewById(R.id.active);
        activeCheckBox.setChecked(active == 1);

        TextBox backup = (TextBox) formView.findViewById(R.id.backup);
        backup.setText(tableData.getString(tableData.getColumnIndex("C13")));

        TextBox database = (TextBox) formView.findViewById(R.id.database);
        database.setText(tableData.getString(tableData.getColumnIndex("C12")));

        long id = tableData.getLong(tableData.getColumnIndex("id"));

        // The first database record can be neither renamed nor deactivated
        if(id == 1) {
            database.setEnabled(false);
            activeCheckBox.setEnabled(false);
        }

    }

    @Override
    protected void onEmptyRecord(View formView) {
        TextBox database = (TextBox) formView.findViewById(R.id.database);

        String tableName = getTableName();
        // The default file name carries the largest existing id plus one; for example, with ids 1
        // to 3 it carries 4. An aggregate query returns one row even for an empty table, so the
        // time-based branch runs only when the cursor is null or has no rows.
        Cursor curCheck = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT MAX(id) AS id  FROM " + tableName, new String[0]);
        if (curCheck != null && curCheck.getCount() > 0) {
            curCheck.moveToNext();
            long nextId = curCheck.getLong(curCheck.getColumnIndex("id")) + 1;
            database.setText("HandyMoney" + nextId + ".db");
        } else {
            database.setText("HandyMoney" + System.currentTimeMillis() + ".db");
        }

        if (curCheck != null) {
            curCheck.close();
        }

        ((CheckBox)formView.findViewById(R.id.active)).setChecked(true);
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);
        // Only the floating action button saves; any other view just reports the touch.
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_roster_item_database, container, false);
        // Fixed to T27, the same table DatabaseListFragment lists.
        setTableName("T27");

        this.fabView = createFab(view, this, false);

        setupSmartGrid(view, "B79", fieldIds);

        return view;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.database);
    }
}
