/*
 * Rebuilds the navigation drawer menu from default SharedPreferences flags and saved report rows.
 * buildMenu clears the menu, opens one cursor on table T31 (rows whose L27 is '1', ordered by C8),
 * then adds top items, the action, report and catalog submenus, and bottom items in that order,
 * closing the cursor at the end. Only addReportMenu uses that cursor, handing it to addReportItems
 * once per report kind. Each of the action, report, catalog and bottom groups can be hidden from
 * the drawer by its own flag, in which case an icon in the view holding the drawer is set through
 * the activity instead.
 */
package com.beldetec.money;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.report.SavedReportKind;

public class NavigationMenuBuilder {
    /**
     * Whenever a hide flag is set, the NavigationView's parent must be a LinearLayout holding the
     * matching nav_action, nav_report, nav_catalog or nav_roster view, because those lookups cast
     * the parent.
     */
    public static void buildMenu(MainActivity activity, NavigationView navigationView) {

        // Clearing first lets this be called again to rebuild the menu without duplicate items.
        navigationView.getMenu().clear();

        SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        // Opened once here and read by every report kind; it is closed only after all groups are
        // built.
        Cursor customReportCursor = database.query("T31", null,
                "L27 == '1' ", null, null, null,
                "C8");

        SharedPreferences sharedPreferences = BaseActivity.getDefaultPrefs();
        // The dashboard has no preference check, so it is always the first top item; journal and
        // calendar follow with ids 2 and 3 when their flags allow.
        navigationView.getMenu().add(R.id.top, 1, 0, activity.getString(R.string.main_menu_dashboard)).setIcon(R.drawable.main_menu_dashboard);
        // Missing preferences read as true, so with no stored values journal and calendar are
        // shown.
        if (sharedPreferences.getBoolean("S21", true)) {
            navigationView.getMenu().add(R.id.top, 2, 0, activity.getString(R.string.main_menu_journal)).setIcon(R.drawable.main_menu_journal);
        }
        if (sharedPreferences.getBoolean("S22", true)) {
            navigationView.getMenu().add(R.id.top, 3, 0, activity.getString(R.string.main_menu_calendar)).setIcon(R.drawable.main_menu_calendar);
        }

        addActionMenu(activity, navigationView, sharedPreferences);
        // These hide flags default to false; when set, the whole action group stays in the menu
        // but is hidden, and its bottom icon gets the bottom-action drawable.
        if (sharedPreferences.getBoolean("B35", false)) {
            navigationView.getMenu().setGroupVisible(R.id.actions, false);
            activity.setBottomIcon((ImageView) ((LinearLayout) navigationView.getParent()).findViewById(R.id.nav_action), R.drawable.main_menu_bottom_action);
        }

        addReportMenu(activity, navigationView, customReportCursor, sharedPreferences);
        if (sharedPreferences.getBoolean("B36", false)) {
            navigationView.getMenu().setGroupVisible(R.id.reports, false);
            activity.setBottomIcon((ImageView) ((LinearLayout) navigationView.getParent()).findViewById(R.id.nav_report), R.drawable.main_menu_bottom_report);
        }

        addCatalogMenu(activity, navigationView, sharedPreferences);
        if (sharedPreferences.getBoolean("B37", false)) {
            navigationView.getMenu().setGroupVisible(R.id.catalogs, false);
            activity.setBottomIcon((ImageView) ((LinearLayout) navigationView.getParent()).findViewById(R.id.nav_catalog), R.drawable.main_menu_bottom_catalog);
        }

        // Bottom group items use ids 1101 to 1106, each shown unless its own flag, default true,
        // is false.
        if (sharedPreferences.getBoolean("B41", true)) {
            navigationView.getMenu().add(R.id.bottom, 1101, 0, activity.getString(R.string.main_menu_family_members)).setIcon(R.drawable.main_menu_family_members);
        }

        if (sharedPreferences.getBoolean("S40", true)) {
            navigationView.getMenu().add(R.id.bottom, 1102, 0, activity.getString(R.string.main_menu_sms_template)).setIcon(R.drawable.main_menu_sms_template);
        }

        if (sharedPreferences.getBoolean("I40", true)) {
            navigationView.getMenu().add(R.id.bottom, 1103, 0, activity.getString(R.string.main_menu_notification_monitor)).setIcon(R.drawable.main_menu_notification_monitor);
        }

        if (sharedPreferences.getBoolean("S41", true)) {
            navigationView.getMenu().add(R.id.bottom, 1104, 0, activity.getString(R.string.main_menu_database)).setIcon(R.drawable.main_menu_database);
        }
        if (sharedPreferences.getBoolean("S42", true)) {
            navigationView.getMenu().add(R.id.bottom, 1105, 0, activity.getString(R.string.main_menu_device)).setIcon(R.drawable.main_menu_device);
        }

        if (sharedPreferences.getBoolean("B23", true)) {
            navigationView.getMenu().add(R.id.bottom, 1106, 0, activity.getString(R.string.main_menu_quote)).setIcon(R.drawable.main_menu_quote);
        }

        // B38 hides the whole bottom group and sets the roster icon, in the same way as the other
        // three hide flags.
        if (sharedPreferences.getBoolean("B38", false)) {
            navigationView.getMenu().setGroupVisible(R.id.bottom, false);
            activity.setBottomIcon((ImageView) ((LinearLayout) navigationView.getParent()).findViewById(R.id.nav_roster), R.drawable.main_menu_bottom_roster);
        }
        // The query may have returned null, so closing is guarded.
        if (customReportCursor != null) {
            customReportCursor.close();
        }
    }

