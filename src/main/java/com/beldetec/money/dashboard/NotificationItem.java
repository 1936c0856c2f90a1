/*
 * Plain data record for one notification. title and id are fixed at construction, and every other
 * field can be reassigned later.
 */
package com.beldetec.money.dashboard;

public class NotificationItem {

    public String summary;
    public final String title;
    public final Long id;
    public String subtitle;
    public String note;
    public String timestamp;
    public long endTime;
    public long startTime;
    public int kind;

    /**
     * The primitive id is boxed into the Long field, so id is never null for objects built here.
     */
    public NotificationItem(long id, int kind, String title, String subtitle, String summary, String note,  String timestamp, long startTime, long endTime) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.note = note;
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
