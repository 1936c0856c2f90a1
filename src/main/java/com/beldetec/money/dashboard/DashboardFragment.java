/*
 * Builds the overview screen as a vertical, reorderable list of cards and wires the activity's
 * floating action menu, which opens new records on tap and their lists on long press. Card order
 * comes from a semicolon-separated preference that populateOrder extends with every known card
 * key. Each enabled key becomes one card, or, for the budget and project keys, one card per
 * database row. onCreateView must run before the refresh, click and drag paths, since it loads the
 * cards, builds the adapter and touch helper, and finds the menu those paths use. Pinned and
 * starred card ids are held in lazily loaded sets and saved back to preferences as
 * semicolon-joined strings.
 */
package com.beldetec.money.dashboard;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.calendar.CalendarHost;
import com.beldetec.money.dashboard.cards.ActiveTasksCard;
import com.beldetec.money.dashboard.cards.BalanceCard;
import com.beldetec.money.dashboard.cards.BudgetCard;
import com.beldetec.money.dashboard.cards.CurrencyRatesCard;
import com.beldetec.money.dashboard.cards.CurrentMonthFinancesCard;
import com.beldetec.money.dashboard.cards.CurrentWeekFinancesCard;
import com.beldetec.money.dashboard.cards.DashboardCard;
import com.beldetec.money.dashboard.cards.DashboardPieCard;
import com.beldetec.money.dashboard.cards.DashboardTemplatesCard;
import com.beldetec.money.dashboard.cards.DebtsCard;
import com.beldetec.money.dashboard.cards.FinanceTrendCard;
import com.beldetec.money.dashboard.cards.GoalCard;
import com.beldetec.money.dashboard.cards.LastOperationsCard;
import com.beldetec.money.dashboard.cards.MemoryCard;
import com.beldetec.money.dashboard.cards.PlannedTasksCard;
import com.beldetec.money.dashboard.cards.PrevMonthFinancesCard;
import com.beldetec.money.dashboard.cards.PrevWeekFinancesCard;
import com.beldetec.money.dashboard.cards.ProjectTasksCard;
import com.beldetec.money.dashboard.cards.QuoteCard;
import com.beldetec.money.dashboard.cards.ShoppingCard;
import com.beldetec.money.dashboard.cards.TaskCard;
import com.beldetec.money.dashboard.cards.TodayFinancesCard;
import com.beldetec.money.dashboard.cards.YesterdayFinancesCard;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.deal.DealListFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.exchange.ExchangeListFragment;
import com.beldetec.money.document.list.OtherFormatter;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.purchase.PurchaseListFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskListFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.transfer.TransferListFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SignatureWarningTask;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Фрагмент "Обзор".
 */
@SuppressWarnings("WeakerAccess")
public class DashboardFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener, SwipeListener, DragStartListener {
    /**
     * Static, so every instance of this fragment shares these flags; in this file only
     * isTrashLearned sets them, all to true together.
     */
    public static boolean refreshTransfers;
    public static boolean refreshPayments;
    public static boolean refreshOnResume;
    public static boolean refreshTasks;
    public static boolean refreshAll;
    public static boolean refreshOnShow;
    /**
     * Cards in display order, rebuilt from scratch by loadCards; one key can add several entries,
     * as the budget and project keys do.
     */
    private final ArrayList<DashboardCard> cards = new ArrayList<>();
    public DashboardAdapter adapter;
    /**
     * Created in setupAdapter and used by onStartDrag, so dragging works only after onCreateView
     * has run.
     */
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;
    public RecyclerView recyclerView;
    public FloatingActionMenu fabMenu;
    /**
     * Period cached from preference "S93"; it stays null when parsing fails, so the next call
     * tries to parse again.
     */
    private Integer periodDays;
    /**
     * Built once by getDateFormat and reused for every title and subtitle.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Null until isPinned first runs; addPinned and removePinned use it directly, so isPinned must
     * have been called before them. The same holds for starredIds and isStarred.
     */
    private android.support.v4.util.ArraySet<String> pinnedIds;
    private android.support.v4.util.ArraySet<String> starredIds;