    /**
     * The submenu with id 1002 is added only when the master flag S23 and at least one item flag
     * are true, so no empty heading appears; items use ids 1003 to 1009.
     */
    private static void addCatalogMenu(MainActivity activity, NavigationView navigationView, SharedPreferences sharedPreferences) {
        boolean showCatalogs = sharedPreferences.getBoolean("S23", true);

        boolean showCurrencies = sharedPreferences.getBoolean("S24", true);
        boolean showAccounts = sharedPreferences.getBoolean("S25", true);
        boolean showCategories = sharedPreferences.getBoolean("S26", true);
        boolean showGoods = sharedPreferences.getBoolean("S27", true);
        boolean showParties = sharedPreferences.getBoolean("S28", true);
        boolean showProjects = sharedPreferences.getBoolean("S29", true);
        boolean showTaskTypes = sharedPreferences.getBoolean("S30", true);

        if ((showCurrencies || showAccounts || showCategories || showGoods || showParties || showProjects || showTaskTypes) && showCatalogs) {
            SubMenu catalogSubMenu = navigationView.getMenu().addSubMenu(R.id.catalogs, 1002, 0, activity.getString(R.string.main_menu_catalogs));

            if (showCurrencies) {
                catalogSubMenu.add(R.id.catalogs, 1003, 0, activity.getString(R.string.main_menu_currency)).setIcon(R.drawable.main_menu_currency);
            }
            if (showAccounts) {
                catalogSubMenu.add(R.id.catalogs, 1004, 0, activity.getString(R.string.main_menu_account)).setIcon(R.drawable.main_menu_account);
            }
            if (showCategories) {
                catalogSubMenu.add(R.id.catalogs, 1005, 0, activity.getString(R.string.main_menu_category)).setIcon(R.drawable.main_menu_category);
            }
            if (showGoods) {
                catalogSubMenu.add(R.id.catalogs, 1006, 0, activity.getString(R.string.main_menu_goods)).setIcon(R.drawable.main_menu_goods);
            }
            if (showParties) {
                catalogSubMenu.add(R.id.catalogs, 1007, 0, activity.getString(R.string.main_menu_party)).setIcon(R.drawable.main_menu_parties);
            }
            if (showProjects) {
                catalogSubMenu.add(R.id.catalogs, 1008, 0, activity.getString(R.string.main_menu_project)).setIcon(R.drawable.main_menu_project);
            }
            if (showTaskTypes) {
                catalogSubMenu.add(R.id.catalogs, 1009, 0, activity.getString(R.string.main_menu_task_type)).setIcon(R.drawable.main_menu_task_type);
            }
        }
    }

    // Custom report items get the parent report's base id plus their own row id
    private static void addReportItems(Cursor customReportCursor, MenuItem menuItem, SubMenu reportSubMenu, SavedReportKind reportType, int startId) {
        // A null or empty cursor adds nothing.
        if (customReportCursor != null && customReportCursor.getCount() > 0) {
            // Rewinding is needed because the previous report kind's scan left the cursor past its
            // last row; every kind rescans all rows.
            customReportCursor.moveToFirst();
            do {
                String type = customReportCursor.getString(customReportCursor.getColumnIndex("L9"));
                // Only rows whose L9 equals this kind's key are added.
                if (reportType.getKey().equals(type)) {
                    int columnIndex = customReportCursor.getInt(customReportCursor.getColumnIndex("id"));
                    // E.g. a MONEY_FLOW row with id 7 gets 2000000 + 7 = 2000007; bases are a
                    // million apart, so ids stay distinct per kind only for row ids below 1000000.
                    int id = startId + columnIndex;
                    String name = customReportCursor.getString(customReportCursor.getColumnIndex("C8"));
                    // All items use order 0, so saved reports appear in insertion order, right
                    // after their parent report item and in the cursor's C8 order.
                    reportSubMenu.add(R.id.reports, id, 0, name).setIcon(R.drawable.main_menu_subreport);
                }
            } while (customReportCursor.moveToNext());
        }
    }

