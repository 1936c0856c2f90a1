/*
 * Edits one row of table T32: onCreateView inflates the form and sets the table, onLoaded copies
 * an existing row into the widgets, onNewRecord seeds a blank form, and fillValues reads the
 * widgets back into ContentValues when the floating button starts a save. fillValues writes the
 * color text to C7, the comment to L23, the checkbox to C18 and the manual sorting value to L47.
 */
package com.beldetec.money.catalog.family;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

public class FamilyEditFragment extends RecordDetailFragment implements OnClickListener {

    /**
     * Container ids passed to setupSmartGrid with key B71. manual_sorting_smart_box is in this
     * list, but onCreateView makes it visible only when preference I13 is true.
     */
    private Integer[] smartBoxIds = {
        R.id.name_smart_box, R.id.color_smart_box, R.id.comment_smart_box,
        R.id.skip_on_sync_smart_box, R.id.manual_sorting_smart_box};

    @Override
    protected void fillValues(ContentValues values, boolean insert) {
        final View view = getView();
        values.put("C7", ((ColorPickerBox) view.findViewById(R.id.color_id)).getTextValue());
        values.put("L23", ((EditText) view.findViewById(R.id.comment)).getText().toString());
        CheckBox skipOnSyncView = (CheckBox) view.findViewById(R.id.skip_on_sync);
        // C18 holds the checkbox as 1 or 0, the same encoding onLoaded tests with == 1.
        values.put("C18", skipOnSyncView.isChecked() ? 1 : 0);
        // An empty L47 is the case that FamilyListFragment's query turns into the largest long
        // when it builds M30.
        values.put("L47", ((CalculatorBox) view.findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    protected void onLoaded(View view, Cursor c) {
        // Only a stored value of exactly 1 checks the box; 0 or any other number leaves it
        // unchecked.
        int skipOnSync = c.getInt(c.getColumnIndex("C18"));
        ((CheckBox) view.findViewById(R.id.skip_on_sync)).setChecked(skipOnSync == 1);
        View colorView = getView().findViewById(R.id.color_id);
        ((ColorPickerBox) colorView).setValueAndRefresh(c.getString(c.getColumnIndex("C7")));
        EditText commentView = (EditText) view.findViewById(R.id.comment);
        commentView.setText(c.getString(c.getColumnIndex("L23")));
        // Linkify runs after setText because it scans the text already in the view, turning web,
        // email, phone and map matches into links.
        Linkify.addLinks(commentView, Linkify.ALL);
        final String manualSortingList = c.getString(c.getColumnIndex("L47"));
        ((CalculatorBox) view.findViewById(R.id.manual_sorting)).setText(manualSortingList);
    }

    @Override
    protected void onNewRecord(View view) {
        // A new record gets a random color hex string; the other widgets keep their layout
        // defaults.
        View colorView = getView().findViewById(R.id.color_id);
        ((ColorPickerBox) colorView).setValueAndRefresh(AppUtils.randomColorHex());
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);
        // Only the floating button created in onCreateView starts a save; every click still goes
        // through onViewTouched first.
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_family, container, false);
        setTableName("T32");
        fabView = createFab(rootView, this, false);
        setupSmartGrid(rootView, "B71", smartBoxIds);
        // The preference defaults to false, so unless it is set, the box keeps whatever visibility
        // the layout gives it.
        if (PinLockActivity.getDefaultPrefs().getBoolean("I13", false)) {
            rootView.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.person);
    }
}
