/*
 * Edits one currency row of table "T4": codes, rate, sync and dashboard flags, and manual sorting.
 * onLoaded and onNewRecord fill the widgets, attachHelper and fillValues check and collect them,
 * and onSaved appends the current rate to the "T5" history table. onSaveFinished renames cached
 * currency names in preferences. The menu's history item opens CurrencyRateListFragment for a
 * saved record, and onResume shows a one-time showcase hint until "B89" is set.
 */
package com.beldetec.money.currency;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.TextBox;

public class CurrencyEditor extends RecordDetailFragment implements OnClickListener {

    /**
     * Ids of the grid blocks passed to setupSmartGrid in onCreateView with the key "B73".
     */
    private Integer[] smartBoxIds = {R.id.name_smart_box, R.id.literal_code_smart_box, R.id.numeral_code_smart_box, R.id.rate_smart_box,
            R.id.skip_on_sync_smart_box, R.id.manual_sorting_smart_box, R.id.vis_on_dashboard_smart_box};

    @Override
    protected int getMenuResId() {
        return R.menu.history_and_save;
    }

    @Override
    protected boolean attachHelper() {
        // The literal code is validated into a local first, so its validate() call always runs;
        // with the call inside the final && it would be skipped whenever the rate is invalid. The
        // result is true only when both checks pass.
        boolean literalCodeValid = ((TextBox) getView().findViewById(R.id.literal_code)).validate();
        return ((CalculatorBox) getView().findViewById(R.id.rate)).isValid() && literalCodeValid;
    }

    @Override
    protected void fillValues(ContentValues values, boolean isNotUpdate) {
        values.put("C2", ((TextBox) getView().findViewById(R.id.literal_code)).getTextValue());
        values.put("C3", ((TextBox) getView().findViewById(R.id.numeral_code)).getTextValue());
        values.put("C4", ((CalculatorBox) getView().findViewById(R.id.rate)).getDigitalValue());

        // Each checkbox is written as 1 or 0, and onLoaded treats only 1 as checked.
        values.put("M42", ((CheckBox) getView().findViewById(R.id.update_from_internet)).isChecked() ? 1 : 0);
        values.put("L40", ((CheckBox) getView().findViewById(R.id.vis_on_dashboard)).isChecked() ? 1 : 0);
        values.put("C18", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        values.put("L47", ((CalculatorBox) getView().findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    private void showStudyHint() {

        // The hint targets the first child of the grid's first child, which is cast to
        // LinearLayout; if that layout has no children, v is null and no hint is shown.
        GridLayout gridLayout = (GridLayout) getView().findViewById(R.id.smart_grid);
        LinearLayout linearLayout = (LinearLayout) gridLayout.getChildAt(0);
        View v = linearLayout.getChildAt(0);

        if (v != null) {
            final ShowcaseView guide;
            guide = new ShowcaseView.Builder(getActivity()).setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(v)).setContentTitle(getString(R.string.study_currency_literal)).build();
            setupOkButton(guide);
            guide.overrideButtonClick(new OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // If the activity is finishing or gone, the tap records nothing and only
                    // dismisses the guide.
                    if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                        getMainActivity().hapticFeedback(v1);
                        // Setting "B89" makes onResume stop calling showStudyHint.
                        BaseActivity.getDefaultPrefs().edit().putBoolean("B89", true).apply();
                    }
                    // The guide is hidden on every tap, whether or not the flag was recorded.
                    guide.hide();
                }
            });
        }
    }

    @Override
    protected void onSaved(SQLiteDatabase db, long result) {
        ContentValues rateCV = new ContentValues();
        rateCV.put("C46", result);
        rateCV.put("C25", System.currentTimeMillis());
        rateCV.put("C4", ((CalculatorBox) getView().findViewById(R.id.rate)).getDigitalValue());

        db.insert("T5", null, rateCV);

        // Raises the static DashboardFragment.refreshTasks flag after the rate row is written.
        DashboardFragment.refreshTasks = true;
    }

