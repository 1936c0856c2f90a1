/*
 * Edits a budget document, which has a header (currency, period end date, project, person,
 * account, comment and total) and one line per T6 category, each line holding an income and an
 * expense CalculatorBox in a tree up to four levels deep. Category rows come from queryBudgetRows
 * for a new document, from queryRowsForDocument for a saved one, or from queryRowSums over T23
 * transactions in applyPeriodSums. buildRowTree turns those rows into a sorted tree and renderRows
 * lays it out, giving every box a position id and tagging it with its parent's id. Those ids and
 * tags are the shared state that onValueChanged, propagateAmountChange and addAmountToRow use to
 * push an edit up to ancestor lines, while updateTotals reads only top-level lines to fill the
 * totals. The save override runs updateTotals before the inherited save; onBeforeSave writes the
 * header columns and onAfterSave rewrites the document's T16 lines from the non-zero lines on
 * screen.
 */
package com.beldetec.money.budget.document;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Every line in R.id.content is cast by index in a fixed order: child 0 is a LinearLayout title
 * column (prefix TextView at 0, category SelectBox at 1), child 1 is the income CalculatorBox and
 * child 2 is the expense CalculatorBox. updateTotals, propagateAmountChange, addAmountToRow and
 * onAfterSave all rely on this order, so reordering fragment_budget_row breaks them. A line counts
 * as top-level when its prefix text is empty.
 */
public class BudgetDocumentFragment extends DocumentFormFragment implements View.OnClickListener, CalculatorBox.CalculatorCallback, CalculatorBox.FocusListener {

    /**
     * One category in the tree built by buildRowTree; parent and children links reach four levels,
     * which is as deep as findRow, sortRows and renderRows walk.
     */
    public static class BudgetRow {
        /**
         * Category id from T6's id column; addRow restores it into the line's SelectBox and
         * findRow matches transaction categories against it.
         */
        public long rowId;
        /**
         * Category name from C8, shown in the SelectBox and used as the second sort key.
         */
        public String name;
        /**
         * Display texts for the expense and income boxes; null or empty leaves the box as
         * inflated. They come from L10/M11 of the query or are set by applyPeriodSums.
         */
        public String expenseText;
        public String incomeText;
        /**
         * 0 marks a root; any other value must equal another row's rowId, or the row never joins
         * the tree.
         */
        public long parentId;
        /**
         * Sort key from M30: the category's L47, or Long.MAX_VALUE when that is null or empty, so
         * categories without an order sort after ordered ones.
         */
        public long sortOrder;
        /**
         * Set only once the row is attached; applyPeriodSums climbs it to add amounts into
         * ancestors.
         */
        public BudgetRow parent;
        /**
         * Running sums used only by applyPeriodSums: the row's own transaction sum plus those of
         * its descendants.
         */
        public BigDecimal expenseTotal = BigDecimal.ZERO;
        public BigDecimal incomeTotal = BigDecimal.ZERO;
        public final ArrayList<BudgetRow> children = new ArrayList<>();
    }

    /**
     * Optional header sections handed to setupSmartGrid with the key B62; several are also shown
     * or hidden directly by updateOptionalBoxes, onFieldsInitialized and onBindFields.
     */
    private Integer[] smartBoxIds = new Integer[]{
            R.id.date_smart_box,
            R.id.to_date_smart_box,
            R.id.person_smart_box,
            R.id.project_smart_box,
            R.id.account_smart_box,
            R.id.total_box_smart_box,
            R.id.comment_smart_box,
    };

