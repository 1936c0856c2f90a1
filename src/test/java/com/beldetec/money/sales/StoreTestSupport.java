/*
 * Helpers shared by the store and widget tests, for granting permissions and buying a product
 * through the store screen. buy relies on the store opening from the options menu and on the cart
 * dialog being registered under SaleBuyDialog's class name.
 */
package com.beldetec.money.sales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import com.android.vending.billing.InAppBillingService;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import org.robolectric.RuntimeEnvironment;

/**
 * Buys a product through the store as a user does (options menu "buy", tap the price, open the
 * cart, pay). The billing stand-in answers unpaid unless this test-only call tells it first that
 * the next buy of that product is paid.
 */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** The permissions the app asks for, granted in the system dialog (the tier needs them). */
    public static void grantAllPermissions(MainActivity activity) {
        // Grants exactly the permissions the package requests in its manifest, read with
        // GET_PERMISSIONS.
        try {
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to be found, so a lookup failure ends the test at
            // once.
            throw new AssertionError(e);
        }
    }

    /** paid: whether the billing stand-in reports the purchase as paid. */
    public static void buy(MainActivity activity, AppConstants product, int priceViewId, boolean paid) {
        if (paid) {
            // Must come before the cart is paid, since it tells InAppBillingService that the next
            // buy of this SKU is paid; without it the buy fails.
            InAppBillingService.reportPurchase(activity, product.getSku());
        }
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 8);
        TestHost.idle();
        // The price view selects the product, and the cart button then opens the SaleBuyDialog
        // fetched below by its class-name tag.
        activity.findViewById(priceViewId).performClick();
        activity.findViewById(R.id.cart).performClick();
        TestHost.idle();
        DialogFragment cart = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SaleBuyDialog.class.getName());
        Dialog dialog = cart.getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }
}
