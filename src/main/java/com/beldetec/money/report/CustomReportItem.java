/*
 * Row of the saved-report list, held in final fields: the T31 id, name and comment.
 */
package com.beldetec.money.report;

public class CustomReportItem {

    public final Long id;
    public final String name;
    public final String comment;

    public CustomReportItem(final long id, final String name, final String comment) {
        this.id = id;
        this.name = name;
        this.comment = comment;
    }
}