    /**
     * The reports submenu (id 32) is created only if S43 and at least one of S44 to S49 are true;
     * each report item is followed directly by its saved reports.
     */
    private static void addReportMenu(MainActivity activity, NavigationView navigationView, Cursor customReportCursor, SharedPreferences sharedPreferences) {
        boolean showReports = sharedPreferences.getBoolean("S43", true);

        boolean showBalanceReport = sharedPreferences.getBoolean("S44", true);
        boolean showFlowReport = sharedPreferences.getBoolean("S45", true);
        boolean showDynamicsReport = sharedPreferences.getBoolean("S46", true);
        boolean showPurchaseReport = sharedPreferences.getBoolean("S47", true);
        boolean showDebtsReport = sharedPreferences.getBoolean("S48", true);
        boolean showDebtsDynamicsReport = sharedPreferences.getBoolean("S49", true);

        if ((showDebtsDynamicsReport || showDebtsReport || showPurchaseReport || showBalanceReport || showFlowReport || showDynamicsReport) && showReports) {
            SubMenu reportSubMenu = navigationView.getMenu().addSubMenu(R.id.reports, 32, 0, activity.getString(R.string.main_menu_reports));

            if (showBalanceReport) {
                // The item's id equals the startId passed to addReportItems, so a saved report's
                // id minus its kind's base gives its row id.
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 1000000, 0, activity.getString(R.string.main_menu_money_balance));
                menuItem.setIcon(R.drawable.main_menu_report_money_balance);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.MONEY_BALANCE, 1000000);
            }
            if (showFlowReport) {
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 2000000, 0, activity.getString(R.string.main_menu_money_flow));
                menuItem.setIcon(R.drawable.main_menu_report_money_flow);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.MONEY_FLOW, 2000000);
            }
            if (showDynamicsReport) {
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 3000000, 0, activity.getString(R.string.main_menu_money_dynamics));
                menuItem.setIcon(R.drawable.main_menu_report_money_dynamics);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.MONEY_DYNAMICS, 3000000);
            }
            if (showPurchaseReport) {
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 4000000, 0, activity.getString(R.string.main_menu_purchase_report));
                menuItem.setIcon(R.drawable.main_menu_report_purchase);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.PURCHASES, 4000000);
            }
            if (showDebtsReport) {
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 5000000, 0, activity.getString(R.string.main_menu_debts));
                menuItem.setIcon(R.drawable.main_menu_report_debts);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.DEBTS, 5000000);
            }
            if (showDebtsDynamicsReport) {
                MenuItem menuItem = reportSubMenu.add(R.id.reports, 6000000, 0, activity.getString(R.string.main_menu_debts_dynamics));
                menuItem.setIcon(R.drawable.main_menu_report_debts_dynamics);
                addReportItems(customReportCursor, menuItem, reportSubMenu, SavedReportKind.DEBTS_DYNAMICS, 6000000);
            }
        }
    }

    /**
     * The actions submenu uses id 11 and items 12 to 19; it appears only when S31 and at least one
     * of S32 to S39 are true.
     */
    private static void addActionMenu(MainActivity activity, NavigationView navigationView, SharedPreferences sharedPreferences) {

        boolean showActions = sharedPreferences.getBoolean("S31", true);

        boolean showPurchase = sharedPreferences.getBoolean("S32", true);
        boolean showDeal = sharedPreferences.getBoolean("S33", true);
        boolean showTransaction = sharedPreferences.getBoolean("S34", true);
        boolean showTransfer = sharedPreferences.getBoolean("S35", true);
        boolean showExchange = sharedPreferences.getBoolean("S36", true);
        boolean showOperation = sharedPreferences.getBoolean("S37", true);
        boolean showBudget = sharedPreferences.getBoolean("S38", true);
        boolean showTask = sharedPreferences.getBoolean("S39", true);

        // All flags default to true, so with no stored preferences all eight action items are
        // shown.
        if ((showPurchase || showDeal || showTransaction || showTransfer || showExchange || showOperation || showBudget || showTask) && showActions) {
            SubMenu actionSubMenu = navigationView.getMenu().addSubMenu(R.id.actions, 11, 0, activity.getString(R.string.main_menu_actions));

            if (showPurchase) {
                actionSubMenu.add(R.id.actions, 12, 0, activity.getString(R.string.main_menu_purchase)).setIcon(R.drawable.main_menu_purchase);
            }
            if (showDeal) {
                actionSubMenu.add(R.id.actions, 13, 0, activity.getString(R.string.main_menu_deal)).setIcon(R.drawable.main_menu_deal);
            }
            if (showTransaction) {
                actionSubMenu.add(R.id.actions, 14, 0, activity.getString(R.string.main_menu_transaction)).setIcon(R.drawable.main_menu_transaction);
            }
            if (showTransfer) {
                actionSubMenu.add(R.id.actions, 15, 0, activity.getString(R.string.main_menu_transfer)).setIcon(R.drawable.main_menu_transfer);
            }
            if (showExchange) {
                actionSubMenu.add(R.id.actions, 16, 0, activity.getString(R.string.main_menu_exchange)).setIcon(R.drawable.main_menu_exchange);
            }
            if (showOperation) {
                actionSubMenu.add(R.id.actions, 17, 0, activity.getString(R.string.main_menu_operation_template)).setIcon(R.drawable.main_menu_action);
            }
            if (showBudget) {
                actionSubMenu.add(R.id.actions, 18, 0, activity.getString(R.string.main_menu_budget)).setIcon(R.drawable.main_menu_budget);
            }
            if (showTask) {
                actionSubMenu.add(R.id.actions, 19, 0, activity.getString(R.string.main_menu_task)).setIcon(R.drawable.main_menu_task);
            }

        }
    }
}
