/*
 * Enumerates the date-range choices for reports, each with a one-letter stored key and a title
 * string resource. Each static resolver takes a stored key and a current period bound. It returns
 * a bound computed from the current time, the given bound unchanged for FIXED_DATE, or 0 for kinds
 * that resolver doesn't handle. fromKey returns null for an unknown or null key, and a switch on a
 * null enum throws NullPointerException, so such keys fail rather than reach the default branch.
 */
package com.beldetec.money.report;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

public enum DateBehavior {

    /**
     * fromKey compares stored strings against these keys exactly and case-sensitively.
     */
    TODAY_END("A", R.string.date_behavior_today_end),
    YESTERDAY_END("B", R.string.date_behavior_yesterday_end),
    PREVIOUS_MONTH_END("C", R.string.date_behavior_prev_month_end),
    FIXED_DATE("D", R.string.date_behavior_fixed_date),
    CURRENT_MONTH("E", R.string.date_behavior_current_month),
    CURRENT_WEEK("F", R.string.date_behavior_current_week),
    CURRENT_DAY("G", R.string.date_behavior_current_day),
    PREVIOUS_MONTH("H", R.string.date_behavior_prev_month),
    PREVIOUS_WEEK("K", R.string.date_behavior_prev_week),
    YESTERDAY("L", R.string.date_behavior_yesterday),
    CURRENT_AND_NEXT_MONTHS("M", R.string.date_behavior_current_next_months),
    CURRENT_YEAR("N", R.string.date_behavior_current_year),
    LAST_3_YEARS("O", R.string.date_behavior_current_last_3_years);

    private final String key;
    private final int titleResId;

    DateBehavior(String key, int titleResId) {
        this.key = key;
        this.titleResId = titleResId;
    }

    /**
     * Handles the end-only kinds. TODAY_END, YESTERDAY_END and PREVIOUS_MONTH_END compute an end
     * from now, FIXED_DATE returns period2 as passed, and every other kind, including range kinds
     * such as CURRENT_MONTH, yields 0.
     */
    public static long resolveFixedEnd(final String dateBehavior, long period2) {
        switch (fromKey(dateBehavior)) {
            case TODAY_END:
                period2 = AppUtils.endOfDay(System.currentTimeMillis());
                break;
            case YESTERDAY_END:
                period2 = AppUtils.endOfYesterday(System.currentTimeMillis());
                break;
            case PREVIOUS_MONTH_END:
                period2 = AppUtils.endOfPreviousMonth(System.currentTimeMillis());
                break;
            case FIXED_DATE:
                break;
            default:
                period2 = 0L;
                break;
        }
        return period2;
    }

    /**
     * Linear scan over all values; returns null when the key is null or matches no constant.
     */
    public static DateBehavior fromKey(final String type) {
        if (type != null) {
            for (DateBehavior dateBehavior : DateBehavior.values()) {
                if (type.equals(dateBehavior.getKey())) {
                    return dateBehavior;
                }
            }
        }
        return null;
    }

    /**
     * Start bound for the range kinds. TODAY_END, YESTERDAY_END, PREVIOUS_MONTH_END, CURRENT_YEAR
     * and LAST_3_YEARS fall to default and give 0.
     */
    public static long resolveStart(final String dateBehavior, long period1) {
        switch (fromKey(dateBehavior)) {
            case CURRENT_AND_NEXT_MONTHS:
                period1 = AppUtils.startOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_MONTH:
                period1 = AppUtils.startOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_DAY:
                period1 = AppUtils.startOfDay(System.currentTimeMillis());
                break;
            case CURRENT_WEEK:
                period1 = AppUtils.startOfWeek(System.currentTimeMillis(), isWeekStartsOnMonday());
                break;
            case PREVIOUS_MONTH:
                period1 = AppUtils.startOfPreviousMonth(System.currentTimeMillis());
                break;
            case PREVIOUS_WEEK:
                // The previous week starts at this week's start moved back seven days.
                period1 = AppUtils.addDays(AppUtils.startOfWeek(System.currentTimeMillis(), isWeekStartsOnMonday()), -7);
                break;
            case YESTERDAY:
                period1 = AppUtils.startOfYesterday(System.currentTimeMillis());
                break;
            case FIXED_DATE:
                break;
            default:
                period1 = 0L;
                break;
        }
        return period1;
    }

    /**
     * Mirrors resolveStart with the matching end of each range. CURRENT_AND_NEXT_MONTHS ends at
     * the end of next month, so paired with resolveStart it spans two months.
     */
    public static long resolveEnd(final String dateBehavior, long period2) {
        switch (fromKey(dateBehavior)) {
            case CURRENT_AND_NEXT_MONTHS:
                period2 = AppUtils.endOfNextMonth(System.currentTimeMillis());
                break;
            case CURRENT_MONTH:
                period2 = AppUtils.endOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_DAY:
                period2 = AppUtils.endOfDay(System.currentTimeMillis());
                break;
            case CURRENT_WEEK:
                period2 = AppUtils.endOfWeek(System.currentTimeMillis(), isWeekStartsOnMonday());
                break;
            case PREVIOUS_MONTH:
                period2 = AppUtils.endOfPreviousMonth(System.currentTimeMillis());
                break;
            case PREVIOUS_WEEK:
                // This week's end moved back seven days, using the same week-start setting as
                // resolveStart, so the two bounds describe one week.
                period2 = AppUtils.addDays(AppUtils.endOfWeek(System.currentTimeMillis(), isWeekStartsOnMonday()), -7);
                break;
            case YESTERDAY:
                period2 = AppUtils.endOfYesterday(System.currentTimeMillis());
                break;
            case FIXED_DATE:
                break;
            default:
                period2 = 0L;
                break;
        }
        return period2;
    }

    /**
     * Reads "S15" from the default preferences, false when unset. Both startOfWeek and endOfWeek
     * receive it, so start and end agree on where a week begins.
     */
    private static boolean isWeekStartsOnMonday() {
        return BaseActivity.getDefaultPrefs().getBoolean("S15", false);
    }

    public String getKey() {
        return key;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
