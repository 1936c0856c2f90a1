/*
 * Lists the store products with their SKU, billing type, tier, length in months, consumable flag
 * and title. getSkus builds a new list of the sellable SKUs, skipping the two tiers whose SKU is
 * null. fromSku maps a SKU back to its constant. getCode returns the enum name rather than the
 * SKU. getLevel and getTier, like getItemType and getType, are aliases.
 */
package com.beldetec.money.sales;

import com.beldetec.money.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Store products and licence tiers. level is the tier a product grants (26, 27, 28: the thresholds
 * PinLockActivity tests) and period its length in months (0 for a lasting one). Drinks are
 * consumable donations that grant nothing. PREMIUM and PREMIUM_PLUS name tiers 26 and 27 and are not
 * sold, so they have no SKU.
 */
public enum AppConstants {

    BEER("beer", "inapp", 0, 0, true, R.string.label_sale_beer),
    WINE("wine", "inapp", 0, 0, true, R.string.label_sale_wine),
    WHISKEY("whiskey", "inapp", 0, 0, true, R.string.label_sale_whiskey),
    /**
     * The three subscriptions differ only in period: all grant tier 28, the same tier as PLATINUM.
     */
    MONTH("month", "subs", 28, 1, false, R.string.label_sale_month),
    MONTH_3("month_3", "subs", 28, 3, false, R.string.label_sale_month_3),
    MONTH_6("month_6", "subs", 28, 6, false, R.string.label_sale_month_6),
    SILVER("silver", "inapp", 26, 0, false, R.string.label_sale_silver),
    GOLD("gold", "inapp", 27, 0, false, R.string.label_sale_gold),
    /**
     * GOLD_UPGRADE grants the same tier as GOLD, and both platinum upgrades grant the same tier as
     * PLATINUM; an upgrade differs from the full product only in SKU and title.
     */
    GOLD_UPGRADE("gold_upgrade", "inapp", 27, 0, false, R.string.label_sale_gold_upgrade),
    PLATINUM("platinum", "inapp", 28, 0, false, R.string.label_sale_platinum),
    SILVER_PLATINUM_UPGRADE("silver_platinum_upgrade", "inapp", 28, 0, false, R.string.label_sale_silver_to_platinum),
    GOLD_PLATINUM_UPGRADE("gold_platinum_upgrade", "inapp", 28, 0, false, R.string.label_sale_gold_to_platinum),
    /**
     * A null SKU keeps these two out of getSkus and fromSku; titleRes 0 means they have no title
     * resource.
     */
    PREMIUM(null, null, 26, 0, false, 0),
    PREMIUM_PLUS(null, null, 27, 0, false, 0);

    /** The edition of this build, reported in the device info. */
    public static final AppConstants current = PREMIUM;

    private final String sku;
    private final String itemType;
    private final int level;
    private final int period;
    private final boolean consumable;
    private final int titleRes;

    AppConstants(String sku, String itemType, int level, int period, boolean consumable, int titleRes) {
        this.sku = sku;
        this.itemType = itemType;
        this.level = level;
        this.period = period;
        this.consumable = consumable;
        this.titleRes = titleRes;
    }

    /**
     * Returns null for a null or unknown SKU.
     */
    public static AppConstants fromSku(String sku) {
        if (sku != null) {
            for (AppConstants product : values()) {
                // The product's null SKU is never matched, because equals is called on the
                // non-null argument. Example: fromSku("gold_upgrade") gives GOLD_UPGRADE with
                // level 27.
                if (sku.equals(product.sku)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * The SKUs of every product on sale, in declaration order.
     */
    public static List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        for (AppConstants product : values()) {
            // Example: the result has 12 entries, "beer" first and "gold_platinum_upgrade" last. A
            // new list is built on each call, so a caller may change it.
            if (product.sku != null) {
                skus.add(product.sku);
            }
        }
        return skus;
    }

    public String getCode() {
        return name();
    }

    public String getSku() {
        return sku;
    }

    /**
     * The billing item type: "inapp" or "subs".
     */
    public String getItemType() {
        return itemType;
    }

    public String getType() {
        return itemType;
    }

    public int getLevel() {
        return level;
    }

    public int getTier() {
        return level;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * The store page (fragment_sale) shows every product with this icon.
     */
    public int getIcon() {
        // Every constant returns the same drawable, whatever its tier.
        return R.drawable.sale_cart_full;
    }
}
