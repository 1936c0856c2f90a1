/*
 * Status choices for filtering the task list: the four TaskStatus codes plus ANY, ARCHIVED and
 * NONE, each with a label resource.
 */
package com.beldetec.money.task;

import com.beldetec.money.R;

public enum TaskStatusFilter {
    ANY("W", R.string.any),
    ACTIVE("A", R.string.task_status_active), POSTPONED("E", R.string.task_status_postponed),
    CANCELLED("K", R.string.task_status_cancelled), DONE("P", R.string.task_status_done), ARCHIVED("T", R.string.task_status_archived),
    NONE("Z", R.string.task_status_none);

    private final String code;
    private final int labelId;

    TaskStatusFilter(String code, int labelId) {
        this.code = code;
        this.labelId = labelId;
    }

    /**
     * Scans values() for an equal code and returns that constant, e.g. "K" gives CANCELLED. A null
     * or unknown code returns null.
     */
    public static TaskStatusFilter fromCode(String code) {
        if (code != null) {
            for (TaskStatusFilter status : TaskStatusFilter.values()) {
                if (code.equals(status.code)) {
                    return status;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as fromCode, but yields the label resource, falling back to R.string.none for a
     * null or unknown code, so callers never get an invalid id.
     */
    public static int labelIdFor(String code) {
        if (code != null) {
            for (TaskStatusFilter status : TaskStatusFilter.values()) {
                if (code.equals(status.code)) {
                    return status.labelId;
                }
            }
        }
        return R.string.none;
    }

    public String getCode() {
        return code;
    }

    public int getLabelId() {
        return labelId;
    }
}
