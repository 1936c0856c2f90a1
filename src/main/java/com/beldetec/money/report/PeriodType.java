/*
 * Pairs each report period code with a title resource and an SQLite date modifier. fromCode scans
 * the constants and returns null when nothing matches. fromKey, getKey, the three title getters
 * and getDateModifier are aliases of the same three fields.
 */
package com.beldetec.money.report;

import com.beldetec.money.R;

/**
 * Report periods. The code is what "B43" (report arguments) and "S98" (trend card) store, so codes
 * must stay unique. The SQL modifier is placed after 'localtime' in an SQLite date() call and moves
 * the date to the start of its period; callers replace "%1" with "0" when weeks start on Monday
 * (S15) and "1" when they start on Sunday. QUARTER and HALF_YEAR have no fixed modifier, so they
 * bucket by month and the reports snap the key with AppUtils.startOfQuarter / startOfHalfYear.
 */
public enum PeriodType {

    DAY("D", R.string.period_day, "'start of day'"),
    /**
     * Example with %1 = 1 (weeks start on Sunday) for a Sunday: '+1 days' gives Monday, 'weekday
     * 0' the next Sunday, '-6 days' Monday again, and '-1 days' the starting Sunday itself. With
     * %1 = 0, a Wednesday moves to the following Sunday and then back six days to its Monday.
     */
    WEEK("W", R.string.period_week, "'+%1 days', 'weekday 0', '-6 days', '-%1 days'"),
    MONTH("M", R.string.period_month, "'start of month'"),
    QUARTER("Q", R.string.period_quarter, "'start of month'"),
    HALF_YEAR("H", R.string.period_half_year, "'start of month'"),
    YEAR("Y", R.string.period_year, "'start of year'"),
    /**
     * Both trend entries group by day with the same modifier as DAY; they differ from it only in
     * code and title.
     */
    MONTH_CURRENT("C", R.string.popup_trend_current_month, "'start of day'"),
    MONTH_PREVIOUS("P", R.string.popup_trend_previous_month, "'start of day'");

    private final String code;
    private final int titleResId;
    private final String sqlModifier;

    PeriodType(String code, int titleResId, String sqlModifier) {
        this.code = code;
        this.titleResId = titleResId;
        this.sqlModifier = sqlModifier;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static PeriodType fromCode(String code) {
        if (code != null) {
            for (PeriodType type : values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static PeriodType fromKey(String key) {
        return fromCode(key);
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return code;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getTitleRes() {
        return titleResId;
    }

    public int getLabelResId() {
        return titleResId;
    }

    public String getSqlModifier() {
        return sqlModifier;
    }

    public String getDateModifier() {
        return sqlModifier;
    }
}
