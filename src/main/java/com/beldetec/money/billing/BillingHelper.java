/*
 * Wraps the in-app billing service behind listener callbacks that run before each call returns.
 * The constructor binds the service, which may be null; every public entry checks for that and
 * reports billing unavailable. startSetup records whether subscriptions are supported, and
 * queryInventory and launchPurchase consult that flag, so setup should run first. launchPurchase
 * stores the pending request code, item type and listener in fields. handleActivityResult matches
 * against those fields and clears them through reset, so only one purchase is in progress at a
 * time.
 */
package com.beldetec.money.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (billing API 3): setup, inventory, purchase and
 * consume. Results go to the listeners below on the calling thread.
 */
public class BillingHelper {
    /**
     * BillingResult.isSuccess compares against this same constant.
     */
    static final int RESPONSE_OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnSetupListener {
        void onSetupFinished(BillingResult result);
    }

    /** Receives the inventory query's result; the inventory is null when the query failed. */
    public interface BillingSetupListener {
        void onQueryFinished(BillingResult result, BillingInventory inventory);
    }

    /** Receives a purchase's result, and a consume's result when one is asked for. */
    public interface OnPurchaseListener {
        void onPurchaseFinished(BillingResult result, OwnedPurchase purchase);
    }

    private final Context context;
    private InAppBillingService service;
    /**
     * Stays false until startSetup finds subscription support; while false, subscription queries
     * are skipped and subscription purchases are refused.
     */
    private boolean subscriptionsSupported;
    /**
     * -1 marks that no purchase is pending; reset puts it back.
     */
    private int purchaseRequestCode = -1;
    private String purchaseItemType;
    private OnPurchaseListener purchaseListener;

    /**
     * @param publicKey the app's licence key from the store console
     */
    public BillingHelper(Activity activity, String publicKey) {
        // The application context is kept rather than the activity; it supplies the package name
        // for every service call.
        context = activity.getApplicationContext();
        // May be null; every public method checks for that before calling the service.
        service = InAppBillingService.bind(context);
    }

    public void startSetup(OnSetupListener listener) {
        if (service == null) {
            listener.onSetupFinished(new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
            return;
        }
        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        if (response != RESPONSE_OK) {
            listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support"));
            return;
        }
        // A subscription check that fails is not a setup failure; it only turns subscription
        // support off.
        subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS) == RESPONSE_OK;
        listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful"));
    }

    /**
     * Reads the owned purchases (and, when querySkuDetails, the details of the given SKUs) into a
     * new inventory for the listener.
     */
    public void queryInventory(boolean querySkuDetails, List<String> skus, BillingSetupListener listener) {
        // A fresh inventory is built on each call. The first non-OK code stops the remaining
        // steps: for example, purchases OK but in-app details failing with code c skips the
        // subscription details, and the listener gets c with a null inventory.
        BillingInventory inventory = new BillingInventory();
        int response = queryInventory(inventory);
        if (response == RESPONSE_OK && querySkuDetails) {
            response = querySkuDetails(inventory, ITEM_TYPE_INAPP, skus);
            if (response == RESPONSE_OK && subscriptionsSupported) {
                // Both item types are looked up with the same SKU list and land in the same
                // details map keyed by product id.
                response = querySkuDetails(inventory, ITEM_TYPE_SUBS, skus);
            }
        }
        if (response == RESPONSE_OK) {
            listener.onQueryFinished(new BillingResult(response, "Inventory refresh successful"), inventory);
        } else {
            listener.onQueryFinished(new BillingResult(response, "Error refreshing inventory"), null);
        }
    }

