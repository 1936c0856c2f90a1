/*
 * Lists the previous day's finance records on the dashboard, bounded by startOfYesterday and
 * endOfYesterday. It mirrors the today card, with sort order and three icon flags cached in
 * Boolean fields that load lazily from the default preferences. It uses its own preference keys,
 * so the two cards share menu item ids but keep separate settings. buildMenu offers the toggles,
 * onMenuItemSelected flips and persists one then calls host.markChanged, and refresh hands the
 * values to loadRecords.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;

public class YesterdayFinancesCard extends DashboardRecordCard {

    /**
     * Null means not yet read. The account icon defaults to true and the other three options
     * default to false.
     */
    private Boolean descending;
    private Boolean showOperationIcon;
    private Boolean showCategoryIcon;
    private Boolean showAccountIcon;

    public YesterdayFinancesCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_yesterday_finances), R.drawable.card_yesterday_finance);
    }

    /**
     * Static key, also returned by getCardId, so both ids always match.
     */
    public static String cardKey() {
        return "G9";
    }

    @Override
    public String getCardId() {
        return cardKey();
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }

    private boolean getDescending() {
        if (this.descending == null)
            this.descending = BaseActivity.getDefaultPrefs().getBoolean("B69", false);
        return this.descending;
    }

    private boolean getShowOperationIcon() {
        if (this.showOperationIcon == null)
            this.showOperationIcon = BaseActivity.getDefaultPrefs().getBoolean("I3", false);
        return this.showOperationIcon;
    }

    private boolean getShowCategoryIcon() {
        if (this.showCategoryIcon == null)
            this.showCategoryIcon = BaseActivity.getDefaultPrefs().getBoolean("I6", false);
        return this.showCategoryIcon;
    }

    /**
     * Defaults to true when preference "I9" is absent, matching the today card's account icon
     * default.
     */
    private boolean getShowAccountIcon() {
        if (this.showAccountIcon == null)
            this.showAccountIcon = BaseActivity.getDefaultPrefs().getBoolean("I9", true);
        return this.showAccountIcon;
    }

    @Override
    public void refresh() {
        try {
            // A single clock reading gives both yesterday bounds the same reference moment, so
            // they stay consistent across midnight.
            long now = System.currentTimeMillis();
            // The literal false arguments are fixed settings with no menu entry here; exceptions
            // are passed to reportError rather than rethrown.
            loadRecords(AppUtils.startOfYesterday(now), AppUtils.endOfYesterday(now), getDescending(), false, getShowOperationIcon(), getShowCategoryIcon(), getShowAccountIcon(), false);
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        // Each label names the state a tap would switch to, chosen from the current cached value.
        menu.add(Menu.NONE, R.id.dash_card_descending, Menu.NONE, getDescending() ? host.getString(R.string.popup_ascending) : host.getString(R.string.popup_descending));
        menu.add(Menu.NONE, R.id.dash_card_show_operation_icon, Menu.NONE, getShowOperationIcon() ? host.getString(R.string.popup_hide_operation_icon) : host.getString(R.string.popup_show_operation_icon));
        menu.add(Menu.NONE, R.id.dash_card_show_category_icon, Menu.NONE, getShowCategoryIcon() ? host.getString(R.string.popup_hide_category_icon) : host.getString(R.string.popup_show_category_icon));
        menu.add(Menu.NONE, R.id.dash_card_show_account_icon, Menu.NONE, getShowAccountIcon() ? host.getString(R.string.popup_hide_account_icon) : host.getString(R.string.popup_show_account_icon));
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Every branch inverts through its getter, loading from preferences first if needed, saves
        // with apply() under this card's key and marks the card changed; ids it does not know
        // return false.
        if (itemId == R.id.dash_card_descending) {
            this.descending = !getDescending();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B69", this.descending).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_account_icon) {
            this.showAccountIcon = !getShowAccountIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I9", this.showAccountIcon).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_operation_icon) {
            this.showOperationIcon = !getShowOperationIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I3", this.showOperationIcon).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_category_icon) {
            this.showCategoryIcon = !getShowCategoryIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I6", this.showCategoryIcon).apply();
            host.markChanged(this);
            return true;
        }
        return false;
    }
}
