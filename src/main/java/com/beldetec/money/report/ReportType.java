/*
 * Describes each report grouping by the catalog table to group on and the T23 column that names a
 * row of it. Example: EXPENSE_BY_PARTY pairs T8 with C83, so rows are grouped by the T8 row held
 * in T23.C83. The key, title and column getters are aliases of the same fields.
 */
package com.beldetec.money.report;

import com.beldetec.money.R;

/**
 * Grouping of the money flow, money dynamics and pie reports. The code is what "B7" (report
 * arguments) and "I37" (pie card) store, so codes must stay unique. tableName is the catalog the
 * T23 rows are grouped by and joinColumn the T23 column that points into it. PLANNED only marks
 * planned rows inside the budget report and is never chosen by the user.
 */
public enum ReportType {

    /**
     * Each expense/income pair shares its table and column. Only the code and the title tell the
     * two apart, so the direction of money is not in tableName or joinColumn.
     */
    BUDGET("A", R.string.report_type_budget, "T6", "C26"),
    PLANNED("P", R.string.report_type_planned, "T6", "C26"),
    EXPENSE_BY_CATEGORY("B", R.string.report_type_expense_by_category, "T6", "C26"),
    INCOME_BY_CATEGORY("C", R.string.report_type_income_by_category, "T6", "C26"),
    EXPENSE_BY_PARTY("D", R.string.report_type_expense_by_party, "T8", "C83"),
    INCOME_BY_PARTY("E", R.string.report_type_income_by_party, "T8", "C83"),
    EXPENSE_BY_PROJECT("F", R.string.report_type_expense_by_project, "T24", "C42"),
    INCOME_BY_PROJECT("G", R.string.report_type_income_by_project, "T24", "C42"),
    EXPENSE_BY_ACCOUNT("H", R.string.report_type_expense_by_account, "T2", "C75"),
    INCOME_BY_ACCOUNT("I", R.string.report_type_income_by_account, "T2", "C75"),
    /**
     * L71 is the family-member column that SchemaHelper's FAMILY_FK links to T32.
     */
    EXPENSE_BY_PERSON("J", R.string.report_type_expense_by_person, "T32", "L71"),
    INCOME_BY_PERSON("K", R.string.report_type_income_by_person, "T32", "L71");

    private final String code;
    private final int titleResId;
    private final String tableName;
    private final String joinColumn;

    ReportType(String code, int titleResId, String tableName, String joinColumn) {
        this.code = code;
        this.titleResId = titleResId;
        this.tableName = tableName;
        this.joinColumn = joinColumn;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static ReportType fromCode(String code) {
        // Codes are case-sensitive: "b" gives null, not EXPENSE_BY_CATEGORY.
        if (code != null) {
            for (ReportType type : values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static ReportType fromKey(String key) {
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

    public int getLabelRes() {
        return titleResId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    /**
     * Returns the T23 column, the same value as getJoinColumn, not the id column of tableName.
     */
    public String getIdColumn() {
        return joinColumn;
    }
}
