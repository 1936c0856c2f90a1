/*
 * Maps each category type to the one-letter code stored in the database and the string resource
 * used as its label. fromCode turns a stored code back into a type.
 */
package com.beldetec.money.category;

import com.beldetec.money.R;

public enum CategoryType {

    COMMON("C", R.string.category_type_common),
    INCOME("I", R.string.category_type_income),
    EXPENSE("E", R.string.category_type_expense),
    TRANSFER("T", R.string.category_type_transfer),
    EXCHANGE("X", R.string.category_type_exchange);

    private final String code;
    private final int labelRes;

    CategoryType(String code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Scans the values with a case-sensitive match, so "I" gives INCOME but "i", "" or null all
     * fall back to COMMON.
     */
    public static CategoryType fromCode(String value) {
        if (value != null) {
            for (CategoryType type : CategoryType.values()) {
                if (value.equals(type.code)) {
                    return type;
                }
            }
        }

        return COMMON;
    }

    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
