/*
 * Edits one category row of table "T6". onCreateView sets the table, the save button and the smart
 * grid. For an existing row, onLoaded copies each stored column into its widget; for a new one,
 * onNewRecord fills in defaults. fillValues copies the widgets back under the same column keys,
 * and onSaveFinished keeps a category name cached in app preferences in step with the edited row.
 * The manual sorting block is shown only when the "I13" preference is on.
 */
package com.beldetec.money.category;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.IconBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.util.ArrayList;

public class CategoryEditor extends RecordDetailFragment implements OnClickListener {

    /**
     * Ids of the grid blocks handed to setupSmartGrid in onCreateView together with the key "B70".
     */
    private Integer[] smartBoxIds = {R.id.name_smart_box, R.id.color_smart_box, R.id.hide_in_reports_smart_box, R.id.manual_sorting_smart_box,
            R.id.type_smart_box};

    /**
     * Builds one spinner entry per CategoryType in the fixed order common, income, expense,
     * transfer, exchange. Each entry pairs the stored one-letter code with its localized label, so
     * the spinner's entity key is exactly the value written to "L20".
     */
    public static ArrayList<SpinnerBox.EntityItem> buildTypeItems(Context context) {
        ArrayList<SpinnerBox.EntityItem> entries = new ArrayList<>();
        entries.add(new SpinnerBox.EntityItem(CategoryType.COMMON.getCode(), context.getString(CategoryType.COMMON.getLabelRes())));
        entries.add(new SpinnerBox.EntityItem(CategoryType.INCOME.getCode(), context.getString(CategoryType.INCOME.getLabelRes())));
        entries.add(new SpinnerBox.EntityItem(CategoryType.EXPENSE.getCode(), context.getString(CategoryType.EXPENSE.getLabelRes())));
        entries.add(new SpinnerBox.EntityItem(CategoryType.TRANSFER.getCode(), context.getString(CategoryType.TRANSFER.getLabelRes())));
        entries.add(new SpinnerBox.EntityItem(CategoryType.EXCHANGE.getCode(), context.getString(CategoryType.EXCHANGE.getLabelRes())));
        return entries;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.category);
    }

    @Override
    protected void fillValues(ContentValues values, boolean isNotUpdate) {
        // The same five columns are written whether isNotUpdate is true or false, so an insert and
        // an update store identical fields.
        values.put("C7", ((ColorPickerBox) getView().findViewById(R.id.color_id)).getTextValue());
        // The check state is stored as 1 or 0, and onLoaded treats only 1 as checked.
        values.put("L46", ((CheckBox) getView().findViewById(R.id.hide_in_reports)).isChecked() ? 1 : 0);
        values.put("L43", ((IconBox) getView().findViewById(R.id.icon_id)).getCode());
        values.put("L47", ((CalculatorBox) getView().findViewById(R.id.manual_sorting)).getDigitalValue());
        // The key is one of the CategoryType codes built by buildTypeItems.
        values.put("L20", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
    }

    @Override
    protected void onLoaded(View containerView, Cursor c) {
        // The color widget is found through getView(), while the other widgets here are found
        // through containerView.
        int colorColumn = c.getColumnIndex("C7");
        String color = c.getString(colorColumn);
        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(color);

        int hiddenInReportsColumn = c.getColumnIndex("L46");
        // Any stored value other than 1, including 0, leaves the box unchecked.
        int hiddenInReports = c.getInt(hiddenInReportsColumn);
        ((CheckBox) containerView.findViewById(R.id.hide_in_reports)).setChecked(hiddenInReports == 1);

        int iconColumn = c.getColumnIndex("L43");
        String iconResourceName = c.getString(iconColumn);

        ((IconBox) containerView.findViewById(R.id.icon_id)).setCodeAndRedraw(iconResourceName);

        int manualSortingColumn = c.getColumnIndex("L47");
        String manualSorting = c.getString(manualSortingColumn);
        ((CalculatorBox) containerView.findViewById(R.id.manual_sorting)).setText(manualSorting);

        int typeColumn = c.getColumnIndex("L20");
        // The stored code is passed to populate as the entry to select; onNewRecord passes null
        // instead.
        String type = c.getString(typeColumn);

        ((SpinnerBox) containerView.findViewById(R.id.type)).populate(buildTypeItems(getMainActivity()), type);
    }

    @Override
    protected void onSaveFinished(boolean isNotUpdate, long categoryId, String categoryName) {
        // Only an update of an existing row refreshes the cached name. A missing "K2" reads as -1,
        // so it matches only an id of -1.
        if (!isNotUpdate) {
            SharedPreferences prefs = getMainActivity().getAppPrefs();

            if (prefs.getLong("K2", -1L) == categoryId) {
                SharedPreferences.Editor editor = prefs.edit();
                // apply() stores the new name in "K3" asynchronously, without waiting for disk.
                editor.putString("K3", categoryName).apply();
            }
        }
    }

    /**
     * New categories start with a random hex color, unchecked "hide in reports", and the type
     * spinner filled with no preselected code.
     */
    @Override
    protected void onNewRecord(View view) {
        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(AppUtils.randomColorHex());
        ((CheckBox) view.findViewById(R.id.hide_in_reports)).setChecked(false);
        ((SpinnerBox) view.findViewById(R.id.type)).populate(buildTypeItems(getMainActivity()), null);
    }

    @Override
    public void onClick(View v) {
        // Every click is first reported through onViewTouched; only a click on the floating button
        // goes on to save.
        onViewTouched(v);

        if (v.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_item_category, container, false);

        // "T6" is also the table CategoryListFragment lists, so a row picked there is edited here.
        setTableName("T6");
        fabView = createFab(view, this, false);

        setupSmartGrid(view, "B70", smartBoxIds);

        SharedPreferences prefs = PinLockActivity.getDefaultPrefs();

        // When "I13" is false, the manual sorting block keeps whatever visibility the layout gives
        // it.
        if (prefs.getBoolean("I13", false)) {
            View manualSortingBlock = view.findViewById(R.id.manual_sorting_smart_box);
            manualSortingBlock.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
