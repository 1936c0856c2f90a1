/*
 * Turns document rows read through DocumentRowReader into grouped money totals and descriptive
 * strings, and draws those totals as tables inside a sliding panel. The accumulate methods feed
 * each row's amount into two-level maps (a group name, then a secondary key such as a category)
 * through addAmount, and book every amount a second time under the reserved totalKey group.
 * fillPanelTable later walks such maps through addCategorySection, which prints the ordinary
 * groups in key order and then the totalKey group as a highlighted total block. The describe
 * methods and the static indicator methods work on one row at a time and share no state except
 * dateFormat, which must be assigned before describeNotes formats a date.
 */
package com.beldetec.money;

import android.support.v4.util.ArrayMap;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply the abstract row rendering and panel setup; this base holds the shared
 * accumulation, text building and table building.
 */
public abstract class TransactionReportFragment extends BaseFragment {

    /**
     * Not assigned in this class; describeNotes dereferences it whenever a row's C99 value is
     * positive, so it must be set before then.
     */
    protected SimpleDateFormat dateFormat;

    /**
     * Converted from 4 dp and 2 dp once, when the instance is built, and used as cell padding in
     * section rows and the panel header row.
     */
    private final int paddingLarge = AppUtils.dpToPx(4);

    private final int paddingSmall = AppUtils.dpToPx(2);

    /**
     * ключ, под которым в каждой группе копятся итоговые суммы
     */
    private final String totalKey = "piiiom" + "777" + "A" + "777" + "moiiiq";

    /**
     * Emits one table row per entry of values, in the ArrayMap's iteration order. For example,
     * title "Food" with entries for two currencies gives one row labelled Food and a second row
     * with an empty label. An empty values map adds no rows, so the title does not appear at all.
     */
    private void addSectionRows(TableLayout table, CellTextBuilder cellTextBuilder, int amountColor, boolean showPrefix,
                                ArrayMap<String, BigDecimal> values, String title, boolean highlight) {
        Iterator<Map.Entry<String, BigDecimal>> iterator = values.entrySet().iterator();
        boolean first = true;
        String label = title;
        while(iterator.hasNext()) {
            Map.Entry<String, BigDecimal> entry = iterator.next();
            // заголовок группы выводится только в первой строке
            if(first) {
                first = false;
            } else {
                // Once cleared, label stays empty for the rest of the loop and is never reset to
                // title.
                label = "";
            }
            addSectionRow(table, cellTextBuilder, amountColor, showPrefix, label, entry, highlight);
        }
    }

