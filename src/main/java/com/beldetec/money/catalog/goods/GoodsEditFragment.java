/*
 * Edits one row of table T7, which links to a category row in T6 through C26. queryById joins in
 * the category name as C27, and onLoaded uses it to fill the category, price, checkbox, color and
 * manual sorting widgets. fillValues writes those widgets back to C26, C23, C18, C7 and L47. A new
 * form takes its category from app preferences K2 and K3. After an update, onSaveFinished keeps
 * the name cached under K13 in step with the record whose id is stored in K12.
 */
package com.beldetec.money.catalog.goods;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.util.Map;

public class GoodsEditFragment extends RecordDetailFragment implements OnClickListener {

    /**
     * Container ids passed to setupSmartGrid with key B72. The manual sorting box is shown only
     * when preference I13 is true.
     */
    private Integer[] smartBoxIds = {
            R.id.name_smart_box, R.id.category_smart_box, R.id.price_smart_box,
            R.id.color_smart_box, R.id.skip_on_sync_smart_box, R.id.manual_sorting_smart_box};

    @Override
    protected boolean attachHelper() {
        return ((SelectBox) getView().findViewById(R.id.category)).validateRequired();
    }

    @Override
    protected Cursor queryById(long id) {
        final String tableName = getTableName();
        // Builds "SELECT a.*,b.C8 AS C27 FROM T7 a LEFT JOIN T6 b ON a.C26 = b.id WHERE a.id = ?".
        // The LEFT JOIN still returns the goods row when its category is missing, with C27 null.
        // The id is bound as a parameter, not pasted into the SQL.
        StringBuilder summarySql = new StringBuilder("SELECT a.*,b.C8 AS ");
        summarySql.append("C27").append(" FROM ").append(tableName).append(" a");
        summarySql.append(" LEFT JOIN ").append("T6").append(" b ON a.").append("C26").append(" = b.id");
        summarySql.append(" WHERE a.id = ? ");
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(summarySql.toString(), new String[]{String.valueOf(id)});
    }

    @Override
    protected void fillValues(ContentValues values, boolean insert) {
        final View view = getView();
        // C26 stores the selected category's entity id, which queryById joins back to T6.id.
        values.put("C26", ((SelectBox) view.findViewById(R.id.category)).getEntityId());
        values.put("C23", ((CalculatorBox) view.findViewById(R.id.price)).getDigitalValue());
        CheckBox skipOnSyncView = (CheckBox) view.findViewById(R.id.skip_on_sync);
        // The checkbox is stored as 1 or 0; onLoaded checks it only for exactly 1.
        values.put("C18", skipOnSyncView.isChecked() ? 1 : 0);
        values.put("C7", ((ColorPickerBox) view.findViewById(R.id.color_id)).getTextValue());
        values.put("L47", ((CalculatorBox) view.findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    protected void onLoaded(View view, Cursor c) {
        int skipOnSync = c.getInt(c.getColumnIndex("C18"));
        ((CheckBox) view.findViewById(R.id.skip_on_sync)).setChecked(skipOnSync == 1);
        SelectBox categoryView = (SelectBox) view.findViewById(R.id.category);
        // Restores both the id and the name so the select box can show the category without a
        // second lookup. C27 exists only because queryById aliases the joined T6.C8 to that name.
        categoryView.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C26"))),
                c.getString(c.getColumnIndex("C27")));
        final String price = c.getString(c.getColumnIndex("C23"));
        ((CalculatorBox) view.findViewById(R.id.price)).setText(price);
        View colorView = getView().findViewById(R.id.color_id);
        ((ColorPickerBox) colorView).setValueAndRefresh(c.getString(c.getColumnIndex("C7")));
        final String manualSortingList = c.getString(c.getColumnIndex("L47"));
        ((CalculatorBox) view.findViewById(R.id.manual_sorting)).setText(manualSortingList);
    }

    @Override
    protected void onSaveFinished(boolean insert, long id, String name) {
        // Only an update can change the name of a record whose id is already stored in K12, so
        // inserts are skipped.
        if (!insert) {
            SharedPreferences appPrefs = getMainActivity().getAppPrefs();
            // For example, if K12 holds 42 and record 42 is saved under a new name, K13 becomes
            // that name. Any other id leaves the preferences untouched.
            if (appPrefs.getLong("K12", 0L) == id) {
                appPrefs.edit().putString("K13", name).apply();
            }
        }
    }

    @Override
    protected void onNewRecord(View view) {
        Map<String, ?> prefs = getMainActivity().getAllAppPrefs();
        SelectBox categoryView = (SelectBox) view.findViewById(R.id.category);
        // K2 must hold a Long and K3 a String, or these casts throw. If the keys are missing, null
        // is passed for both.
        categoryView.restoreEntity((Long) prefs.get("K2"), (String) prefs.get("K3"));
        ((CalculatorBox) view.findViewById(R.id.price)).setText("1.00");
        View colorView = getView().findViewById(R.id.color_id);
        ((ColorPickerBox) colorView).setValueAndRefresh(AppUtils.randomColorHex());
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_goods, container, false);
        setTableName("T7");
        fabView = createFab(rootView, this, false);
        setupSmartGrid(rootView, "B72", smartBoxIds);
        // The preference defaults to false, so unless it is set, the manual sorting box keeps its
        // layout visibility.
        if (PinLockActivity.getDefaultPrefs().getBoolean("I13", false)) {
            rootView.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.goods_one);
    }
}
