/*
 * Edits one existing row of table T26. It loads columns M10 and L27 into the my_device and active
 * checkboxes and L43 into the icon box, and writes them back when the floating button is tapped.
 * Row id 1 keeps its active box disabled.
 */
package com.beldetec.money.family;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.roster.RecordFormFragment;
import com.beldetec.money.widget.IconBox;

public class RosterDeviceItemFragment extends RecordFormFragment implements View.OnClickListener {

    @Override
    protected boolean attachHelper() {
        return true;
    }

    @Override
    protected boolean requiresExistingRecord() {
        return true;
    }

    @Override
    protected Cursor queryById(long id) {
        String tableName=getTableName();
        // The id is bound as a parameter, while the table name is concatenated from getTableName,
        // which onCreateView sets to T26.
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                "SELECT a.* FROM "+tableName+" a WHERE a.id = ? "
                , new String[]{String.valueOf(id)});
    }

    @Override
    protected void prepareValues(ContentValues cv, boolean isNewRecord) {
        // Checked becomes 1 and unchecked 0. isNewRecord is ignored, so every save writes the same
        // three columns.
        cv.put("M10", ((CheckBox)getView().findViewById(R.id.my_device)).isChecked()?1:0);
        cv.put("L27",((CheckBox)getView().findViewById(R.id.active)).isChecked()?1:0);
        cv.put("L43",((IconBox)getView().findViewById(R.id.icon_id)).getCode());
    }

    @Override
    protected void onEmptyRecord(View rootView){
    }

    @Override
    protected void onRecordLoaded(View rootView, Cursor cr){
        // Only the value 1 counts as checked, so a stored 2 shows unchecked and is saved back as
        // 0.
        int iMy=cr.getInt(cr.getColumnIndex("M10"));
        ((CheckBox)rootView.findViewById(R.id.my_device)).setChecked(iMy==1);
        int iActive=cr.getInt(cr.getColumnIndex("L27"));
        CheckBox cbActive=((CheckBox)rootView.findViewById(R.id.active));
        cbActive.setChecked(iActive == 1);
        // Only the checkbox is disabled; prepareValues still writes its loaded state back for row
        // 1.
        long primaryId=cr.getLong(cr.getColumnIndex("id"));
        // the record with id 1 cannot be deactivated
        if(primaryId==1)cbActive.setEnabled(false);
        ((IconBox)rootView.findViewById(R.id.icon_id)).setCodeAndRedraw(cr.getString(cr.getColumnIndex("L43")));
    }

    /**
     * The three views handed to setupSmartGrid with key B80.
     */
    private Integer[] smartBoxIds={R.id.name_smart_box, R.id.active_smart_box, R.id.my_device_smart_box};

    @Override
    public void onClick(View v) {
        // Every click is reported to onViewTouched; only the floating button triggers a save.
        onViewTouched(v);
        if(v.equals(fabView)){
            save(true, false);
        }
    }

    //Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView=inflater.inflate(R.layout.fragment_roster_item_device, container, false);
        // The table name is set here, before a record is loaded, because queryById builds its SQL
        // from it.
        setTableName("T26");
        fabView = createFab(rootView, this, false);
        setupSmartGrid(rootView, "B80", smartBoxIds);
        return rootView;
    }

    @Override
    public String getTitle(){
        // The title comes from the device string resource rather than from the record.
        return HandyApplication.getAppContext().getString(R.string.device);
    }
}