    /**
     * Hashes the package's first signing certificate with SHA-256 and compares it with an expected
     * digest.
     */
    private void checkSignature() {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo
                    = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // сравниваем хэш подписи пакета с ожидаемым
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(signatures[0].toByteArray());
            // %064x left-pads with zeros, so a digest that starts with zero bytes still gives 64
            // lowercase hex digits for the string comparison. On a mismatch, the warning task
            // starts only when the activity says the check is wanted.
            if (!"e43f452e21dc5104daca2888d2db29b775495a44346280a03ed7b5011f9b21ca".equals(String.format("%064x", new BigInteger(1, digest)))) {
                if (getMainActivity().shouldCheckSignature()) {
                    Thread signatureThread = new Thread(new SignatureWarningTask(getMainActivity()));
                    signatureThread.start();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the warning task starts without asking the activity.
            Thread signatureThread = new Thread(new SignatureWarningTask(getMainActivity()));
            signatureThread.start();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 algorithm is only printed in debug mode, and no warning follows.
            if (HandyApplication.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily builds the formatter from preference "S11", defaulting to "dd/MM/yyyy", after the two
     * AppUtils rewrites of the pattern. Because the result is cached, a change to that preference
     * is not seen while this fragment lives.
     */
    private SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            SharedPreferences prefs = BaseActivity.getDefaultPrefs();
            String datePattern = prefs.getString("S11", "dd/MM/yyyy");
            datePattern = AppUtils.shortenYear(datePattern);
            datePattern = AppUtils.stripWeekdayPrefix(datePattern);

            dateFormat = new SimpleDateFormat(datePattern, AppUtils.getCurrentLocale());
        }
        return dateFormat;
    }

    /**
     * Must follow loadCards, because the adapter is built over the cards list. This fragment is
     * passed to the adapter twice as a listener.
     */
    private void setupAdapter() {
        adapter = new DashboardAdapter(cards, this, this);
        recyclerView.setAdapter(adapter);

        ItemTouchCallback callbackManager = new ItemTouchCallback(adapter, true);
        // The touch helper is built over the same adapter and kept so onStartDrag can start drags
        // on it.
        touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callbackManager);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Обновляет данные в Адаптере.
     */
    private void reloadAdapter() {
        // Replaces the adapter's items with the freshly loaded cards, then redraws every row,
        // because the whole list may have changed.
        adapter.getItems().clear();
        adapter.getItems().addAll(cards);
        adapter.notifyDataSetChanged();
    }

    /**
     * apply writes asynchronously. The saved order is the set's iteration order, not the order in
     * which cards were pinned.
     */
    private void savePinnedIds() {
        BaseActivity.getDefaultPrefs()
                .edit()
                .putString("B1", join(pinnedIds))
                .apply();
    }

    private void saveStarredIds() {
        BaseActivity.getDefaultPrefs()
                .edit()
                .putString("B11", join(starredIds))
                .apply();
    }

    /**
     * Rebuilds cards in three steps: read the saved order, append any missing keys, then add cards
     * for enabled keys. Example: with "S99" set to "B;A", keys B and A come first, and every other
     * known key follows in populateOrder's order.
     */
    private void loadCards() {
        cards.clear();
        // The saved order is a semicolon-separated list of card keys; null means nothing has been
        // saved.
        String prevOrder = BaseActivity.getDefaultPrefs().getString("S99", null);
        LinkedHashSet<String> orderedKeys = new LinkedHashSet<>();

        if (prevOrder != null) {
            String[] keysParts = prevOrder.split(";");
            // LinkedHashSet keeps the first position of each key and drops repeats, so "A;B;A"
            // yields A then B.
            orderedKeys.addAll(Arrays.asList(keysParts));
        }

        // заполняем сохраненный набор недостающими ключами
        populateOrder(orderedKeys);

        // проходим по всем ключам в сохраненном порядке
        for (String key : orderedKeys) {
            // если карта включена - добавляем ее
            if (isCardEnabled(key)) {
                // A key with no matching branch in addCardFor adds nothing, so stale keys in the
                // saved order are ignored.
                addCardFor(key);
            }
        }
    }

    /**
     * Добавляет в Список карты задач по проектам.
     */
    private void loadDocumentCards() {
        // Adds one project-task card per project that has matching rows, ordered by project name.
        String activeStatusCode = TaskStatusFilter.ACTIVE.getCode();
        String postponedStatusCode = TaskStatusFilter.POSTPONED.getCode();

        // Selects distinct project ids from T12 together with the joined T24 name (as C45),
        // keeping only rows whose L13 equals the active or postponed status code. The condition on
        // b in the WHERE clause drops rows with no joined match, despite the LEFT JOIN.
        String selectQuery = "SELECT DISTINCT x.C42,b.C8 AS C45 FROM T12 x  LEFT JOIN T24 b ON x.C42 = b.id"
                + " WHERE  x.C42 IS NOT NULL AND b.M24 = '1' AND x.L22 = '1'"
                + " AND (x.L13 = '" + activeStatusCode
                + "' OR x.L13 = '" + postponedStatusCode + "' )"
                + " ORDER BY b.C8";
        Cursor documentCursor = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(selectQuery, new String[]{});

        // This local list shadows the field; the field is reached as this.cards below.
        ArrayList<ProjectTasksCard> cards = new ArrayList<>();
        android.support.v4.util.ArraySet<String> projectIds = new android.support.v4.util.ArraySet<>();

        try {
            if (documentCursor != null && documentCursor.getCount() > 0) {
                while (documentCursor.moveToNext()) {
                    String projectId = documentCursor.getString(documentCursor.getColumnIndex("C42"));
                    String projectName = documentCursor.getString(documentCursor.getColumnIndex("C45"));
                    projectIds.add(projectId);

                    cards.add(new ProjectTasksCard(this, projectId, projectName));
                }
            }
            // Cards move into the field only after the cursor has been fully read, so an error
            // while reading adds none of them. Each card gets the full set of project ids in
            // expandedGroups.
            for (ProjectTasksCard card : cards) {
                card.expandedGroups.addAll(projectIds);
                this.cards.add(card);
            }
        } catch (Exception ex) {
            if (HandyApplication.isDebugMode()) {
                ex.printStackTrace();
            }
            // The error is shown to the user and the screen keeps whatever cards were added before
            // this key.
            getMainActivity().showToastOnUi("ERROR 92: " + ex.getMessage());
        } finally {
            if (documentCursor != null) {
                documentCursor.close();
            }
        }
    }

    /**
     * Добавляет в Список смету.
     */
    private void loadBudgetCards() {
        // Adds one budget card per row returned for the configured period, in the order the query
        // returns them.
        long beginDate = System.currentTimeMillis();
        // The negated period is passed to AppUtils.addDays, so with the default "7" the second
        // bound is addDays(now, -7).
        long endDate = AppUtils.addDays(beginDate, -getPeriodDays());
        String selectQuery = ReportQueries.selectTransactions(beginDate, endDate, 0L);
        Cursor budgetCursor = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(selectQuery, new String[]{});

        ArrayList<BudgetCard> cards = new ArrayList<>();
        android.support.v4.util.ArraySet<String> dealKeys = new android.support.v4.util.ArraySet<>();

        try {
            if (budgetCursor != null && budgetCursor.getCount() > 0) {
                while (budgetCursor.moveToNext()) {
                    String budgetKey = budgetCursor.getString(budgetCursor.getColumnIndex("id"));
                    long budgetBeginDate = budgetCursor.getLong(budgetCursor.getColumnIndex("C96"));
                    long budgetEndDate = budgetCursor.getLong(budgetCursor.getColumnIndex("C98"));
                    long dealCategoryId = budgetCursor.getLong(budgetCursor.getColumnIndex("C42"));
                    String dealCategoryTitle = budgetCursor.getString(budgetCursor.getColumnIndex("C45"));
                    long dealWhom = budgetCursor.getLong(budgetCursor.getColumnIndex("L71"));
                    String dealTitle = budgetCursor.getString(budgetCursor.getColumnIndex("M7"));
                    long dealAmount = budgetCursor.getLong(budgetCursor.getColumnIndex("C46"));
                    long dealCurrency = budgetCursor.getLong(budgetCursor.getColumnIndex("C75"));
                    String dealPlace = budgetCursor.getString(budgetCursor.getColumnIndex("C76"));

                    dealKeys.add(budgetKey);
                    // Title and subtitle are built from the same cursor row; both read it without
                    // moving it.
                    String title = getTitle(budgetCursor);
                    String subtitle = getSubtitle(budgetCursor);

                    cards.add(new BudgetCard(this, title, subtitle, budgetKey,
                            dealCategoryId, dealCategoryTitle, budgetBeginDate, budgetEndDate,
                            dealWhom, dealTitle, dealAmount, dealCurrency, dealPlace));
                }
            }
            // Every card receives the full set of row ids in validKeys, so each card sees the ids
            // of all budget rows loaded with it.
            for (BudgetCard card : cards) {
                card.validKeys.addAll(dealKeys);
                this.cards.add(card);
            }
        } catch (Exception ex) {
            if (HandyApplication.isDebugMode()) {
                ex.printStackTrace();
            }
            getMainActivity().showToastOnUi("ERROR 94: " + ex.getMessage());
        } finally {
            if (budgetCursor != null) {
                budgetCursor.close();
            }
        }
    }

    /**
     * Устанавливает период смет.
     *
     * @return Количество дней, за которое выводятся данные на экран
     */
    private Integer getPeriodDays() {
        // Parses "S93", defaulting to "7", on first use. A value that is not an integer, such as
        // "week", prints the error and returns 7 without caching it.
        if (periodDays == null) {
            SharedPreferences prefs = BaseActivity.getDefaultPrefs();
            try {
                periodDays = Integer.valueOf(prefs.getString("S93", "7"));
            } catch (Exception e) {
                e.printStackTrace();
                return 7;
            }
        }
        return periodDays;
    }

    /**
     * Дополняет список ключей новыми ключами из констант
     *
     * @param orderedKeys - Список ключей карт
     */
    private void populateOrder(LinkedHashSet<String> orderedKeys) {
        // Appends missing keys at the end in this fixed order, so a card key added to this list
        // appears after all saved keys. Each branch of addCardFor tests the same keys in the same
        // order.
        addIfMissing(orderedKeys, QuoteCard.getCardCode());
        addIfMissing(orderedKeys, CurrencyRatesCard.cardKey());
        addIfMissing(orderedKeys, FinanceTrendCard.getCardKey());

        addIfMissing(orderedKeys, BalanceCard.cardId());
        addIfMissing(orderedKeys, DebtsCard.debtsCardKey());
        addIfMissing(orderedKeys, DashboardTemplatesCard.getCardKey());

        addIfMissing(orderedKeys, BudgetCard.getCardKey());
        addIfMissing(orderedKeys, TodayFinancesCard.cardKey());
        addIfMissing(orderedKeys, YesterdayFinancesCard.cardKey());
        addIfMissing(orderedKeys, CurrentWeekFinancesCard.cardKey());
        addIfMissing(orderedKeys, PrevWeekFinancesCard.cardId());
        addIfMissing(orderedKeys, CurrentMonthFinancesCard.cardKey());
        addIfMissing(orderedKeys, PrevMonthFinancesCard.cardId());

        addIfMissing(orderedKeys, ActiveTasksCard.cardKey());
        addIfMissing(orderedKeys, PlannedTasksCard.cardId());
        addIfMissing(orderedKeys, ShoppingCard.getCardCode());
        addIfMissing(orderedKeys, MemoryCard.cardKey());
        addIfMissing(orderedKeys, GoalCard.getStaticCardId());

        addIfMissing(orderedKeys, LastOperationsCard.cardKey());
        addIfMissing(orderedKeys, TaskCard.getStaticCardId());
        addIfMissing(orderedKeys, ProjectTasksCard.cardId());
        addIfMissing(orderedKeys, DashboardPieCard.getCardKey());
    }

    /**
     * Добавляет ключ в Список ключей карт, если его там еще нет
     *
     * @param orderedKeys - Список ключей карт
     * @param newKey      - Новая константа
     */
    private void addIfMissing(LinkedHashSet<String> orderedKeys, String newKey) {
        // A key already present keeps its saved position; only new keys are appended.
        if (!orderedKeys.contains(newKey)) {
            orderedKeys.add(newKey);
        }
    }

    @SuppressLint("CutPasteId")
    private void setupFab(View rootView) {
        // The menu belongs to the activity, not to rootView, so it is shared with whatever else
        // the activity shows.
        FloatingActionMenu menu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
        menu.setClosedOnTouchOutside(true);

        // Every button except the purchase, deal, money and task buttons gets this long-press
        // handler. The transfer and exchange buttons get it too, but a view holds one long-click
        // listener, so the setOnLongClickListener(this) calls below replace it for those two.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton) {
                if (menu.getChildAt(i).getId() != R.id.purchase_btn_vertical
                        && menu.getChildAt(i).getId() != R.id.deal_btn_vertical
                        && menu.getChildAt(i).getId() != R.id.money_btn_vertical
                        && menu.getChildAt(i).getId() != R.id.task_btn_vertical) {
                    FloatingActionButton fabTodayExpense = (FloatingActionButton) menu.getChildAt(i);
                    fabTodayExpense.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // closeFabMenu returns true only if the menu was open. A long press on
                            // an open menu therefore closes it and opens the journal list;
                            // otherwise it opens the calendar.
                            if (closeFabMenu()) {
                                getMainActivity().showFragment(JournalListFragment.class, true);
                            } else {
                                getMainActivity().showFragment(CalendarHost.class, true);
                            }
                            return true;
                        }
                    });
                }
            }
        }

        FloatingActionButton fabPurchase = (FloatingActionButton) menu.findViewById(R.id.purchase_btn_vertical);
        FloatingActionButton fabDeal = (FloatingActionButton) menu.findViewById(R.id.deal_btn_vertical);
        FloatingActionButton fabMoney = (FloatingActionButton) menu.findViewById(R.id.money_btn_vertical);
        FloatingActionButton fabTask = (FloatingActionButton) menu.findViewById(R.id.task_btn_vertical);
        FloatingActionButton fabTransfer = (FloatingActionButton) menu.findViewById(R.id.transfer_btn_vertical);
        FloatingActionButton fabExchange = (FloatingActionButton) menu.findViewById(R.id.exchange_btn_vertical);

        // Taps on these six buttons go to onClick, and long presses to onLongClick, where the
        // button id picks the target screen.
        fabPurchase.setOnClickListener(this);
        fabDeal.setOnClickListener(this);
        fabMoney.setOnClickListener(this);
        fabTask.setOnClickListener(this);
        fabTransfer.setOnClickListener(this);
        fabExchange.setOnClickListener(this);

        fabPurchase.setOnLongClickListener(this);
        fabDeal.setOnLongClickListener(this);
        fabMoney.setOnLongClickListener(this);
        fabTask.setOnLongClickListener(this);
        fabTransfer.setOnLongClickListener(this);
        fabExchange.setOnLongClickListener(this);

        SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        // Preferences "S39", "S32" and "S33" each hide one button; each defaults to true, so all
        // buttons show until one is switched off.
        boolean showTasks = prefs.getBoolean("S39", true);
        if (!showTasks) {
            fabTask.setVisibility(View.GONE);
        }
        boolean shopActive = prefs.getBoolean("S32", true);
        if (!shopActive) {
            fabPurchase.setVisibility(View.GONE);
        }
        boolean dealActive = prefs.getBoolean("S33", true);
        if (!dealActive) {
            fabDeal.setVisibility(View.GONE);
        }
    }

    private void addCardFor(String key) {
        // Matches the key against each card's static key. Most branches add exactly one card, but
        // the budget and project branches run loaders that add zero or more.
        if (QuoteCard.getCardCode().equals(key)) {
            cards.add(new QuoteCard(this));
        } else if (CurrencyRatesCard.cardKey().equals(key)) {
            cards.add(new CurrencyRatesCard(this));
        } else if (FinanceTrendCard.getCardKey().equals(key)) {
            cards.add(new FinanceTrendCard(this));
        } else if (BalanceCard.cardId().equals(key)) {
            cards.add(new BalanceCard(this));
        } else if (DebtsCard.debtsCardKey().equals(key)) {
            cards.add(new DebtsCard(this));
        } else if (DashboardTemplatesCard.getCardKey().equals(key)) {
            cards.add(new DashboardTemplatesCard(this));
        } else if (BudgetCard.getCardKey().equals(key)) {
            loadBudgetCards();
        } else if (TodayFinancesCard.cardKey().equals(key)) {
            cards.add(new TodayFinancesCard(this));
        } else if (YesterdayFinancesCard.cardKey().equals(key)) {
            cards.add(new YesterdayFinancesCard(this));
        } else if (CurrentWeekFinancesCard.cardKey().equals(key)) {
            cards.add(new CurrentWeekFinancesCard(this));
        } else if (PrevWeekFinancesCard.cardId().equals(key)) {
            cards.add(new PrevWeekFinancesCard(this));
        } else if (CurrentMonthFinancesCard.cardKey().equals(key)) {
            cards.add(new CurrentMonthFinancesCard(this));
        } else if (PrevMonthFinancesCard.cardId().equals(key)) {
            cards.add(new PrevMonthFinancesCard(this));
        } else if (ActiveTasksCard.cardKey().equals(key)) {
            cards.add(new ActiveTasksCard(this));
        } else if (PlannedTasksCard.cardId().equals(key)) {
            cards.add(new PlannedTasksCard(this));
        } else if (ShoppingCard.getCardCode().equals(key)) {
            cards.add(new ShoppingCard(this));
        } else if (MemoryCard.cardKey().equals(key)) {
            cards.add(new MemoryCard(this));
        } else if (GoalCard.getStaticCardId().equals(key)) {
            cards.add(new GoalCard(this));
        } else if (LastOperationsCard.cardKey().equals(key)) {
            cards.add(new LastOperationsCard(this));
        } else if (TaskCard.getStaticCardId().equals(key)) {
            cards.add(new TaskCard(this));
        } else if (ProjectTasksCard.cardId().equals(key)) {
            loadDocumentCards();
        } else if (DashboardPieCard.getCardKey().equals(key)) {
            cards.add(new DashboardPieCard(this));
        }
    }

    /**
     * Each card key doubles as its own boolean preference; a key never stored counts as enabled.
     */
    private boolean isCardEnabled(String key) {
        return BaseActivity.getDefaultPrefs().getBoolean(key, true);
    }

    /**
     * Закрывает меню.
     *
     * @return True - меню закрыто, False - меню уже было закрыто
     */
    public boolean closeFabMenu() {
        // Returns true only when this call closed an open menu; closing is animated.
        if (fabMenu != null && fabMenu.isOpened()) {
            fabMenu.close(true);
            return true;
        }
        return false;
    }

    /**
     * Joins up to four non-empty parts with ". ": the date range only when L23 is not blank, then
     * M7, C45 and C76. Example: blank L23, M7 "Rent", null C45 and C76 "Home" gives "Rent. Home".
     */
    public String getSubtitle(Cursor cursor) {
        String budgetType = cursor.getString(cursor.getColumnIndex("L23"));
        long budgetBeginDate = cursor.getLong(cursor.getColumnIndex("C96"));
        long budgetEndDate = cursor.getLong(cursor.getColumnIndex("C98"));

        String dealCategoryTitle = cursor.getString(cursor.getColumnIndex("C45"));
        String dealPlace = cursor.getString(cursor.getColumnIndex("C76"));
        String dealTitle = cursor.getString(cursor.getColumnIndex("M7"));

        String subtitle = "";
        // getTitle shows the dates when L23 is blank, so the date range appears in exactly one of
        // title and subtitle.
        if (budgetType != null && !"".equals(budgetType.trim())) {
            String beginString = getDateFormat().format(new Date(budgetBeginDate));
            String endString = getDateFormat().format(new Date(budgetEndDate));
            subtitle = beginString + " - " + endString;
        }
        if (dealTitle != null && !"".equals(dealTitle)) {
            if (!"".equals(subtitle)) {
                subtitle += ". ";
            }
            subtitle += dealTitle;
        }

        if (dealCategoryTitle != null && !"".equals(dealCategoryTitle)) {
            if (!"".equals(subtitle)) {
                subtitle += ". ";
            }
            subtitle += dealCategoryTitle;
        }

        if (dealPlace != null && !"".equals(dealPlace)) {
            if (!"".equals(subtitle)) {
                subtitle += ". ";
            }
            subtitle += dealPlace;
        }

        return subtitle;
    }

    /**
     * Joins with ";" and no trailing separator: ["a","b"] gives "a;b". Because the check looks at
     * the text built so far, an empty first item adds no separator: ["","b"] gives "b".
     */
    public String join(Collection<String> items) {
        String joinedString = "";
        for (String idItem : items) {
            if (!"".equals(joinedString)) {
                joinedString += ";";
            }
            joinedString += idItem;
        }
        return joinedString;
    }

    /**
     * Raises all five static refresh flags. Then, only when the fragment is attached and the
     * activity is alive, it schedules a screen refresh and redraws every card.
     */
    public void isTrashLearned() {
        refreshAll = true;
        refreshOnShow = true;
        refreshPayments = true;
        refreshTransfers = true;
        refreshTasks = true;
        if (isAdded() && getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            scheduleRefresh();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Hands the holder to the touch helper created in setupAdapter; calling it before
        // onCreateView would find touchHelper null.
        touchHelper.startDrag(holder);
    }

    /**
     * Marks the card enabled and redraws only its row. The position comes from indexOf, which uses
     * the card's equals.
     */
    public void markChanged(DashboardCard card) {
        card.enabled = true;
        int position = adapter.getItems().indexOf(card);
        adapter.notifyItemChanged(position);
    }

    /**
     * Builds "<new budget document text> <type>", using "begin - end" in the configured date
     * format as the type when L23 is null or blank.
     */
    public String getTitle(Cursor cursor) {
        String budgetType = cursor.getString(cursor.getColumnIndex("L23"));
        long budgetBeginDate = cursor.getLong(cursor.getColumnIndex("C96"));
        long budgetEndDate = cursor.getLong(cursor.getColumnIndex("C98"));

        // Example: L23 "   " trims to empty, so the title uses the date range; L23 "Monthly" gives
        // the localized text followed by " Monthly".
        if (budgetType == null || "".equals(budgetType.trim())) {
            String beginString = getDateFormat().format(new Date(budgetBeginDate));
            String endString = getDateFormat().format(new Date(budgetEndDate));
            budgetType = beginString + " - " + endString;
        }

        String title = getString(R.string.new_budget_document) + " " + budgetType;

        return title;
    }

    /**
     * Asks the activity to refresh the screen about one second later.
     */
    public void scheduleRefresh() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires, because the activity may have finished during
                // the delay.
                if (getActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                    getMainActivity().refreshScreen();
                }
            }
        };
        handler.postDelayed(runnable, 999L);
    }

    /**
     * Adds the card's id to the pinned set and saves the whole set at once; re-adding an id leaves
     * the set unchanged but still saves.
     */
    public void addPinned(DashboardCard card) {
        pinnedIds.add(card.getCardId());
        savePinnedIds();
    }

    public void addStarred(DashboardCard card) {
        starredIds.add(card.getCardId());
        saveStarredIds();
    }

    /**
     * Only swipes up have an effect; the activity decides what a swipe up on this fragment does.
     */
    @Override
    public void onSwipeUp(View view) {
        getMainActivity().handleSwipeUp(this);
    }

    public void removePinned(DashboardCard dashboardCard) {
        pinnedIds.remove(dashboardCard.getCardId());
        savePinnedIds();
    }

    /**
     * Left, right and down swipes are ignored on this screen.
     */
    @Override
    public void onSwipeLeft(View view) {

    }

    public void removeStarred(DashboardCard dashboardCard) {
        starredIds.remove(dashboardCard.getCardId());
        saveStarredIds();
    }

    @Override
    public void onSwipeRight(View view) {

    }

    /**
     * On first call, loads pinned ids from "B1" and keeps them; later calls answer from memory, so
     * edits to "B1" made elsewhere are not seen.
     */
    public boolean isPinned(String cardKey) {
        if (pinnedIds == null) {
            pinnedIds = new android.support.v4.util.ArraySet<>();
            String prevIds = BaseActivity.getDefaultPrefs().getString("B1", null);
            if (prevIds != null) {
                pinnedIds.addAll(splitKeys(prevIds));
            }
        }
        return pinnedIds.contains(cardKey);
    }

    @Override
    public void onSwipeDown(View view) {

    }

    /**
     * Same lazy load as isPinned, but reads starred ids from "B11".
     */
    public boolean isStarred(String cardKey) {
        if (starredIds == null) {
            starredIds = new android.support.v4.util.ArraySet<>();
            String prevIds = BaseActivity.getDefaultPrefs().getString("B11", null);
            if (prevIds != null) {
                starredIds.addAll(splitKeys(prevIds));
            }
        }
        return starredIds.contains(cardKey);
    }

    /**
     * String.split drops trailing empty parts, so "a;b;" gives [a, b]. The returned list is
     * fixed-size and backed by the split array.
     */
    public List<String> splitKeys(String string) {
        return Arrays.asList(string.split(";"));
    }

    /**
     * This screen adds no options-menu items; the same flag is also set in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /**
     * Each button opens an editor for a new empty record; ids not listed here only close the menu.
     */
    @Override
    public void onClick(View v) {

        onViewTouched(v);
        // The menu is closed before navigating; the closeFabMenu inside each case then acts only
        // if the menu is still open.
        closeFabMenu();

        switch (v.getId()) {
            case R.id.purchase_btn_vertical: {
                getMainActivity().showFragment(PurchaseFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.deal_btn_vertical: {
                getMainActivity().showFragment(DealFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.money_btn_vertical: {
                getMainActivity().showFragment(TransactionFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.task_btn_vertical: {
                getMainActivity().showFragment(TaskDocumentFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.transfer_btn_vertical: {
                getMainActivity().showFragment(TransferFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.exchange_btn_vertical: {
                getMainActivity().showFragment(ExchangeFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /**
     * Only passes the call on, since this fragment declares no options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The steps run in a fixed order: list layout, cards, adapter, pull-to-refresh, menu
        // listeners, swipe handling, then menu buttons.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.items);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Declares that content changes don't resize the list, so the list skips re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        // loadCards must run before setupAdapter, which builds the adapter over the filled list.
        loadCards();
        setupAdapter();

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        int colorResIcon = AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor);
        int colorAccent = AppUtils.getAccentColorResId(getActivity());
        refreshLayout.setColorSchemeResources(
                colorResIcon,
                colorAccent,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        // A pull rebuilds every card from preferences and the database, then stops the spinner;
        // the work runs synchronously inside this callback.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCards();
                reloadAdapter();
                refreshLayout.setRefreshing(false);
            }
        });
        fabMenu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(final boolean opened) {
                // An open menu dims the list to 30% opacity; restoring full opacity waits 300 ms
                // after closing.
                if (opened) {
                    rootView.findViewById(R.id.swipe_refresh_layout).setAlpha(0.3f);
                } else {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            rootView.findViewById(R.id.swipe_refresh_layout).setAlpha(1f);
                        }
                    };
                    handler.postDelayed(runnable, 300);
                }
            }
        });
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        // Preference "S6", which defaults to on, controls whether the menu animates.
        boolean animationOn = prefs.getBoolean("S6", true);
        if (!animationOn) {
            fabMenu.setAnimation(null);
            fabMenu.setAnimated(false);
        }
        // The same listener handles touches on the root view and, through the list below, touches
        // on the cards.
        final SwipeTouchListener swipeListener = new SwipeTouchListener(this);
        rootView.setOnTouchListener(swipeListener);
        // The cards take every touch: the list shows them to the swipe listener as well, and
        // keeps them for its scrolling. A swipe up counts where it ends with the list at its end.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView list, MotionEvent event) {
                // An ACTION_UP while the list can still scroll down is withheld, so the listener
                // never sees the end of that gesture.
                if (event.getAction() != MotionEvent.ACTION_UP || !list.canScrollVertically(1)) {
                    swipeListener.onTouch(list, event);
                }
                return false;
            }
        });
        // Runs last, once fabMenu is set, because the button long-press handlers call
        // closeFabMenu.
        setupFab(rootView);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isAdded() && getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            FloatingActionMenu menu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
            if (!hidden) {
                if (!getMainActivity().isFabMenuHidden()) {
                    menu.setVisibility(View.VISIBLE);
                }
                scheduleRefresh();
                adapter.notifyDataSetChanged();
                if (!getMainActivity().isNavigationItemSelected()) {
                    getMainActivity().selectNavigationItem(0);
                }
            } else {
                menu.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        closeFabMenu();
        switch (view.getId()) {
            case R.id.purchase_btn_vertical: {
                getMainActivity().showFragment(PurchaseListFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.deal_btn_vertical: {
                getMainActivity().showFragment(DealListFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.money_btn_vertical: {
                getMainActivity().showFragment(OtherFormatter.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.task_btn_vertical: {
                getMainActivity().showFragment(TaskListFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.transfer_btn_vertical: {
                getMainActivity().showFragment(TransferListFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
            case R.id.exchange_btn_vertical: {
                getMainActivity().showFragment(ExchangeListFragment.class, true, new MoneyRecord());
                closeFabMenu();
                break;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        FloatingActionMenu menu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
        menu.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // The refresh and menu restore apply only when this fragment is visible and the activity
        // is alive.
        super.onResume();
        if (!isHidden() && getActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            scheduleRefresh();
            ViewFlipper passwordFlipper = (ViewFlipper) getMainActivity().findViewById(R.id.password_flipper);
            int curChild = passwordFlipper.getDisplayedChild();
            // The menu returns only while the password flipper shows its first child and the
            // activity has not hidden the menu.
            if (curChild == 0 && !getMainActivity().isFabMenuHidden()) {
                FloatingActionMenu menu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
                menu.setVisibility(View.VISIBLE);
            }
        }
    }
}
