/*
 * Edits one record of table T24 through a form whose widgets map to named columns. onCreateView
 * builds the view and sets the table, the save button and the boxes in smartBoxIds. onLoaded
 * copies an existing row into the widgets, onNewRecord presets a blank form, and fillValues reads
 * the widgets back into ContentValues when the base class saves. Checkboxes travel as the integers
 * 1 and 0, so any stored value other than 1 shows as unchecked.
 */
package com.beldetec.money.catalog.project;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

public class ProjectFormFragment extends RecordDetailFragment implements View.OnClickListener {

    /**
     * Container ids passed to setupSmartGrid; the manual sorting box is listed even though
     * onCreateView only reveals it under a preference.
     */
    private Integer[] smartBoxIds = new Integer[]{R.id.name_smart_box, R.id.color_smart_box, R.id.comment_smart_box, R.id.skip_on_sync_smart_box, R.id.tasks_on_separate_widget_smart_box, R.id.manual_sorting_smart_box};

    @Override
    protected void fillValues(ContentValues values, boolean insertMode) {
        // Column names written here must match those read in onLoaded; C18 and L47 are also read
        // by ProjectListFragment.
        values.put("C7", ((ColorPickerBox) getView().findViewById(R.id.color_id)).getTextValue());
        values.put("L23", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("M24", ((CheckBox) getView().findViewById(R.id.tasks_on_separate_widget)).isChecked() ? 1 : 0);
        values.put("C18", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        // Stores the calculator's numeric value; the list query treats a null or empty L47 as
        // having no manual order.
        values.put("L47", ((CalculatorBox) getView().findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    protected void onLoaded(View v, Cursor cursor) {
        //task on separate widget
        int onSeparateWidgetChecked = cursor.getInt(cursor.getColumnIndex("M24"));
        ((CheckBox) v.findViewById(R.id.tasks_on_separate_widget)).setChecked(onSeparateWidgetChecked == 1);
        //skip intelligent sync
        int skipOnSync = cursor.getInt(cursor.getColumnIndex("C18"));
        ((CheckBox) v.findViewById(R.id.skip_on_sync)).setChecked(skipOnSync == 1);
        //color
        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(cursor.getString(cursor.getColumnIndex("C7")));
        EditText comment = (EditText) v.findViewById(R.id.comment);
        comment.setText(cursor.getString(cursor.getColumnIndex("L23")));
        // Called after setText, since setText replaces the content and any spans on it;
        // Linkify.ALL makes web addresses, e-mail addresses and phone numbers in the comment
        // clickable.
        Linkify.addLinks(comment, Linkify.ALL);

        String manualSorting = cursor.getString(cursor.getColumnIndex("L47"));
        ((CalculatorBox) v.findViewById(R.id.manual_sorting)).setText(manualSorting);

    }

    @Override
    protected void onNewRecord(View formView) {
        // A new project starts with a random color rather than an empty picker.
        String currentColor = AppUtils.randomColorHex();
        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(currentColor);
    }


    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.equals(fabView)) {
            // Only the floating action button saves; other clicks stop after onViewTouched.
            save(true, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_catalog_item_project, container, false);
        setTableName("T24");
        fabView = createFab(v, this, false);
        setupSmartGrid(v, "B75", smartBoxIds);

        // manual sorting field is shown only when manual ordering is enabled
        if (PinLockActivity.getDefaultPrefs().getBoolean("I13", false)) {
            // When preference I13 is absent or false, the box keeps the visibility the layout
            // gives it.
            v.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.project);
    }

}
