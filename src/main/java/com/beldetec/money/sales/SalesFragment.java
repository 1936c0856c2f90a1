/*
 * Shows a shop of in-app products, lets the user put one product into a cart by tapping its price
 * or dragging its icon onto the cart, and runs the purchase through BillingHelper. onCreateView
 * binds the views, reads the connection status and starts billing setup. onSetupFinished then
 * requests the inventory, and onQueryFinished fills in titles and prices and stores skuDetails and
 * purchases. checkout (public; the fragment passes itself to SaleBuyDialog) logs the attempt and
 * launches the purchase. onPurchaseFinished routes the result to onPurchaseFailed or
 * onConsumeFinished, and tier flags from the main activity decide which tier and upgrade offers
 * are shown and highlighted.
 */
package com.beldetec.money.sales;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.billing.BillingHelper;
import com.beldetec.money.billing.BillingInventory;
import com.beldetec.money.billing.BillingResult;
import com.beldetec.money.billing.OwnedPurchase;
import com.beldetec.money.billing.SkuDetails;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CartBadge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click, long-click and billing listener itself, so billing callbacks and view events
 * all land on this one instance and share its fields.
 */
public class SalesFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        BillingHelper.OnSetupListener, BillingHelper.BillingSetupListener, BillingHelper.OnPurchaseListener {
    private TextView beerText;
    private TextView wineText;
    private TextView whiskeyText;
    private TextView silverText;
    private TextView goldText;
    private TextView goldUpgradeText;
    private TextView monthText;
    private TextView month3Text;
    private TextView month6Text;
    private TextView platinumText;
    private TextView silverToPlatinumText;
    private TextView goldToPlatinumText;

    private TextView beerPrice;
    private TextView winePrice;
    private TextView whiskeyPrice;
    private TextView silverPrice;
    private TextView goldPrice;
    private TextView goldUpgradePrice;
    private TextView monthPrice;
    private TextView month3Price;
    private TextView month6Price;
    private TextView platinumPrice;
    private TextView silverToPlatinumPrice;
    private TextView goldToPlatinumPrice;

    private ImageView silverIcon;
    private ImageView goldIcon;
    private ImageView goldUpgradeIcon;
    private ImageView monthIcon;
    private ImageView month3Icon;
    private ImageView month6Icon;
    private ImageView platinumIcon;
    private ImageView silverToPlatinumIcon;
    private ImageView goldToPlatinumIcon;

    private BillingHelper billingHelper;

    /**
     * Map from SKU to store details, filled by onQueryFinished; it stays null until the inventory
     * query succeeds, yet showCart and logPurchase read it.
     */
    private Map<String, SkuDetails> skuDetails;
    /**
     * Purchases the store reports as owned, filled by onQueryFinished and shown by
     * showPurchaseHistory; null before the query returns.
     */
    private List<OwnedPurchase> purchases;

