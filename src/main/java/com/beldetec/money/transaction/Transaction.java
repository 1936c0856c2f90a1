/*
 * Holds one row's data in public mutable fields, with an id that cannot change once set. The two
 * constructors that take a search text append two spaces to it when it is not null.
 */
package com.beldetec.money.transaction;

public class Transaction {
    public final long id;

    public int categoryId;

    public String title;
    public String note;
    public String description;

    public int status;
    public long date;

    public String searchText;

    public boolean selected = false;

    /**
     * Every constructor must assign the final id. Here it is 0, and all other fields keep the Java
     * defaults of null, 0 and false.
     */
    public Transaction() {
        id = 0;
    }

    public Transaction(long id, int categoryId, String title, String note, String description, int status, long date, String searchText, boolean selected) {

        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.note = note;
        this.description = description;
        this.status = status;
        this.date = date;

        this.searchText = searchText == null ? null : searchText + "  ";
        this.selected = selected;
    }

    public Transaction(long id, String title) {
        this.id = id;
        this.title = title;
        this.searchText = title == null ? null : title + "  ";
    }
}
