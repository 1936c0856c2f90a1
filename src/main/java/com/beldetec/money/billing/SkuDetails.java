/*
 * Holds one billing product's details, parsed once from its JSON text, which is kept whole for
 * toString. The type field is parsed but has no getter.
 */
package com.beldetec.money.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    String productId;
    String type;
    String price;
    String title;
    String description;
    final String json;//original JSON text

    /**
     * Parses the product details from their JSON form.
     *
     * @param jsonSkuDetails The JSON format of this element.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        this.json = jsonSkuDetails;
        // Invalid JSON text makes the constructor throw JSONException, while a missing key does
        // not throw.
        JSONObject jo = new JSONObject(json);
        this.productId = jo.optString("productId");
        this.type = jo.optString("type");
        this.price = jo.optString("price");
        this.title = jo.optString("title");
        this.description = jo.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
