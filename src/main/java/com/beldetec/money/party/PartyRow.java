/*
 * Serializable data for one row of the party list, so PartyFragment can put the whole row list
 * into a Bundle in onPause.
 */
package com.beldetec.money.party;

import java.io.Serializable;

public class PartyRow implements Serializable {
    public final String amountText;
    public final String mainText;
    public final String detailsText;
    public final String rowType;
    public final Long rowId;
    public final Long linkedId;

    /**
     * Arguments run id, linked id, type, main, details, amount; the ids are boxed from primitives,
     * so they are never null.
     */
    public PartyRow(long id, long linkedId, String rowType, String mainText, String details, String amount) {
        this.rowId = id;
        this.linkedId = linkedId;
        this.rowType = rowType;

        this.amountText = amount;
        this.mainText = mainText;
        this.detailsText = details;
    }

}