    /**
     * Cart contents. addToCart refuses a second entry, so the list holds at most one CartEntry,
     * and checkout and logPurchase read index 0.
     */
    private final ArrayList<CartEntry> cartItems = new ArrayList<CartEntry>( );
    private ImageView cartIcon;
    /**
     * Result of getConnectionType; 0 is the value treated as offline, which blocks
     * requestInventory and makes onStart show the internet-required error.
     */
    private int connectionStatus = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment contributes items to the options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sale, container, false);

        // One touch listener is shared by every product icon, and one drag listener sits on the
        // cart, so dragging any icon onto the cart adds it.
        final IconTouchListener iconTouchListener = new IconTouchListener();
        CartDragListener cartDragListener = new CartDragListener();
        beerText = (TextView) view.findViewById(R.id.beer_txt);
        beerText.setOnClickListener(this);
        wineText = (TextView) view.findViewById(R.id.wine_txt);
        wineText.setOnClickListener(this);
        whiskeyText = (TextView) view.findViewById(R.id.whiskey_txt);
        whiskeyText.setOnClickListener(this);
        silverText = (TextView) view.findViewById(R.id.silver_txt);
        silverText.setOnClickListener(this);
        goldText = (TextView) view.findViewById(R.id.gold_txt);
        goldText.setOnClickListener(this);
        goldUpgradeText = (TextView) view.findViewById(R.id.gold_upgrade_txt);
        goldUpgradeText.setOnClickListener(this);
        platinumText = (TextView) view.findViewById(R.id.platinum_txt);
        platinumText.setOnClickListener(this);
        silverToPlatinumText = (TextView) view.findViewById(R.id.silver_to_platinum_txt);
        silverToPlatinumText.setOnClickListener(this);
        goldToPlatinumText = (TextView) view.findViewById(R.id.gold_to_platinum_txt);
        goldToPlatinumText.setOnClickListener(this);
        monthText = (TextView) view.findViewById(R.id.month_txt);
        monthText.setOnClickListener(this);
        month3Text = (TextView) view.findViewById(R.id.month_3_txt);
        month3Text.setOnClickListener(this);
        month6Text = (TextView) view.findViewById(R.id.month_6_txt);
        month6Text.setOnClickListener(this);

        // The price views are bound only here: text is set later by onQueryFinished, and
        // visibility is set by updateTierLayout.
        beerPrice = (TextView) view.findViewById(R.id.beer_price);
        winePrice = (TextView) view.findViewById(R.id.wine_price);
        whiskeyPrice = (TextView) view.findViewById(R.id.whiskey_price);
        silverPrice = (TextView) view.findViewById(R.id.silver_price);
        goldPrice = (TextView) view.findViewById(R.id.gold_price);
        goldUpgradePrice = (TextView) view.findViewById(R.id.gold_upgrade_price);
        platinumPrice = (TextView) view.findViewById(R.id.platinum_price);
        silverToPlatinumPrice = (TextView) view.findViewById(R.id.silver_to_platinum_price);
        goldToPlatinumPrice = (TextView) view.findViewById(R.id.gold_to_platinum_price);
        monthPrice = (TextView) view.findViewById(R.id.month_price);
        month3Price = (TextView) view.findViewById(R.id.month_3_price);
        month6Price = (TextView) view.findViewById(R.id.month_6_price);

        // Tapping a price adds that product straight to the cart, the tap alternative to dragging
        // its icon. Every block below differs only in the AppConstants value it passes.
        beerPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.BEER);
            }
        });
        winePrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.WINE);
            }
        });
        whiskeyPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.WHISKEY);
            }
        });
        monthPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.MONTH);
            }
        });
        month3Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.MONTH_3);
            }
        });
        month6Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.MONTH_6);
            }
        });
        silverPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.SILVER);
            }
        });
        goldPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.GOLD);
            }
        });
        goldUpgradePrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.GOLD_UPGRADE);
            }
        });
        platinumPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.PLATINUM);
            }
        });
        silverToPlatinumPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.SILVER_PLATINUM_UPGRADE);
            }
        });
        goldToPlatinumPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                addToCart(AppConstants.GOLD_PLATINUM_UPGRADE);
            }
        });


        // Icons get both listeners, but IconTouchListener returns true for every event, so the
        // framework's own click handling does not run for touches on them.
        ImageView beerIcon = (ImageView) view.findViewById(R.id.beer_icon);
        beerIcon.setOnClickListener(this);
        beerIcon.setOnTouchListener(iconTouchListener);
        ImageView wineIcon = (ImageView) view.findViewById(R.id.wine_icon);
        wineIcon.setOnClickListener(this);
        wineIcon.setOnTouchListener(iconTouchListener);
        ImageView whiskeyIcon = (ImageView) view.findViewById(R.id.whiskey_icon);
        whiskeyIcon.setOnClickListener(this);
        whiskeyIcon.setOnTouchListener(iconTouchListener);
        goldIcon = (ImageView) view.findViewById(R.id.gold_icon);
        goldIcon.setOnClickListener(this);
        goldIcon.setOnTouchListener(iconTouchListener);
        goldUpgradeIcon = (ImageView) view.findViewById(R.id.gold_upgrade_icon);
        goldUpgradeIcon.setOnClickListener(this);
        goldUpgradeIcon.setOnTouchListener(iconTouchListener);
        platinumIcon = (ImageView) view.findViewById(R.id.platinum_icon);
        platinumIcon.setOnClickListener(this);
        platinumIcon.setOnTouchListener(iconTouchListener);
        silverToPlatinumIcon = (ImageView) view.findViewById(R.id.silver_to_platinum_icon);
        silverToPlatinumIcon.setOnClickListener(this);
        silverToPlatinumIcon.setOnTouchListener(iconTouchListener);
        goldToPlatinumIcon = (ImageView) view.findViewById(R.id.gold_to_platinum_icon);
        goldToPlatinumIcon.setOnClickListener(this);
        goldToPlatinumIcon.setOnTouchListener(iconTouchListener);
        silverIcon = (ImageView) view.findViewById(R.id.silver_icon);
        silverIcon.setOnClickListener(this);
        silverIcon.setOnTouchListener(iconTouchListener);
        monthIcon = (ImageView) view.findViewById(R.id.month_icon);
        monthIcon.setOnClickListener(this);
        monthIcon.setOnTouchListener(iconTouchListener);
        month3Icon = (ImageView) view.findViewById(R.id.month_3_icon);
        month3Icon.setOnClickListener(this);
        month3Icon.setOnTouchListener(iconTouchListener);
        month6Icon = (ImageView) view.findViewById(R.id.month_6_icon);
        month6Icon.setOnClickListener(this);
        month6Icon.setOnTouchListener(iconTouchListener);
        // The cart opens the cart dialog on click, clears on long click and accepts dropped icons
        // through its drag listener.
        cartIcon = (ImageView) view.findViewById(R.id.cart);
        cartIcon.setOnClickListener(this);
        cartIcon.setOnDragListener(cartDragListener);
        cartIcon.setOnLongClickListener(this);

        // Must run before initBilling: the setup callback reaches requestInventory, which reads
        // connectionStatus and queries only when it is above 0.
        initStatus(view);

        // Created before billing starts, because onQueryFinished calls progressDialog.hide() and
        // could otherwise reach an unset dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);

        initBilling();
        // Runs last because it toggles fields such as goldIcon and platinumPrice that are bound
        // above.
        updateTierLayout(view);

        return view;
    }

    /**
     * Builds a new helper and starts its setup with this fragment as listener; the result arrives
     * in onSetupFinished. Also called from onStart and startPurchase whenever billingHelper is
     * null.
     */
    private void initBilling() {
        billingHelper = new BillingHelper(getMainActivity(),
                "YOUR_BASE64_PUBLIC_KEY");
        billingHelper.startSetup(this);
    }

    /**
     * Passes the current connection status, SKU details (possibly still null) and the cart list to
     * the dialog.
     */
    private void showCart() {
        SaleBuyDialog.newInstance(this, connectionStatus, skuDetails, cartItems)
                .show(getFragmentManager(), SaleBuyDialog.class.getName());
    }

    /**
     * Public so other code can empty the cart; onConsumeFinished uses it after a successful
     * purchase, and a long press on the cart uses it too.
     */
    public void clearCart( ) {
        cartItems.clear();
        updateCartBadge();
    }

    /**
     * Old badges are removed from the cart's parent first, so repeated calls replace the badge
     * instead of stacking new ones.
     */
    private void updateCartBadge() {
        CartBadge.clearBadges((View)cartIcon.getParent());
        // The badge shows the summed quantity of all entries. For example, a single entry with
        // quantity 1 gives "1". An empty cart shows the empty icon and no badge.
        int cartItem = 0;
        if (cartItems.isEmpty()) {
            cartIcon.setImageResource(R.drawable.sale_cart_empty);
        } else {
            cartIcon.setImageResource(R.drawable.sale_cart_full);
            for (CartEntry cartEntry : cartItems){
                cartItem += cartEntry.getQuantity();
            }
            showBadge(getActivity(), cartIcon, String.valueOf(cartItem));
        }
    }

    @Override
    public void onQueryFinished(BillingResult billingResult, BillingInventory billingInventory) {
        // Hidden on both paths, so a failed query does not leave the dialog up.
        progressDialog.hide();
        if (billingInventory != null) {
            purchases = billingInventory.getPurchases();
            skuDetails = billingInventory.getSkuDetails();

            for (Map.Entry<String, SkuDetails> skuDetail : skuDetails.entrySet()) {
                if (AppConstants.BEER.getSku().equals(skuDetail.getKey())) {
                    beerText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    beerPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.WINE.getSku().equals(skuDetail.getKey())) {
                    wineText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    winePrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.WHISKEY.getSku().equals(skuDetail.getKey())) {
                    whiskeyText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    whiskeyPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.MONTH.getSku().equals(skuDetail.getKey())) {
                    monthText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    monthPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.MONTH_3.getSku().equals(skuDetail.getKey())) {
                    month3Text.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    month3Price.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.MONTH_6.getSku().equals(skuDetail.getKey())) {
                    month6Text.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    month6Price.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.SILVER.getSku().equals(skuDetail.getKey())) {
                    silverText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    silverPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.GOLD.getSku().equals(skuDetail.getKey())) {
                    goldText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    goldPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.GOLD_UPGRADE.getSku().equals(skuDetail.getKey())) {
                    goldUpgradeText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    goldUpgradePrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.PLATINUM.getSku().equals(skuDetail.getKey())) {
                    platinumText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    platinumPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.SILVER_PLATINUM_UPGRADE.getSku().equals(skuDetail.getKey())) {
                    silverToPlatinumText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    silverToPlatinumPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                } else if (AppConstants.GOLD_PLATINUM_UPGRADE.getSku().equals(skuDetail.getKey())) {
                    goldToPlatinumText.setText(stripTrailingDot(skuDetail.getValue().getTitle()));
                    goldToPlatinumPrice.setText(formatPrice(skuDetail.getValue().getPrice()));
                }
            }
        } else {
            // A null inventory is the only failure checked here; skuDetails and purchases keep
            // their earlier values, null on a first load.
            showError("Could not get prices from server. Please contact support team.");
        }
    }

    @Override
    public void onPurchaseFinished(BillingResult purchaseResult, OwnedPurchase purchase) {
        if (purchaseResult.isFailure()) {
            onPurchaseFailed(purchaseResult);
        } else {
            onConsumeFinished(purchaseResult, purchase);
        }
    }

    /**
     * Returns the store price string unchanged, so prices show exactly as the store formatted
     * them.
     */
    public static String formatPrice(String value) {
        return value;
    }

    /**
     * Picks one of three offer sets from the main activity's tier flags. Silver with upgrade
     * allowed shows the gold upgrade and silver-to-platinum offers. Gold with upgrade allowed
     * shows gold and gold-to-platinum. Any other case shows plain gold and platinum. Every branch
     * sets all five boxes with their icons and prices, so the result does not depend on layout
     * defaults.
     */
    private void updateTierLayout(View rootView) {
        // Checked before the gold branch, so a user flagged as both silver and gold with both
        // upgrades allowed gets the silver layout.
        if (getMainActivity().isSilver() && getMainActivity().isSilverUpgradeAllowed()) {
            goldIcon.setVisibility(View.GONE);
            goldPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.gold_box).setVisibility(View.GONE);
            goldUpgradeIcon.setVisibility(View.VISIBLE);
            goldUpgradePrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gold_upgrade_box).setVisibility(View.VISIBLE);
            platinumIcon.setVisibility(View.GONE);
            platinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.platinum_box).setVisibility(View.GONE);
            silverToPlatinumIcon.setVisibility(View.VISIBLE);
            silverToPlatinumPrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.silver_to_platinum_box).setVisibility(View.VISIBLE);
            goldToPlatinumIcon.setVisibility(View.GONE);
            goldToPlatinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.gold_to_platinum_box).setVisibility(View.GONE);
        } else if (getMainActivity().isGold() && getMainActivity().isGoldUpgradeAllowed()) {
            goldUpgradeIcon.setVisibility(View.GONE);
            goldUpgradePrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.gold_upgrade_box).setVisibility(View.GONE);
            goldIcon.setVisibility(View.VISIBLE);
            goldPrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gold_box).setVisibility(View.VISIBLE);
            platinumIcon.setVisibility(View.GONE);
            platinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.platinum_box).setVisibility(View.GONE);
            silverToPlatinumIcon.setVisibility(View.GONE);
            silverToPlatinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.silver_to_platinum_box).setVisibility(View.GONE);
            goldToPlatinumIcon.setVisibility(View.VISIBLE);
            goldToPlatinumPrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gold_to_platinum_box).setVisibility(View.VISIBLE);
        } else {
            goldUpgradeIcon.setVisibility(View.GONE);
            goldUpgradePrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.gold_upgrade_box).setVisibility(View.GONE);
            goldIcon.setVisibility(View.VISIBLE);
            goldPrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gold_box).setVisibility(View.VISIBLE);
            platinumIcon.setVisibility(View.VISIBLE);
            platinumPrice.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.platinum_box).setVisibility(View.VISIBLE);
            silverToPlatinumIcon.setVisibility(View.GONE);
            silverToPlatinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.silver_to_platinum_box).setVisibility(View.GONE);
            goldToPlatinumIcon.setVisibility(View.GONE);
            goldToPlatinumPrice.setVisibility(View.GONE);
            rootView.findViewById(R.id.gold_to_platinum_box).setVisibility(View.GONE);
        }
        // Highlights what the user already owns by tinting its icon and colouring its price with
        // the theme colour handySelectionExtraText.
        int headerTextColor = AppUtils.getThemeColor(getMainActivity(), R.attr.handySelectionExtraText);
        // isClear is true when preference "B19" is false or absent. It gates the silver, gold and
        // platinum tints, but not the month tints.
        boolean isClear = !BaseActivity.getDefaultPrefs().getBoolean("B19", false);
        if (getMainActivity().isSilver() && isClear) {
            DrawableCompat.setTint(silverIcon.getDrawable(), headerTextColor);
            silverPrice.setTextColor(headerTextColor);
        }
        if (getMainActivity().isGold() && isClear) {
            DrawableCompat.setTint(goldIcon.getDrawable(), headerTextColor);
            goldPrice.setTextColor(headerTextColor);
        }
        // For platinum users, all three month items are highlighted whatever isClear holds.
        if (getMainActivity().isPlatinum()) {
            if (isClear) {
                DrawableCompat.setTint(platinumIcon.getDrawable(), headerTextColor);
                platinumPrice.setTextColor(headerTextColor);
            }
            DrawableCompat.setTint(monthIcon.getDrawable(), headerTextColor);
            monthPrice.setTextColor(headerTextColor);
            DrawableCompat.setTint(month3Icon.getDrawable(), headerTextColor);
            month3Price.setTextColor(headerTextColor);
            DrawableCompat.setTint(month6Icon.getDrawable(), headerTextColor);
            month6Price.setTextColor(headerTextColor);
        }
    }

    /**
     * Removes a single trailing dot from store titles. For example, "Beer." becomes "Beer" and
     * "Beer.." becomes "Beer.". A null title would throw here.
     */
    private String stripTrailingDot(String value) {
        if (value.endsWith(".")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Passes the last queried purchases, which are null until onQueryFinished has run with a
     * non-null inventory.
     */
    private void showPurchaseHistory() {
        PurchaseHistoryDialog.newInstance(purchases)
                .show(getFragmentManager(), PurchaseHistoryDialog.class.getName());
    }

    /**
     * Restores an icon hidden at drag start; a null view, possible when the drag carries no local
     * state, is ignored.
     */
    private void showView(View view) {
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Drag shadow the same size as the icon, with the touch point placed beyond its bottom-right
     * corner.
     */
    public class CartShadowBuilder extends View.DragShadowBuilder {
        private final View dragView;

        public CartShadowBuilder(View view) {
            super(view);
            this.dragView = view;
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            size.set(dragView.getWidth(), dragView.getHeight());
            // For a 90×60 icon the touch point is (120, 80), outside the 90×60 shadow, so the
            // shadow is drawn up and to the left of the finger.
            touch.set(dragView.getWidth() + dragView.getWidth() / 3, dragView.getHeight() + dragView.getHeight() / 3);
        }
    }

    /**
     * Turns a touch on a product icon into a drag toward the cart.
     */
    public final class IconTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // DOWN gives haptic feedback, MOVE starts the drag, and UP makes the icon visible
            // again in case the finger lifts without a drop.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SalesFragment.this.getMainActivity().hapticFeedback(view);
                    break;
                case MotionEvent.ACTION_UP:
                    SalesFragment.this.showView(view);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The clip data is empty. The icon itself is passed as local state, which is
                    // how the cart's listener learns which product was dropped.
                    ClipData data = ClipData.newPlainText("", "");
                    CartShadowBuilder shadowBuilder = new CartShadowBuilder(view);
                    view.startDrag(data, shadowBuilder, view, 0);
                    // INVISIBLE rather than GONE keeps the icon's space, so the layout does not
                    // shift while dragging. The icon is shown again on drag end or drop.
                    view.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            // Consuming every event, including DOWN, is needed so the view keeps receiving the
            // MOVE events that start the drag.
            return true;
        }
    }

    /**
     * Drop target on the cart icon, adding the dragged icon's product.
     */
    public class CartDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int dragEvent = event.getAction();
            switch (dragEvent) {
                // Returning true for DRAG_STARTED registers the cart for the rest of the drag;
                // returning false there would stop DROP and later events reaching this listener.
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DROP:
                    addIconToCart((View) event.getLocalState());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Fires for every view that accepted the drag, whether or not the drop landed
                    // on the cart, so the dragged icon always becomes visible again.
                    SalesFragment.this.showView((View) event.getLocalState());
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Maps the dropped icon's id to its product. Any id not listed, including the beer icon, falls
     * through to the BEER default. The ids are distinct, so at most one check overrides it.
     */
    private void addIconToCart(View view) {
        AppConstants purchase = AppConstants.BEER;
        if (view.getId() == R.id.wine_icon) {
            purchase = AppConstants.WINE;
        }
        if (view.getId() == R.id.whiskey_icon) {
            purchase = AppConstants.WHISKEY;
        }
        if (view.getId() == R.id.silver_icon) {
            purchase = AppConstants.SILVER;
        }
        if (view.getId() == R.id.gold_icon) {
            purchase = AppConstants.GOLD;
        }
        if (view.getId() == R.id.gold_upgrade_icon) {
            purchase = AppConstants.GOLD_UPGRADE;
        }
        if (view.getId() == R.id.month_icon) {
            purchase = AppConstants.MONTH;
        }
        if (view.getId() == R.id.month_3_icon) {
            purchase = AppConstants.MONTH_3;
        }
        if (view.getId() == R.id.month_6_icon) {
            purchase = AppConstants.MONTH_6;
        }
        if (view.getId() == R.id.platinum_icon) {
            purchase = AppConstants.PLATINUM;
        }
        if (view.getId() == R.id.silver_to_platinum_icon) {
            purchase = AppConstants.SILVER_PLATINUM_UPGRADE;
        }
        if (view.getId() == R.id.gold_to_platinum_icon) {
            purchase = AppConstants.GOLD_PLATINUM_UPGRADE;
        }
        addToCart(purchase);
        showView(view);
    }

    /**
     * Lets the cart hold one product only: a second add shows a message and leaves the cart
     * unchanged. If the product is already present, its entry's quantity is raised; otherwise a
     * new entry with quantity 1 is appended. Either way the badge is refreshed.
     */
    private void addToCart(AppConstants purchase) {
        if (cartItems.size() >= 1) {
             showMessage(getString(R.string.play_market_only_1_item));
            return;
        }
        boolean added = false;
        for (CartEntry cartEntry : cartItems) {
            if (purchase.equals(cartEntry.getProduct())) {
                cartEntry.setQuantity(cartEntry.getQuantity() + 1);
                added = true;
                break;
            }
        }
        if (!added) {
            CartEntry cartEntry = new CartEntry();
            cartEntry.setProduct(purchase);
            cartEntry.setQuantity(1);
            cartItems.add(cartEntry);
        }
        updateCartBadge();
    }

    /**
     * Creates a fresh badge on each call; updateCartBadge clears old badges first, so only one
     * stays visible.
     */
    public static void showBadge(Context context, View parent, String text) {
        CartBadge cartItemBadge = new CartBadge(context, parent);
        cartItemBadge.setText(text);
        cartItemBadge.setBadgeMargin(0);
        cartItemBadge.show();
    }

    /**
     * Every click reports onViewTouched first. The cart opens the cart dialog, and product labels
     * only show a hint to move the item into the cart.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.getId() == R.id.cart)
            showCart();
        if (v.getId() == R.id.beer_txt || v.getId() == R.id.wine_txt || v.getId() == R.id.whiskey_txt
                || v.getId() == R.id.month_txt || v.getId() == R.id.month_3_txt || v.getId() == R.id.month_6_txt
                || v.getId() == R.id.silver_txt || v.getId() == R.id.gold_txt || v.getId() == R.id.gold_upgrade_txt
                || v.getId() == R.id.platinum_txt || v.getId() == R.id.silver_to_platinum_txt
                || v.getId() == R.id.gold_to_platinum_txt) {
            showMessage(getString(R.string.move_item_to_the_cart));
        }
    }

    /**
     * Long press on the cart clears it. Other views return false so their default long-click
     * handling can run.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.cart) {
            clearCart();
            return true;
        }
        return false;
    }

    /**
     * Adds nothing while the navigation drawer is open, leaving the menu to the drawer; otherwise
     * it replaces the menu with the history menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        menu.clear();
        inflater.inflate(R.menu.history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes a null view to performHaptic, since a menu item has no view of its own here.
        performHaptic(null);
        if (item.getItemId() == R.id.history) {
            showPurchaseHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Skipped when the connection status is 0, so offline the prices stay as in the layout and
     * onQueryFinished is not called.
     */
    protected void requestInventory() {
        if (connectionStatus > 0) {
            billingHelper.queryInventory(true, AppConstants.getSkus(), this);
        }
    }

    /**
     * Re-creates the helper if disposeBilling cleared it. The result comes back to
     * onPurchaseFinished through this fragment as listener.
     */
    protected void startPurchase(AppConstants purchase) {
        if (billingHelper == null) {
            initBilling();
        }
        billingHelper.launchPurchase(getMainActivity(), purchase.getSku(), 777, this, "", purchase.getItemType());
    }

    protected void showBillingUnavailable() {
        showError("Sorry In App Billing isn't available on your device");
    }

    /**
     * Stores the connection type once per view creation; the value is not refreshed until the view
     * is created again.
     */
    protected void initStatus(View rootView) {
        connectionStatus = getConnectionType();
        showNetworkStatus(rootView);
    }

    protected void showNetworkStatus(View rootView) {
        TextView connectionStatusText = (TextView) rootView.findViewById(R.id.networkStatus);
        setConnectionStatus(connectionStatus, connectionStatusText);
    }

    /**
     * On every start, warns when offline and rebuilds billing if disposeBilling ran while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (connectionStatus == 0) {
            showError(getString(R.string.internet_is_required));
        }
        if (billingHelper == null) {
            initBilling();
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            requestInventory();
        } else {
            showBillingUnavailable();
        }
    }

    /**
     * Forwards an activity result to the billing helper. It dereferences billingHelper directly,
     * so it must not be called after disposeBilling without a new initBilling.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs an ERROR row while the cart still holds the item, then resets the helper and shows the
     * store's failure message.
     */
    protected void onPurchaseFailed(BillingResult result) {
        logPurchase(PurchaseEvent.ERROR.getValue());
        billingHelper.reset();
        showMessage("Purchase failed!\n" + result.getMessage());
    }

    /**
     * Handles a granted purchase. The agent level and period change only upward and only while
     * permissions are not checked. The event is logged before the cart is cleared, because
     * logPurchase reads cartItems.get(0). The purchase is then consumed only if its product is
     * consumable, so non-consumables stay owned.
     */
    protected void onConsumeFinished(BillingResult result, OwnedPurchase purchase) {
        AppConstants agent = AppConstants.fromSku(purchase.getSku());
        if (agent.getLevel() > getMainActivity().getAgentLevel() && !getMainActivity().isPermissionsChecked()) {
            getMainActivity().setAgentLevel(agent.getLevel());
            getMainActivity().setAgentPeriod(agent.getPeriod());
        }

        logPurchase(PurchaseEvent.CONSUME.getValue());
        showMessage("Thank you!");
        clearCart();
        if (AppConstants.fromSku(purchase.getSku()).isConsumable()) {
            billingHelper.consume(purchase, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes one row to table "T30" with the time, SKU, event and store price of the first cart
     * item. It writes only while permissions are not checked.
     */
    private void logPurchase(String purchaseEvent) {
        if (!getMainActivity().isPermissionsChecked()) {
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            // An empty cart or an SKU missing from skuDetails throws here. The exception is caught
            // and shown as a message, and since setTransactionSuccessful was not reached,
            // endTransaction rolls the insert back.
            try {
                String id = cartItems.get(0).getProduct().getSku();
                ContentValues values = new ContentValues();
                values.put("C25", System.currentTimeMillis());
                values.put("C8", id);
                values.put("L20", purchaseEvent);
                values.put("L10", skuDetails.get(id).getPrice());
                db.insert("T30", null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                showMessage("LOG PURCHASE: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Precondition: the cart must hold an item. logPurchase catches its own failure, but
     * startPurchase's cartItems.get(0) would throw on an empty cart.
     */
    public void checkout() {
        logPurchase(PurchaseEvent.PURCHASE.getValue());
        startPurchase(cartItems.get(0).getProduct());
    }

    /**
     * Nulls the helper after disposing it, which is how onStart and startPurchase know to create a
     * new one.
     */
    public void disposeBilling() {
        if (billingHelper != null) billingHelper.dispose();
        billingHelper = null;
    }
}
