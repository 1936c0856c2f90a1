/*
 * Parses one purchase record from the store's JSON. Text that is not valid JSON throws
 * JSONException, which BillingHelper turns into a developer-error result. Missing fields do not
 * throw: they take the defaults of optString and optLong.
 */
package com.beldetec.money.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports as owned, read from the store's JSON purchase data.
 */
public class OwnedPurchase {
    final String itemType;
    final String sku;
    final long purchaseTime;
    final String token;

    OwnedPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject jo = new JSONObject(jsonPurchaseInfo);
        // The SKU is the map key in BillingInventory and the id used by consume messages.
        this.sku = jo.optString("productId");
        this.purchaseTime = jo.optLong("purchaseTime");
        this.token = jo.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
