/*
 * Maps stored priority codes to constants with a label and a colour resource. fromCode does a
 * linear search over values(), and every label lookup goes through it, so a null or unknown code
 * always ends at NONE.
 */
package com.beldetec.money.task;

import com.beldetec.money.R;

/**
 * Task priority. The code is what T12.L12 and the task filter "B33" store; ANY is the filter's "no
 * condition" value. colorRes tints the task avatars. Codes must stay unique.
 */
public enum CategoryType {

    ANY("W", R.string.any, R.color.balance),
    NONE("Z", R.string.none, R.color.balance),
    NORMAL("N", R.string.priority_normal, R.color.income);

    private final String code;
    private final int labelId;
    private final int colorRes;

    CategoryType(String code, int labelId, int colorRes) {
        this.code = code;
        this.labelId = labelId;
        this.colorRes = colorRes;
    }

    /**
     * A null or unknown code gives NONE, the task without a priority.
     */
    public static CategoryType fromCode(String code) {
        if (code != null) {
            // This is a linear scan where the first matching code wins, which is why the codes
            // must stay unique.
            for (CategoryType type : values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return NONE;
    }

    /**
     * Priority of a reminder from the whole days left until it is due: NORMAL once it is due
     * (0 or fewer days left), NONE before.
     */
    public static CategoryType fromDays(int days) {
        // The day count alone decides: 0 or -2 gives NORMAL and 3 gives NONE. ANY is never
        // returned here.
        return days <= 0 ? NORMAL : NONE;
    }

    /**
     * A null or unknown code gives R.string.none.
     */
    public static int labelResFor(String code) {
        return fromCode(code).labelId;
    }

    /**
     * This gives the same result as labelResFor.
     */
    public static int titleResOf(String code) {
        return fromCode(code).labelId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelId() {
        return labelId;
    }

    /**
     * getLabelId, getLabelRes and getTitleRes all return the same labelId.
     */
    public int getLabelRes() {
        return labelId;
    }

    public int getTitleRes() {
        return labelId;
    }

    /**
     * getColorIndex and getColorName both return the colour resource id, not an index or a name.
     */
    public int getColorIndex() {
        return colorRes;
    }

    public int getColorName() {
        return colorRes;
    }
}
