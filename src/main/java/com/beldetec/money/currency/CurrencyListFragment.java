/*
 * Lists currency rows from "T4", opening CurrencyEditor for an item, and shapes each row through
 * the overrides. The subtitle shows code and rate, and short names get their code appended. Rows
 * flagged skip on sync are hidden. A per-row "rates" popup opens CurrencyRateListFragment. The
 * download menu item starts a rate refresh, and onUpdated reloads the list once rates change.
 */
package com.beldetec.money.currency;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.rates.RateUpdater;
import com.beldetec.money.rates.RateUpdater.RateUpdateListener;
import com.beldetec.money.selection.CatalogListFragment;
import com.beldetec.money.util.MoneyRecord;

public class CurrencyListFragment extends CatalogListFragment implements OnClickListener, RateUpdateListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("T4");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        initList(view, CurrencyEditor.class);

        // A new progress dialog is created on each view creation, titled for currency rates and
        // not closed by touches outside it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.currency_rates));
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.download_and_catalog_list;
    }

    @Override
    public String describeTitle(Context context, Cursor cursor) {
        int literalCodeColumn = cursor.getColumnIndex("C2");
        String literalCode = cursor.getString(literalCodeColumn);

        int rateColumn = cursor.getColumnIndex("C4");
        String rate = cursor.getString(rateColumn);

        // With literal code "EUR" and rate "0.92", this gives the code label, " EUR. ", the rate
        // label and " 0.92".
        return context.getString(R.string.code_lbl) + " " + literalCode + ". " + context.getString(R.string.rate_lbl) + " " + rate;
    }

    @Override
    public String adjustLabel(String label, Cursor cursor) {
        // Labels shorter than three characters get the literal code appended: "$" with code "USD"
        // becomes "$ (USD)". Labels of three or more characters are returned as they are.
        if (label.length() < 3) {
            int literalCodeColumn = cursor.getColumnIndex("C2");
            String literalCode = cursor.getString(literalCodeColumn);

            label = label + " (" + literalCode + ")";
        }

        return label;
    }

    @Override
    public String buildQuery(String selection, String orderBy) {
        // Same shape as the category query: M9 takes the icon from "T26", and M30 puts rows with
        // null or empty "L47" last by using the largest long value.
        return "SELECT x.*,sd.L43 AS M9, CASE WHEN (x.L47 IS NULL OR x.L47 = '') THEN 9223372036854775807 ELSE x.L47 END AS M30 FROM "
                + getTableName() + " x LEFT JOIN T26 sd ON x.L36 = sd.L36 WHERE " + selection + " ORDER BY " + orderBy;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The updated count is ignored; any update reloads the whole list.
     */
    @Override
    public void onUpdated(int updatedCount) {
        refresh(getView(), true);
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_currency);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_currency;
    }


    /**
     * Adds the per-row popup item that onCustomAction handles.
     */
    @Override
    public void prepareMenu(Menu menu) {
        menu.add(0, R.id.popup_rates, 0, getString(R.string.popup_rates));
    }

    protected void openRateEditor(Long currencyId, String currencyName) {
        MoneyRecord currencyInfo = new MoneyRecord();
        currencyInfo.id = currencyId;
        currencyInfo.comment = currencyName;
        getMainActivity().replaceFragmentWithListener(CurrencyRateListFragment.class, true, currencyInfo);
    }

    /**
     * Returns true only for the rates item, so other actions are left to the caller.
     */
    @Override
    public boolean onCustomAction(int actionId, long id, String name) {
        if (actionId == R.id.popup_rates) {
            openRateEditor(id, name);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic(null);
        // The download item calls toggleListStyle, which starts a rate refresh.
        if (item.getItemId() == R.id.download) {
            toggleListStyle();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean isRowVisible(Cursor cursor) {
        // Rows whose "C18" skip-on-sync flag equals 1 are left out.
        int skipOnSyncColumn = cursor.getColumnIndex("C18");
        return 1 != cursor.getInt(skipOnSyncColumn);
    }

    /**
     * When the main activity reports stale rate data, it refreshes the rates itself. Otherwise a
     * new RateUpdater runs with this fragment as its RateUpdateListener, whose onUpdated reloads
     * the list.
     */
    private void toggleListStyle() {
        if (getMainActivity().isRateDataStale()) {
            getMainActivity().refreshRateData();
        } else {
            (new RateUpdater()).update(getMainActivity(), this, true);
        }
    }
}