    @Override
    protected void onLoaded(View view, Cursor c) {
        // Each flag column counts as set only when it equals exactly 1.
        int updateColumn = c.getColumnIndex("M42");
        int updateRateAuto = c.getInt(updateColumn);
        CheckBox v = (CheckBox) view.findViewById(R.id.update_from_internet);
        v.setChecked(updateRateAuto == 1);

        int visOnDashboardColumn = c.getColumnIndex("L40");
        int visOnDashboard = c.getInt(visOnDashboardColumn);
        v = (CheckBox) view.findViewById(R.id.vis_on_dashboard);
        v.setChecked(visOnDashboard == 1);

        int skipOnSyncColumn = c.getColumnIndex("C18");
        int skipOnSync = c.getInt(skipOnSyncColumn);
        v = (CheckBox) view.findViewById(R.id.skip_on_sync);
        v.setChecked(skipOnSync == 1);

        // The locals t, column and value are reused for each text field in turn.
        TextBox t = (TextBox) view.findViewById(R.id.literal_code);
        int column = c.getColumnIndex("C2");
        String value = c.getString(column);
        t.setText(value);

        t = (TextBox) view.findViewById(R.id.numeral_code);
        column = c.getColumnIndex("C3");
        value = c.getString(column);
        t.setText(value);

        CalculatorBox calc = (CalculatorBox) view.findViewById(R.id.rate);
        column = c.getColumnIndex("C4");
        value = c.getString(column);
        calc.setText(value);

        int manualSortingColumn = c.getColumnIndex("L47");
        String manualSortingValue = c.getString(manualSortingColumn);
        calc = (CalculatorBox) view.findViewById(R.id.manual_sorting);
        calc.setText(manualSortingValue);
    }

    /**
     * Three preference pairs each cache a currency id ("K6", "K8", "K10") beside its name ("K7",
     * "K9", "K11"). A matching id gets the new name. A missing id reads as 0, so it matches only
     * currency id 0. The first two names are written with commit(), which is synchronous; the
     * third with apply(), which is asynchronous.
     */
    @Override
    protected void onSaveFinished(boolean isNotUpdate, long currencyId, String currencyName) {
        if (!isNotUpdate) {
            SharedPreferences prefs = getMainActivity().getAppPrefs();

            if (prefs.getLong("K6", 0L) == currencyId) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("K7", currencyName).commit();
            }

            if (prefs.getLong("K8", 0L) == currencyId) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("K9", currencyName).commit();
            }

            if (prefs.getLong("K10", 0L) == currencyId) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("K11", currencyName).apply();
            }
        }
    }

    @Override
    protected void onNewRecord(View view) {
        // A new currency starts at rate "1.00" with dashboard visibility and internet updates
        // checked; skip on sync is left as the layout sets it.
        CalculatorBox calc = (CalculatorBox) view.findViewById(R.id.rate);
        calc.setText("1.00");
        CheckBox v = (CheckBox) view.findViewById(R.id.vis_on_dashboard);
        v.setChecked(true);
        v = (CheckBox) view.findViewById(R.id.update_from_internet);
        v.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        // Only the floating save button triggers save; every other click is just reported through
        // onViewTouched.
        onViewTouched(v);

        if (v.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_item_currency, container, false);

        // "T4" is the same table CurrencyListFragment lists.
        setTableName("T4");
        fabView = createFab(view, this, false);

        setupSmartGrid(view, "B73", smartBoxIds);

        SharedPreferences prefs = PinLockActivity.getDefaultPrefs();

        // The same "I13" preference governs the manual sorting block in CategoryEditor.
        if (prefs.getBoolean("I13", false)) {
            View manualSortingBlock = view.findViewById(R.id.manual_sorting_smart_box);
            manualSortingBlock.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Haptic feedback is given for any menu item before it is dispatched.
        performHaptic(null);
        if (item.getItemId() == R.id.history) {
            openHistory();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The id comes from the "B1" argument; getLong yields 0 when the key is absent. Only a
     * positive id, meaning a saved record, opens the history, so a new unsaved currency does
     * nothing. The retain flag set here is cleared again in onResume.
     */
    private void openHistory() {
        Long id = 0L;

        if (getArguments() != null) {
            id = getArguments().getLong("B1");
        }

        if (id > 0) {
            setRetainFlag(true);

            MoneyRecord currencyInfo = new MoneyRecord();
            currencyInfo.id = id;
            // The literal code rides in the comment field of MoneyRecord and is passed to the rate
            // list with the id.
            currencyInfo.comment = ((TextBox) getView().findViewById(R.id.literal_code)).getTextValue();
            getMainActivity().replaceFragmentWithListener(CurrencyRateListFragment.class, true, currencyInfo);
        }
    }

    /**
     * Returning here, for example from the rate history, clears the retain flag. The hint shows on
     * every resume until "B89" becomes true.
     */
    @Override
    public void onResume() {
        super.onResume();
        setRetainFlag(false);

        if (!BaseActivity.getDefaultPrefs().getBoolean("B89", false)) {
            showStudyHint();
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.currency);
    }


}
