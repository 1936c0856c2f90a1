package com.beldetec.money.calendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import hirondelle.date4j.DateTime;

/**
 * Misc utilities for the calendar - building the grids and helpers.
 */
public class CalendarUtils {

    /**
     * SimpleDateFormat keeps state while formatting, so this shared instance must not be used from
     * several threads at once.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Builds a calendar date based on {@link java.util.Date}
     *
     * @return Built date
     */
    public static DateTime toCalendarDate(final Date dateToConvert) {
        // Uses the default time zone. The fields are read from dateToConvert and the time of day
        // is dropped.
        final Calendar today = Calendar.getInstance();
        today.clear();
        today.setTime(dateToConvert);
        final int year = today.get(Calendar.YEAR);
        // Calendar months start from 0
        final int month = today.get(Calendar.MONTH);
        final int date = today.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is 0-based and DateTime months are 1-based, so 0 becomes 1.
        return new DateTime(year, month + 1, date, 0, 0, 0, 0);
    }

    /**
     * Builds the month grid - the days of the month plus the leading and trailing days of the
     * neighbouring months needed to fill whole weeks.
     *
     * @param month     Month to build a grid for
     * @param year      Year to build a grid for
     * @param dayOfWeek The first day of the week
     * @param sixWeeks  Should grid contain always 6 weeks?
     * @return A list of days which match the grid
     */
    public static ArrayList<DateTime> buildMonthGrid(final int month, final int year,
                                                         final int dayOfWeek, final boolean sixWeeks) {
        final ArrayList<DateTime> daysToRender = new ArrayList<DateTime>();
        final DateTime firstDay = new DateTime(year, month, 1, 0, 0, 0, 0);
        final DateTime afterTheLastDay = firstDay
                .plusDays(Integer.valueOf(firstDay.getNumDaysInMonth() - 1));
        // The left over days for the previous month
        int leftOverDays = firstDay.getWeekDay();
        if (leftOverDays < dayOfWeek) {
            // round it
            leftOverDays += 7;
        }
        for (int i = leftOverDays; i > 0; i--) {
            // Each step goes back (i - dayOfWeek) days, and the loop stops at the first
            // non-earlier date. For example, weekday 4 with dayOfWeek 2 gives 2 leading days;
            // weekday 1 with dayOfWeek 2 becomes 8 and gives 6.
            final DateTime padDay = firstDay.minusDays(Integer.valueOf(i - dayOfWeek));
            if (padDay.lt(firstDay)) {
                daysToRender.add(padDay);
            } else {
                break;
            }
        }

        // afterTheLastDay is the month's last day, so its day number equals the month's length.
        for (int i = 0; i < afterTheLastDay.getDay().intValue(); i++) {
            // i will start from 0 here
            final DateTime padDay = firstDay.plusDays(Integer.valueOf(i));
            daysToRender.add(padDay);
        }

        // The last column is the weekday before the week start, wrapping 1 to 7.
        int dowLastDay = dayOfWeek - 1;
        if (dowLastDay == 0) {
            dowLastDay = 7;
        }

        // Trailing days are added until the last column's weekday is reached; none are added when
        // the month already ends there.
        if (afterTheLastDay.getWeekDay().intValue() != dowLastDay) {
            int i = 1;
            DateTime padDay;
            do {
                padDay = afterTheLastDay.plusDays(Integer.valueOf(i));
                daysToRender.add(padDay);
                i++;
            } while (padDay.getWeekDay().intValue() != dowLastDay);
        }

        // The grid holds whole weeks here, so size / 7 is the row count. The rest is padded from
        // the last day, for example 5 rows gets 7 more days and 4 rows gets 14.
        if (sixWeeks) {
            final int all = daysToRender.size();
            final int rows = all / 7;
            // Always use 6 rows
            final int last = daysToRender.size();
            final DateTime last1 = daysToRender.get(last - 1);
            if (rows != 6) {
                final int toAdd = (6 - rows) * 7;
                for (int i = 1; i <= toAdd; i++) {
                    final DateTime padDay = last1.plusDays(Integer.valueOf(i));
                    daysToRender.add(padDay);
                }
            }
        }
        return daysToRender;
    }

    /**
     * Builds a {@link java.util.Date} from calendar date
     *
     * @return Built date
     */
    public static Date toDate(final DateTime calendarDate) {
        final int year = calendarDate.getYear();
        // Calendar months start from 0
        final int month = calendarDate.getMonth();
        final int date = calendarDate.getDay();

        final Calendar today = Calendar.getInstance();
        today.clear();
        // Back to the 0-based Calendar month; clear() leaves the time at 00:00 in the default time
        // zone.
        today.set(year, month - 1, date);

        return today.getTime();
    }


}
