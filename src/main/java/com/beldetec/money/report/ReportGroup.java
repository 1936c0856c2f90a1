/*
 * Tree node for grouped report data: an id, name and comment, the BudgetItem rows passed in, and a
 * children list that starts empty for callers to add to.
 */
package com.beldetec.money.report;

import java.util.ArrayList;

public class ReportGroup {

    public final long id;
    public final String name;
    public final String comment;
    public final ArrayList<BudgetItem> rows;
    public final ArrayList<ReportGroup> children = new ArrayList<>();

    public ReportGroup(final long id, final String name, final String comment, final ArrayList<BudgetItem> rows) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.rows = rows;
    }

}
