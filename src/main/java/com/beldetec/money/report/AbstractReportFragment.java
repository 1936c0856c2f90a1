/*
 * Shared base for report screens. Subclasses supply the report kind, how the filter opens and how
 * data loads, while this class owns the options menu that routes refresh, filter and saved-report
 * actions to them. The arguments bundle carries the selected id under "B39", set either from a
 * MoneyRecord or directly; only setSelectedId then calls reloadData. It also offers helpers for
 * money formatting, comma-joining ids and fetching one saved report row with its joined lookup
 * names.
 */
package com.beldetec.money.report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class AbstractReportFragment extends BaseFragment {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    private DecimalFormat decimalFormat;

    public abstract SavedReportKind getReportType();

    public abstract boolean needsReload();

    protected abstract void openFilter();

    protected abstract void reloadData();

    /**
     * The formatter is built on first use and then reused. US symbols give a dot as the decimal
     * point, and the grouping separator is replaced by a space, so 1234567.5 becomes "1 234
     * 567.50".
     */
    protected String formatMoney(BigDecimal value) {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("#,##0.00");
            final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
            decimalFormatSymbols.setGroupingSeparator(' ');
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }
        return decimalFormat.format(value);
    }

    /**
     * Produces a comma-separated list with no trailing comma: {3, 7, 12} gives "3,7,12", and an
     * empty array gives an empty string.
     */
    protected String joinIds(final long[] ids) {
        final StringBuilder s = new StringBuilder();
        boolean first = true;
        for (long id : ids) {
            if (!first) {
                s.append(",");
            } else {
                first = false;
            }
            s.append(id);
        }
        return s.toString();
    }

    protected void showCustomReports() {
        final CustomReportsDialog dialog = CustomReportsDialog.newInstance(getReportType());
        dialog.show(getMainActivity().getSupportFragmentManager(), CustomReportsDialog.class.getName());
    }

    /**
     * Called when the refresh menu item is chosen; see onOptionsItemSelected.
     */
    public abstract void isTrashLearned();

    /**
     * Arguments must already be set, because unlike applyRecord this does not create them.
     * Every argument is cleared, not only "B39". An id of zero or less leaves no "B39" key, and
     * the report reloads afterwards.
     */
    public void setSelectedId(long categoryId) {
        final Bundle args = getArguments();
        args.clear();
        if (categoryId > 0) {
            args.putLong("B39", categoryId);
        } else {
            args.remove("B39");
        }
        reloadData();
    }

    /**
     * Creates the arguments bundle if it is absent, drops any nested "B51" bundle, and stores the
     * record's id under "B39" only when it is positive. A null record changes nothing, and unlike
     * setSelectedId no reload is started.
     */
    @Override
    public void applyRecord(MoneyRecord record) {
        if (record != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            if (args.getBundle("B51") != null) {
                args.remove("B51");
            }
            if (record.categoryId > 0) {
                args.putLong("B39", record.categoryId);
            } else {
                args.remove("B39");
            }
        }
    }

    /**
     * Subclasses may override this to inflate a different menu; onCreateOptionsMenu inflates
     * whatever it returns.
     */
    protected int getMenuResId() {
        return R.menu.report;
    }

    /**
     * Reads one T31 row by id together with the C8 column of six related tables, each exposed
     * under its own alias. The LEFT JOINs keep the row when a reference has no match, leaving that
     * alias null. The returned cursor belongs to the caller, who must close it.
     */
    protected Cursor queryReports(long id) {
        final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        final String s = "SELECT a.* " +
                ",b.C8 AS C47" +
                ",c.C8 AS C87" +
                ",f.C8 AS C66" +
                ",d.C8 AS C76" +
                ",e.C8 AS C27" +
                ",l.C8 AS C45" +
                " FROM T31 a " +
                " LEFT JOIN T4 b ON a.C46 = b.id" +
                " LEFT JOIN T24 l ON a.C42 = l.id" +
                " LEFT JOIN T8 c ON a.C83 = c.id" +
                " LEFT JOIN T2 d ON a.C75 = d.id" +
                " LEFT JOIN T6 e ON a.C26 = e.id" +
                " LEFT JOIN T7 f ON a.C53 = f.id" +
                " WHERE a.id = '" + id + "'";
        return db.rawQuery(s, new String[]{});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MainActivity activity = getMainActivity();
        // When isPromoActive is true, the method returns before touching the menu at all.
        if (activity.isPromoActive()) {
            return;
        }
        // Clearing first keeps items from an earlier inflate or another fragment from stacking up
        // with this menu.
        menu.clear();
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic((View) null);
        if (item.getItemId() == R.id.refresh) {
            isTrashLearned();
            return true;
        } else if (item.getItemId() == R.id.filter) {
            openFilter();
            return true;
        } else if (item.getItemId() == R.id.custom_reports) {
            showCustomReports();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
