/*
 * Holds one row of a split deal list. A data item carries the values entered for the row, and a
 * header item, linked to its data item through parent and child, builds its title from those
 * values.
 */
package com.beldetec.money.deal;

import android.content.Context;

import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.RecyclerItemBase;

public class SplitDealItem extends RecyclerItemBase {

    public Long accountId;
    public Long projectId;
    public Long categoryId;

    public String categoryName;
    public String accountName;
    public String projectName;

    public Long currencyId;
    public String currencyName;

    public Long partyId;
    public String partyName;

    public String amountText;
    public String comment;

    public String direction;
    public String directionNameDebit;
    public String directionNameCredit;

    /**
     * Like categoryVisible and projectVisible, this makes SplitDealViewHolder show the matching
     * optional box even when no value is set.
     */
    public boolean hasComment;

    public boolean categoryVisible = false;
    public boolean projectVisible = false;

    public SplitDealItem parent;
    public SplitDealItem child;

    // Header row (view type 1000)
    public SplitDealItem(SplitDealItem parent) {

        super(1000);

        // Also sets the back link on the data item, so parent must not be null.
        this.parent = parent;
        this.parent.child = this;

    }

    // Data row (view type 1001)
    public SplitDealItem() {

        super(1001);

    }

    /**
     * Builds party/account/<direction amount>/category/project from the parent. An empty party,
     * account or currency becomes ?, an empty amount becomes 0.00, and an empty category or
     * project is dropped along with its slash. Example: party Shop, account Cash, amount 12.50 USD
     * incoming, category Food, no project gives Shop/Cash/, then
     * AppUtils.colorizeHtml(directionNameDebit, "12.50 USD"), then /Food. An item without a parent
     * returns ?.
     */
    public String getTitle(Context context) {

        if (parent != null) {

            String title = "";

            //-------------------------------------------------------------------

            title += parent.partyName != null && !"".equals(parent.partyName) ? parent.partyName + "/" : "?/";

            title += parent.accountName != null && !"".equals(parent.accountName) ? parent.accountName + "/" : "?/";

            String amount = parent.amountText != null && !"".equals(parent.amountText) ? parent.amountText : "0.00";

            String name = parent.currencyName != null && !"".equals(parent.currencyName) ? parent.currencyName : "?";

            amount += " " + name;

            title += AppUtils.colorizeHtml(TransactionDirection.isIncoming(parent.direction) ? parent.directionNameDebit : parent.directionNameCredit, amount);

            //-------------------------------------------------------------------------------

            title += parent.categoryName != null && !"".equals(parent.categoryName) ? "/" + parent.categoryName : "";

            title += parent.projectName != null && !"".equals(parent.projectName) ? "/" + parent.projectName : "";

            //-------------------------------------------------------------------------------

            return title;

        } else {

            return "?";

        }

    }

}
