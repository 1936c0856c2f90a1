/*
 * Collects what one calendar day holds: one flag per kind of entry, and the entries themselves for
 * the list under the grid.
 */
package com.beldetec.money.calendar;

import java.util.ArrayList;

/**
 * The markers of one calendar day: which kinds of entries fall on it, and the entries themselves
 * in the order the loaders added them.
 */
public class DayMarkers {

    public boolean hasPayment;
    public boolean hasDealTransaction;
    public boolean hasTransfer;
    public boolean hasExchange;
    public boolean hasIncome;
    public boolean hasExpense;
    public boolean hasDeal;
    public boolean hasTask;
    public boolean hasEvent;

    /**
     * getItems returns this list itself rather than a copy, so entries are added through it and
     * showDay reads them the same way.
     */
    private final ArrayList<CalendarItem> items = new ArrayList<>();

    public ArrayList<CalendarItem> getItems() {
        return items;
    }
}
