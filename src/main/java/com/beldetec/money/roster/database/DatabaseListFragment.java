/*
 * Lists the records of table T27 in the shared roster list. It supplies the query, the subtitle
 * text and the icon that the list manager asks for, and passes DatabaseEditFragment to setupList
 * as the form class.
 */
package com.beldetec.money.roster.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.roster.RecordListFragment;

public class DatabaseListFragment extends RecordListFragment implements View.OnClickListener {
    
    public DatabaseListFragment(){
        // Sets an empty Bundle so getArguments returns one even when the creator passes none.
        Bundle args = new Bundle();
        setArguments(args);
    }

    public static String getHexValue(){
        return "62044e4f6b1fcd9673935fd75d499c575757bebf8ba2f4b9eb7818cd123c5701932bcb755806473483e1";
    }

    @Override
    public String getItemText(Context context, Cursor tableData) {
        // Builds a subtitle such as "<active label>. a.db. b." for an active row with C12 "a.db"
        // and C13 "b"; an inactive row starts directly with "a.db.".
        int active = tableData.getInt(tableData.getColumnIndex("L27"));
        
        StringBuilder sb = new StringBuilder();
        sb.append(active == 1 ? getString(R.string.active) + ". " : "");
        sb.append(tableData.getString(tableData.getColumnIndex("C12"))).append(". ");
        sb.append(tableData.getString(tableData.getColumnIndex("C13"))).append(".");
        return sb.toString();
    }

    @Override
    public String buildQuery(String baseConditions, String defaultOrder) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT x.* ");

        sb.append(" FROM "); sb.append(getTableName()); sb.append(" x ");

        // The manager's conditions already use alias x, set above; a null condition means no WHERE
        // clause.
        if (baseConditions != null) {
            sb.append(" WHERE "); sb.append(baseConditions);
        }

        sb.append(" ORDER BY "); sb.append(defaultOrder);
        return sb.toString();
    }

    @Override
    public int getIdColumn(Cursor tableData) {
        // Every row gets the same drawable, which the adapter uses as the row icon.
        return R.drawable.roster_database_icon;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        setTableName("T27");
        View view = inflater.inflate(R.layout.fragment_roster_list, container, false);

        setupList(view, DatabaseEditFragment.class);

        // Runs the main activity's pending action once the list has been set up.
        if(getMainActivity().hasPendingAction()) {
            getMainActivity().runPendingAction();
        }

        return view;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_database);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_database;
    }
}
