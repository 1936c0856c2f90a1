/*
 * A plain mutable holder for one document row's fields. Only id is final: each constructor sets
 * it, and the no-argument constructor sets it to zero. title starts as null and no constructor
 * sets it.
 */
package com.beldetec.money.journal;

public class DocumentRow {
    public String title = null;
    public final long id;
    public String description, label;
    public String reference, name, note;
    public int status, count;
    public long createdAt, modifiedAt, startTime, endTime, balanceCents, totalCents;
    public boolean flagged;

    public DocumentRow() {
        super();
        id = 0;
    }

    public DocumentRow(long itemId, String labelText) {
        super();
        id = itemId;
        name = labelText;
        // The label is the text with two spaces appended, and a null text stays null. For example,
        // "Cash" becomes "Cash  ". This constructor also copies the raw text into name.
        label = labelText != null ? labelText + "  " : null;
    }

    public DocumentRow(long itemId, String reference, int status, String name,
                       String description, String note, int count, long createdAt,
                       long modifiedAt, long startTime, long endTime, long balanceCents,
                       long totalCents, String labelText, boolean flagged) {
        super();
        id = itemId;
        this.reference = reference;
        this.status = status;
        this.name = name;
        this.description = description;
        this.note = note;
        this.count = count;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.startTime = startTime;
        this.endTime = endTime;
        this.balanceCents = balanceCents;
        this.totalCents = totalCents;
        label = labelText != null ? labelText + "  " : null;
        this.flagged = flagged;
    }
}