    /**
     * Builds a two-cell row: the label on the left, and the amount followed by the entry key on
     * the right. With showPrefix the amount uses formatMoneyAmount and one space; otherwise it
     * uses formatDecimal and two spaces. highlight switches the label to the theme's
     * handyImageTintColor.
     */
    private void addSectionRow(TableLayout table, CellTextBuilder cellTextBuilder, int amountColor, boolean showPrefix,
                               String label, Map.Entry<String, BigDecimal> entry, boolean highlight) {
        TableRow tr = new TableRow(getActivity());
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        CellTextBuilder ct = cellTextBuilder.createTextView();
        ct.setFillWidth().setText(label).setLeftGravity().setSingleLineEllipsis()
                .setTextColor(highlight ? AppUtils.getThemeColor(getMainActivity(), R.attr.handyImageTintColor) : 0)
                .applyTextSize().setPadding(0, paddingSmall, paddingLarge, paddingLarge);
        tr.addView(ct.getTextView());
        ct = cellTextBuilder.createTextView();
        ct.setWrapLayout().setEndGravity()
                .setText((showPrefix ? MoneyFormat.formatMoneyAmount(entry.getValue()) + " "
                        : MoneyFormat.formatDecimal(entry.getValue()) + "  ") + entry.getKey())
                .setTextColor(amountColor).applyTextSize()
                .setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall);
        tr.addView(ct.getTextView());
        table.addView(tr);
    }

    /**
     * Chooses the indicator drawable for a deal row. Non-draft rows get the unknown icon; draft
     * rows pick split or plain by isMarked, and income or expense by isIncomeType. Example: a
     * draft, marked, non-income row returns doc_indicator_deal_split_expense.
     */
    public static int dealIndicatorIcon(DocumentRowReader row) {
        if(row.isDraft()) {
            if(row.isMarked()) {
                if(row.isIncomeType()) {
                    return R.drawable.doc_indicator_deal_split_income;
                } else {
                    return R.drawable.doc_indicator_deal_split_expense;
                }
            } else {
                if(row.isIncomeType()) {
                    return R.drawable.doc_indicator_deal_income;
                } else {
                    return R.drawable.doc_indicator_deal_expense;
                }
            }
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    /**
     * For purchase rows the only distinction is isDraft: a draft row gets the purchase icon and
     * every other row gets the unknown icon.
     */
    public static int purchaseIndicatorIcon(DocumentRowReader row) {
        if(row.isDraft()) {
            return R.drawable.doc_indicator_purchase;
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    /**
     * Same draft-only rule as purchaseIndicatorIcon, returning the exchange icon.
     */
    public static int exchangeIndicatorIcon(DocumentRowReader row) {
        if(row.isDraft()) {
            return R.drawable.doc_indicator_exchange;
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    /**
     * Same draft-only rule as purchaseIndicatorIcon, returning the transfer icon.
     */
    public static int transferIndicatorIcon(DocumentRowReader row) {
        if(row.isDraft()) {
            return R.drawable.doc_indicator_transfer;
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    /**
     * Draft marked rows get split income or split expense icons, draft unmarked rows get a plus or
     * minus sign, and non-draft rows get the unknown icon.
     */
    public static int splitIndicatorIcon(DocumentRowReader row) {
        if(row.isDraft()) {
            if(row.isMarked()) {
                if(row.isIncomeType()) {
                    return R.drawable.doc_indicator_split_income;
                } else {
                    return R.drawable.doc_indicator_split_expense;
                }
            } else {
                // For corrections the sign follows the amount, not isIncomeType. Minus is shown
                // only when column L10 exists in the row and the amount is below zero: -5 gives
                // minus, while 0 or 5 give plus. A correction row without an L10 column always
                // shows plus.
                if(row.isCorrection()) {
                    int colL10 = row.getColumnIndex("L10");
                    if(colL10 > -1 && BigDecimal.ZERO.compareTo(row.getAmount()) > 0) {
                        return R.drawable.doc_indicator_minus;
                    } else {
                        return R.drawable.doc_indicator_plus;
                    }
                } else {
                    // Ordinary unmarked drafts: income shows plus, and anything that is not income
                    // shows minus.
                    if(row.isIncomeType()) {
                        return R.drawable.doc_indicator_plus;
                    } else {
                        return R.drawable.doc_indicator_minus;
                    }
                }
            }
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    /**
     * Builds "<amount text> <C47>" followed by " -> <C87>"; each of the C47 and C87 parts is left
     * out when its value is null.
     */
    protected String describeTransaction(DocumentRowReader row) {
        String noteId = row.getString("C87");
        String categoryId = row.getString("C47");
        StringBuilder builder = new StringBuilder();
        // With isHapticEnabled, the amount and C47 part pass through colorizeHtml in the income or
        // expense color, so the result carries markup. The " -> " note part stays outside the
        // colored span.
        if(row.isHapticEnabled()) {
            builder.append(AppUtils.colorizeHtml(row.isIncomeType() ? row.getIncomeColor() : row.getExpenseColor(),
                    row.getAmountText() + (categoryId != null ? " " + categoryId : "")));
        } else {
            builder.append(row.getAmountText());
            if(categoryId != null) {
                builder.append(" ");
                builder.append(categoryId);
            }
        }
        if(noteId != null) {
            builder.append(" -> ");
            builder.append(noteId);
        }
        return builder.toString();
    }

    /**
     * Subclass hooks; nothing in this class calls them.
     */
    public abstract void isTrashLearned();

    public abstract void renderItem(DocumentRowReader record);

    public abstract void setupPanel(SlidingUpPanel panel);

    /**
     * Appends a row of two empty bold cells; fillPanelTable uses it to separate the income block
     * from the expense block.
     */
    protected void addSpacerRow(TableLayout table, CellTextBuilder cellTextBuilder) {
        TableRow tr = new TableRow(getActivity());
        CellTextBuilder ct = cellTextBuilder.createTextView();
        ct.setWrapLayout().setText("").setBold().applyTextSize().setPadding(0, 4, 4, 4);
        tr.addView(ct.getTextView());
        ct = cellTextBuilder.createTextView();
        ct.setWrapLayout().setCenter().setText("").setBold().applyTextSize().setPadding(0, 4, 4, 4);
        tr.addView(ct.getTextView());
        table.addView(tr);
    }

    /**
     * Renders a group map built by the accumulate methods. Groups come out in the TreeMap's sorted
     * key order, each through addSectionRows with its name as the title. The totalKey group is
     * held back from that pass and printed last, with the localized total label and highlighting.
     * Null or empty data adds nothing.
     */
    protected void addCategorySection(TableLayout table, CellTextBuilder cellTextBuilder,
                                      TreeMap<String, ArrayMap<String, BigDecimal>> data, int amountColor, boolean showPrefix) {
        if(data != null && data.size() > 0) {
            String name;
            ArrayMap<String, BigDecimal> properties;
            ArrayMap<String, BigDecimal> total = null;
            for(Map.Entry<String, ArrayMap<String, BigDecimal>> entry : data.entrySet()) {
                name = entry.getKey();
                // The total group is recognized only by key equality with totalKey, wherever it
                // falls in the sorted order.
                if(totalKey.equals(name)) {
                    total = entry.getValue();
                } else {
                    properties = entry.getValue();
                    addSectionRows(table, cellTextBuilder, amountColor, showPrefix, properties, name, false);
                }
            }
            // size counts the total group too, so the total block appears only when there are at
            // least two ordinary groups. Groups A and B plus the total give size 3 and a total
            // block; A plus the total gives size 2 and no total block.
            if(data.size() > 2 && total != null) {
                addSectionRows(table, cellTextBuilder, amountColor, showPrefix, total, getString(R.string.total_txt),
                        true);
            }
        }
    }

    /**
     * Books one row into two-level balances. target is grouped by account C82, with the L3 value
     * as secondary key and the row's other amount. catTarget is grouped by C76, with category C47
     * and the row amount.
     */
    protected void accumulateBalances(DocumentRowReader row, TreeMap<String, ArrayMap<String, BigDecimal>> target,
                                      TreeMap<String, ArrayMap<String, BigDecimal>> catTarget) {
        String personId = row.getString("C76");
        String accountId = row.getString("C82");
        String categoryId = row.getString("C47");
        String costId = row.getString("L51");
        String fee = row.getString("L49");
        String secondAccountId = row.getString("L3");
        addAmount(target, accountId, secondAccountId, row.getOtherAmount());
        addAmount(catTarget, personId, categoryId, row.getAmount());
        // The totalKey bookings reuse the same secondary keys as the group bookings, so the total
        // group holds one sum per L3 value in target and one per category in catTarget.
        addAmount(target, totalKey, secondAccountId, row.getOtherAmount());
        addAmount(catTarget, totalKey, categoryId, row.getAmount());
        // The L49 fee text is parsed with a zero fallback, and only a positive fee is booked:
        // under cost key L51, both for the C76 group and for the total. A fee of zero or below
        // adds nothing.
        BigDecimal feeValue = MoneyFormat.parseAmountOrZero(fee);
        if(feeValue.compareTo(BigDecimal.ZERO) > 0) {
            addAmount(catTarget, personId, costId, feeValue);
            addAmount(catTarget, totalKey, costId, feeValue);
        }
    }

    /**
     * Books the row amount by category C47 into up to five maps, grouped by C76, M7, C87, C45 and
     * the localized purchase label. Maps other than targetPurchase are not null-checked here and
     * must be supplied whenever their group value is non-empty, because addAmount reads them.
     */
    protected void accumulatePurchases(DocumentRowReader row,
                                       TreeMap<String, ArrayMap<String, BigDecimal>> targetPerson,
                                       TreeMap<String, ArrayMap<String, BigDecimal>> targetNote,
                                       TreeMap<String, ArrayMap<String, BigDecimal>> targetPurchase,
                                       TreeMap<String, ArrayMap<String, BigDecimal>> targetStaff,
                                       TreeMap<String, ArrayMap<String, BigDecimal>> staffMemo) {
        String categoryId = row.getString("C47");
        row.getString("L10");
        String personId = row.getString("C76");
        String memoId = row.getString("M7");
        String noteId = row.getString("C87");
        String staffId = row.getString("C45");
        addAmount(targetPerson, personId, categoryId, row.getAmount());
        addAmount(targetPerson, totalKey, categoryId, row.getAmount());
        // This check cannot be left to addAmount's own guard. The totalKey call that follows has a
        // non-empty key and would otherwise count rows that belong to no M7 group. With the check,
        // this map's total stays equal to the sum of its groups.
        if(memoId != null && !"".equals(memoId)) {
            addAmount(staffMemo, memoId, categoryId, row.getAmount());
            addAmount(staffMemo, totalKey, categoryId, row.getAmount());
        }
        if(noteId != null && !"".equals(noteId)) {
            addAmount(targetNote, noteId, categoryId, row.getAmount());
            addAmount(targetNote, totalKey, categoryId, row.getAmount());
        }
        if(staffId != null && !"".equals(staffId)) {
            addAmount(targetStaff, staffId, categoryId, row.getAmount());
            addAmount(targetStaff, totalKey, categoryId, row.getAmount());
        }
        // A null targetPurchase skips both the labelled purchase group and its total.
        if(targetPurchase != null) {
            addAmount(targetPurchase, row.getLocalizedLabel(TransactionDirection.PURCHASE.getCode()), categoryId,
                    row.getAmount());
            addAmount(targetPurchase, totalKey, categoryId, row.getAmount());
        }
    }

    /**
     * Splits rows by isIncomeType into parallel income and expense maps. On each side the amount
     * is booked by C47 under the type label and the C76 value, and also under the C45, C87 and M7
     * values when those are non-empty. Every booking is repeated under totalKey.
     */
    protected void accumulateTransactionTotals(DocumentRowReader row,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> targetIncome,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> targetExpense,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> incomeNote,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> expenseNote,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> incomePoint,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> expensePoint,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> incomeStaff,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> expenseStaff,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> incomeMemo,
                                               TreeMap<String, ArrayMap<String, BigDecimal>> expenseMemo) {
        String categoryId = row.getString("C47");
        String personId = row.getString("C76");
        String noteId = row.getString("C87");
        String memoId = row.getString("M7");
        String staffId = row.getString("C45");
        String type = row.getTypeLabel();
        // Any row that does not report income type goes to the expense maps.
        if(row.isIncomeType()) {
            addAmount(targetIncome, type, categoryId, row.getAmount());
            addAmount(incomePoint, personId, categoryId, row.getAmount());
            addAmount(targetIncome, totalKey, categoryId, row.getAmount());
            addAmount(incomePoint, totalKey, categoryId, row.getAmount());
            if(staffId != null && !"".equals(staffId)) {
                addAmount(incomeStaff, staffId, categoryId, row.getAmount());
                addAmount(incomeStaff, totalKey, categoryId, row.getAmount());
            }
            if(noteId != null && !"".equals(noteId)) {
                addAmount(incomeNote, noteId, categoryId, row.getAmount());
                addAmount(incomeNote, totalKey, categoryId, row.getAmount());
            }
            if(memoId != null && !"".equals(memoId)) {
                addAmount(incomeMemo, memoId, categoryId, row.getAmount());
                addAmount(incomeMemo, totalKey, categoryId, row.getAmount());
            }
        } else {
            addAmount(targetExpense, type, categoryId, row.getAmount());
            addAmount(expensePoint, personId, categoryId, row.getAmount());
            addAmount(targetExpense, totalKey, categoryId, row.getAmount());
            addAmount(expensePoint, totalKey, categoryId, row.getAmount());
            if(staffId != null && !"".equals(staffId)) {
                addAmount(expenseStaff, staffId, categoryId, row.getAmount());
                addAmount(expenseStaff, totalKey, categoryId, row.getAmount());
            }
            if(noteId != null && !"".equals(noteId)) {
                addAmount(expenseNote, noteId, categoryId, row.getAmount());
                addAmount(expenseNote, totalKey, categoryId, row.getAmount());
            }
            if(memoId != null && !"".equals(memoId)) {
                addAmount(expenseMemo, memoId, categoryId, row.getAmount());
                addAmount(expenseMemo, totalKey, categoryId, row.getAmount());
            }
        }
    }

    /**
     * Works like accumulateTransactionTotals, with two differences: extra deal maps grouped by
     * C27, and special handling of income corrections in the type maps.
     */
    protected void accumulateSplitTotals(DocumentRowReader row,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> targetIncome,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> targetExpense,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> incomeDeal,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> expenseDeal,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> incomePoint,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> expensePoint,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> incomeNote,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> expenseNote,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> incomeStaff,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> expenseStaff,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> incomeMemo,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> expenseMemo) {
        String categoryId = row.getString("C47");
        String personId = row.getString("C76");
        String dealId = row.getString("C27");
        String memoId = row.getString("M7");
        String noteId = row.getString("C87");
        String staffId = row.getString("C45");
        String type = row.getTypeLabel();
        if(row.isIncomeType()) {
            // An income correction with a negative amount moves to the expense type maps as a
            // positive value. Amount -20 adds 20 to targetExpense under the type label and the
            // total; zero or positive amounts stay on the income side.
            if(row.isCorrection()) {
                if(BigDecimal.ZERO.compareTo(row.getAmount()) <= 0) {
                    addAmount(targetIncome, type, categoryId, row.getAmount());
                    addAmount(targetIncome, totalKey, categoryId, row.getAmount());
                } else {
                    addAmount(targetExpense, type, categoryId, row.getAmount().negate());
                    addAmount(targetExpense, totalKey, categoryId, row.getAmount().negate());
                }
            } else {
                addAmount(targetIncome, type, categoryId, row.getAmount());
                addAmount(targetIncome, totalKey, categoryId, row.getAmount());
            }
            // The point, deal, staff, memo and note maps still take the signed amount on the
            // income side. For the -20 example, incomePoint drops by 20 while targetIncome is
            // untouched.
            addAmount(incomePoint, personId, categoryId, row.getAmount());
            addAmount(incomeDeal, dealId, categoryId, row.getAmount());
            addAmount(incomePoint, totalKey, categoryId, row.getAmount());
            addAmount(incomeDeal, totalKey, categoryId, row.getAmount());
            if(staffId != null && !"".equals(staffId)) {
                addAmount(incomeStaff, staffId, categoryId, row.getAmount());
                addAmount(incomeStaff, totalKey, categoryId, row.getAmount());
            }
            if(memoId != null && !"".equals(memoId)) {
                addAmount(incomeMemo, memoId, categoryId, row.getAmount());
                addAmount(incomeMemo, totalKey, categoryId, row.getAmount());
            }
            if(noteId != null && !"".equals(noteId)) {
                addAmount(incomeNote, noteId, categoryId, row.getAmount());
                addAmount(incomeNote, totalKey, categoryId, row.getAmount());
            }
        } else {
            // Expense rows are not checked for correction; their amount is booked as it is.
            addAmount(targetExpense, type, categoryId, row.getAmount());
            addAmount(expensePoint, personId, categoryId, row.getAmount());
            addAmount(expenseDeal, dealId, categoryId, row.getAmount());
            addAmount(targetExpense, totalKey, categoryId, row.getAmount());
            addAmount(expensePoint, totalKey, categoryId, row.getAmount());
            addAmount(expenseDeal, totalKey, categoryId, row.getAmount());
            if(staffId != null && !"".equals(staffId)) {
                addAmount(expenseStaff, staffId, categoryId, row.getAmount());
                addAmount(expenseStaff, totalKey, categoryId, row.getAmount());
            }
            if(noteId != null && !"".equals(noteId)) {
                addAmount(expenseNote, noteId, categoryId, row.getAmount());
                addAmount(expenseNote, totalKey, categoryId, row.getAmount());
            }
            if(memoId != null && !"".equals(memoId)) {
                addAmount(expenseMemo, memoId, categoryId, row.getAmount());
                addAmount(expenseMemo, totalKey, categoryId, row.getAmount());
            }
        }
    }

    /**
     * Rebuilds the table with the given id inside panel, in this order: an optional header row,
     * the income block, a spacer, then the expense block. Amounts are colored with the theme's
     * income and expense attributes.
     */
    protected void fillPanelTable(SlidingUpPanel panel, int id,
                                  TreeMap<String, ArrayMap<String, BigDecimal>> incomeSection,
                                  TreeMap<String, ArrayMap<String, BigDecimal>> expenseSection, boolean showPrefix, String label,
                                  String totalIncome) {
        TableLayout table = (TableLayout) panel.findViewById(id);
        // If the panel has no view with this id, nothing is changed.
        if(table != null) {
            // Clearing first makes repeated calls replace the earlier content instead of appending
            // to it.
            table.removeAllViews();
            CellTextBuilder cellTextBuilder = new CellTextBuilder(getActivity());
            // The header row appears when either text is non-null, even if the other one is null.
            // Both cells use the theme tint color.
            if(label != null || totalIncome != null) {
                int totalColor = AppUtils.getThemeColor(getMainActivity(), R.attr.handyImageTintColor);
                TableRow tr = new TableRow(getActivity());
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                CellTextBuilder ct = cellTextBuilder.createTextView();
                ct.setFillWidth().setText(label).setLeftGravity().setTextColor(totalColor).applyTextSize()
                        .setPadding(0, paddingSmall, paddingLarge, paddingLarge);
                tr.addView(ct.getTextView());
                ct = cellTextBuilder.createTextView();
                ct.setWrapLayout().setEndGravity().setText(totalIncome).setTextColor(totalColor).applyTextSize()
                        .setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall);
                tr.addView(ct.getTextView());
                table.addView(tr);
            }
            int incomeColor = AppUtils.getThemeColor(getMainActivity(), R.attr.handyIncomeColor);
            addCategorySection(table, cellTextBuilder, incomeSection, incomeColor, showPrefix);
            // The spacer is added only when the income map has entries, so a null or empty income
            // map leaves no gap above the expenses.
            if(incomeSection != null && incomeSection.size() > 0) {
                addSpacerRow(table, cellTextBuilder);
            }
            int expenseColor = AppUtils.getThemeColor(getMainActivity(), R.attr.handyExpenseColor);
            addCategorySection(table, cellTextBuilder, expenseSection, expenseColor, showPrefix);
        }
    }

    /**
     * Adds amount into target[namePrimary][nameSecondary] and creates the inner map on first use.
     * Example: adding 10 and then 5 for the pair "Cash"/"USD" leaves 15 under that pair. A null or
     * empty namePrimary is ignored, and target is not read at all.
     */
    protected void addAmount(TreeMap<String, ArrayMap<String, BigDecimal>> target, String namePrimary, String nameSecondary,
                             BigDecimal amount) {
        if(namePrimary != null && !"".equals(namePrimary)) {
            ArrayMap<String, BigDecimal> namePrimary_values = target.get(namePrimary);
            if(namePrimary_values == null) {
                namePrimary_values = new ArrayMap<String, BigDecimal>();
                target.put(namePrimary, namePrimary_values);
            }
            BigDecimal namePrimary_value = namePrimary_values.get(nameSecondary);
            if(namePrimary_value == null) {
                namePrimary_values.put(nameSecondary, amount);
            } else {
                // BigDecimal.add returns a new value, so each later call replaces the stored sum
                // rather than changing it in place.
                namePrimary_values.put(nameSecondary, namePrimary_value.add(amount));
            }
        }
    }

    /**
     * Base value of one section; the method is public and not final, so a subclass can return a
     * different count.
     */
    public int getSectionCount() {
        return 1;
    }

    /**
     * Makes the same bookings as accumulateBalances, except that target is keyed by category C47
     * with the row amount instead of by L3 with the other amount.
     */
    public void accumulateLedgerBalances(DocumentRowReader row,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> target,
                                         TreeMap<String, ArrayMap<String, BigDecimal>> catTarget) {
        String personId = row.getString("C76");
        String accountId = row.getString("C82");
        String categoryId = row.getString("C47");
        String costId = row.getString("L51");
        String fee = row.getString("L49");
        addAmount(target, accountId, categoryId, row.getAmount());
        addAmount(catTarget, personId, categoryId, row.getAmount());
        addAmount(target, totalKey, categoryId, row.getAmount());
        addAmount(catTarget, totalKey, categoryId, row.getAmount());
        BigDecimal feeValue = MoneyFormat.parseAmountOrZero(fee);
        if(feeValue.compareTo(BigDecimal.ZERO) > 0) {
            addAmount(catTarget, personId, costId, feeValue);
            addAmount(catTarget, totalKey, costId, feeValue);
        }
    }

    /**
     * Joins the type label, a formatted C99 date, C76, C27, C45, M7 and L23 with ". ", dropping
     * null parts. For example, type T with only the C76 value P gives "T. P".
     */
    protected String describeNotes(DocumentRowReader row) {
        String memoId = row.getString("C27");
        String personId = row.getString("C76");
        long bar = row.getLong("C99");
        String staffId = row.getString("C45");
        String noteId = row.getString("M7");
        String comment = row.getString("L23");
        StringBuilder builder = new StringBuilder();
        builder.append(row.getTypeLabel());
        // C99 is read as milliseconds for Date, and a value of zero or below is treated as no
        // date.
        if(bar > 0) {
            builder.append(". ");
            builder.append(dateFormat.format(new Date(bar)));
        }
        if(personId != null) {
            builder.append(". ");
            builder.append(personId);
        }
        if(memoId != null) {
            builder.append(". ");
            builder.append(memoId);
        }
        if(staffId != null) {
            builder.append(". ");
            builder.append(staffId);
        }
        if(noteId != null) {
            builder.append(". ");
            builder.append(noteId);
        }
        if(comment != null) {
            builder.append(". ");
            builder.append(comment);
        }
        return builder.toString();
    }

    /**
     * Same layout as describeTransaction, but it reads C47 into staffId and always uses the
     * expense color when colorizing.
     */
    protected String describeSimpleTransaction(DocumentRowReader row) {
        String noteId = row.getString("C87");
        String staffId = row.getString("C47");
        StringBuilder builder = new StringBuilder();
        if(row.isHapticEnabled()) {
            builder.append(AppUtils.colorizeHtml(row.getExpenseColor(),
                    row.getAmountText() + (staffId != null ? " " + staffId : "")));
        } else {
            builder.append(row.getAmountText());
            if(staffId != null) {
                builder.append(" ");
                builder.append(staffId);
            }
        }
        if(noteId != null) {
            builder.append(" -> ");
            builder.append(noteId);
        }
        return builder.toString();
    }

    /**
     * Starts with the C76 value without a null check, then adds C45, M7 and L23 with ". " for each
     * one that is present.
     */
    protected String describeMemo(DocumentRowReader row) {
        String comment = row.getString("L23");
        String personId = row.getString("C76");
        String noteId = row.getString("M7");
        String staffId = row.getString("C45");
        StringBuilder builder = new StringBuilder();
        builder.append(personId);
        if(staffId != null) {
            builder.append(". ");
            builder.append(staffId);
        }
        if(noteId != null) {
            builder.append(". ");
            builder.append(noteId);
        }
        if(comment != null) {
            builder.append(". ");
            builder.append(comment);
        }
        return builder.toString();
    }

    /**
     * Produces "<amount text> <C47> -> <other amount> <L3>". Only the first part is colorized, in
     * the transfer color; the " -> " and the formatted other amount are always present.
     */
    protected String describeTransfer(DocumentRowReader row) {
        String categoryId = row.getString("C47");
        String accountId = row.getString("L3");
        StringBuilder builder = new StringBuilder();
        if(row.isHapticEnabled()) {
            builder.append(AppUtils.colorizeHtml(row.getTransferColor(),
                    row.getAmountText() + (categoryId != null ? (" " + categoryId) : "")));
        } else {
            builder.append(row.getAmountText());
            if(categoryId != null) {
                builder.append(" ");
                builder.append(categoryId);
            }
        }
        builder.append(" -> ");
        builder.append(MoneyFormat.formatMoneyAmount(row.getOtherAmount()));
        if(accountId != null) {
            builder.append(" ");
            builder.append(accountId);
        }
        return builder.toString();
    }

    /**
     * Assembles "<C76> -> <C82> " (each part only when non-null), then a fee clause, then C27, C45
     * and a non-empty L23, each joined with ". ".
     */
    protected String describeSplitDetails(DocumentRowReader row) {
        String personId = row.getString("C76");
        String memoId = row.getString("C82");
        String noteId = row.getString("C27");
        String fee = row.getString("L49");
        String costId = row.getString("L51");
        String categoryId = row.getString("L53");
        String comment = row.getString("L23");
        String staffId = row.getString("C45");
        StringBuilder builder = new StringBuilder();
        if(personId != null) {
            builder.append(personId);
            builder.append(" -> ");
        }
        if(memoId != null) {
            builder.append(memoId);
            builder.append(" ");
        }
        // A fee counts only if L49 parses to more than zero. For example, a fee of 2.50 appends "
        // + 2.50 <L51> <L53>", while a fee of 0 adds nothing.
        boolean hasFee = BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(fee)) < 0;
        if(hasFee) {
            builder.append(" + ");
            builder.append(fee);
            builder.append(" ");
            builder.append(costId);
            builder.append(" ");
            builder.append(categoryId);
        }
        if(noteId != null) {
            builder.append(". ");
            builder.append(noteId);
        }
        if(staffId != null) {
            builder.append(". ");
            builder.append(staffId);
        }
        if(comment != null && !"".equals(comment)) {
            builder.append(". ");
            builder.append(comment);
        }
        return builder.toString();
    }

    /**
     * Gives the amount text plus C47, colorized in the transfer color when enabled, with no note
     * part.
     */
    protected String describeItem(DocumentRowReader row) {
        String staffId = row.getString("C47");
        StringBuilder builder = new StringBuilder();
        if(row.isHapticEnabled()) {
            builder.append(AppUtils.colorizeHtml(row.getTransferColor(),
                    row.getAmountText() + (staffId != null ? (" " + staffId) : "")));
        } else {
            builder.append(row.getAmountText());
            if(staffId != null) {
                builder.append(" ");
                builder.append(staffId);
            }
        }
        return builder.toString();
    }

    /**
     * Same layout as describeSplitDetails, except that the C82 value is appended with no trailing
     * space and no null check.
     */
    protected String describeRecord(DocumentRowReader row) {
        String memoId = row.getString("C82");
        String personId = row.getString("C76");
        String noteId = row.getString("C27");
        String fee = row.getString("L49");
        String costId = row.getString("L51");
        String categoryId = row.getString("L53");
        String comment = row.getString("L23");
        String staffId = row.getString("C45");
        StringBuilder builder = new StringBuilder();
        if(personId != null) {
            builder.append(personId);
            builder.append(" -> ");
        }
        builder.append(memoId);
        boolean hasFee = BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(fee)) < 0;
        if(hasFee) {
            builder.append(" + ");
            builder.append(fee);
            builder.append(" ");
            builder.append(costId);
            builder.append(" ");
            builder.append(categoryId);
        }
        if(noteId != null) {
            builder.append(". ");
            builder.append(noteId);
        }
        if(staffId != null) {
            builder.append(". ");
            builder.append(staffId);
        }
        if(comment != null && !"".equals(comment)) {
            builder.append(". ");
            builder.append(comment);
        }
        return builder.toString();
    }

    /**
     * Formats the row amount with C47, followed by " -> C87" when a C87 value is present.
     */
    protected String describeAmount(DocumentRowReader row) {
        String noteId = row.getString("C87");
        String substanceId = row.getString("L10");
        String staffId = row.getString("C47");
        BigDecimal amount = row.getAmount();
        // For corrections whose L10 text starts with "-", the displayed amount is negated, so an
        // amount of 7 shows as -7.
        if(row.isCorrection() && substanceId != null && substanceId.startsWith("-")) {
            amount = amount.negate();
        }
        StringBuilder builder = new StringBuilder();
        if(row.isHapticEnabled()) {
            String color;
            if(row.isIncomeType()) {
                color = row.getIncomeColor();
                // The color is decided from the raw amount, before the L10 negation above: an
                // income correction whose raw amount is below zero uses the expense color.
                if(row.isCorrection() && BigDecimal.ZERO.compareTo(row.getAmount()) > 0) {
                    color = row.getExpenseColor();
                }
            } else {
                color = row.getExpenseColor();
            }
            builder.append(AppUtils.colorizeHtml(color,
                    MoneyFormat.formatMoneyAmount(amount) + (staffId != null ? (" " + staffId) : "")));
        } else {
            builder.append(MoneyFormat.formatMoneyAmount(amount));
            if(staffId != null) {
                builder.append(" ");
                builder.append(staffId);
            }
        }
        if(noteId != null) {
            builder.append(" -> ");
            builder.append(noteId);
        }
        return builder.toString();
    }

    /**
     * Builds a ". "-separated line from optional parts: the type label, C76, a chain of C30, C29,
     * C28 and C27 joined by " -> ", then C45, M7 and a non-blank L23.
     */
    protected String describeFullEntry(DocumentRowReader row) {
        String memoId = row.getString("C27");
        int parentColumn = row.getColumnIndex("C28");
        int grandParentColumn = row.getColumnIndex("C29");
        int greatGrandParentColumn = row.getColumnIndex("C30");
        String personId = row.getString("C76");
        String staffId = row.getString("C45");
        String noteId = row.getString("M7");
        String comment = row.getString("L23");
        StringBuilder builder = new StringBuilder();
        // hasMain records whether anything has been written yet, so ". " goes only between parts
        // and never at the start.
        boolean hasMain = false;
        // The type label is shown only when the C74 code is neither the income code nor the
        // expense code.
        if(!TransactionDirection.INCOME.getCode().equals(row.getString("C74")) &&
                !TransactionDirection.EXPENSE.getCode().equals(row.getString("C74"))) {
            hasMain = true;
            builder.append(row.getTypeLabel());
        }
        if(personId != null) {
            if(hasMain) {
                builder.append(". ");
            }
            hasMain = true;
            builder.append(personId);
        }
        // The chain is read from the raw cursor by column index, outermost first. Columns absent
        // from the row (index -1) and empty values are skipped. Example: C29 "X" and C27 "Y" give
        // "X -> Y".
        StringBuilder memoBuilder = new StringBuilder();
        if(greatGrandParentColumn >= 0) {
            String memoMemoId = row.cursor.getString(greatGrandParentColumn);
            if(memoMemoId != null && !"".equals(memoMemoId)) {
                memoBuilder.append(memoMemoId);
                memoBuilder.append(" -> ");
            }
        }
        if(grandParentColumn >= 0) {
            String noteMemoId = row.cursor.getString(grandParentColumn);
            if(noteMemoId != null && !"".equals(noteMemoId)) {
                memoBuilder.append(noteMemoId);
                memoBuilder.append(" -> ");
            }
        }
        if(parentColumn >= 0) {
            String staffMemoId = row.cursor.getString(parentColumn);
            if(staffMemoId != null && !"".equals(staffMemoId)) {
                memoBuilder.append(staffMemoId);
                memoBuilder.append(" -> ");
            }
        }
        if(memoId != null) {
            memoBuilder.append(memoId);
        }
        if(memoBuilder.length() > 0) {
            if(hasMain) {
                builder.append(". ");
            }
            hasMain = true;
            builder.append(memoBuilder.toString());
        }
        if(staffId != null) {
            if(hasMain) {
                builder.append(". ");
            }
            hasMain = true;
            builder.append(staffId);
        }
        if(noteId != null) {
            if(hasMain) {
                builder.append(". ");
            }
            hasMain = true;
            builder.append(noteId);
        }
        // A whitespace-only comment is skipped, but a comment that is kept is appended untrimmed.
        if(comment != null && !"".equals(comment.trim())) {
            if(hasMain) {
                builder.append(". ");
            }
            builder.append(comment);
        }
        return builder.toString();
    }

}
