/*
 * Holds one purchase entry for a recycler list, and can be serialized. The two constructors set
 * different item types: 1001 for a node without a parent and 1000 for a child, which is linked to
 * its parent in both directions. describeParent turns the parent's goods, currency and account
 * names into a short slash-separated label.
 */
package com.beldetec.money.purchase;

import android.content.Context;

import com.beldetec.money.widget.recycler.RecyclerItemBase;

import java.io.Serializable;

public class PurchaseNode extends RecyclerItemBase implements Serializable {

    public long orderNumber;

    public Long amount;

    public String goodsName, currencyName, partyName, accountName, projectName;

    public Long personId;

    public boolean selected = false;
    public boolean expanded = false;
    public boolean checked = false;
    public boolean hidden = false;

    public PurchaseNode parent = null;
    public PurchaseNode child = null;

    public PurchaseNode() {
        // Item type 1001 marks a node built without a parent, while the child constructor uses
        // 1000.
        super(1001);
    }

    public PurchaseNode(PurchaseNode parent) {
        super(1000);
        //links the parent back to this node
        this.parent = parent;
        // The parent must not be null, or this line throws. A parent holds one child, so a second
        // child built on the same parent replaces the first in parent.child.
        this.parent.child = this;
    }

    public String describeParent(Context context) {
        String parentString;
        if (parent != null) {
            // A null or empty name becomes " ? ". For example, goods "Rice", currency null and
            // account "" give "Rice/ ? / ? ".
            parentString =
                    (((parent.goodsName != null)) && (!"".equals(parent.goodsName)) ?
                            (parent.goodsName) :
                            " ? ")
                            + "/" +
                            (((parent.currencyName != null)) && (!"".equals(parent.currencyName)) ?
                                    (parent.currencyName) :
                                    " ? ")
                            + "/" +
                            (((parent.accountName != null)) && (!"".equals(parent.accountName)) ?
                                    (parent.accountName) :
                                    " ? ");
        } else {
            // A node without a parent gets a bare "?", with no surrounding spaces.
            parentString = "?";
        }
        return parentString;
    }
}
