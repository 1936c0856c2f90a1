/*
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, billing API 3), which
 * no machine here runs. It keeps the products of the store console below and the purchases it
 * owns in the app's preference file "com.android.vending.billing". It answers every buy request
 * unpaid (USER_CANCELED), so it grants nothing by itself: only a test's own call to
 * reportPurchase makes it report a purchase. App code never calls reportPurchase.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** The store console's products: SKU, type, title, price. */
    private static final String[][] PRODUCTS = {
            {"beer", "inapp", "A beer", "$0.99"},
            {"wine", "inapp", "A bottle of wine", "$2.99"},
            {"whiskey", "inapp", "A bottle of whiskey", "$4.99"},
            {"month", "subs", "One month", "$0.99"},
            {"month_3", "subs", "Three months", "$2.49"},
            {"month_6", "subs", "Six months", "$3.99"},
            {"silver", "inapp", "Silver", "$2.99"},
            {"gold", "inapp", "Gold", "$4.99"},
            {"gold_upgrade", "inapp", "Silver to Gold", "$1.99"},
            {"platinum", "inapp", "Platinum", "$9.99"},
            {"silver_platinum_upgrade", "inapp", "Silver to Platinum", "$6.99"},
            {"gold_platinum_upgrade", "inapp", "Gold to Platinum", "$4.99"},
    };

    private final SharedPreferences store;

    private InAppBillingService(Context context) {
        store = context.getApplicationContext().getSharedPreferences("com.android.vending.billing", Context.MODE_PRIVATE);
    }

    /** Binds to the service; always there. */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context);
    }

    /** Test only: the next buy request for sku is answered paid. */
    public static void reportPurchase(Context context, String sku) {
        SharedPreferences prefs = new InAppBillingService(context).store;
        Set<String> paid = new HashSet<>(prefs.getStringSet("paid", new HashSet<String>()));
        paid.add(sku);
        prefs.edit().putStringSet("paid", paid).commit();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** DETAILS_LIST holds the JSON details of the asked SKUs of this type that the console has. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> asked = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (asked == null) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String[] product : PRODUCTS) {
                if (product[1].equals(type) && asked.contains(product[0])) {
                    // The description repeats the title here, and the details carry only these
                    // five fields; Google Play's SKU details also hold the console's own
                    // description, price_amount_micros and price_currency_code.
                    details.add(new JSONObject().put("productId", product[0]).put("type", product[1])
                            .put("title", product[2]).put("price", product[3]).put("description", product[2]).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    /**
     * The buy screen's answer as the data of its activity result: RESPONSE_CODE, and for a paid
     * purchase INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE (the stand-in signs nothing: "").
     */
    public Intent buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Google Play's getBuyIntent returns a Bundle with a BUY_INTENT PendingIntent, and the
        // answer arrives later in onActivityResult. This stub shows no screen and hands back the
        // result Intent at once.
        Intent answer = new Intent();
        if (typeOf(sku) == null || !typeOf(sku).equals(type)) {
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        JSONArray owned = owned();
        for (int i = 0; i < owned.length(); i++) {
            if (sku.equals(owned.optJSONObject(i).optString("productId"))) {
                return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Set<String> paid = new HashSet<>(store.getStringSet("paid", new HashSet<String>()));
        if (!paid.remove(sku)) {
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        try {
            JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName).put("productId", sku).put("type", type)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
            owned.put(purchase);
            store.edit().putStringSet("paid", paid).putString("owned", owned.toString()).commit();
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                    .putExtra(INAPP_PURCHASE_DATA, purchase.toString()).putExtra(INAPP_DATA_SIGNATURE, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owned purchases of this type, as JSON with their signatures (""). */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Google Play's getPurchases also returns INAPP_PURCHASE_ITEM_LIST and pages through
        // INAPP_CONTINUATION_TOKEN. This stub returns neither and ignores continuationToken.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        JSONArray owned = owned();
        for (int i = 0; i < owned.length(); i++) {
            JSONObject purchase = owned.optJSONObject(i);
            if (type.equals(purchase.optString("type"))) {
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    /** A consumed purchase is owned no more, so it can be bought again. */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        JSONArray owned = owned();
        JSONArray left = new JSONArray();
        boolean found = false;
        for (int i = 0; i < owned.length(); i++) {
            JSONObject purchase = owned.optJSONObject(i);
            if (purchase.optString("purchaseToken").equals(purchaseToken) && "inapp".equals(purchase.optString("type"))) {
                found = true;
            } else {
                left.put(purchase);
            }
        }
        if (!found) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        store.edit().putString("owned", left.toString()).commit();
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static String typeOf(String sku) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                return product[1];
            }
        }
        return null;
    }

    private JSONArray owned() {
        try {
            return new JSONArray(store.getString("owned", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
