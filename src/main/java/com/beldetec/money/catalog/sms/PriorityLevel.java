/*
 * Maps template priority codes to a title and a colour resource. Because templates are tried in
 * ORDER BY L12, the codes and not the declaration order decide precedence: HIGH ("A") is tried
 * before NORMAL ("B"), and NORMAL before LOW ("C"). fromCode gives the colour resource of the
 * matching level rather than the level itself.
 */
package com.beldetec.money.catalog.sms;

import com.beldetec.money.R;

/**
 * Priority of a parsing template, stored as its code in T29.L12. SmsImporter tries the templates
 * of a sender in ORDER BY L12, so a lower code is tried first. NORMAL comes first because the
 * editor preselects the first level for a new template.
 */
public enum PriorityLevel {
    NORMAL("B", R.string.priority_normal, R.color.balance),
    HIGH("A", R.string.priority_high, R.color.expense),
    LOW("C", R.string.priority_low, R.color.income);

    private final String code;
    private final int titleRes;
    private final int colorRes;

    PriorityLevel(String code, int titleRes, int colorRes) {
        this.code = code;
        this.titleRes = titleRes;
        this.colorRes = colorRes;
    }

    /**
     * The colour resource of the level with this code; a null or unknown code (templates saved
     * without a priority) gives NORMAL's colour.
     */
    public static int fromCode(String code) {
        for (PriorityLevel level : values()) {
            // The constant's code is non-null and is the receiver, so a null code matches nothing
            // and reaches the NORMAL fallback.
            if (level.code.equals(code)) {
                return level.colorRes;
            }
        }
        return NORMAL.colorRes;
    }

    public String getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
