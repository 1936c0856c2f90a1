/*
 * Holds one row of the calendar list: a fixed position and title plus editable texts, a time
 * range, an icon and the ids used to open a record or calendar event.
 */
package com.beldetec.money.calendar;

public class CalendarItem {

    public final int position;
    public final String title;
    public String subtitle;
    public String detailsText;
    public String sumText;
    public long beginTime;
    public long endTime;
    public Long purchaseId;
    public String typeName;
    public long eventId;
    public boolean allDay = false;
    /**
     * A value of zero or less hides the row icon in CalendarListAdapter.
     */
    public int iconRes;

    public CalendarItem(int position, String title) {
        super();
        this.position = position;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

}
