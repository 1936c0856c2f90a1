/*
 * Four task states, each pairing a one-letter code with a label string resource. Only the code has
 * a getter, and the codes match the same-named constants of TaskStatusFilter.
 */
package com.beldetec.money.task;

import com.beldetec.money.R;

public enum TaskStatus {
    ACTIVE("A", R.string.task_status_active), POSTPONED("E", R.string.task_status_postponed),
    CANCELLED("K", R.string.task_status_cancelled), DONE("P", R.string.task_status_done);

    private final String code;
    private final int labelId;

    TaskStatus(String code, int labelId) {
        this.code = code;
        this.labelId = labelId;
    }

    public String getCode() {
        return code;
    }
}
