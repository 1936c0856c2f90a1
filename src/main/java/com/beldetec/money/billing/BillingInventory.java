/*
 * Filled by BillingHelper's queries, with product details keyed by product id and owned purchases
 * keyed by SKU. Both maps keep insertion order, and a later entry under the same key replaces the
 * earlier one.
 */
package com.beldetec.money.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: product details by SKU and the owned purchases by SKU.
 */
public class BillingInventory {
    final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
    final Map<String, OwnedPurchase> purchases = new LinkedHashMap<>();

    public List<OwnedPurchase> getPurchases() {
        // Returns a new list on each call, in the order the purchases were read.
        return new ArrayList<>(purchases.values());
    }

    public Map<String, SkuDetails> getSkuDetails() {
        return skuDetails;
    }
}
