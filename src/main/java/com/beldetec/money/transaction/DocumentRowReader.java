/*
 * Wraps a query cursor and reads columns of the current row by name as strings, parsing numbers
 * and flags from them when asked. Values are cached in two tiers. Per-row caches (column strings,
 * amounts, flags) are cleared by reset(), while lasting caches (column indices, localized labels,
 * theme colors, a preference flag) are kept for the reader's whole life. Callers move the cursor
 * themselves and must call reset() after each move, or they get the previous row's values.
 */
package com.beldetec.money.transaction;

import android.database.Cursor;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.task.CategoryType;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;

/**
 * Reads document records from database
 */
public class DocumentRowReader {

    public Cursor cursor;
    public MainActivity activity;
    private String incomeColor;
    private String expenseColor;
    private String transferColor;
    private Boolean cachedFlag;
    private BigDecimal ownAmount;
    private BigDecimal amount;
    private String formattedAmount;
    private Boolean cachedIncomeType;
    private Boolean cachedCorrection;
    private Boolean cachedDraft;
    private Boolean cachedMarked;
    /**
     * Per-row cache of raw column strings by name. A null column value looks the same as a cache
     * miss, so it is read from the cursor again on each call.
     */
    private android.support.v4.util.ArrayMap<String, String> stringCache = new android.support.v4.util.ArrayMap<String, String>();
    /**
     * Column indices do not change between the rows of one cursor, so reset() keeps them; a
     * missing column is stored as -1.
     */
    private android.support.v4.util.ArrayMap<String, Integer> columnIndexCache = new android.support.v4.util.ArrayMap<String, Integer>();
    /**
     * Lasting code-to-label maps, each sized by the number of enum values it can hold.
     */
    private android.support.v4.util.ArrayMap<String, String> typeLabelCache = new android.support.v4.util.ArrayMap<String, String>(TransactionDirection.values().length);
    private android.support.v4.util.ArrayMap<String, String> categoryLabelCache = new android.support.v4.util.ArrayMap<String, String>(TaskStatusFilter.values().length);
    private android.support.v4.util.ArrayMap<String, String> sourceLabelCache = new android.support.v4.util.ArrayMap<String, String>(CategoryType.values().length);

    public DocumentRowReader(MainActivity activity, Cursor cursor) {
        this.cursor = cursor;
        this.activity = activity;
    }

    /**
     * Returns null for a null or empty code; any other code is resolved through
     * TransactionDirection once and then served from the cache.
     */
    public String getLocalizedLabel(String code) {
        String result = typeLabelCache.get(code);
        if ((result == null) && (code != null) && !"".equals(code)) {
            result = activity.getString(TransactionDirection.fromCode(code).getLabelRes());
            typeLabelCache.put(code, result);
        }
        return result;
    }

    public boolean isHapticEnabled() {
        if (cachedFlag == null) {
            // Read once from B39 and kept even across reset().
            cachedFlag = BaseActivity.getDefaultPrefs().getBoolean("B39", false);
        }
        return cachedFlag;
    }

    @SuppressWarnings("static-method")
    public Integer getColumnIndex(String name) {
        Integer result = columnIndexCache.get(name);
        if (result == null) {
            result = cursor.getColumnIndex(name);
            columnIndexCache.put(name, result);
        }
        return result;
    }

    public boolean isMarked() {
        if (cachedMarked == null) {
            cachedMarked = false;
            // L77 is optional: without the column the row counts as unmarked, and only the value 1
            // marks it.
            if (getColumnIndex("L77").intValue() > -1) {
                cachedMarked = getInt("L77") == 1;
            }
        }
        return cachedMarked;
    }

    public String getTypeLabel() {
        return getLocalizedLabel(getString("C74"));
    }

    public String getString(String name) {
        String result = stringCache.get(name);
        if (result == null) {
            result = cursor.getString(getColumnIndex(name));
            stringCache.put(name, result);
        }
        return result;
    }

    public long getLong(String name) {
        // Reads through the string cache, then parses: a null column gives 0, and non-numeric text
        // throws NumberFormatException.
        String result = stringCache.get(name);
        if (result == null) {
            result = cursor.getString(getColumnIndex(name));
            stringCache.put(name, result);
        }
        return result == null ? 0 : Long.parseLong(result);
    }

    public String getCategoryName() {
        // Each distinct L13 code is resolved through TaskStatusFilter only once and then served
        // from the cache.
        String value = getString("L13");
        String result = categoryLabelCache.get(value);
        if (result == null) {
            result = activity.getString(TaskStatusFilter.fromCode(value).getLabelId());
            categoryLabelCache.put(value, result);
        }
        return result;
    }

    public int getInt(String name) {
        String result = stringCache.get(name);
        if (result == null) {
            result = cursor.getString(getColumnIndex(name));
            stringCache.put(name, result);
        }
        return result == null ? 0 : Integer.parseInt(result);
    }

    public String getSourceName() {
        String value = getString("L12");
        String result = sourceLabelCache.get(value);
        if (result == null) {
            result = activity.getString(CategoryType.fromCode(value).getLabelRes());
            sourceLabelCache.put(value, result);
        }
        return result;
    }

    public boolean isDraft() {
        if (cachedDraft == null) {
            // Only the value 1 in L22 counts as a draft; 0, null and any other number do not.
            cachedDraft = getInt("L22") == 1;
        }
        return cachedDraft;
    }

    public boolean isCorrection() {
        if (cachedCorrection == null) {
            // C74 holds the type code that getTypeLabel and isIncomeType also read.
            cachedCorrection = TransactionDirection.CORRECTION.getCode().equals(getString("C74"));
        }
        return cachedCorrection;
    }

    public boolean isIncomeType() {
        if (cachedIncomeType == null) {
            cachedIncomeType = TransactionDirection.isIncoming(getString("C74"));
        }
        return cachedIncomeType;
    }

    public BigDecimal getAmount() {
        if (amount == null) {
            // getAmountText builds on this cached value, and reset() clears both together.
            amount = MoneyFormat.parseAmountOrZero(getString("L10"));
        }
        return amount;
    }

    public String getAmountText() {
        if (formattedAmount == null) {
            formattedAmount = MoneyFormat.formatMoneyAmount(getAmount());
        }
        return formattedAmount;
    }

    public BigDecimal getOtherAmount() {
        if (ownAmount == null) {
            ownAmount = MoneyFormat.parseAmountOrZero(getString("L19"));
        }
        return ownAmount;
    }

    public String getExpenseColor() {
        if (expenseColor == null) {
            // Theme colors are resolved once into hex strings and survive reset().
            expenseColor = ColorPickerBox.toHex(AppUtils.getThemeColor(activity, R.attr.handyExpenseColor));
        }
        return expenseColor;
    }

    public String getIncomeColor() {
        if (incomeColor == null) {
            incomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(activity, R.attr.handyIncomeColor));
        }
        return incomeColor;
    }

    public String getTransferColor() {
        if (transferColor == null) {
            transferColor = ColorPickerBox.toHex(AppUtils.getThemeColor(activity, R.attr.handyTransferColor));
        }
        return transferColor;
    }

    public void reset() {
        // Clears only per-row state; column indices, labels, colors and the haptic flag stay.
        stringCache.clear();
        amount = null;
        formattedAmount = null;
        ownAmount = null;
        cachedIncomeType = null;
        cachedCorrection = null;
        cachedDraft = null;
        cachedMarked = null;
    }

}
