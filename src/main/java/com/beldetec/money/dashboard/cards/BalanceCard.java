/*
 * Builds a dashboard card that lists account balances, either flat or in one of three grouping
 * modes (isGroupByType, isGroupByBank, isGroupByOwner). Each balance is shown in its own currency,
 * in the base currency or in the budget currency. refresh() caches the currency ids and codes,
 * then loadRows() builds one SQL query from the current options and walks the cursor twice: first
 * to convert every balance and collect grand totals and per-account converted sums, then to turn
 * each row into a view. Display options live in default SharedPreferences and are cached in
 * nullable Boolean fields that the is*() getters fill on first use. onMenuItemSelected writes
 * those preferences, clears the affected caches and marks the card changed on the host. Row views
 * go into holders and per-currency totals into items, and multi-account groups get parent rows
 * that toggleGroup expands and collapses.
 */
package com.beldetec.money.dashboard.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.catalog.account.AccountGroup;
import com.beldetec.money.catalog.account.AccountType;
import com.beldetec.money.dashboard.BalanceAdjustmentDialog;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the holders and items lists used by DashboardCard: holders take row views (account rows,
 * group parents, the grand total), items take CardItem lines for the per-currency totals.
 */
public class BalanceCard extends DashboardCard {

    /**
     * Each Boolean caches one display preference, and null means not read yet; the matching is*()
     * getter loads it from default preferences on first call. Menu handlers either assign the new
     * value together with the preference write or set the field to null so the next getter call
     * rereads it, which keeps cache and preference in step.
     */
    private Boolean hideZeroBalance;
    private Boolean groupByType;
    private Boolean groupByBank;
    private Boolean groupByOwner;
    private Boolean currencyMoney;
    private Boolean currencyBase;
    private Boolean currencyBudget;
    private Boolean collapseGroups;

    /**
     * Currency codes used in menu labels and as the label of converted rows; refresh() sets them
     * from the K7 and K55 settings, and buildMenu reads them without reloading.
     */
    private String baseCurrencyCode;
    private String budgetCurrencyCode;

    /**
     * Currency ids from settings K6 and K54; budgetCurrencyId stays 0 when K54 is absent, and
     * buildMenu compares the two to decide whether a budget-currency option is offered.
     */
    private long baseCurrencyId;
    private long budgetCurrencyId;

