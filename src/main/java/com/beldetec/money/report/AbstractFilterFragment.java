/*
 * Base for report filter dialogs. It builds a two-entry choice list for the BASE and SECONDARY
 * ReportCurrency entries, appending names read from app preferences to their labels, and requires
 * each subclass to write its filter settings into ContentValues through fillValues.
 */
package com.beldetec.money.report;

import android.content.ContentValues;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractFilterFragment extends BaseDialogFragment {

    protected ArrayList<SpinnerBox.EntityItem> buildSpinnerItems(MainActivity activity) {
        final Map<String, ?> prefs = activity.getAppPrefs().getAll();
        final String base = (String) prefs.get("K7");
        final String secondary = (String) prefs.get("K55");
        // A missing or empty preference adds nothing; otherwise the value follows a comma, so a
        // stored "EUR" turns the label into "<label>, EUR".
        final String baseItemName = base != null && !"".equals(base) ? ", " + base : "";
        final String secondaryItemName = secondary != null && !"".equals(secondary) ? ", " + secondary : "";

        final ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        items.add(new SpinnerBox.EntityItem(ReportCurrency.BASE.getKey(), getString(ReportCurrency.BASE.getLabelResId()) + baseItemName));
        items.add(new SpinnerBox.EntityItem(ReportCurrency.SECONDARY.getKey(), getString(ReportCurrency.SECONDARY.getLabelResId()) + secondaryItemName));
        return items;
    }

    public abstract void fillValues(ContentValues values);

}
