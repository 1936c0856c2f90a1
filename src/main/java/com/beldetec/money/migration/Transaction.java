/*
 * Holds one transaction record as public fields, and copy produces a shallow field-by-field
 * duplicate through Object.clone.
 */
package com.beldetec.money.migration;

public class Transaction implements Cloneable
{
    public long id;
    public long accountId;
    public long transferId;
    public long categoryId;
    public long amount;
    public long date;
    public long scheduleId;
    public long budgetId;
    public long parentId;
    public long version;
    public long createdAt;
    public long updatedAt;
    public String memo;
    public String icon;
    public String color;
    public String category;
    public String payee;
    public boolean reconciled;
    public String currency;
    public String tag;
    public String title;
    public String classification1;
    public String classification2;

    public Transaction copy()
    {
        try {
            // The class implements Cloneable, so clone does not throw here; the catch exists only
            // to satisfy the checked exception.
            return (Transaction) clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
