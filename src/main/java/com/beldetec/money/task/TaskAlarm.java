/*
 * Lists the alarm choices a task can carry, each pairing a one-letter code with a string resource
 * for its label, which getCode and getLabelId expose.
 */
package com.beldetec.money.task;

import com.beldetec.money.R;

public enum  TaskAlarm {
    /**
     * Codes are distinct letters that don't follow declaration order (MY_TIME is Z but sits
     * third), so a constant's ordinal and its code can't stand in for each other.
     */
    NONE("A", R.string.task_alarm_none), IN_TIME("B", R.string.task_alarm_in_time), MY_TIME("Z", R.string.task_alarm_my_time), MIN_15_BEFORE("D", R.string.task_alarm_15_mins_before), MIN_30_BEFORE("F", R.string.task_alarm_30_mins_before),
    HOUR_1_BEFORE("K", R.string.task_alarm_1_hour_before), HOUR_4_BEFORE("N", R.string.task_alarm_4_hour_before),
    DAY_1_BEFORE("R", R.string.task_alarm_1_day_before), DAY_2_BEFORE("T", R.string.task_alarm_2_days_before), DAY_5_BEFORE("W", R.string.task_alarm_5_days_before);

    private final String code;
    private final int labelId;

    TaskAlarm(String code, int labelId) {
        this.code = code;
        this.labelId = labelId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelId() {
        return labelId;
    }
}
