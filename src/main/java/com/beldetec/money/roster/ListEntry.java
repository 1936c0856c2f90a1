/*
 * A mutable row of a checkable list. Only the id is fixed at construction, and every other field
 * is public and may change.
 */
package com.beldetec.money.roster;

public class ListEntry {
    public final long id;
    public boolean checked;
    public boolean enabled;
    public String subtitle;
    public String title;
    public int sortOrder;

    /**
     * Defaults are unchecked, enabled, id 0, sortOrder 0 and null strings.
     */
    public ListEntry() {
        this.checked = false;
        this.enabled = true;
        this.id = 0;

    }

    public ListEntry(long id, int sortOrder, String title, boolean checked, boolean enabled, String subtitle) {
        // These defaults are overwritten a few lines below by the checked and enabled arguments.
        this.checked = false;
        this.enabled = true;
        this.id = id;
        this.sortOrder = sortOrder;
        this.title = title;
        this.checked = checked;
        this.enabled = enabled;
        this.subtitle = subtitle;
    }

}
