/*
 * Fixed set of task types, each pairing the one-letter code written to the L20 column with a
 * string resource for its label.
 */
package com.beldetec.money.tasktype;

import com.beldetec.money.R;

public enum TaskType {
    CALL("C", R.string.task_type_call),
    EMAIL("E", R.string.task_type_email),
    NOTE("N", R.string.task_type_note),
    GTD("G", R.string.task_type_gtd),
    MEMORY("M", R.string.task_type_memory),
    SHOPPING("S", R.string.task_type_shopping),
    SYSTEM("X", R.string.task_type_system);

    private final String code;
    private final int labelRes;

    TaskType(String code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Linear, case-sensitive match on code, so null or an unknown code such as a lowercase "c"
     * returns null.
     */
    public static TaskType fromCode(String value) {
        if (value != null) {
            for (TaskType type : values()) {
                if (value.equals(type.code)) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
