/*
 * Chooses which amount column a report sums: getAmountColumn returns the bare column name, L18 for
 * the base currency or M25 for the second report currency. fromCode returns null for a null or
 * unknown code. getKey and getColumn are aliases of the other two getters.
 */
package com.beldetec.money.report;

import com.beldetec.money.R;

/**
 * Report currency: the base currency (K6/K7), whose amounts T21/T23 keep in L18, or the second
 * report currency (K54/K55), kept in M25. The code is what "B54" stores.
 */
public enum ReportCurrency {

    /**
     * Since only a column name is kept, it must exist in every table it is read from; POSTING in
     * SchemaHelper gives both columns to T21 and T23.
     */
    BASE("A", R.string.popup_currency_base, "L18"),
    SECONDARY("B", R.string.popup_currency_budget, "M25");

    private final String code;
    private final int labelResId;
    private final String amountColumn;

    ReportCurrency(String code, int labelResId, String amountColumn) {
        this.code = code;
        this.labelResId = labelResId;
        this.amountColumn = amountColumn;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static ReportCurrency fromCode(String code) {
        if (code != null) {
            for (ReportCurrency currency : values()) {
                if (code.equals(currency.code)) {
                    return currency;
                }
            }
        }
        return null;
    }

    public static ReportCurrency fromKey(String key) {
        return fromCode(key);
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getAmountColumn() {
        return amountColumn;
    }

    public String getColumn() {
        return amountColumn;
    }
}
