/*
 * One item of the split list. A data row (view type 1001) holds the editable fields, and a header
 * row (view type 1000) points at a data row and turns it into a one-line HTML summary.
 */
package com.beldetec.money.document.list;

import android.content.Context;

import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.RecyclerItemBase;

public class TransactionRow extends RecyclerItemBase {
    public Long accountId;
    public String accountName;

    public Long categoryId;
    public String categoryName;

    public Long currencyId;
    public String currencyName;

    public Long partyId;
    public String partyName;
    public boolean hasParty = false;

    public Long projectId;
    public String projectName;
    public boolean hasProject = false;

    public String creditText;
    public String debitText;

    public String comment;
    public boolean hasComment;

    public String amount;
    public String direction;

    /**
     * Link between a header row and its data row, set on both sides by the header constructor.
     */
    public TransactionRow header;
    public TransactionRow item;

    public TransactionRow() {
        super(1001);
    }

    /**
     * The argument must be non-null, because it is dereferenced to set its item back-reference.
     */
    public TransactionRow(TransactionRow header) {
        super(1000);
        this.header = header;
        this.header.item = this;
    }

    /**
     * Builds category/account/amount currency/party/project. A missing category, account or
     * currency becomes "?", a missing amount becomes "0.00", and an empty party or project is left
     * out. The amount uses debitText for incoming directions and creditText otherwise. Example:
     * Food, Cash, 12.50, USD and party Shop give Food/Cash/, then the coloured "12.50 USD", then
     * /Shop.
     */
    public String describe(Context context) {
        if (header != null) {
            String base = "";

            base += ((header.categoryName != null && !"".equals(header.categoryName)) ? header.categoryName + "/" : "?/");
            base += ((header.accountName != null && !"".equals(header.accountName)) ? header.accountName + "/" : "?/");

            //amount with currency
            String amountText = ((header.amount != null && !"".equals(header.amount)) ? header.amount : "0.00") + " " + ((header.currencyName != null && !"".equals(header.currencyName)) ? header.currencyName : "?");
            base += AppUtils.colorizeHtml(TransactionDirection.isIncoming(header.direction) ? header.debitText : header.creditText, amountText);

            base += (header.partyName != null && !"".equals(header.partyName) ? "/" + header.partyName : "");
            base += (header.projectName != null && !"".equals(header.projectName) ? "/" + header.projectName : "");

            return base;
        }
        // Rows without a linked data row show just "?".
        return "?";
    }
}