    /**
     * Title string and icon come from resources; host is used across the class for strings,
     * inflation, navigation and change notification.
     */
    public BalanceCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_finance_balance), R.drawable.card_finance_balance);
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }

    @Override
    public String getCardId() {
        // Delegates to the static cardId() so the same id is available without an instance.
        return cardId();
    }

    /**
     * Each handled option writes its new state with apply() and then calls host.markChanged(this).
     * Grouping and currency choices are mutually exclusive, so choosing one also writes false for
     * its two siblings. Grouping, display and add items return true, and unknown ids end at the
     * final return false.
     */
    @Override
    public boolean onMenuItemSelected(int itemId) {

        if (itemId == R.id.dash_card_account_group_by_type) {

            // Toggles, but buildMenu lists this item only while type grouping is off, so from the
            // menu it always switches type grouping on. The sibling caches are nulled rather than
            // set to false; their next getter call reads the false just written.
            groupByType = !isGroupByType();
            groupByBank = null;
            groupByOwner = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("S90", groupByType)
                    .putBoolean("I30", false)
                    .putBoolean("I31", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_group_by_bank) {

            // Same pattern for bank grouping: I30 takes the new value, and S90 and I31 are forced
            // to false.
            groupByBank = !isGroupByBank();
            groupByOwner = null;
            groupByType = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I30", groupByBank)
                    .putBoolean("I31", false)
                    .putBoolean("S90", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_group_by_owner) {

            // Same pattern for owner grouping: I31 takes the new value, and I30 and S90 are forced
            // to false.
            groupByOwner = !isGroupByOwner();
            groupByBank = null;
            groupByType = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I31", groupByOwner)
                    .putBoolean("I30", false)
                    .putBoolean("S90", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_no_grouping) {

            // Clears all three grouping caches and stores false for S90, I30 and I31, so the next
            // loadRows builds the flat list through addRow.
            groupByOwner = null;
            groupByBank = null;
            groupByType = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I30", false)
                    .putBoolean("I31", false)
                    .putBoolean("S90", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_currency_money) {

            // Exactly one of I32, I33 and I34 is written true. All three caches are nulled so the
            // getters reread them. I32 defaults to true, so when nothing is stored, rows keep the
            // currency code read from the query.
            currencyMoney = null;
            currencyBase = null;
            currencyBudget = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I32", true)
                    .putBoolean("I33", false)
                    .putBoolean("I34", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_currency_base) {

            currencyMoney = null;
            currencyBase = null;
            currencyBudget = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I32", false)
                    .putBoolean("I33", true)
                    .putBoolean("I34", false)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_currency_budget) {

            currencyMoney = null;
            currencyBase = null;
            currencyBudget = null;

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("I32", false)
                    .putBoolean("I33", false)
                    .putBoolean("I34", true)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_collapse_groups) {

            // Stored under B84; it only takes effect in the next loadRows, where it decides
            // whether multi-account groups start with their children attached.
            collapseGroups = !isCollapseGroups();

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("B84", collapseGroups)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_show_zero_balance) {

            // B49 controls both HAVING clauses in loadRows and the label buildMenu shows for this
            // item.
            hideZeroBalance = !isHideZeroBalance();

            BaseActivity.getDefaultPrefs().edit()
                    .putBoolean("B49", hideZeroBalance)
                    .apply();

            host.markChanged(this);
            return true;

        } else if (itemId == R.id.dash_card_account_balance_adjustment) {

            // Shows the balance adjustment dialog for this card through the main activity's
            // fragment manager; this branch then falls through to the final return false.
            BalanceAdjustmentDialog.newInstance(this).show(host.getMainActivity().getSupportFragmentManager(), BalanceAdjustmentDialog.class.getName());

        } else if (itemId == R.id.dash_card_account_add) {

            host.getMainActivity().replaceFragment(AccountEditorFragment.class, true);
            return true;

        }

        return false;
    }

    /**
     * Key of the per-currency totals map: name holds the currency code and id holds the M53
     * currency order taken from the first row seen in that currency. It defines no equals or
     * hashCode, so HashMap compares keys by identity, and loadRows finds an existing key by
     * scanning for a matching name.
     */
    public static class AccountKey {

        public long id = 0l;
        public String name;

        public AccountKey(String name, long id) {
            this.name = name;
            this.id = id;
        }

    }

    /**
     * State of one group in grouped mode. groupName is the display name used to find the group
     * again, and accountType is set only in type grouping, where it drives sorting. amountsByName
     * sums cents per currency code in first-seen order, and rowViews holds the child rows built by
     * createRow.
     */
    public static class GroupRow {
        public AccountType accountType;
        public String groupName;
        public int count = 0;
        public final LinkedHashMap<String, Long> amountsByName = new LinkedHashMap<>();
        public final ArrayList<View> rowViews = new ArrayList<>();

    }

    /**
     * Lists only options that would change the current state, so the active currency mode and the
     * active grouping are left out. The budget option also needs a budget id above zero that
     * differs from the base id. The collapse option appears only while a grouping is active.
     * Currency codes in the labels come from the fields set by refresh().
     */
    @Override
    public void buildMenu(Menu cardMenu) {

        cardMenu.add(0, R.id.dash_card_account_balance_adjustment, 0, host.getString(R.string.popup_balance_adjustment));
        cardMenu.add(0, R.id.dash_card_account_add, 0, host.getString(R.string.popup_add));
        cardMenu.add(0, R.id.dash_card_account_show_zero_balance, 0,
                isHideZeroBalance() ? host.getString(R.string.popup_hide_zero_balance) : host.getString(R.string.popup_show_zero_balance));

        SubMenu currencies = cardMenu.addSubMenu(host.getString(R.string.popup_currency));

        if (!isCurrencyMoney()) {
            currencies.add(0, R.id.dash_card_account_currency_money, 0, host.getString(R.string.popup_currency_money));
        }

        if (!isCurrencyBase()) {
            currencies.add(0, R.id.dash_card_account_currency_base, 0, host.getString(R.string.popup_currency_base) + " (" + baseCurrencyCode + ")");
        }

        if (!isCurrencyBudget() && baseCurrencyId != budgetCurrencyId && budgetCurrencyId > 0) {
            currencies.add(0, R.id.dash_card_account_currency_budget, 0, host.getString(R.string.popup_currency_budget) + " (" + budgetCurrencyCode + ")");
        }

        SubMenu grouping = cardMenu.addSubMenu(host.getString(R.string.popup_grouping));
        grouping.add(0, R.id.dash_card_account_no_grouping, 0, host.getString(R.string.popup_no_group_by_type));

        if (!isGroupByType()) grouping.add(0, R.id.dash_card_account_group_by_type, 0, host.getString(R.string.popup_group_by_type));
        if (!isGroupByBank()) grouping.add(0, R.id.dash_card_account_group_by_bank, 0, host.getString(R.string.popup_group_by_bank));
        if (!isGroupByOwner()) grouping.add(0, R.id.dash_card_account_group_by_owner, 0, host.getString(R.string.popup_group_by_owner));

        if (isGroupByType() || isGroupByBank() || isGroupByOwner()) {
            grouping.add(0, R.id.dash_card_collapse_groups, 0, isCollapseGroups() ? host.getString(R.string.popup_expand_groups_on_start) : host.getString(R.string.popup_collapse_groups_on_start));
        }
    }

    /**
     * Lazy getter: reads S90 with default false once, then returns the cached value until a menu
     * handler replaces or nulls it. The getters below follow the same pattern, each with its own
     * key and default.
     */
    private boolean isGroupByType() {
        if (groupByType == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            groupByType = myPrefs.getBoolean("S90", false);
        }
        return groupByType;
    }

    private boolean isGroupByBank() {
        if (groupByBank == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            groupByBank = myPrefs.getBoolean("I30", false);
        }
        return groupByBank;
    }

    private boolean isGroupByOwner() {
        if (groupByOwner == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            groupByOwner = myPrefs.getBoolean("I31", false);
        }
        return groupByOwner;
    }

    /**
     * Unlike the other getters this one defaults to true, so showing each row's own currency is
     * the mode in effect when nothing is stored.
     */
    private boolean isCurrencyMoney() {
        if (currencyMoney == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            currencyMoney = myPrefs.getBoolean("I32", true);
        }
        return currencyMoney;
    }

    private boolean isCurrencyBase() {
        if (currencyBase == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            currencyBase = myPrefs.getBoolean("I33", false);
        }
        return currencyBase;
    }

    private boolean isCurrencyBudget() {
        if (currencyBudget == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            currencyBudget = myPrefs.getBoolean("I34", false);
        }
        return currencyBudget;
    }

    private boolean isHideZeroBalance() {
        if (hideZeroBalance == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            hideZeroBalance = myPrefs.getBoolean("B49", false);
        }
        return hideZeroBalance;
    }

    private boolean isCollapseGroups() {
        if (collapseGroups == null) {
            SharedPreferences myPrefs = BaseActivity.getDefaultPrefs();
            collapseGroups = myPrefs.getBoolean("B84", false);
        }
        return collapseGroups;
    }

    /**
     * Caches the currency ids and codes before loadRows, because buildMenu and the converted-row
     * labels read these fields. Any exception thrown while reading or loading is passed to
     * reportError and does not escape.
     */
    @Override
    public void refresh() {

        try {

            Map<String, ?> settings = host.getMainActivity().getAllAppPrefs();
            this.baseCurrencyId = (Long) settings.get("K6");
            this.budgetCurrencyId = settings.get("K54") == null ? 0L : (Long) settings.get("K54");
            this.baseCurrencyCode = (String) settings.get("K7");
            // Falls back to "?" when K54 is missing; otherwise the code is the K55 value.
            this.budgetCurrencyCode = settings.get("K54") == null ? "?" : (String) settings.get("K55");

            loadRows();

        } catch (Exception ex) {
            reportError(ex);
        }

    }

    /**
     * Rebuilds the card from scratch: clears items and holders, builds and runs the balance query,
     * then fills holders with row views and items with per-currency totals. An empty cursor adds
     * nothing, leaving the card without rows. The cursor is closed in the inner finally, and any
     * failure goes to reportError.
     */
    private void loadRows() {

        try {

            items.clear();
            holders.clear();

            BigDecimal total = BigDecimal.ZERO;
            BigDecimal totalBudget = BigDecimal.ZERO;

            // Balances are split at the start of the current month: stored snapshot rows before it
            // and movement rows from it on.
            Long startOfMonth = AppUtils.startOfMonth(System.currentTimeMillis());

            // Columns and the names the cursor loops read them by: C47 is the currency code string
            // from T4, M53 the currency order kept in AccountKey.id, b.C46 the currency id used
            // for rates, C76 the account name, and L45 the budget string passed to createRow.
            final StringBuilder query = new StringBuilder("SELECT ")

                    .append("v.").append("C8").append(" AS ").append("C47").append(", ")
                    .append("v.").append("L47").append(" AS ").append("M53").append(",")
                    .append("b.").append("C46").append(",")
                    .append("u.").append("C8").append(" AS ").append("C76").append(",")
                    .append("u.").append("L45").append(" AS ").append("L45");

            // Adds the group-name column for the active mode. The join and the GROUP BY below use
            // the same type, owner, bank precedence, and the display loop reads L20, M15 or M7 to
            // match, so these places must change together.
            if (isGroupByType()) {
                query.append(",u.").append("L20").append(" AS ").append("L20");
            } else if (isGroupByOwner()) {
                query.append(",g.").append("C8").append(" AS ").append("M7");
            } else if (isGroupByBank()) {
                query.append(",g.").append("C8").append(" AS ").append("M15");
            }

            // Accounts with no L47 value get Long.MAX_VALUE as M30, so the first ORDER BY key puts
            // them after every account that has one. The subquery b joins two parts. The first
            // takes, for each account and currency, the T22 rows at the latest L4 before
            // startOfMonth and sums them. The second adds the T23 movements from startOfMonth on.
            query.append(", CASE WHEN (u.").append("L47").append(" IS NULL OR u.").append("L47").append(" = '') THEN ").append(Long.MAX_VALUE).append(" ELSE u.").append("L47").append(" END AS ").append("M30")
                 .append(",u.").append("id").append(" AS ").append("C75").append(",")
                 .append("u. ").append("L43").append(" AS ").append("C77").append(",")
                 .append("u.").append("L41").append(" AS ").append("L41").append(",")
                 .append("SUM(").append("L10").append(" ) AS  ").append("L10")
                 .append(" FROM (")

                 .append("SELECT x.").append("C75").append(", x.").append("C46").append(", ")
                    .append("SUM(x.").append("L10").append(") AS ").append("L10")
                    .append(" FROM ").append("T22").append(" x ")
                    .append("WHERE x.").append("L4").append(" = ")
                    .append("(SELECT MAX(c.").append("L4").append(") FROM ").append("T22").append(" c ")
                    .append("WHERE c.").append("C75").append(" = x.").append("C75")
                    .append(" AND c.").append("L4").append(" <'").append(startOfMonth).append("'")
                    .append(" AND c.").append("C46").append(" = x.").append("C46").append(")")
                    .append(" GROUP BY x.").append("C75").append(", x.").append("C46");

            // Added only when isHideZeroBalance() is false; it drops account and currency pairs
            // whose snapshot sum is zero from the first half of the union.
            if (!isHideZeroBalance()) {
                query.append(" HAVING SUM(x.").append("L10").append(") <> 0 ");
            }

            // Movement half: each T23 row counts as positive when its C74 code is in
            // TransactionDirection.getBalanceSqlCodes() and as negative otherwise, cast to REAL.
            // Example: a snapshot of 10000 cents plus movements of +2000 and -500 sums to 11500 in
            // the outer query.
            query.append(" UNION ALL ")

                 .append("SELECT x.").append("C75").append(", x.").append("C46").append(", ")
                    .append("SUM(CAST(CASE WHEN x.").append("C74").append(" IN (").append(TransactionDirection.getBalanceSqlCodes()).append(") ")
                    .append("THEN CAST(x.").append("L10").append(" AS REAL) ELSE CAST(-x.").append("L10").append(" AS REAL) END AS REAL )) AS ").append("L10")
                    .append(" FROM ").append("T23").append(" x")
                    .append(" WHERE x.").append("L4").append(" >= '").append(startOfMonth).append("'")
                            .append(" GROUP BY x.").append("C75").append(", x.").append("C46")

                 .append(" ) AS b ")

                 .append(" LEFT JOIN ").append("T4").append(" v ON b.").append("C46").append(" = v.").append("id")
                 .append(" LEFT JOIN ").append("T2").append(" u ON b.").append("C75").append(" = u.").append("id");

            // The g join exists only in owner or bank mode, matching the g.C8 column selected
            // above; type mode reads L20 directly from u.
            if (isGroupByOwner()) {
                query.append(" LEFT JOIN ").append("T32").append(" g ON u.").append("L71").append(" = g.").append("id");
            } else if (isGroupByBank()) {
                query.append(" LEFT JOIN ").append("T8").append(" g ON u.").append("M14").append(" = g.").append("id");
            }

            // Keeps accounts with L40 equal to '1', excludes the AccountType.CurrentUser code, and
            // requires M6 to be null, empty or '0'. Because u is left joined, balance rows without
            // a matching account fail these tests and drop out.
            query.append(" WHERE u.").append("L40").append(" = '1' AND u.").append("L20").append(" != '").append(AccountType.CurrentUser.getCode()).append("'")
                    .append(" AND (u.").append("M6").append(" IS NULL OR u.").append("M6").append(" = '' OR u.").append("M6").append(" = '0')")
                    .append(" GROUP BY ");

            // The group columns lead the GROUP BY, so each output row is one account and currency
            // inside one group.
            if (isGroupByType()) {
                query.append("L20").append(", ");
            } else if (isGroupByOwner()) {
                query.append(" g.").append("id").append(", ").append("M7").append(", ");
            } else if (isGroupByBank()) {
                query.append(" g.").append("id").append(", ").append("M15").append(", ");
            }

            // Grouping by account id and currency id merges the snapshot and movement parts of the
            // same pair into one summed row.
            query.append("C76").append(", ").append("L45").append(", ")
                    .append("b.").append("C75").append(", ").append("C77").append(", ").append("L41").append(", ")
                    .append("C47").append(", b.").append("C46");

            // Same zero-sum condition, applied to the merged total of both halves.
            if (!isHideZeroBalance()) {
                query.append(" HAVING SUM(b.").append("L10").append(") <> 0");
            }

            // Accounts that have an L47 value come first in that order, then accounts are ordered
            // by name. With I13 set, currencies within an account follow v.L47, and the currency
            // code breaks the remaining ties. Both cursor passes and the rows inside each group
            // follow this order.
            query.append(" ORDER BY ").append("M30").append(", ").append("C76");

            if (BaseActivity.getDefaultPrefs().getBoolean("I13", false)) {
                query.append(", v.").append("L47");
            }

            query.append(", ").append("C47");

            // Every value is inlined into the SQL text, so the selection argument array is empty.
            Cursor data = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query.toString(), new String [] { });

            // The primary and budget ids used for conversion are read again here from the K1
            // preferences file, not taken from the fields set in refresh().
            Map<String, ?> settings = host.getMainActivity().getSharedPreferences("K1", Context.MODE_PRIVATE).getAll();

            Long currPrimaryCurrencyId = (Long) settings.get("K6");
            Long currBudgetCurrencyId = (Long) settings.get("K54");

            // The budget total is shown only when a nonzero budget id exists and differs from the
            // primary id; for example, primary 1 with budget 1 gives false.
            boolean showBudget = currBudgetCurrencyId != null && 0 != currBudgetCurrencyId && !currPrimaryCurrencyId.equals(currBudgetCurrencyId);

            try {

                if (data != null && data.getCount() > 0) {

                    final ArrayList<GroupRow> groups = new ArrayList<>();

                    // Per-account sums in cents after conversion, keyed by the C75 account id:
                    // base currency in the first map, budget currency in the second. baseRates
                    // caches exchange rates per currency id so each rate is fetched at most once
                    // per load, and the budget currency's own rate shares that cache.
                    final android.support.v4.util.ArrayMap<Long, Long> curObjBaseAmounts = new android.support.v4.util.ArrayMap<>();
                    final android.support.v4.util.ArrayMap<Long, Long> curObjBudgetAmounts = new android.support.v4.util.ArrayMap<>();
                    final LongSparseArray<BigDecimal> baseRates = new LongSparseArray<>();

                    // first pass: convert every balance to the base (and budget) currency
                    while (data.moveToNext()) {

                        long amount = data.getLong(data.getColumnIndex("L10"));
                        long objectId = data.getLong(data.getColumnIndex("C75"));
                        long currencyId = data.getLong(data.getColumnIndex("C46"));

                        BigDecimal rate = baseRates.get(currencyId);
                        if (rate == null) {
                            rate = BaseFragment.getExchangeRateValue(currencyId, System.currentTimeMillis());
                            baseRates.put(currencyId, rate);
                        }

                        // Every row is converted to the primary currency for the grand total,
                        // whatever the display mode. The cached source rate is passed together
                        // with BigDecimal.ONE as the target rate.
                        BigDecimal baseAmount = host.convertAmount(System.currentTimeMillis(), MoneyFormat.fromCents(amount),
                                currencyId, currPrimaryCurrencyId, rate, BigDecimal.ONE);
                        total = total.add(baseAmount);

                        if (isCurrencyBase()) {
                            // Converting to cents truncates toward zero. With HUNDRED at
                            // 100, 12.345 becomes 1234.
                            amount = baseAmount.multiply(MoneyFormat.HUNDRED).longValue();
                            // An account can appear once per currency, so converted cents
                            // accumulate per account. Example: account 7 with rows worth 1234 and
                            // 500 base cents ends at 1734.
                            if (curObjBaseAmounts.containsKey(objectId)) {
                                curObjBaseAmounts.put(objectId, curObjBaseAmounts.get(objectId) + amount);
                            } else {
                                curObjBaseAmounts.put(objectId, amount);
                            }
                        }

                        // Budget conversion runs when either the budget total or the budget
                        // display mode needs it. It uses the source rate and the cached
                        // budget-currency rate.
                        if (showBudget || isCurrencyBudget()) {

                            BigDecimal budgetRate = baseRates.get(currBudgetCurrencyId);
                            if (budgetRate == null) {
                                budgetRate = BaseFragment.getExchangeRateValue(currBudgetCurrencyId, System.currentTimeMillis());
                                baseRates.put(currBudgetCurrencyId, budgetRate);
                            }

                            // Reads L10 from the cursor again instead of using amount, because in
                            // base mode amount has already been overwritten with base-currency
                            // cents above.
                            BigDecimal budgetAmount = host.convertAmount(System.currentTimeMillis(), MoneyFormat.fromCents(data.getLong(data.getColumnIndex("L10"))),
                                    currencyId, currBudgetCurrencyId, rate, budgetRate);

                            if (showBudget) {
                                totalBudget = totalBudget.add(budgetAmount);
                            }

                            if (isCurrencyBudget()) {
                                long budgetCents = budgetAmount.multiply(MoneyFormat.HUNDRED).longValue();
                                if (curObjBudgetAmounts.containsKey(objectId)) {
                                    curObjBudgetAmounts.put(objectId, budgetCents + curObjBudgetAmounts.get(objectId));
                                } else {
                                    curObjBudgetAmounts.put(objectId, budgetCents);
                                }
                            }
                        }
                    }

                    // Rewinds for the display pass. This loop advances only through explicit
                    // moveToNext calls, including the one before each continue, and stops at
                    // isAfterLast.
                    data.moveToFirst();
                    // renderedNames holds account ids already shown in base or budget mode, and
                    // accountTotals sums cents per display currency for the totals lines.
                    final ArrayList<Long> renderedNames = new ArrayList<>();
                    HashMap<AccountKey, Long> accountTotals = new HashMap<>();

                    while (!data.isAfterLast()) {

                        String accountName = data.getString(data.getColumnIndex("C76"));
                        String accountPic = data.getString(data.getColumnIndex("C77"));
                        String currency = data.getString(data.getColumnIndex("C47"));
                        long itemAmount = data.getLong(data.getColumnIndex("L10"));
                        int inTotals = data.getInt(data.getColumnIndex("L41"));
                        long accountRowId = data.getLong(data.getColumnIndex("C75"));
                        long currencyOrder = data.getLong(data.getColumnIndex("M53"));
                        String accountBudget = data.getString(data.getColumnIndex("L45"));

                        // In base or budget mode each account becomes one row: the first cursor
                        // row for it shows the converted sum from the first pass under the target
                        // code, and its later currency rows are skipped. In the default mode every
                        // account and currency row stands on its own.
                        if (isCurrencyBase()) {

                            if (renderedNames.contains(accountRowId)) { // converted amount is already summed per account
                                data.moveToNext();
                                continue;
                            }

                            currency = baseCurrencyCode;
                            itemAmount = curObjBaseAmounts.get(accountRowId);

                            renderedNames.add(accountRowId);

                        } else if (isCurrencyBudget()) {

                            if (renderedNames.contains(accountRowId)) { // converted amount is already summed per account
                                data.moveToNext();
                                continue;
                            }

                            currency = budgetCurrencyCode;
                            itemAmount = curObjBudgetAmounts.get(accountRowId);

                            renderedNames.add(accountRowId);
                        }

                        // keep track of totals per currency
                        if (inTotals == 1) {

                            // Only rows with L41 equal to 1 count toward these totals. The key is
                            // found by scanning names because keys compare by identity. A new key
                            // takes this row's currency order as its id; for example, a first USD
                            // row with M53 of 3 creates the key (USD, 3).
                            AccountKey existingKey = null;

                            for (Map.Entry<AccountKey, Long> entry : accountTotals.entrySet()) {
                                if (currency.equals(entry.getKey().name)) {
                                    existingKey = entry.getKey();
                                    break;
                                }
                            }

                            if (existingKey != null) {
                                accountTotals.put(existingKey, accountTotals.get(existingKey) + itemAmount);
                            } else {
                                accountTotals.put(new AccountKey(currency, currencyOrder), itemAmount);
                            }
                        }

                        int picDrawableRes = 0;
                        boolean picTint = false;

                        // An icon is used only when the pic code is non-empty, differs from
                        // AccountGroup.NO_PIC and resolves through fromCode. Otherwise
                        // picDrawableRes stays 0 and createRow adds no drawable.
                        if (accountPic != null && !"".equals(accountPic) && !AccountGroup.NO_PIC.getCode().equals(accountPic)) {
                            AccountGroup accountGroupEnum = AccountGroup.fromCode(accountPic);
                            if (accountGroupEnum != null) {
                                picDrawableRes = accountGroupEnum.getDrawableRes();
                                picTint = accountGroupEnum.isTinted();
                            }
                        }

                        if (isGroupByType() || isGroupByBank() || isGroupByOwner()) {

                            // Picks the group column for the active mode. In type mode the L20
                            // code becomes its AccountType title. In any mode a null or empty name
                            // becomes the AccountType.OTHER title, so all such accounts share one
                            // group.
                            String accountGroupName = isGroupByType() ? data.getString(data.getColumnIndex("L20"))
                                    : isGroupByBank() ? data.getString(data.getColumnIndex("M15"))
                                    : data.getString(data.getColumnIndex("M7"));

                            AccountType accountGroupType = isGroupByType() ? AccountType.fromCode(accountGroupName) : null;
                            accountGroupName = isGroupByType() ? host.getString(accountGroupType.getTitleRes()) : accountGroupName;
                            accountGroupName = accountGroupName == null || "".equals(accountGroupName) ? host.getString(AccountType.OTHER.getTitleRes()) : accountGroupName;

                            GroupRow group = null;

                            // Groups are matched by display name in a linear scan, so different
                            // codes that share a title end up in the same group.
                            for (int i = 0, j = groups.size(); i < j; i++) {
                                if (accountGroupName.equals(groups.get(i).groupName)) {
                                    group = groups.get(i);
                                    break;
                                }
                            }

                            if (group == null) {
                                group = new GroupRow();
                                group.accountType = accountGroupType;
                                group.groupName = accountGroupName;
                                groups.add(group);
                            }

                            // The view is built now but attached only later, after the groups are
                            // sorted.
                            group.rowViews.add(createRow(accountName, picDrawableRes, picTint, itemAmount, currency, accountRowId, accountName, accountBudget));

                            group.count++;

                            // Sums the group's cents per currency code for the parent row; for
                            // example, two USD accounts of 1000 and 2500 give USD 3500.
                            if (!group.amountsByName.containsKey(currency)) {
                                group.amountsByName.put(currency, itemAmount);
                            } else {
                                group.amountsByName.put(currency, itemAmount + group.amountsByName.get(currency));
                            }

                        } else {

                            // Without grouping, each row is appended to holders at once, in cursor
                            // order.
                            addRow(accountName, picDrawableRes, picTint, itemAmount, currency, accountRowId, accountName, accountBudget);

                        }

                        data.moveToNext();
                    }

                    // groups are sorted by account type order or by group name
                    if (isGroupByType() || isGroupByBank() || isGroupByOwner()) {

                        Collections.sort(groups, new Comparator<GroupRow>() {

                            @Override
                            public int compare(GroupRow o1, GroupRow o2) {
                                return isGroupByType() ? o1.accountType.getSortOrder() - o2.accountType.getSortOrder() : o1.groupName.compareTo(o2.groupName);
                            }

                        });

                        // Rows of single-account groups are collected here and put at the top
                        // after the loop.
                        final ArrayList<View> rows = new ArrayList<>();

                        for(int i=0; i<groups.size(); i++) {

                            GroupRow group = groups.get(i);

                            // A group with one account gets no parent row, and its single row is
                            // shown on its own.
                            if (group.rowViews.size() == 1) {

                                rows.add(group.rowViews.get(0));

                            } else {

                                // parent row shows the amounts per currency

                                String total1 = "";
                                String total2 = "";
                                String total3 = "";
                                Iterator<Map.Entry<String, Long>> it = group.amountsByName.entrySet().iterator();
                                // Currencies are spread over up to three lines: positions 0 and 1
                                // on the parent row, 2 and 3 on a second row, the rest on a third.
                                // Example: five currencies give 2, 2 and 1.
                                int groupAmountPos = 0;
                                while (it.hasNext()) {
                                    Map.Entry pair = it.next();
                                    if (groupAmountPos < 2) {
                                        if (total1.length() > 0) total1 += ", ";
                                        total1 += (MoneyFormat.formatCents((Long) pair.getValue()) + " " + pair.getKey());
                                    } else if (groupAmountPos < 4) {
                                        if (total2.length() > 0) total2 += ", ";
                                        total2 += (MoneyFormat.formatCents((Long) pair.getValue()) + " " + pair.getKey());
                                    } else {
                                        if (total3.length() > 0) total3 += ", ";
                                        total3 += (MoneyFormat.formatCents((Long) pair.getValue()) + " " + pair.getKey());
                                    }
                                    groupAmountPos++;
                                }

                                View row = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_group_row, null);

                                TextView name = (TextView) row.findViewById(R.id.left_part);
                                name.setText(group.groupName);

                                TextView amount = (TextView) row.findViewById(R.id.right_part);
                                amount.setText(total1);

                                // The parent holder keeps the group's children. expanded starts
                                // equal to the collapse setting, and toggleGroup treats true as
                                // "children detached, insert them" and flips it each time, so with
                                // collapsing on, the first tap shows the children.
                                final CardRow holder = new CardRow(row);
                                holders.add(holder);
                                holder.expanded = isCollapseGroups();

                                // The icon starts as show_details_down when children are detached
                                // at start and as show_details_up when they are attached.
                                ImageView collapse = (ImageView) row.findViewById(R.id.collapse);
                                if (isCollapseGroups()) {
                                    collapse.setImageResource(R.drawable.show_details_down);
                                } else {
                                    collapse.setImageResource(R.drawable.show_details_up);
                                }

                                collapse.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        toggleGroup(v, holder);
                                    }

                                });

                                // Tapping the name also toggles the group. It finds the collapse
                                // icon through the shared parent, because toggleGroup changes the
                                // image of the view it is given.
                                name.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        toggleGroup(((ViewGroup) v.getParent()).findViewById(R.id.collapse), holder);
                                    }

                                });

                                // Extra unlabelled rows carry the currencies beyond the second and
                                // the fourth.
                                if (!"".equals(total2)) {

                                    View row2 = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);

                                    TextView namea = (TextView) row2.findViewById(R.id.left_part);
                                    namea.setText("");

                                    TextView amounta = (TextView) row2.findViewById(R.id.right_part);
                                    amounta.setText(total2);

                                    holders.add(new CardRow(row2));
                                }

                                if (!"".equals(total3)) {

                                    View row3 = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);

                                    TextView namea = (TextView) row3.findViewById(R.id.left_part);
                                    namea.setText("");

                                    TextView amounta = (TextView) row3.findViewById(R.id.right_part);
                                    amounta.setText(total3);

                                    holders.add(new CardRow(row3));
                                }

                                // Children are indented 8dp through their first child view. They
                                // go into holders only when groups start expanded, but they are
                                // always recorded in childViews so toggleGroup can insert or
                                // remove them later.
                                for (View v : group.rowViews) {
                                    ((ViewGroup) v).getChildAt(0).setPadding(AppUtils.dpToPx(8), 0, 0, 0);
                                    if (!isCollapseGroups()) {
                                        holders.add(new CardRow(v));
                                    }
                                    holder.childViews.add(v);
                                }

                            }

                        }

                        // Each single-account row is inserted at index 0, so these rows end up
                        // before every multi-account group and in reverse of their sorted order;
                        // for example, sorted A, B gives B, A, then the groups.
                        for (View v : rows) {
                            holders.add(0, new CardRow(v));
                        }

                    }

                    // Per-currency totals go into items through addTotals, and the grand total in
                    // the primary currency follows as a holder row.
                    final String totalsBase = BalanceCard.this.host.getString(R.string.total_lbl);

                    addTotals(totalsBase, accountTotals);

                    View row = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);

                    // Adds 16dp above the grand total row to separate it from the account rows.
                    row.setPadding(row.getPaddingLeft(), AppUtils.dpToPx(16), row.getPaddingRight(), row.getPaddingBottom());

                    TextView name = (TextView) row.findViewById(R.id.left_part);
                    name.setText(BalanceCard.this.host.getString(R.string.total_lbl));

                    TextView amount = (TextView) row.findViewById(R.id.right_part);
                    Object cur = settings.get("K7");
                    // total is the primary-currency sum of every cursor row from the first pass,
                    // whatever the row's L41 value, labelled with the K7 code from the K1
                    // preferences.
                    amount.setText(MoneyFormat.formatMoneyAmount(total) + " " + cur);

                    holders.add(new CardRow(row));

                    // A second, unlabelled total row shows the budget-currency sum with the K55
                    // code, only when showBudget is true.
                    if (showBudget) {
                        row = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);
                        name = (TextView) row.findViewById(R.id.left_part);
                        name.setText("");

                        amount = (TextView) row.findViewById(R.id.right_part);
                        cur = settings.get("K55");
                        amount.setText(MoneyFormat.formatMoneyAmount(totalBudget) + " " + cur);

                        holders.add(new CardRow(row));
                    }

                }

            } finally {
                // Closes the cursor on both the success path and the exception path before the
                // outer catch reports.
                if (data != null) {
                    data.close();
                }
            }

        } catch (Exception ex) {
            reportError(ex);
        }

    }

    /**
     * Shows or hides a group's child rows in the LinearLayout that holds the parent row, so the
     * parent must already be attached to one. When expanded is true, children are inserted after
     * the parent from last to first, each at index + 1, which leaves them in their original order.
     * Each child is first removed from any current parent, because Android refuses to add a view
     * that already has one. Otherwise every child is removed and the icon turns down.
     */
    private void toggleGroup(View v, CardRow holder) {
        host.performHaptic(v);
        LinearLayout layout = (LinearLayout) holder.view.getParent();
        int index = layout.indexOfChild(holder.view);
        if (holder.expanded) {
            ((ImageView) v).setImageResource(R.drawable.show_details_up);
            for (int i = holder.childViews.size() - 1; i >= 0; i--) {
                if (holder.childViews.get(i).getParent() != null) {
                    ((ViewGroup) holder.childViews.get(i).getParent()).removeView(holder.childViews.get(i));
                }
                layout.addView(holder.childViews.get(i), index + 1);
            }
        } else {
            for (int i = holder.childViews.size() - 1; i >= 0; i--) {
                layout.removeView(holder.childViews.get(i));
            }
            ((ImageView) v).setImageResource(R.drawable.show_details_down);
        }
        // Flipped after the views change, so the next call takes the other branch.
        holder.expanded = !holder.expanded;
    }

    /**
     * Builds one account row: the name with an optional icon on the left, and the amount with its
     * currency code on the right, parsed as HTML so the color spans apply. A long press opens the
     * journal list with a MoneyRecord carrying the account id in count and the account name in
     * uuid.
     */
    private View createRow(String name, int picDrawable, boolean picTint, long amount, String currency, final long accountId, final String accountName, String budget) {

        View row = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);

        TextView leftPart = (TextView) row.findViewById(R.id.left_part);
        leftPart.setText(name);

        String strAmount;

        // Negative amounts are wrapped in the theme's expense color; zero and positive amounts
        // stay plain.
        if (amount < 0) {
            strAmount = AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor)), MoneyFormat.formatCents(amount));
        } else {
            strAmount = MoneyFormat.formatCents(amount);
        }

        // for a negative balance with a budget, show how much of the budget is left
        if (budget != null && !"".equals(budget) && amount < 0) {

            // Worked through: an amount of -15000 cents gives actual 150.00. A budget that parses
            // to -200 becomes 200 after negation, so delta is 50.00, appended after a backslash in
            // the income color. A delta below zero uses the expense color.
            BigDecimal actual = MoneyFormat.fromCents(amount).negate();
            BigDecimal budgetVal = MoneyFormat.parseAmountOrZero(budget);
            budgetVal = budgetVal.negate();

            BigDecimal delta = budgetVal.subtract(actual);

            strAmount += "\\" + AppUtils.colorizeHtml(BigDecimal.ZERO.compareTo(delta) > 0 ? ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor))
                    : ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyIncomeColor)), MoneyFormat.formatMoneyAmount(delta));
        }

        String totalAmount = strAmount + " " + currency;

        // A picDrawable of 0 means no icon. Tinted groups get a tinted copy of the drawable, and
        // either way 4dp separates the icon from the text.
        if (picDrawable > 0) {
            if (picTint) {
                leftPart.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(host.getActivity(), picDrawable), null, null, null);
            } else {
                leftPart.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(picDrawable), null, null, null);
            }
            leftPart.setCompoundDrawablePadding(AppUtils.dpToPx(4));
        }

        TextView rightPart = (TextView) row.findViewById(R.id.right_part);
        rightPart.setText(AppUtils.fromHtml(totalAmount));

        row.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                MoneyRecord searchRecord = new MoneyRecord();
                searchRecord.count = accountId;
                searchRecord.uuid = accountName;

                host.getMainActivity().replaceFragmentWithListener(JournalListFragment.class, true, searchRecord);

                return true;
            }

        });

        return row;
    }

    /**
     * Flat path: builds the row and appends its holder at once, so rows keep cursor order.
     */
    private void addRow(String name, int picDrawable, boolean picTint, long amount, String currency, long accountId, String accountName, String budget) {
        holders.add(new CardRow(createRow(name, picDrawable, picTint, amount, currency, accountId, accountName, budget)));
    }

    /**
     * Turns the per-currency totals into up to three CardItem lines, two currencies per line, each
     * amount colored with the theme's balance color. Nothing is added when the map is empty. With
     * I13 set, entries are ordered by ascending key id, the M53 currency order; otherwise
     * AppUtils.sortEntriesDescending orders them. The first line carries the label pre, and the
     * others have empty text.
     */
    private void addTotals(String pre, Map<AccountKey, Long> accountTotals) {

        if (accountTotals.size() > 0) {

            int incomeColor = AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyBalanceColor);
            int pos = 0;

            String total1 = "";
            String total2 = "";
            String total3 = "";

            SharedPreferences settings = BaseActivity.getDefaultPrefs();
            boolean hideSecondary = settings.getBoolean("I13", false);

            ArrayList<Map.Entry<AccountKey, Long>> sorted;

            if (hideSecondary) {
                sorted = new ArrayList<Map.Entry<AccountKey, Long>>(accountTotals.entrySet());
                Collections.sort(sorted, new Comparator<Map.Entry<AccountKey, Long>>() {
                    @Override
                    public int compare(final Map.Entry<AccountKey, Long> entry1, final Map.Entry<AccountKey, Long> entry2) {
                        return entry1.getKey().id > entry2.getKey().id ? 1 : -1;
                    }
                });
            } else {
                sorted = AppUtils.sortEntriesDescending(accountTotals);
            }

            // Same split as the group rows: with five currencies, two go on the header line, two
            // on the second line and one on the third.
            for (Map.Entry<AccountKey, Long> entry : sorted) {
                if (pos < 2) {
                    if (!"".equals(total1)) total1 += ", ";
                    total1 += AppUtils.colorizeHtml(ColorPickerBox.toHex(incomeColor), MoneyFormat.formatCents(entry.getValue()) + " " + entry.getKey().name);
                } else if (pos < 4) {
                    if (!"".equals(total2)) total2 += ", ";
                    total2 += AppUtils.colorizeHtml(ColorPickerBox.toHex(incomeColor), MoneyFormat.formatCents(entry.getValue()) + " " + entry.getKey().name);
                } else {
                    if (!"".equals(total3)) total3 += ", ";
                    total3 += AppUtils.colorizeHtml(ColorPickerBox.toHex(incomeColor), MoneyFormat.formatCents(entry.getValue()) + " " + entry.getKey().name);
                }
                pos++;
            }

            CardItem header = new CardItem();
            header.text = pre;
            header.value = AppUtils.fromHtml(total1);
            items.add(header);

            if (!"".equals(total2)) {
                CardItem subHeader = new CardItem();
                subHeader.text = "";
                subHeader.value = AppUtils.fromHtml(total2);
                items.add(subHeader);
            }

            if (!"".equals(total3)) {
                CardItem subHeader = new CardItem();
                subHeader.text = "";
                subHeader.value = AppUtils.fromHtml(total3);
                items.add(subHeader);
            }
        }
    }

    /**
     * Static id returned by getCardId().
     */
    public static String cardId() { return "G4"; }

}