    /**
     * Lists every T6 category whose C24 is not '1', with no amounts, for a new document or as the
     * base for applyPeriodSums. L10 and M11 are selected as NULL so buildRowTree can read the same
     * columns it reads from queryRowsForDocument, leaving each row's texts null. Rows come ordered
     * by C17 descending, then M30, then C8, and buildRowTree sorts them again.
     */
    private Cursor queryBudgetRows() {
        StringBuilder sql = new StringBuilder("SELECT a.*, NULL AS ");
        sql.append("L10").append(", NULL AS ");
        sql.append("M11").append(", CASE WHEN (a.");
        sql.append("L47").append(" IS NULL OR a.");
        sql.append("L47").append(" = '') THEN ");
        sql.append(Long.MAX_VALUE).append(" ELSE a.");
        sql.append("L47").append(" END AS ");
        sql.append("M30");
        sql.append(" FROM ");
        sql.append("T6").append(" a ");
        // The IS NULL branch keeps rows where C24 was never set, because a comparison with NULL
        // alone is not true in SQL and would drop them.
        sql.append(" WHERE ").append("( ").append("C24").append(" != '1' OR ").append("C24").append(" IS NULL )").append(" ");
        sql.append(" ORDER BY ");
        sql.append("C17").append(" DESC, ").append("M30").append(", ").append("C8");
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[0]);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.budget_document;
    }

    /**
     * Copies the header into the document values: currency key into C46, end date into C98, total
     * into L10, and the project, person and account ids into C42, L71 and C75. The total is read
     * from total_amount, which save refreshes through updateTotals just before.
     * DashboardFragment.refreshOnResume is set on every save, new or existing.
     */
    @Override
    protected void onBeforeSave(ContentValues document, boolean isNew) {
        CalculatorBox totalAmount = (CalculatorBox) getView().findViewById(R.id.total_amount);
        document.put("C46", ((SpinnerBox) getView().findViewById(R.id.total_currency)).getEntityKey());
        document.put("C98", ((DateTimeBox) getView().findViewById(R.id.to_date)).getTime());
        document.put("L10", totalAmount.getDigitalValue());
        document.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        document.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());
        document.put("C75", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        DashboardFragment.refreshOnResume = true;
    }

    /**
     * Loads the document's header row with joined names; C45, C76 and M7 from it are the columns
     * onBindFields reads for project, account and person.
     */
    @Override
    protected Cursor loadCursor(long id) {
        return queryDocumentRows(id, getTableName());
    }

    /**
     * Both checks run before they are combined, so isValid is called on the total and on the end
     * date even when the first one fails.
     */
    @Override
    protected boolean isSaveAllowed() {
        CalculatorBox totalAmount = (CalculatorBox) getView().findViewById(R.id.total_amount);
        DateTimeBox toDate = (DateTimeBox) getView().findViewById(R.id.to_date);
        boolean totalValid = totalAmount.isValid();
        boolean toDateValid = toDate.isValid();
        return totalValid && toDateValid;
    }

    /**
     * Replaces the document's lines in T16. An existing document has its old lines deleted first,
     * otherwise each save would add another copy; a new one has none yet. Each line on screen with
     * a title column then becomes one T16 row keyed by document id (C1) and category (C26),
     * storing expense in L10 and income in M11.
     */
    @Override
    protected void onAfterSave(SQLiteDatabase db, long documentId, boolean isNew) {
        if (!isNew) {
            db.execSQL("DELETE FROM T16 WHERE C1 = '" + documentId + "' ");
        }
        LinearLayout content = (LinearLayout) getView().findViewById(R.id.content);

        for (int i = 0; i < content.getChildCount(); i++) {
            LinearLayout line = (LinearLayout) content.getChildAt(i);
            // Lines whose first child is not a LinearLayout are skipped.
            if (line.getChildAt(0) instanceof LinearLayout) {
                LinearLayout titleColumn = (LinearLayout) line.getChildAt(0);
                SelectBox categoryCol = (SelectBox) titleColumn.getChildAt(1);
                CalculatorBox sumCol = (CalculatorBox) line.getChildAt(2);
                BigDecimal sum = MoneyFormat.parseAmountOrZero(sumCol.getDigitalValue());
                CalculatorBox incomeSumCol = (CalculatorBox) line.getChildAt(1);
                BigDecimal incomeSum = MoneyFormat.parseAmountOrZero(incomeSumCol.getDigitalValue());
                // Only lines with a non-zero expense or income are stored: expense 0 with income 0
                // writes nothing, expense 0 with income 12.50 writes both values. The zero test
                // uses the parsed amounts, while the stored columns take the strings from
                // getDigitalValue.
                if (BigDecimal.ZERO.compareTo(sum) != 0 || BigDecimal.ZERO.compareTo(incomeSum) != 0) {
                    ContentValues newRow = new ContentValues();
                    newRow.put("C1", documentId);
                    newRow.put("C26", categoryCol.getEntityId());
                    newRow.put("L10", sumCol.getDigitalValue());
                    newRow.put("M11", incomeSumCol.getDigitalValue());
                    db.insert("T16", null, newRow);
                }
            }
        }
    }

    /**
     * Rebuilds all lines with the real income and expense of transactions whose L4 lies from from
     * to to (both inclusive), replacing any typed amounts. The tree comes from queryBudgetRows, so
     * every amount starts empty. queryRowSums then gives one sum per category and direction, which
     * goes into the matching row's text and into the totals of that row and its ancestors. Rows
     * with category id 0 or below, or not found in the tree, are ignored. The lines are redrawn
     * and the totals recomputed at the end.
     */
    public void applyPeriodSums(long from, long to) {
        LinearLayout content = (LinearLayout) getView().findViewById(R.id.content);
        content.removeAllViews();
        ArrayList<BudgetRow> roots = buildRowTree(queryBudgetRows());
        Cursor cursor = queryRowSums(from, to, 0L);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long catId = cursor.getLong(cursor.getColumnIndex("C26"));
                    if (catId > 0) {
                        BudgetRow target = findRow(roots, catId);
                        if (target != null) {
                            // queryRowSums reports C74 as 1 for balance-direction codes and 0 for
                            // the rest, so 1 is taken as income and anything else as expense.
                            int txType = cursor.getInt(cursor.getColumnIndex("C74"));
                            // Here L10 is the summed L18 from queryRowSums, read as a long and
                            // converted with MoneyFormat.fromCents.
                            BigDecimal value = MoneyFormat.fromCents(cursor.getLong(cursor.getColumnIndex("L10")));

                            if (txType == 1) {
                                // The text takes only this category's own sum, while the totals
                                // also collect child sums; the loop after the cursor swaps the
                                // text for the total on the first three levels. Example: a child
                                // with income 30 under a root with its own income 20 leaves the
                                // root's incomeTotal at 50, and the root later shows 50.
                                target.incomeText = MoneyFormat.formatMoneyAmount(value);
                                target.incomeTotal = target.incomeTotal.add(value);
                                // Three parent links at most, since the tree holds at most four
                                // levels.
                                if (target.parent != null) {
                                    target.parent.incomeTotal = target.parent.incomeTotal.add(value);
                                    if (target.parent.parent != null) {
                                        target.parent.parent.incomeTotal = target.parent.parent.incomeTotal.add(value);
                                        if (target.parent.parent.parent != null) {
                                            target.parent.parent.parent.incomeTotal = target.parent.parent.parent.incomeTotal.add(value);
                                        }
                                    }
                                }
                            } else {
                                target.expenseText = MoneyFormat.formatMoneyAmount(value);
                                target.expenseTotal = target.expenseTotal.add(value);
                                if (target.parent != null) {
                                    target.parent.expenseTotal = target.parent.expenseTotal.add(value);
                                    if (target.parent.parent != null) {
                                        target.parent.parent.expenseTotal = target.parent.parent.expenseTotal.add(value);
                                        if (target.parent.parent.parent != null) {
                                            target.parent.parent.parent.expenseTotal = target.parent.parent.parent.expenseTotal.add(value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // On levels 0 to 2 a non-zero total replaces the text, so a parent shows itself plus its
        // descendants; a zero total keeps whatever text the row had. Level 3 rows have no children
        // here, so their own text already equals their total.
        for (BudgetRow l0 : roots) {
            if (l0.expenseTotal.compareTo(BigDecimal.ZERO) != 0) {
                l0.expenseText = MoneyFormat.formatMoneyAmount(l0.expenseTotal);
            }
            if (l0.incomeTotal.compareTo(BigDecimal.ZERO) != 0) {
                l0.incomeText = MoneyFormat.formatMoneyAmount(l0.incomeTotal);
            }
            for (BudgetRow l1 : l0.children) {
                if (l1.expenseTotal.compareTo(BigDecimal.ZERO) != 0) {
                    l1.expenseText = MoneyFormat.formatMoneyAmount(l1.expenseTotal);
                }
                if (l1.incomeTotal.compareTo(BigDecimal.ZERO) != 0) {
                    l1.incomeText = MoneyFormat.formatMoneyAmount(l1.incomeTotal);
                }
                for (BudgetRow l2 : l1.children) {
                    if (l2.expenseTotal.compareTo(BigDecimal.ZERO) != 0) {
                        l2.expenseText = MoneyFormat.formatMoneyAmount(l2.expenseTotal);
                    }
                    if (l2.incomeTotal.compareTo(BigDecimal.ZERO) != 0) {
                        l2.incomeText = MoneyFormat.formatMoneyAmount(l2.incomeTotal);
                    }
                }
            }
        }
        // renderRows clears and refills the content, and updateTotals must come after it because
        // it reads the newly added boxes.
        renderRows(roots, getView());
        updateTotals();
    }

    /**
     * Inflates one line for rowData, appends it to content and returns its id (position + 1),
     * which renderRows uses as the next position and as the parent id of the row's children. The
     * expense box gets that id and the parent's id as tag; the income box gets both plus 1000000.
     * Example: position 4 under a parent with id 3 gives expense id 5 with tag 3 and income id
     * 1000005 with tag 1000003. Roots pass a null parent, so neither tag is set, which ends the
     * chain in propagateAmountChange and addAmountToRow.
     */
    private int addRow(LinearLayout content, BudgetRow rowData, int indentLevel, int position, Integer parentPosition) {
        View line = getLayoutInflater(null).inflate(R.layout.fragment_budget_row, null);
        ((SelectBox) line.findViewById(R.id.category)).restoreEntity(Long.valueOf(rowData.rowId), rowData.name);
        int idx = position + 1;

        // income boxes use the expense box ids shifted by 1000000
        CalculatorBox incomeCol = (CalculatorBox) line.findViewById(R.id.income_sum);
        // The fragment is registered as both CalculatorCallback and FocusListener, which here are
        // onValueChanged and onBoxFocusChanged.
        incomeCol.setCallbackListener(this);
        incomeCol.setFocusListener(this);
        incomeCol.setId(1000000 + idx);
        if (parentPosition != null) {
            incomeCol.setTag(1000000 + parentPosition);
        }
        if (rowData.incomeText != null && rowData.incomeText.length() > 0) {
            incomeCol.setTextSilently(rowData.incomeText);
        }

        CalculatorBox expenseCol = (CalculatorBox) line.findViewById(R.id.sum);
        expenseCol.setCallbackListener(this);
        expenseCol.setFocusListener(this);
        expenseCol.setId(idx);
        expenseCol.setTag(parentPosition);
        if (rowData.expenseText != null && rowData.expenseText.length() > 0) {
            expenseCol.setTextSilently(rowData.expenseText);
        }

        // The prefix marks depth; root lines keep the inflated prefix, and updateTotals and
        // propagateAmountChange treat a line as top-level only when it is empty. Levels 2 and 3
        // get the same prefix.
        if (indentLevel == 1) {
            ((TextView) line.findViewById(R.id.prefix)).setText("- ");
        } else if (indentLevel == 2) {
            ((TextView) line.findViewById(R.id.prefix)).setText("-- ");
        } else if (indentLevel == 3) {
            ((TextView) line.findViewById(R.id.prefix)).setText("-- ");
        }
        content.addView(line);
        return idx;
    }

    /**
     * Lays out the category tree with no amounts for a new document; totals are not recomputed
     * here.
     */
    private void loadBudgetRows(View rootView) {
        renderRows(buildRowTree(queryBudgetRows()), rootView);
    }

    /**
     * Lays out the categories with the amounts saved for docId in T16, then recomputes the totals,
     * which replaces the total_amount text onBindFields set from the header.
     */
    private void loadDocument(View rootView, long docId) {
        renderRows(buildRowTree(queryRowsForDocument(docId)), rootView);
        updateTotals();
    }

    /**
     * Recomputes the totals from the boxes on screen, reading only top-level lines; child amounts
     * reach the total only through parent lines that include them, as applyPeriodSums and
     * addAmountToRow make them. Income adds to total_amount and expense subtracts, and both sums
     * also fill the income and expense titles. Example: top-level lines with income 100 / expense
     * 40 and income 0 / expense 25 give income 100, expense 65 and total 35.
     */
    private void updateTotals() {
        LinearLayout content = (LinearLayout) getView().findViewById(R.id.content);
        BigDecimal totalSum = BigDecimal.ZERO;
        BigDecimal totalIncome = BigDecimal.ZERO;
        BigDecimal totalExpense = BigDecimal.ZERO;
        for (int i = 0; i < content.getChildCount(); i++) {
            LinearLayout line = (LinearLayout) content.getChildAt(i);
            LinearLayout titleColumn = (LinearLayout) line.getChildAt(0);
            CharSequence category = ((TextView) titleColumn.getChildAt(0)).getText();
            // only top-level rows (without prefix) count towards the totals
            if (category == null || "".equals(category.toString().trim())) {
                CalculatorBox incomeCol = (CalculatorBox) line.getChildAt(1);
                totalSum = totalSum.add(MoneyFormat.parseAmountOrZero(incomeCol.getDigitalValue()));
                totalIncome = totalIncome.add(MoneyFormat.parseAmountOrZero(incomeCol.getDigitalValue()));
                CalculatorBox expenseCol = (CalculatorBox) line.getChildAt(2);
                totalSum = totalSum.subtract(MoneyFormat.parseAmountOrZero(expenseCol.getDigitalValue()));
                totalExpense = totalExpense.add(MoneyFormat.parseAmountOrZero(expenseCol.getDigitalValue()));
            }
        }
        ((TextView) getView().findViewById(R.id.total_rows_income_title)).setText(getString(R.string.income) + "\n" + MoneyFormat.formatMoneyAmount(totalIncome));
        ((TextView) getView().findViewById(R.id.total_rows_expense_title)).setText(getString(R.string.expense) + "\n" + MoneyFormat.formatMoneyAmount(totalExpense));
        ((CalculatorBox) getView().findViewById(R.id.total_amount)).setText(MoneyFormat.formatDecimal(totalSum));
    }

    /**
     * Same category list and order as queryBudgetRows, but left-joined to T16 so each category
     * carries the expense (L10) and income (M11) saved for docId; categories with no saved line
     * still appear with NULL amounts. The document id is bound as a query parameter.
     */
    private Cursor queryRowsForDocument(long docId) {
        StringBuilder sql = new StringBuilder("SELECT a.*, k. ");
        sql.append("L10").append(" AS ").append("L10");
        sql.append(", k.").append("M11").append(" AS ").append("M11");
        sql.append(", CASE WHEN (a.").append("L47").append(" IS NULL OR a.");
        sql.append("L47").append(" = '') THEN ").append(Long.MAX_VALUE).append(" ELSE a.");
        sql.append("L47").append(" END AS ").append("M30");
        sql.append(" FROM ");
        sql.append("T6").append(" a ");
        sql.append(" LEFT JOIN ");
        sql.append("T16").append(" k ON ");
        sql.append("a.").append("id").append(" = k.").append("C26").append(" AND (k.").append("C1").append(" =? OR ").append("C1").append(" IS NULL ) ");
        sql.append(" WHERE ").append("( ").append("C24").append(" != '1' OR ").append("C24").append(" IS NULL )").append(" ");
        sql.append(" ORDER BY ");
        sql.append("C17").append(" DESC, ").append("M30").append(", ").append("C8");

        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(docId)});
    }

    /**
     * Hides the project section when no project is set and the comment section when the comment is
     * empty, and shows the comment section when there is text but the comment box itself is GONE.
     * The project section is only ever hidden here, so callers that want it shown set it
     * afterward, as onFieldsInitialized does from I24. The comment box is pointed at T15 before
     * its text is checked.
     */
    private void updateOptionalBoxes(View rootView) {
        SelectBox projectBox = (SelectBox) rootView.findViewById(R.id.project);
        if (!projectBox.hasValidEntity()) {
            rootView.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }
        CommentBox commentBox = (CommentBox) rootView.findViewById(R.id.comment);
        commentBox.setTableName("T15");
        boolean hasComment = !commentBox.isTextEmpty();
        if (!hasComment) {
            rootView.findViewById(R.id.comment_smart_box).setVisibility(View.GONE);
        } else if (hasComment && commentBox.getVisibility() == View.GONE) {
            rootView.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up a new document: currency options with no document currency, a period from the start
     * to the end of the current month, the category lines without amounts, and the optional
     * sections. updateOptionalBoxes runs before the preference checks, so B20, I24 and B42 can
     * turn the comment, project and person sections back on after it hid them; the account section
     * always starts hidden.
     */
    @Override
    protected void onFieldsInitialized(View rootView) {
        Map<String, ?> defaultPrefs = getMainActivity().getAllAppPrefs();

        ArrayList<SpinnerBox.EntityItem> currencyOptions = buildCurrencyOptions(defaultPrefs, null);
        ((SpinnerBox) rootView.findViewById(R.id.total_currency)).populate(currencyOptions, null);

        DateTimeBox docDate = (DateTimeBox) rootView.findViewById(R.id.doc_date);
        docDate.setTimeAndRefresh(AppUtils.startOfMonth(System.currentTimeMillis()));

        DateTimeBox toDate = (DateTimeBox) rootView.findViewById(R.id.to_date);
        toDate.setTimeAndRefresh(AppUtils.endOfMonth(docDate.getTime()));

        loadBudgetRows(rootView);
        updateOptionalBoxes(rootView);
        rootView.findViewById(R.id.account_smart_box).setVisibility(View.GONE);

        if (BaseActivity.getDefaultPrefs().getBoolean("B20", false)) {
            rootView.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            rootView.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            SelectBox personBox = (SelectBox) rootView.findViewById(R.id.person);
            rootView.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
            // The person box is prefilled from the preference values K39 and K40, cast to Long and
            // String.
            personBox.restoreEntity((Long) defaultPrefs.get("K39"), (String) defaultPrefs.get("K40"));
        }
    }

    /**
     * Fills the form from a saved document's header row, then lays out its category lines. C24 is
     * copied into the arguments under B26 when arguments exist. The account section is hidden when
     * the stored account id is 0. updateOptionalBoxes runs after the project is restored, so it
     * sees the stored value.
     */
    @Override
    protected void onBindFields(View rootView, Cursor cursor, long docId) {
        int mode = cursor.getInt(cursor.getColumnIndex("C24"));
        Bundle args = getArguments();
        if (args != null) {
            args.putInt("B26", mode);
        }

        // The stored currency id goes to buildCurrencyOptions, so the second currency stays in the
        // list for a document saved in it even when that feature is off, and is also passed to
        // populate as its second argument.
        ArrayList<SpinnerBox.EntityItem> currencyItems = buildCurrencyOptions(getMainActivity().getAllAppPrefs(), Long.valueOf(cursor.getLong(cursor.getColumnIndex("C46"))));
        ((SpinnerBox) rootView.findViewById(R.id.total_currency)).populate(currencyItems, String.valueOf(cursor.getLong(cursor.getColumnIndex("C46"))));

        String totalValue = cursor.getString(cursor.getColumnIndex("L10"));
        ((CalculatorBox) rootView.findViewById(R.id.total_amount)).setText(totalValue);

        ((SelectBox) rootView.findViewById(R.id.project)).restoreEntity(
                cursor.getLong(cursor.getColumnIndex("C42")),
                cursor.getString(cursor.getColumnIndex("C45")));

        long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
        ((SelectBox) rootView.findViewById(R.id.account)).restoreEntity(
                Long.valueOf(accountId),
                cursor.getString(cursor.getColumnIndex("C76")));
        if (accountId == 0L) {
            rootView.findViewById(R.id.account_smart_box).setVisibility(View.GONE);
        }

        SelectBox personBox = (SelectBox) rootView.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            rootView.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        personBox.restoreEntity(
                cursor.getLong(cursor.getColumnIndex("L71")),
                cursor.getString(cursor.getColumnIndex("M7")));
        updateOptionalBoxes(rootView);

        // The end date has to be set before loadDocument and before the copy branch below, which
        // measures the period from doc_date to this date.
        DateTimeBox toDate = (DateTimeBox) rootView.findViewById(R.id.to_date);
        toDate.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("C98")));
        loadDocument(rootView, docId);

        // a copied document continues right after the source period, keeping its length
        if (args.getBoolean("B3", false)) {
            DateTimeBox startDate = (DateTimeBox) rootView.findViewById(R.id.doc_date);
            // Periods of 28 to 31 days count as monthly. The next period is rebuilt with
            // endOfMonth rather than a fixed day count. Any other length is carried over as
            // is. For example, a 7-day period ending on the 14th becomes the 15th to the 22nd.
            int daysBetween = Long.valueOf(AppUtils.daysBetween(startDate.getTime(), toDate.getTime())).intValue();
            // The new start is the start of the day after the old end; the length was measured
            // beforehand from the old start.
            startDate.setTimeAndRefresh(AppUtils.startOfDay(AppUtils.addDays(toDate.getTime(), 1)));
            if (daysBetween >= 28 && daysBetween <= 31) {
                toDate.setTimeAndRefresh(AppUtils.endOfMonth(startDate.getTime()));
            } else {
                toDate.setTimeAndRefresh(AppUtils.addDays(startDate.getTime(), daysBetween));
            }
        }
    }

    /**
     * The changed box's id is passed on as it is; propagateAmountChange finds the line by
     * comparing it with the id of the box in the chosen column.
     */
    @Override
    public void onValueChanged(long rowId, String oldValue, String newValue) {
        // ids below 1000000 belong to expense boxes (column 2), the rest to income boxes (column 1)
        if (rowId < 1000000) {
            propagateAmountChange(rowId, oldValue, newValue, 2);
        } else {
            propagateAmountChange(rowId, oldValue, newValue, 1);
        }
    }

    /**
     * Any focus change replaces the running total set by propagateAmountChange with a full
     * recount.
     */
    @Override
    public void onBoxFocusChanged(long rowId, String value) {
        updateTotals();
    }

    /**
     * Handles one edit. It walks every line, summing income minus expense of top-level lines read
     * with getDigitalValueNoReformat, and on the line whose box in targetCol has changedId it
     * takes diff = newValue - oldValue. When that box has a parent tag, the diff goes up the chain
     * through addAmountToRow if I57 (default true) is on, and is added to the running total either
     * way. Example: a child's income going from 10 to 25 gives diff 15 for its parent's income box
     * and every ancestor above. The result ends in total_amount.
     */
    private void propagateAmountChange(long changedId, String oldValue, String newValue, int targetCol) {
        LinearLayout content = (LinearLayout) getView().findViewById(R.id.content);
        BigDecimal totalSum = BigDecimal.ZERO;
        for (int i = 0; i < content.getChildCount(); i++) {
            LinearLayout line = (LinearLayout) content.getChildAt(i);
            LinearLayout titleColumn = (LinearLayout) line.getChildAt(0);
            CharSequence category = ((TextView) titleColumn.getChildAt(0)).getText();
            CalculatorBox incomeSum = (CalculatorBox) line.getChildAt(1);
            CalculatorBox expenseSum = (CalculatorBox) line.getChildAt(2);
            CalculatorBox targetSum = (CalculatorBox) line.getChildAt(targetCol);
            if (category == null || "".equals(category.toString().trim())) {
                totalSum = totalSum.add(MoneyFormat.parseAmountOrZero(incomeSum.getDigitalValueNoReformat()));
                totalSum = totalSum.subtract(MoneyFormat.parseAmountOrZero(expenseSum.getDigitalValueNoReformat()));
            }
            if (targetSum.getId() == changedId) {
                BigDecimal diff = MoneyFormat.parseAmountOrZero(newValue).subtract(MoneyFormat.parseAmountOrZero(oldValue));
                if (targetSum.getTag() != null) {
                    if (BaseActivity.getDefaultPrefs().getBoolean("I57", true)) {
                        addAmountToRow(content, Integer.valueOf(targetSum.getTag().toString()), diff, targetCol);
                    }
                    totalSum = totalSum.add(diff);
                }
            }
        }
        ((CalculatorBox) getView().findViewById(R.id.total_amount)).setText(MoneyFormat.formatDecimal(totalSum));
    }

    /**
     * Adds addon to the box in colIndex whose id equals rowIndex, then follows that box's tag to
     * its own parent, so one call updates the whole chain up to a root, whose tag is null. It
     * stops at the first match; an id with no matching line changes nothing. Example: with chain
     * ids 5, 3, 2, a call for id 3 with addon 15 adds 15 to the lines with ids 3 and 2 and leaves
     * 5 alone.
     */
    private void addAmountToRow(LinearLayout content, int rowIndex, BigDecimal addon, int colIndex) {
        for (int i = 0; i < content.getChildCount(); i++) {
            LinearLayout line = (LinearLayout) content.getChildAt(i);
            if (((CalculatorBox) line.getChildAt(colIndex)).getId() == rowIndex) {
                CalculatorBox targetBox = ((CalculatorBox) line.getChildAt(colIndex));
                targetBox.setTextSilently(MoneyFormat.formatDecimal(MoneyFormat.parseAmountOrZero(targetBox.getDigitalValue()).add(addon)));
                if (targetBox.getTag() != null) {
                    addAmountToRow(content, Integer.valueOf(targetBox.getTag().toString()), addon, colIndex);
                }
                return;
            }
        }
    }

    /**
     * Opens a DateRangeDialog for this fragment preset to the whole calendar month before the
     * month of doc_date: one month is subtracted from the doc date, and the start and end of that
     * month form the range.
     */
    private void showHistory() {
        DateTimeBox docDate = (DateTimeBox) getView().findViewById(R.id.doc_date);
        Date fromDate = AppUtils.addMonths(new Date(docDate.getTime()), -1);
        long start = AppUtils.startOfMonth(fromDate.getTime());
        long end = AppUtils.endOfMonth(start);
        DateRangeDialog.newInstance(this, start, end).show(getMainActivity().getSupportFragmentManager(), DateRangeDialog.class.getName());
    }

    /**
     * The title names what a tap will do: while parent updating is on it offers to turn it off,
     * and the other way round.
     */
    public void setUpdateParentTitle(MenuItem menuItem, boolean updateParent) {
        if (updateParent) {
            menuItem.setTitle(getString(R.string.not_update_budget_parent));
        } else {
            menuItem.setTitle(getString(R.string.update_budget_parent));
        }
    }

    /**
     * The activity's tab bar, looked up again in each setupTabs run and used by the tab listener
     * for haptic feedback.
     */
    private TabLayout tabLayout;

    /**
     * Turns the activity's tab bar into three toggles for the account, project and comment
     * sections, rebuilt on each resume and each time the fragment is shown again. The listener is
     * removed before the tabs are cleared and rebuilt and attached only afterward. Tabs are added
     * unselected and the indicator is made transparent; reselecting a tab also calls showTab, so
     * every tap toggles a section.
     */
    private void setupTabs(View rootView) {
        if (getActivity() == null || getMainActivity().isTabBarDisabled()) return;
        tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        // An INVISIBLE bar stays invisible; any other state becomes VISIBLE.
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        tabLayout.setOnTabSelectedListener(null);
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_account).setText(R.string.account_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false);
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                showTab(tab.getPosition());
            }
        });
    }

    /**
     * Positions follow the order setupTabs adds the tabs: 0 account, 1 project, 2 comment. Nothing
     * happens once the view is gone.
     */
    private void showTab(int tabPosition) {
        if (getView() == null) return;
        if (tabPosition == 2) {
            toggleCommentSmartBox();
        } else if (tabPosition == 1) {
            toggleProjectSmartBox();
        } else if (tabPosition == 0) {
            toggleAccountSmartBox();
        }
    }

    /**
     * Re-checks the optional sections on each resume so an emptied project or comment section is
     * hidden again.
     */
    @Override
    protected void onViewResumed(View rootView) {
        updateOptionalBoxes(rootView);
    }

    /**
     * onViewTouched runs first for every click. The floating button and the save button do the
     * same full save; preliminary_save passes false for saveDocument and save_and_copy passes true
     * for copyDocument.
     */
    @Override
    public void onClick(View view) {
        onViewTouched(view);
        if (view.equals(fabView)) {
            save(true, false);
        } else if (view.getId() == R.id.save) {
            save(true, false);
        } else if (view.getId() == R.id.preliminary_save) {
            save(false, false);
        } else if (view.getId() == R.id.delete) {
            requestDelete();
        } else if (view.getId() == R.id.save_and_copy) {
            save(true, true);
        }
    }

    /**
     * updateTotals runs first so onBeforeSave stores a total matching the lines on screen, even if
     * the last edit never triggered a focus change.
     */
    @Override
    protected void save(boolean saveDocument, boolean copyDocument) {
        updateTotals();
        super.save(saveDocument, copyDocument);
    }

    @Override
    public int getPosition() {
        return R.string.new_budget_document;
    }

    @Override
    public String getAppName() {
        return getString(R.string.new_budget_document);
    }

    /**
     * Inflates the budget form, sets T15 as the document table (the same table updateOptionalBoxes
     * gives the comment box), hides the tabs, creates the floating button with this fragment as
     * its click listener and builds the section grid from smartBoxIds with key B62.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_budget, container, false);
        setTableName("T15");
        setTabsHidden();
        this.fabView = createFab(view, this, false);
        setupSmartGrid(view, "B62", smartBoxIds);
        return view;
    }

    /**
     * Nothing is added while the activity blocks the options menu; otherwise the menu is rebuilt
     * from budget_document and the parent-update item gets its title from I57, default true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (getMainActivity().isOptionsMenuBlocked()) return;
        menu.clear();
        menuInflater.inflate(getMenuResId(), menu);
        MenuItem updateParent = menu.findItem(R.id.update_parent);
        if (updateParent != null) {
            setUpdateParentTitle(updateParent, BaseActivity.getDefaultPrefs().getBoolean("I57", true));
        }
    }

    /**
     * The update_parent item flips I57 and its title together; propagateAmountChange reads I57 on
     * every edit, so the change applies to the next edit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic((View) null);
        if (item.getItemId() == R.id.history) {
            showHistory();
            return true;
        } else if (item.getItemId() == R.id.update_parent) {
            boolean updateParent = BaseActivity.getDefaultPrefs().getBoolean("I57", true);
            setUpdateParentTitle(item, !updateParent);
            BaseActivity.getDefaultPrefs().edit().putBoolean("I57", !updateParent).apply();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The activity's tab bar is rebuilt for this form whenever the fragment is shown again, as in
     * onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupTabs(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTabs(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Depth-first search by rowId over the roots and three levels below them; returns the first
     * match or null.
     */
    private BudgetRow findRow(ArrayList<BudgetRow> roots, long catId) {
        for (BudgetRow root : roots) {
            if (root.rowId == catId) return root;
            for (BudgetRow child : root.children) {
                if (child.rowId == catId) return child;
                for (BudgetRow grandChild : child.children) {
                    if (grandChild.rowId == catId) return grandChild;
                    for (BudgetRow greatGrand : grandChild.children) {
                        if (greatGrand.rowId == catId) return greatGrand;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sums L18 from T23 per category (C26) and direction for rows whose L4 lies between from and
     * to, both inclusive, limited to the codes from getAllSqlCodes. The direction is reported in
     * C74 as 1 for balance codes and 0 otherwise, and HAVING drops groups whose sum is zero. With
     * entityId above 0 only rows whose C42 matches are counted; applyPeriodSums passes 0, so there
     * is no such filter there.
     */
    private Cursor queryRowSums(long from, long to, long entityId) {
        StringBuilder sql = new StringBuilder("SELECT a.* ");
        sql.append(",SUM(");
        sql.append("L18");
        sql.append(") AS  ");
        sql.append("L10");
        sql.append(", CASE WHEN a.");
        sql.append("C74");
        sql.append(" IN (");
        sql.append(TransactionDirection.getBalanceSqlCodes());
        sql.append(") THEN 1 ");
        sql.append(" ELSE 0 ");
        sql.append(" END AS ");
        sql.append("C74");
        sql.append(" FROM ");
        sql.append("T23").append(" a ");
        sql.append(" WHERE a.").append("L4").append(" >= '").append(from).append("' AND a.").append("L4").append(" <= '").append(to).append("' ");
        sql.append(" AND a.").append("C74").append(" IN (").append(TransactionDirection.getAllSqlCodes()).append(") ");
        if (entityId > 0) {
            sql.append(" AND a.").append("C42").append(" = '").append(entityId).append("' ");
        }
        sql.append(" GROUP BY ").append("C26").append(", ").append("C74").append(" HAVING SUM(").append("L18").append(") <> 0  ");
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[0]);
    }

    /**
     * Turns a category cursor into a sorted forest and closes the cursor. Roots (C19 = 0) go
     * straight into the result; other rows are attached if their parent is already in the tree,
     * otherwise kept in pending. Only id, C8, L10, M11, C19 and M30 are read, so both category
     * queries fit.
     */
    private ArrayList<BudgetRow> buildRowTree(Cursor cursor) {
        ArrayList<BudgetRow> roots = new ArrayList<>();
        ArrayList<BudgetRow> pending = new ArrayList<>();
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    BudgetRow row = new BudgetRow();
                    row.rowId = cursor.getLong(cursor.getColumnIndex("id"));
                    row.name = cursor.getString(cursor.getColumnIndex("C8"));
                    row.expenseText = cursor.getString(cursor.getColumnIndex("L10"));
                    row.incomeText = cursor.getString(cursor.getColumnIndex("M11"));
                    row.parentId = cursor.getLong(cursor.getColumnIndex("C19"));
                    row.sortOrder = cursor.getLong(cursor.getColumnIndex("M30"));
                    if (row.parentId == 0L) {
                        roots.add(row);
                    } else {
                        BudgetRow parentRow = findRow(roots, row.parentId);
                        if (parentRow == null) {
                            pending.add(row);
                        } else {
                            parentRow.children.add(row);
                            row.parent = parentRow;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // attach rows whose parent appeared later, until nothing changes
        boolean hasMore = true;
        // One pass can attach rows that other pending rows need, so passes repeat until one
        // attaches nothing. Example: pending C (under B) then B (under A) with root A: the first
        // pass attaches only B, the second attaches C, the third attaches nothing and ends.
        // Attached rows stay in pending but are skipped by the parent check; rows whose parent
        // never appears stay out of the tree.
        while (hasMore) {
            hasMore = false;
            for (BudgetRow row : pending) {
                if (row.parent == null) {
                    BudgetRow parentMatch = findRow(roots, row.parentId);
                    if (parentMatch != null) {
                        parentMatch.children.add(row);
                        row.parent = parentMatch;
                        hasMore = true;
                    }
                }
            }
        }
        // Orders by sortOrder ascending, then by name; rows compare equal when either name is
        // null. Collections.sort is stable, so such ties keep the order rows were attached in,
        // which follows the query's ORDER BY.
        sortRows(roots, new Comparator() {
            public int compareRows(BudgetRow r1, BudgetRow r2) {
                if (r1.sortOrder > r2.sortOrder) {
                    return 1;
                }
                if (r1.sortOrder < r2.sortOrder) {
                    return -1;
                }
                if (r1.name != null && r2.name != null) {
                    return r1.name.compareTo(r2.name);
                }
                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareRows((BudgetRow) o1, (BudgetRow) o2);
            }
        });
        return roots;
    }

    /**
     * Sorts the children of all four levels and then the roots, all with the same comparator.
     */
    private void sortRows(ArrayList<BudgetRow> roots, Comparator comparator) {
        for (BudgetRow root : roots) {
            for (BudgetRow child : root.children) {
                for (BudgetRow grandChild : child.children) {
                    Collections.sort(grandChild.children, comparator);
                }
                Collections.sort(child.children, comparator);
            }
            Collections.sort(root.children, comparator);
        }
        Collections.sort(roots, comparator);
    }

    /**
     * The main currency from K6 and K7 always comes first. The second currency (K54, K55) is added
     * when that feature is on and it differs from the main one, or, with the feature off, only
     * when docCurrencyId equals K54, so a document saved in it can still show it. A new document
     * passes null and so never gets it while the feature is off.
     */
    private ArrayList<SpinnerBox.EntityItem> buildCurrencyOptions(Map<String, ?> prefs, Long docCurrencyId) {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        items.add(new SpinnerBox.EntityItem(
                String.valueOf(prefs.get("K6")),
                (String) prefs.get("K7")));
        if (getMainActivity().isSecondCurrencyEnabled()) {
            if (prefs.get("K54") != null && !prefs.get("K6").equals(prefs.get("K54"))) {
                items.add(new SpinnerBox.EntityItem(
                        String.valueOf(prefs.get("K54")),
                        (String) prefs.get("K55")));
            }
        } else if (docCurrencyId != null
                && prefs.get("K54") != null
                && docCurrencyId.equals(prefs.get("K54"))) {
            items.add(new SpinnerBox.EntityItem(
                    String.valueOf(prefs.get("K54")),
                    (String) prefs.get("K55")));
        }
        return items;
    }

    /**
     * Reads one header row of tableName by id, joining the names for currency (C46 as C47),
     * project (C42 as C45), account (C75 as C76) and person (L71 as M7); the LEFT JOINs keep the
     * row when any of those ids has no match.
     */
    private Cursor queryDocumentRows(long documentId, String tableName) {
        String rawQuery = "SELECT a.* ,b.C8 AS C47,e.C8 AS C45,k.C8 AS C76,p.C8 AS M7 FROM " + tableName + " a "
                + " LEFT JOIN T4 b ON a.C46 = b.id "
                + " LEFT JOIN T24 e ON a.C42 = e.id "
                + " LEFT JOIN T2 k ON a.C75 = k.id "
                + " LEFT JOIN T32 p ON a.L71 = p.id "
                + " WHERE a.id = '" + documentId + "'";
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(rawQuery, new String[0]);
    }

    /**
     * Clears content and adds lines depth-first, each row right after its parent, with ids
     * counting up from 2 because position starts at 1. Each child is tagged with its parent's id,
     * which gives the chains addAmountToRow follows. Example: root A gets id 2, its child B 3 (tag
     * 2), B's child C 4 (tag 3), and A's next child D 5 (tag 2).
     */
    private void renderRows(ArrayList<BudgetRow> roots, View rootView) {
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.content);
        container.removeAllViews();
        int position = 1;
        for (BudgetRow root : roots) {
            position = addRow(container, root, 0, position, null);
            Integer level1Position = position;
            for (BudgetRow child : root.children) {
                position = addRow(container, child, 1, position, level1Position);
                Integer level2Position = position;
                for (BudgetRow grandChild : child.children) {
                    position = addRow(container, grandChild, 2, position, level2Position);
                    Integer level3Position = position;
                    for (BudgetRow greatGrand : grandChild.children) {
                        position = addRow(container, greatGrand, 3, position, level3Position);
                    }
                }
            }
        }
    }
}
