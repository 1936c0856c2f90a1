/*
 * Lists the current day's finance records on the dashboard, from the start to the end of today.
 * Four display options, the sort order and three icon flags, are cached Boolean fields read lazily
 * from the default preferences. buildMenu shows a toggle for each, onMenuItemSelected flips one,
 * persists it and calls host.markChanged, and refresh passes them all to the inherited
 * loadRecords.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;

public class TodayFinancesCard extends DashboardRecordCard {

    /**
     * Null until first read. descending, the operation icon and the category icon default to
     * false, and the account icon defaults to true.
     */
    private Boolean descending;

    private Boolean showOperationIcon;
    private Boolean showCategoryIcon;
    private Boolean showAccountIcon;

    public TodayFinancesCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_today_finances), R.drawable.card_today_finance);
    }

    /**
     * Static key, also returned by getCardId, so the static and instance ids always agree.
     */
    public static String cardKey() {
        return "G8";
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
            this.descending = BaseActivity.getDefaultPrefs().getBoolean("B68", false);
        return this.descending;
    }

    private boolean getShowOperationIcon() {
        if (this.showOperationIcon == null)
            this.showOperationIcon = BaseActivity.getDefaultPrefs().getBoolean("I4", false);
        return this.showOperationIcon;
    }

    /**
     * The only icon option here that defaults to true when preference "I10" has never been stored.
     */
    private boolean getShowAccountIcon() {
        if (this.showAccountIcon == null)
            this.showAccountIcon = BaseActivity.getDefaultPrefs().getBoolean("I10", true);
        return this.showAccountIcon;
    }

    private boolean getShowCategoryIcon() {
        if (this.showCategoryIcon == null)
            this.showCategoryIcon = BaseActivity.getDefaultPrefs().getBoolean("I7", false);
        return this.showCategoryIcon;
    }

    @Override
    public void refresh() {
        try {
            // Reading the clock once gives both bounds the same moment, so they cannot fall on
            // different days if the call runs across midnight.
            long now = System.currentTimeMillis();
            // The two literal false arguments are fixed settings with no menu entry on this card;
            // any exception goes to reportError instead of propagating.
            loadRecords(AppUtils.startOfDay(now), AppUtils.endOfDay(now), getDescending(), false, getShowOperationIcon(), getShowCategoryIcon(), getShowAccountIcon(), false);
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        // Labels offer the opposite of the current state; for example, when descending is true the
        // item reads as ascending.
        menu.add(Menu.NONE, R.id.dash_card_descending, Menu.NONE, getDescending() ? host.getString(R.string.popup_ascending) : host.getString(R.string.popup_descending));
        menu.add(Menu.NONE, R.id.dash_card_show_operation_icon, Menu.NONE, getShowOperationIcon() ? host.getString(R.string.popup_hide_operation_icon) : host.getString(R.string.popup_show_operation_icon));
        menu.add(Menu.NONE, R.id.dash_card_show_category_icon, Menu.NONE, getShowCategoryIcon() ? host.getString(R.string.popup_hide_category_icon) : host.getString(R.string.popup_show_category_icon));
        menu.add(Menu.NONE, R.id.dash_card_show_account_icon, Menu.NONE, getShowAccountIcon() ? host.getString(R.string.popup_hide_account_icon) : host.getString(R.string.popup_show_account_icon));
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Each branch inverts the value through its getter, stores it under this card's own key
        // with apply(), calls host.markChanged and returns true; unknown ids return false.
        if (itemId == R.id.dash_card_descending) {
            this.descending = !getDescending();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B68", this.descending).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_account_icon) {
            this.showAccountIcon = !getShowAccountIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I10", this.showAccountIcon).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_operation_icon) {
            this.showOperationIcon = !getShowOperationIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I4", this.showOperationIcon).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_category_icon) {
            this.showCategoryIcon = !getShowCategoryIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I7", this.showCategoryIcon).apply();
            host.markChanged(this);
            return true;
        }
        return false;
    }
}
