/*
 * Edit form for one task-type record in table T1. onCreateView sets the table name, the floating
 * save button and the smart grid. For an existing row, onLoaded copies its columns into the
 * widgets; for a new record, onNewRecord sets defaults. fillValues copies the widgets back for
 * saving. After an update, onSaveFinished refreshes the cached name in preferences when the edited
 * type is the selected one.
 */
package com.beldetec.money.tasktype;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.util.ArrayList;

public class TaskTypeEditFragment extends RecordDetailFragment implements View.OnClickListener {
    /**
     * Widget containers handed to setupSmartGrid under the key B76.
     */
    private Integer[] smartBoxIds = new Integer[]{
            R.id.name_smart_box,
            R.id.type_smart_box,
            R.id.color_smart_box,
            R.id.comment_smart_box,
            R.id.skip_on_sync_smart_box,
            R.id.manual_sorting_smart_box
    };

    /**
     * Options for the type spinner with NOTE first; SYSTEM is not in the list, so it cannot be
     * picked here.
     */
    private ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        ArrayList<SpinnerBox.EntityItem> options = new ArrayList<>();
        options.add(new SpinnerBox.EntityItem(TaskType.NOTE.getCode(), getString(TaskType.NOTE.getLabelRes())));
        options.add(new SpinnerBox.EntityItem(TaskType.CALL.getCode(), getString(TaskType.CALL.getLabelRes())));
        options.add(new SpinnerBox.EntityItem(TaskType.EMAIL.getCode(), getString(TaskType.EMAIL.getLabelRes())));
        options.add(new SpinnerBox.EntityItem(TaskType.MEMORY.getCode(), getString(TaskType.MEMORY.getLabelRes())));
        options.add(new SpinnerBox.EntityItem(TaskType.GTD.getCode(), getString(TaskType.GTD.getLabelRes())));
        options.add(new SpinnerBox.EntityItem(TaskType.SHOPPING.getCode(), getString(TaskType.SHOPPING.getLabelRes())));
        return options;
    }

    @Override
    protected boolean attachHelper() {
        return true;
    }

    @Override
    protected Cursor queryById(long id) {
        String tableName = getTableName();
        // The table name is concatenated into the SQL, while the id is bound as a query parameter.
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.* FROM " + tableName + " a WHERE a.id = ? ",
                new String[]{String.valueOf(id)});
    }

    @Override
    protected void fillValues(ContentValues values, boolean insert) {
        // Column mapping: L20 holds the type code, C7 the color text, C18 skip-on-sync as 1 or 0,
        // and L47 the manual sorting number; the insert flag does not change what is written.
        values.put("L20",
                ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("C7",
                ((ColorPickerBox) getView().findViewById(R.id.color_id)).getTextValue());
        values.put("C18",
                ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        values.put("L47",
                ((CalculatorBox) getView().findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    protected void onLoaded(View recordView, Cursor c) {
        // Only a stored 1 checks the box; 0 or any other number leaves it unchecked.
        int skipOnSync = c.getInt(c.getColumnIndex("C18"));
        ((CheckBox) recordView.findViewById(R.id.skip_on_sync)).setChecked(skipOnSync == 1);

        String taskType = c.getString(c.getColumnIndex("L20"));
        ((SpinnerBox) recordView.findViewById(R.id.type)).populate(buildTypeOptions(), taskType);

        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(
                c.getString(c.getColumnIndex("C7"))
        );

        String manualSorting = c.getString(c.getColumnIndex("L47"));
        ((CalculatorBox) recordView.findViewById(R.id.manual_sorting)).setText(manualSorting);
    }

    @Override
    protected void onSaveFinished(boolean insert, long newId, String newName) {
        // Only edits of an existing record matter. If its id equals the selected type id stored
        // under K4 (default 0), the new name is saved under K5; for example, renaming type 7 while
        // K4 holds 7 updates K5.
        if (!insert) {
            SharedPreferences appPrefs = getMainActivity().getAppPrefs();
            long selectedTypeId = appPrefs.getLong("K4", 0L);
            if (selectedTypeId == newId) {
                appPrefs.edit().putString("K5", newName).apply();
            }
        }
    }

    /**
     * Call back invoked when creating new entry
     *
     * @param recordView - view with UI elements
     */
    @Override
    protected void onNewRecord(View recordView) {
        ((SpinnerBox) recordView.findViewById(R.id.type)).populate(buildTypeOptions(), null);
        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(AppUtils.randomColorHex());
    }

    @Override
    public void onClick(View view) {
        // Touch handling runs for every click before the check for the save button.
        onViewTouched(view);
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_task_type, container, false);

        setTableName("T1");
        fabView = createFab(rootView, this, false);
        setupSmartGrid(rootView, "B76", smartBoxIds);
        SharedPreferences appPrefs = PinLockActivity.getDefaultPrefs();
        // The manual sorting box is made visible only when flag I13 is true in the default
        // preferences; otherwise the layout's own visibility stands.
        if (appPrefs.getBoolean("I13", false)) {
            rootView.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.task_type);
    }

}