    /**
     * Adds the owned purchases to the inventory. Returns the service's response code, 0 = OK.
     */
    public int queryInventory(BillingInventory inventory) {
        if (service == null) {
            return InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        // In-app purchases are read first; subscriptions are read only when that step succeeded
        // and setup found subscription support.
        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (response == RESPONSE_OK && subscriptionsSupported) {
            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        return response;
    }

    private int queryPurchases(BillingInventory inventory, String itemType) {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        // A non-OK code from the service is passed straight back, and nothing is added to the
        // inventory.
        int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != RESPONSE_OK) {
            return response;
        }
        try {
            for (String data : owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
                OwnedPurchase purchase = new OwnedPurchase(itemType, data);
                // Keyed by SKU, so a later entry with the same SKU, including a subscription read
                // after in-app items, replaces the earlier one.
                inventory.purchases.put(purchase.getSku(), purchase);
            }
        } catch (JSONException e) {
            // One unparsable entry fails the whole read. Entries put before it stay in the
            // caller's inventory.
            return InAppBillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        return RESPONSE_OK;
    }

    private int querySkuDetails(BillingInventory inventory, String itemType, List<String> skus) {
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the given list is copied into one.
        query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = details.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != RESPONSE_OK) {
            return response;
        }
        try {
            for (String json : details.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
                SkuDetails sku = new SkuDetails(json);
                inventory.skuDetails.put(sku.getProductId(), sku);
            }
        } catch (JSONException e) {
            return InAppBillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        return RESPONSE_OK;
    }

    /**
     * Asks the service to buy sku. Its buy screen's answer comes back through handleActivityResult
     * with requestCode, as an activity result forwarded by the hosting activity would.
     */
    public void launchPurchase(Activity activity, String sku, int requestCode, OnPurchaseListener listener,
                               String extraData, String itemType) {
        // Without the service, or for a subscription when setup did not confirm subscription
        // support, the listener is told at once and no state is stored.
        if (service == null || (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported)) {
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Purchase not available"), null);
            return;
        }
        // Stored before the buy call so that handleActivityResult, called just below, finds a
        // matching pending request.
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseListener = listener;
        Intent answer = service.buy(API_VERSION, context.getPackageName(), sku, itemType, extraData);
        // The service's answer is handled at once, as an OK result with this request code. The
        // listener is therefore called before launchPurchase returns, and the answer's own
        // response code decides the outcome.
        handleActivityResult(requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * Completes the purchase started with this requestCode; other results are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving after the pending purchase was cleared, are
        // ignored; a second delivery of the same result therefore does nothing.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return;
        }
        OnPurchaseListener listener = purchaseListener;
        String itemType = purchaseItemType;
        // The pending state is cleared before any listener call, so the listener may start a new
        // purchase.
        reset();
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
                    "Null data in purchase result"), null);
            return;
        }
        // A result without a response-code extra counts as OK.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESPONSE_OK);
        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        // A result code other than RESULT_OK always reports user-cancelled, whatever the extra
        // says. An OK response that carries no purchase data is reported as a developer error.
        if (resultCode != Activity.RESULT_OK) {
            response = InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED;
        } else if (response == RESPONSE_OK && purchaseData == null) {
            response = InAppBillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        if (response != RESPONSE_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not made"), null);
            return;
        }
        try {
            OwnedPurchase purchase = new OwnedPurchase(itemType, purchaseData);
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
                    "Failed to parse purchase data"), null);
        }
    }

    /**
     * Consumes a purchase so it can be bought again; the listener, if any, gets the result.
     */
    public void consume(OwnedPurchase purchase, OnPurchaseListener listener) {
        // Without the service the result is billing unavailable. In both cases the listener
        // receives the purchase it was asked to consume.
        int response = service == null ? InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                : service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(response, response == RESPONSE_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()), purchase);
        }
    }

    /** Forgets the purchase in progress, so a new one can start. */
    public void reset() {
        purchaseRequestCode = -1;
        purchaseListener = null;
        purchaseItemType = null;
    }

    public void dispose() {
        // Once the service is cleared, every later setup, query, purchase or consume reports
        // billing unavailable.
        reset();
        service = null;
    }
}
