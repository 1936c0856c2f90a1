/*
 * Provides the form for a deal document, which is stored in table T9 and can be kept either as one
 * entry or split into several rows held in a SplitDealAdapter and persisted to T37. The form is
 * filled from preferences and arguments for a new record (onFieldsInitialized), or from a cursor
 * (onBindFields, bindCursorToViews). Before saving, onBeforeSave writes the header values and
 * onAfterSave rewrites the split rows. onRecordSaved then posts balance and ledger entries through
 * saveDealLedger, while onCursorLoaded applies the opposite sign through saveSplitLedger and
 * deletes the document's ledger rows. The argument flag "SA" and the ViewFlipper child index
 * together decide whether the single form or the split list is shown, and the tab bar built in
 * refresh switches between them.
 */
package com.beldetec.money.deal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class DealFragment extends DocumentFormFragment implements View.OnClickListener,
        DateTimeBox.DateTimeCallback, SelectBox.EntityChosenListener {

    /**
     * The split-row list. It is created in onCreateView and bound to splitAdapter there, with item
     * animations turned off.
     */
    public RecyclerView transactionsView;

    /**
     * The activity's shared tab bar, refetched on each refresh. addReturnTab also fetches it
     * lazily when it is still null.
     */
    private TabLayout tabLayout;

    /**
     * Holds the split rows. Totals, saving and ledger posting all read rows at odd indices (1, 3,
     * 5…), so each addItem call, which passes a copy followed by the row itself, adds to that
     * layout.
     */
    private SplitDealAdapter splitAdapter;

    /**
     * An account set by setPresetAccount. In onFieldsInitialized it takes priority over the
     * last-used account stored in K19/K18.
     */
    private Long presetAccountId;
    private String presetAccountName;
    /**
     * Caches balance texts shown under the party and account boxes, keyed by entity ids and time.
     * It is cleared in onResume so that balances are recomputed after returning to the screen.
     */
    private ArrayMap<String, String> extraTextCache = new ArrayMap<>();

    @Override
    public int getPosition() {
        return R.string.new_deal_document;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.split_document;
    }

    /**
     * Ids of the collapsible rows, handed to setupSmartGrid together with the key "B63". The array
     * order is the order those rows are passed in.
     */
    public Integer[] smartBoxIds = new Integer[]{
            R.id.date_smart_box,
            R.id.person_smart_box,
            R.id.direction_smart_box,
            R.id.project_smart_box,
            R.id.account_smart_box,
            R.id.party_smart_box,
            R.id.category_smart_box,
            R.id.amount_smart_box,
            R.id.return_date_smart_box,
            R.id.comment_smart_box,
            R.id.notify_on_return_smart_box,
    };

    /**
     * Dispatches a tab tap by index: 0 project, 1 split, 2 category, 3 return date, 4 comment, 5
     * add a split row (tab 5 exists only while split is on). In the single form (flipper child 0)
     * a tab toggles its smart box. In the split view it toggles the matching field on every row
     * whose viewType is 1001.
     */
    private void handleTabSelected(int position) {

        if (getView() != null) {
            ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);

            if (position == 5) {
                // Добавить запись
                addBlankRow();

            } else if (position == 4) {
                // Комментарий
                if (viewFlipper.getDisplayedChild() == 0) {
                    toggleCommentSmartBox();
                } else {
                    // count follows the position in the displayed rows and is passed to
                    // notifyItemChanged. This relies on displayed order matching adapter
                    // positions.
                    int count = 0;
                    for (SplitDealItem t : splitAdapter.getDisplayedRows()) {
                        if (t.viewType == 1001) {
                            // The comment field is shown only when it is hidden and empty. Any
                            // other state hides it and also clears the text, so a hidden comment
                            // that still has text gets wiped on the next tap.
                            if (!t.hasComment && (t.comment == null || "".equals(t.comment))) {
                                t.hasComment = true;
                            } else {
                                t.hasComment = false;
                                t.comment = "";
                            }
                            splitAdapter.notifyItemChanged(count);
                        }
                        count++;
                    }
                }

            } else if (position == 3) {
                // Возврат
                toggleReturnDateSmartBox();

            } else if (position == 2) {
                // Категория
                if (viewFlipper.getDisplayedChild() == 0) {
                    toggleCategorySmartBox();
                } else {
                    int count = 0;
                    for (SplitDealItem t : splitAdapter.getDisplayedRows()) {
                        if (t.viewType == 1001) {
                            // The same toggle rule as for comments: show when hidden and without a
                            // positive id, otherwise hide and null both the id and the name.
                            if (!t.categoryVisible && (t.categoryId == null || t.categoryId <= 0)) {
                                t.categoryVisible = true;
                            } else {
                                t.categoryVisible = false;
                                t.categoryName = null;
                                t.categoryId = null;
                            }
                            splitAdapter.notifyItemChanged(count);
                        }
                        count++;
                    }
                }

            } else if (position == 1) {
                // Разбить
                if (getMainActivity().isActionModeActive()) {
                    getMainActivity().finishActionMode();
                } else {
                    // The "SA" flag is flipped first, because updateTitle and initSplitRows read
                    // it to build the new state.
                    getArguments().putBoolean("SA", !getArguments().getBoolean("SA", false));
                    updateTitle();
                    initSplitRows();
                    hideKeyboard();
                    hideKeyboardAndClearFocus();
                    ViewFlipper view_flipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
                    // showNext moves between the two flipper children. Landing on child 1 (the
                    // split list) adds the add-row tab, and going back to the form removes it.
                    view_flipper.showNext();
                    if (view_flipper.getDisplayedChild() == 1) {
                        addReturnTab();
                    } else {
                        removeReturnTab();
                    }
                }

            } else if (position == 0) {
                // Проект
                if (viewFlipper.getDisplayedChild() == 0) {
                    toggleProjectSmartBox();
                } else {
                    int count = 0;
                    for (SplitDealItem t : splitAdapter.getDisplayedRows()) {
                        if (t.viewType == 1001) {
                            // The same show-when-empty, otherwise hide-and-clear toggle, applied
                            // to the project.
                            if (!t.projectVisible && (t.projectId == null || t.projectId <= 0)) {
                                t.projectVisible = true;
                            } else {
                                t.projectVisible = false;
                                t.projectName = null;
                                t.projectId = null;
                            }
                            splitAdapter.notifyItemChanged(count);
                        }
                        count++;
                    }
                }
            }
        }
    }

    /**
     * Posts one document entry or split row to the ledgers. Preferences come from the activity,
     * then mainActivity, then context, so the method also works while detached. The amount is
     * converted to the preferable currency (K6) and to the base currency (K54). When K54 is
     * missing, baseSum stays null, and when K54 equals K6 the first conversion is reused. The
     * direction code then decides which entries and balances are touched.
     */
    private void saveDealLedger(SQLiteDatabase db, long docId, BigDecimal docSum, String docDirection,
                                Long partyId, Long docCurrencyId, Long accountId, Long docTime,
                                Long categoryId, Long projectId, Long managerId) {
        SharedPreferences prefs = null;
        if (this.getActivity() == null) {
            if (this.mainActivity == null) {
                prefs = this.context.getSharedPreferences("K1", Context.MODE_PRIVATE);
            } else {
                prefs = this.mainActivity.getSharedPreferences("K1", Context.MODE_PRIVATE);
            }
        } else {
            prefs = this.getActivity().getSharedPreferences("K1", Context.MODE_PRIVATE);
        }

        Map<String, ?> allProps = prefs.getAll();

        // предпочтительная валюта
        Long preferableCurrencyId = (Long) allProps.get("K6");

        BigDecimal preferableSum = convertAmount(docTime, docSum, docCurrencyId, preferableCurrencyId, null, BigDecimal.ONE);

        // Основная валюта
        BigDecimal baseSum = null;
        Long baseCurrencyId = (Long) allProps.get("K54");

        if (baseCurrencyId != null) {
            if (baseCurrencyId.equals(preferableCurrencyId)) {
                baseSum = preferableSum;
            } else {
                baseSum = convertAmount(docTime, docSum, docCurrencyId, baseCurrencyId, null, null);
            }
        }

        // вторичная
        if (!TransactionDirection.DEAL_PROFIT.getCode().equals(docDirection) &&
                !TransactionDirection.DEAL_COST.getCode().equals(docDirection)) {
            insertSecondaryItem(db, getDocumentType().getCode(), docId, docSum,
                    docCurrencyId, accountId, docTime, categoryId, partyId, docDirection,
                    projectId, preferableSum, managerId, baseSum);
        }

        if (!TransactionDirection.SOMEONE_SPEND_FOR_ME.getCode().equals(docDirection) &&
                !TransactionDirection.RENDERING_OF_SERVICE.getCode().equals(docDirection)) {
            insertDocumentItem(db, getDocumentType().getCode(), docId, docSum,
                    docCurrencyId, accountId, docTime, categoryId, partyId, docDirection,
                    projectId, preferableSum, managerId, baseSum);
        }

        // Incoming directions add to balances and the rest subtract: for example, an outgoing 100
        // becomes -100.
        BigDecimal balAmount = docSum;
        if (!TransactionDirection.isIncoming(docDirection)) {
            balAmount = balAmount.negate();
        }

        // вторичный баланс
        if (!TransactionDirection.DEAL_PROFIT.getCode().equals(docDirection) &&
                !TransactionDirection.DEAL_COST.getCode().equals(docDirection)) {
            adjustSecondaryBalance(db, balAmount, docCurrencyId, partyId, docTime);
        }

        // остаток
        if (!TransactionDirection.SOMEONE_SPEND_FOR_ME.getCode().equals(docDirection) &&
                !TransactionDirection.RENDERING_OF_SERVICE.getCode().equals(docDirection)) {
            adjustBalanceLedger(db, balAmount, docCurrencyId, accountId, docTime);
        }

        // Runs after the balances for this row are adjusted, using the document time.
        processTemplateRecurrence(db, docTime.longValue());
    }

    /**
     * Mirrors the balance part of saveDealLedger with the sign rule inverted: incoming amounts are
     * negated here, so an incoming 100 becomes -100. The direction filters are the same. It writes
     * no ledger items and does not touch template recurrence.
     */
    private void saveSplitLedger(SQLiteDatabase db, BigDecimal docSum, Long docCurrencyId,
                                 Long accountId, Long partyId, Long docTime, String docDirection) {

        BigDecimal balAmount = docSum;
        if (TransactionDirection.isIncoming(docDirection)) {
            balAmount = balAmount.negate();
        }

        if (!TransactionDirection.DEAL_PROFIT.getCode().equals(docDirection) &&
                !TransactionDirection.DEAL_COST.getCode().equals(docDirection)) {
            adjustSecondaryBalance(db, balAmount, docCurrencyId, partyId, docTime);
        }

        // остаток
        if (!TransactionDirection.SOMEONE_SPEND_FOR_ME.getCode().equals(docDirection) &&
                !TransactionDirection.RENDERING_OF_SERVICE.getCode().equals(docDirection)) {
            adjustBalanceLedger(db, balAmount, docCurrencyId, accountId, docTime);
        }
    }

    /**
     * Returns 1 when the adapter holds at least two items and 0 otherwise. The result is stored as
     * L77 and gates split saving and posting.
     */
    private int splitActive() {
        int splitActive = 0;
        if (splitAdapter != null && splitAdapter.getItems().size() >= 2) {
            splitActive = 1;
        }
        return splitActive;
    }

    /**
     * Seeds the split list only when split mode is on and the adapter is empty, so toggling split
     * again keeps rows the user already entered. The first row copies the form. A second row is
     * added only if the form already has an amount: it gets a blank amount and the default
     * category from K14/K15 when one is stored.
     */
    private void initSplitRows() {
        if (getArguments().getBoolean("SA", false)) {
            if (splitAdapter.getItemCount() == 0) {

                SplitDealItem t = createRowFromForm();

                splitAdapter.addItem(new SplitDealItem(t), t);

                if (t.amountText != null && !"".equals(t.amountText)) {

                    SplitDealItem t2 = createRowFromForm();
                    Map<String, ?> prefs = getMainActivity().getAllAppPrefs();

                    if (prefs.get("K14") != null) {
                        t2.categoryId = (Long) prefs.get("K14");
                        t2.categoryName = (String) prefs.get("K15");
                    }

                    t2.amountText = "";

                    splitAdapter.addItem(new SplitDealItem(t2), t2);
                }

                // Focuses the last row, which is the blank second row when it was added, otherwise
                // the copy of the form.
                splitAdapter.focusItem(splitAdapter.getItemCount() - 1, false);
            }
        }
    }

    /**
     * Builds a row from the current form values: the amount's digits, each SelectBox's id and
     * name, and the direction key. Theme income and expense colours are stored as hex strings in
     * the row.
     */
    private SplitDealItem createRowFromForm() {
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox category = (SelectBox) getView().findViewById(R.id.category);
        SelectBox party = (SelectBox) getView().findViewById(R.id.party);
        SelectBox project = (SelectBox) getView().findViewById(R.id.project);

        SplitDealItem ns = new SplitDealItem();

        ns.amountText = ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue();
        ns.currencyId = currency.getEntityId();
        ns.currencyName = currency.getEntityName();
        ns.accountId = account.getEntityId();
        ns.accountName = account.getEntityName();
        ns.categoryId = category.getEntityId();
        ns.categoryName = category.getEntityName();
        ns.partyId = party.getEntityId();
        ns.partyName = party.getEntityName();
        ns.projectId = project.getEntityId();
        ns.projectName = project.getEntityName();
        ns.direction = ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey();
        ns.directionNameDebit = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyIncomeColor));
        ns.directionNameCredit = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyExpenseColor));

        return ns;
    }

    /**
     * Appends an add-row tab after the existing ones without selecting it, so its index is 5 only
     * when exactly five tabs came before it.
     */
    private void addReturnTab() {
        if (tabLayout == null) {
            tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        }
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setIcon(R.drawable.menu_visibility_add).setText(R.string.add);
        tabLayout.addTab(tab, false);
    }

    private void removeReturnTab() {
        // Removes the tab at index 5, which is the tab appended by addReturnTab.
        tabLayout.removeTabAt(5);
    }

    /**
     * Reads the split rows of a document with names joined from T6, T2, T4, T8 and T24 onto the
     * C26, C75, C46, C83 and C42 ids. When argument B49 is "T14" the rows come from T36 instead of
     * T37. When B49 is set at all, every row's direction is forced to I_RETURN instead of using
     * the stored C74.
     */
    private ArrayList<SplitDealItem> loadSplitRows(long docId) {
        String table = "T37";
        String b49 = getArguments().getString("B49");
        if (b49 != null && "T14".equals(getArguments().getString("B49"))) {
            table = "T36";
        }

        ArrayList<SplitDealItem> list = new ArrayList<>();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String sql = "SELECT a.*," +
                "b.C8 AS C27, " +
                "c.C8 AS C76, " +
                "d.C8 AS C47, " +
                "e.C8 AS C87, " +
                "f.C8 AS C45 " +
                "FROM " + table + " a " +
                " LEFT JOIN T6 b ON a.C26 = b.id" +
                " LEFT JOIN T2 c ON a.C75 = c.id" +
                " LEFT JOIN T4 d ON a.C46 = d.id" +
                " LEFT JOIN T8 e ON a.C83 = e.id" +
                " LEFT JOIN T24 f ON a.C42 = f.id" +
                " WHERE a.C1 = ? ";

        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(docId)
        });
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                SplitDealItem t = new SplitDealItem();
                if (getArguments().getString("B49") != null) {
                    t.direction = TransactionDirection.I_RETURN.getCode();
                } else {
                    t.direction = cursor.getString(cursor.getColumnIndex("C74"));
                }
                t.comment = cursor.getString(cursor.getColumnIndex("L23"));
                t.categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
                t.categoryName = cursor.getString(cursor.getColumnIndex("C27"));
                t.accountId = cursor.getLong(cursor.getColumnIndex("C75"));
                t.accountName = cursor.getString(cursor.getColumnIndex("C76"));
                t.currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
                t.currencyName = cursor.getString(cursor.getColumnIndex("C47"));
                t.amountText = cursor.getString(cursor.getColumnIndex("L10"));
                t.partyId = cursor.getLong(cursor.getColumnIndex("C83"));
                t.partyName = cursor.getString(cursor.getColumnIndex("C87"));
                t.projectId = cursor.getLong(cursor.getColumnIndex("C42"));
                t.projectName = cursor.getString(cursor.getColumnIndex("C45"));

                // Colours are set only while attached, because AppUtils.getThemeColor needs an
                // activity. In background posting they are left unset.
                if (getActivity() != null) {
                    t.directionNameDebit = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyIncomeColor));
                    t.directionNameCredit = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyExpenseColor));
                }

                list.add(t);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Only ever hides the comment, category and project rows when they are empty; it never shows
     * them. Callers that want those rows visible from preferences (B20, I24) set them visible
     * after calling it. It also points the comment box at table T9.
     */
    private void setupSmartBoxVisibility(View view) {
        // комментарий
        CommentBox comment = (CommentBox) view.findViewById(R.id.comment);
        LinearLayout comment_smart_box = (LinearLayout) view.findViewById(R.id.comment_smart_box);
        comment.setTableName("T9");
        if (comment.isTextEmpty()) {
            comment_smart_box.setVisibility(View.GONE);
        }

        SelectBox category = (SelectBox) view.findViewById(R.id.category);
        if (!category.hasValidEntity()) {
            view.findViewById(R.id.category_smart_box).setVisibility(View.GONE);
        }

        SelectBox project = (SelectBox) view.findViewById(R.id.project);
        if (!project.hasValidEntity()) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the shared tab bar for this form. It returns early when detached or when the
     * activity is finishing.
     */
    @Override
    public void refresh() {
        if (getActivity() == null) {
            return;
        }

        if (getMainActivity().isFinishingOrDestroyed()) {
            return;
        }

        tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);

        // INVISIBLE is kept as it is. Any other state (GONE or VISIBLE) becomes VISIBLE.
        if (tabLayout.getVisibility() != TabLayout.INVISIBLE) {
            tabLayout.setVisibility(TabLayout.VISIBLE);
        }

        // The listener is removed before tabs are cleared and re-added, so the rebuild does not
        // fire handleTabSelected.
        tabLayout.setOnTabSelectedListener(null);
        tabLayout.removeAllTabs();

        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint);
        tabLayout.addTab(tab1, false);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setIcon(R.drawable.menu_visibility_split).setText(R.string.control_split);
        tabLayout.addTab(tab2, false);

        TabLayout.Tab tab3 = tabLayout.newTab();
        tab3.setIcon(R.drawable.menu_visibility_category).setText(R.string.category_hint);
        tabLayout.addTab(tab3, false);

        TabLayout.Tab tab4 = tabLayout.newTab();
        tab4.setIcon(R.drawable.menu_visibility_return).setText(R.string.label_return_date);
        tabLayout.addTab(tab4, false);

        TabLayout.Tab tab5 = tabLayout.newTab();
        tab5.setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment);
        tabLayout.addTab(tab5, false);

        // Adds the fifth-index add-row tab only in split mode, and only if exactly the five base
        // tabs exist, so it is not added twice.
        if (getArguments().getBoolean("SA", false) && tabLayout.getTabCount() == 5) {
            addReturnTab();
        }

        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));

        // Selection and reselection both call handleTabSelected. Tapping the same tab again
        // therefore toggles its box back, since the handler acts as a toggle.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                handleTabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                handleTabSelected(tab.getPosition());
            }
        });
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.new_deal_document);
    }

    /**
     * Each of the four checks is evaluated into its own variable before they are combined, so a
     * failing earlier check does not skip the later ones. The account is not required for
     * RENDERING_OF_SERVICE and SOMEONE_SPEND_FOR_ME, matching saveDealLedger, which posts no
     * account balance for them.
     */
    @Override
    protected boolean isSaveAllowed() {
        boolean amount = ((CalculatorBox) getView().findViewById(R.id.amount)).isValid();
        boolean curr = ((SelectBox) getView().findViewById(R.id.currency)).validateRequired();
        boolean acc;

        String direction = ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey();

        if (TransactionDirection.RENDERING_OF_SERVICE.getCode().equals(direction) ||
                TransactionDirection.SOMEONE_SPEND_FOR_ME.getCode().equals(direction)) {
            acc = true;
        } else {
            acc = ((SelectBox) getView().findViewById(R.id.account)).validateRequired();
        }

        boolean party = ((SelectBox) getView().findViewById(R.id.party)).validateRequired();
        return amount && acc && curr && party;
    }

    /**
     * Copies the split total into the amount box without triggering its change handling, and shows
     * the per-currency totals line under it.
     */
    public void refreshSplitAmount() {
        if (getView() != null) {
            CalculatorBox amountView = (CalculatorBox) getView().findViewById(R.id.amount);
            amountView.setTextSilently(computeSplitTotal());
            TextView amountText = (TextView) getView().findViewById(R.id.split_total_amount);
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(formatSplitTotals());
        }
    }

    /**
     * Adds up the split rows at odd indices whose currency equals the form's currency; rows in
     * other currencies or with empty amounts are left out. For example, rows "10" and "5.50" in
     * the form currency and "3" in another give 15.50. With no form currency the result is zero.
     */
    public String computeSplitTotal() {
        BigDecimal sum = BigDecimal.ZERO;
        Long docCurrencyId = ((SelectBox) getView().findViewById(R.id.currency)).getEntityId();

        // первая запись не учитывается
        for (int i = 1; i < splitAdapter.getItems().size(); i = i + 2) {
            SplitDealItem t1 = splitAdapter.getItems().get(i);

            if (t1.amountText != null && !"".equals(t1.amountText)
                    && docCurrencyId != null && docCurrencyId.equals(t1.currencyId)) {
                sum = sum.add(MoneyFormat.parseAmountOrZero(t1.amountText));
            }
        }
        return MoneyFormat.formatMoneyAmount(sum);
    }

    /**
     * Groups the odd-index split amounts by currency name and joins them as "amount name" pairs
     * separated by ", ". For example, 10 USD, 5 EUR and 2 USD give "12 USD" and "5 EUR" in the
     * map's iteration order. Rows with empty amounts are skipped, and with none left the result is
     * an empty string.
     */
    public String formatSplitTotals() {
        ArrayMap<String, BigDecimal> sumMap = new ArrayMap<>();

        // первая запись не учитывается
        for (int i = 1; i < splitAdapter.getItems().size(); i = i + 2) {
            SplitDealItem t1 = splitAdapter.getItems().get(i);
            if (t1.amountText != null && !"".equals(t1.amountText)) {
                String currencyName = t1.currencyName;
                if (sumMap.containsKey(currencyName)) {
                    BigDecimal newAmount = MoneyFormat.parseAmountOrZero(t1.amountText);
                    sumMap.put(currencyName, newAmount.add(sumMap.get(currencyName)));
                } else {
                    sumMap.put(currencyName, MoneyFormat.parseAmountOrZero(t1.amountText));
                }
            }
        }

        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, BigDecimal> entry : sumMap.entrySet()) {
            if (result.length() != 0) {
                result.append(", ");
            }
            result.append(MoneyFormat.formatMoneyAmount(entry.getValue()));
            result.append(" ");
            result.append(entry.getKey());
        }

        return result.toString();
    }

    @Override
    protected Cursor loadCursor(long entityId) {
        return buildDetailQuery(entityId, getTableName());
    }

    @Override
    public void refreshExtraTexts(long dateFrom, long dateTo) {
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);

        updateAccountSummary(currency, account, date);

        SelectBox party = (SelectBox) getView().findViewById(R.id.party);
        updateCurrencySummary(party, date);
        ((TextView) getView().findViewById(R.id.split_date)).setText(date.getText());
    }

    @Override
    protected void onRecordChanged(long entityId, boolean hasChanges) {
        if (hasChanges) {
            SelectBox party = (SelectBox) getView().findViewById(R.id.party);
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            SelectBox category = (SelectBox) getView().findViewById(R.id.category);

            SharedPreferences prefs = getMainActivity().getAppPrefs();
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (party.hasValidEntity()) {
                prefsEdit.putLong("K16", party.getEntityId());
                prefsEdit.putString("K17", party.getEntityName());
            }
            if (category.hasValidEntity()) {
                prefsEdit.putLong("K23", category.getEntityId());
                prefsEdit.putString("K24", category.getEntityName());
            } else {
                prefsEdit.remove("K23");
                prefsEdit.remove("K24");
            }

            if (account.hasValidEntity()) {
                prefsEdit.putLong("K19", account.getEntityId());
                prefsEdit.putString("K18", account.getEntityName());
            }

            prefsEdit.apply();
        }


        // When argument B56 holds a positive id, the record it names (with code B49) is opened in
        // its editor and its status updated. Both arguments are then removed so this runs once.
        long b56 = getArguments().getLong("B56", 0);
        if (b56 > 0) {
            String code = getArguments().getString("B49");
            BaseFragment.launchEditor(getMainActivity(), b56, code);
            BaseFragment.updateStatus(b56, code, false);

            getArguments().remove("B49");
            getArguments().remove("B56");
        }
    }

    /**
     * Fills the header row. For a new split document the header takes the ids and direction of the
     * row at index 1, and the return date C99 is not written in that case. Otherwise every field
     * comes from the form.
     */
    @Override
    protected void onBeforeSave(ContentValues values, boolean isNew) {
        // Разбить
        int splitActive = splitActive();
        boolean saveFields = true;

        if (isNew && splitActive == 1 && splitAdapter.getItems().size() > 1) {
            SplitDealItem t2 = splitAdapter.getItems().get(1);

            values.put("C46", t2.currencyId);
            values.put("C75", t2.accountId);
            values.put("C83", t2.partyId);
            values.put("C26", t2.categoryId);
            values.put("C74", t2.direction);

            values.put("C42", t2.projectId);
            saveFields = false;
        }

        if (saveFields) {
            values.put("C46", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
            values.put("C75", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
            values.put("C83", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
            values.put("C26", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
            values.put("C74", ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey());
            values.put("C99", ((DateTimeBox) getView().findViewById(R.id.return_date)).getTime());
            values.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        }

        values.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());

        int notify = 0;
        if (((CheckBox) getView().findViewById(R.id.notify_on_return)).isChecked()) {
            notify = 1;
        }

        values.put("M20", notify);

        // In split mode the stored amount L10 is the split total in the form currency, not the
        // amount box. L77 records whether split mode was active.
        if (splitActive == 1) {
            values.put("L10", computeSplitTotal());
        } else {
            values.put("L10", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
        }

        values.put("L77", splitActive);
    }

    /**
     * When editing, the document's old T37 rows are deleted first, so saving again replaces the
     * split rows instead of adding to them. Only odd-index rows with a non-empty amount are
     * inserted, each keyed to the document by C1.
     */
    @Override
    protected void onAfterSave(SQLiteDatabase db, long docId, boolean isNew) {
        if (!isNew) {
            db.execSQL("DELETE FROM T37 WHERE C1 = '" + docId + "' ");
        }
        boolean splitActive = splitActive() == 1;

        if (splitActive) {
            for (int i = 1; i < splitAdapter.getItems().size(); i = i + 2) {
                SplitDealItem t2 = splitAdapter.getItems().get(i);

                if (t2.amountText != null && !"".equals(t2.amountText)) {
                    ContentValues split = new ContentValues();
                    split.put("C1", docId);
                    split.put("C26", t2.categoryId);
                    split.put("C46", t2.currencyId);
                    split.put("C75", t2.accountId);
                    split.put("C83", t2.partyId);
                    split.put("C42", t2.projectId);
                    split.put("L23", t2.comment);
                    split.put("C74", t2.direction);
                    split.put("L10", t2.amountText);
                    db.insert("T37", null, split);
                }
            }
        }
    }

    @Override
    protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long documentId) {
        Long docTime = cursor.getLong(cursor.getColumnIndex("C96"));

        if (cursor.getInt(cursor.getColumnIndex("L77")) == 1) {
            cursor.close();

            ArrayList<SplitDealItem> splitItems = loadSplitRows(documentId);
            for (SplitDealItem t2 : splitItems) {
                if (t2.amountText != null && !"".equals(t2.amountText)) {
                    saveSplitLedger(db, MoneyFormat.parseAmountOrZero(t2.amountText),
                            t2.currencyId, t2.accountId, t2.partyId, docTime, t2.direction);
                }
            }
        } else {
            saveSplitLedger(db, MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10"))),
                    cursor.getLong(cursor.getColumnIndex("C46")),
                    cursor.getLong(cursor.getColumnIndex("C75")),
                    cursor.getLong(cursor.getColumnIndex("C83")),
                    docTime,
                    cursor.getString(cursor.getColumnIndex("C74")));
        }

        deleteDocumentRows(db, getDocumentType().getCode(), documentId);
        deleteSecondaryItems(db, getDocumentType().getCode(), documentId);
    }

    @Override
    public void onViewReady(View view, long time) {
        Cursor cursor = buildDetailQuery(time, "T17");
        cursor.moveToFirst();
        DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
        docDate.setTimeAndRefresh(new Date().getTime());

        String p1 = cursor.getString(cursor.getColumnIndex("L29"));
        Bundle arguments = getArguments();
        arguments.putString("B27", p1);
        arguments.putLong("B28", cursor.getLong(cursor.getColumnIndex("L28")));
        arguments.putLong("B30", cursor.getLong(cursor.getColumnIndex("L16")));
        arguments.putString("B29", cursor.getString(cursor.getColumnIndex("L17")));

        // Passes 0 as the time, so loadSplitRows inside onBindFields looks up rows with C1 = 0.
        onBindFields(view, cursor, 0L);
        cursor.close();

        setupSmartBoxVisibility(view);

        SharedPreferences prefs = BaseActivity.getDefaultPrefs();

        if (prefs.getBoolean("B20", false)) {
            view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("I24", false)) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }

        // The amount is focused only after the learning hint has been shown, and, when the visible
        // flag is set, only while the fragment is visible to the user.
        if (isLearnHintShown() && (!isVisibleFlag() || isVisibleFlag() && getUserVisibleHint())) {
            focusAmountDelayed(view);
        }
    }

    /**
     * Binds the form from a document cursor the way onBindFields does. It also sets the document
     * date from C96, but it loads no split rows and does not switch to the split view. Return date
     * and notify are bound only when the cursor has C99 and M20 columns.
     */
    protected void bindCursorToViews(View view, Cursor cursor) {
        cursor.moveToFirst();
        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox account = (SelectBox) view.findViewById(R.id.account);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);

        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }

        person.setEntity(
                cursor.getLong(cursor.getColumnIndex("L71")),
                cursor.getString(cursor.getColumnIndex("M7")));
        currency.setEntity(
                cursor.getLong(cursor.getColumnIndex("C46")),
                cursor.getString(cursor.getColumnIndex("C47")));

        String b49 = getArguments().getString("B49");
        // With B49 present the direction is forced to I_RETURN, whatever C74 holds.
        if (b49 != null) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                    buildDirectionOptions(), TransactionDirection.I_RETURN.getCode());
        } else {
            String direction = cursor.getString(cursor.getColumnIndex("C74"));
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                    buildDirectionOptions(), direction);
        }

        account.setEntity(
                cursor.getLong(cursor.getColumnIndex("C75")),
                cursor.getString(cursor.getColumnIndex("C76")));

        SelectBox party = (SelectBox) view.findViewById(R.id.party);
        party.setEntity(
                cursor.getLong(cursor.getColumnIndex("C83")),
                cursor.getString(cursor.getColumnIndex("C87")));
        ((SelectBox) view.findViewById(R.id.category)).setEntity(
                cursor.getLong(cursor.getColumnIndex("C26")),
                cursor.getString(cursor.getColumnIndex("C27")));

        ((SelectBox) view.findViewById(R.id.project)).setEntity(
                cursor.getLong(cursor.getColumnIndex("C42")),
                cursor.getString(cursor.getColumnIndex("C45")));

        // getColumnIndex returns -1 for an absent column, so cursors without C99 leave the return
        // date unchanged.
        if (cursor.getColumnIndex("C99") > -1) {
            long t1 = cursor.getLong(cursor.getColumnIndex("C99"));
            ((DateTimeBox) view.findViewById(R.id.return_date)).setTimeAndRefresh(t1);
        }

        if (cursor.getColumnIndex("M20") > -1) {
            int notify = cursor.getInt(cursor.getColumnIndex("M20"));
            ((CheckBox) view.findViewById(R.id.notify_on_return)).setChecked(notify == 1);
        }

        String docSum = cursor.getString(cursor.getColumnIndex("L10"));

        ((CalculatorBox) view.findViewById(R.id.amount)).setText(docSum);

        setupSmartBoxVisibility(view);

        DateTimeBox date = (DateTimeBox) view.findViewById(R.id.doc_date);
        date.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("C96")));
        updateAccountSummary(currency, account, date);

        if (party.hasValidEntity()) {
            updateCurrencySummary(party, date);
        }
    }

    @Override
    protected void onBindFields(View view, Cursor cursor, long time) {

        int pageType = cursor.getInt(cursor.getColumnIndex("C24"));
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt("B26", pageType);
        }

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox account = (SelectBox) view.findViewById(R.id.account);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);

        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }

        person.setEntity(
                cursor.getLong(cursor.getColumnIndex("L71")),
                cursor.getString(cursor.getColumnIndex("M7")));

        currency.setEntity(
                cursor.getLong(cursor.getColumnIndex("C46")),
                cursor.getString(cursor.getColumnIndex("C47")));

        String b49 = getArguments().getString("B49");
        if (b49 != null) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                    buildDirectionOptions(), TransactionDirection.I_RETURN.getCode());
        } else {
            String direction = cursor.getString(cursor.getColumnIndex("C74"));
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                    buildDirectionOptions(), direction);
        }

        account.setEntity(
                cursor.getLong(cursor.getColumnIndex("C75")),
                cursor.getString(cursor.getColumnIndex("C76")));

        SelectBox party = (SelectBox) view.findViewById(R.id.party);
        party.setEntity(
                cursor.getLong(cursor.getColumnIndex("C83")),
                cursor.getString(cursor.getColumnIndex("C87")));
        ((SelectBox) view.findViewById(R.id.category)).setEntity(
                cursor.getLong(cursor.getColumnIndex("C26")),
                cursor.getString(cursor.getColumnIndex("C27")));

        ((SelectBox) view.findViewById(R.id.project)).setEntity(
                cursor.getLong(cursor.getColumnIndex("C42")),
                cursor.getString(cursor.getColumnIndex("C45")));

        if (cursor.getColumnIndex("C99") > -1) {
            long t = cursor.getLong(cursor.getColumnIndex("C99"));
            ((DateTimeBox) view.findViewById(R.id.return_date)).setTimeAndRefresh(t);
        }

        if (cursor.getColumnIndex("M20") > -1) {
            int notify = cursor.getInt(cursor.getColumnIndex("M20"));
            ((CheckBox) view.findViewById(R.id.notify_on_return)).setChecked(notify == 1);
        }

        String docSum = cursor.getString(cursor.getColumnIndex("L10"));

        ((CalculatorBox) view.findViewById(R.id.amount)).setText(docSum);

        setupSmartBoxVisibility(view);

        DateTimeBox date = (DateTimeBox) view.findViewById(R.id.doc_date);
        // The document date is not set here, so the summaries use whatever date the box already
        // holds.
        updateAccountSummary(currency, account, date);

        if (party.hasValidEntity()) {
            updateCurrencySummary(party, date);
        }

        // Split rows are appended without clearing the adapter, so a second call would add
        // duplicates.
        ArrayList<SplitDealItem> splitItems = loadSplitRows(time);
        for (SplitDealItem t2 : splitItems) {
            splitAdapter.addItem(new SplitDealItem(t2), t2);
        }

        int splitActive = splitActive();

        if (splitActive > 0) {
            getArguments().putInt("SE", splitActive);
            getArguments().putBoolean("SA", true);

            ViewFlipper view_flipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
            view_flipper.setDisplayedChild(1);
            updateTitle();

            TextView amountText = (TextView) view.findViewById(R.id.split_total_amount);
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(formatSplitTotals());
            ((TextView) view.findViewById(R.id.split_date)).setText(date.getText());
        }
    }

    /**
     * Refreshes the balance texts after a pick. For id 2131296266L the chosen name is also applied
     * to the currency box. That id and 2131296546L both recompute the account balance. For
     * 2131297021L the form is prefilled from the last T9 record for the chosen party, the party
     * balances are refreshed, and the account balance is recomputed only if a record was used.
     */
    @Override
    public void onEntityChosen(SelectBox box, long id, Long entityId, String entityUuid, String entityName) {
        if (2131296266L == id) {
            applySelectBoxValue(entityName, (SelectBox) getView().findViewById(R.id.currency));
        }

        if (2131296266L == id || 2131296546L == id) {
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);

            updateAccountSummary(currency, account, date);
        }

        if (2131297021L == id) {
            SelectBox party = (SelectBox) getView().findViewById(R.id.party);
            DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);
            boolean selected = prefillFromLastRecord(party, getView(), "T9");
            updateCurrencySummary(party, date);
            if (selected) {
                SelectBox account = (SelectBox) getView().findViewById(R.id.account);
                SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
                updateAccountSummary(currency, account, date);
            }
        }
    }

    /**
     * Shows the party's balances per currency at the form time, for example "120.00 USD, -5.00
     * EUR" with currency keys trimmed. Results are cached under keys like "p7p1000" for party 7 at
     * time 1000. When getBalanceMap returns null nothing is cached and null is passed as the extra
     * text; an empty map caches "".
     */
    public void updateCurrencySummary(SelectBox party, DateTimeBox date) {
        // Nothing is shown or cached without a chosen party and a date value.
        if (!party.hasValidEntity() || !date.hasValue()) {
            return;
        }

        String key = "p" + party.getEntityId() + "p" + date.getTime();

        String summary = extraTextCache.get(key);

        if (summary == null) {
            ArrayMap<String, BigDecimal> endBalRows = getBalanceMap(date.getTime(), party.getEntityId());

            if (endBalRows != null) {
                summary = "";
                for (int i = 0; i < endBalRows.size(); i++) {
                    if (!"".equals(summary)) {
                        summary += ", ";
                    }
                    summary += MoneyFormat.formatMoneyAmount(endBalRows.valueAt(i)) + " " + endBalRows.keyAt(i).trim();
                }

                extraTextCache.put(key, summary);
            }
        }

        party.setExtraTextAndRedraw(summary);
    }

    /**
     * Shows the account balance for a currency at the form time, cached under keys like
     * "a3a5a1000" for currency 3, account 5 and time 1000. Unlike updateCurrencySummary, it has no
     * guard, so unset ids become "null" in the key.
     */
    public void updateAccountSummary(SelectBox currency, SelectBox account, DateTimeBox date) {
        String key = "a" + currency.getEntityId() + "a" + account.getEntityId() + "a" + date.getTime();

        String summary = extraTextCache.get(key);

        if (summary == null) {
            summary = MoneyFormat.formatMoneyAmount(getBalance(date.getTime(), currency.getEntityId(), account.getEntityId()));

            extraTextCache.put(key, summary);
        }
        account.setExtraTextAndRedraw(summary);
    }

    public void setPresetAccount(Long accountId, String accountName) {
        // Ignores null, zero or negative ids, so an earlier preset survives a call with an invalid
        // id.
        if (accountId == null || accountId <= 0) {
            return;
        }
        this.presetAccountId = accountId;
        this.presetAccountName = accountName;
    }

    /**
     * Builds spinner options from the debt directions, each with its code as the key and its label
     * resource as the text.
     */
    public ArrayList<SpinnerBox.EntityItem> buildDirectionOptions() {
        ArrayList<SpinnerBox.EntityItem> list = new ArrayList<>();
        for (TransactionDirection d : TransactionDirection.getDebtDirections()) {
            list.add(new SpinnerBox.EntityItem(d.getCode(), getString(d.getLabelRes())));
        }
        return list;
    }

    public TransactionKind getDocumentType() {
        return TransactionKind.DEAL;
    }

    /**
     * Collapses the open rows, then appends a row copied from the form with a blank amount and
     * focuses it.
     */
    public void addBlankRow() {
        splitAdapter.collapseAll();
        SplitDealItem t = createRowFromForm();
        t.amountText = "";

        splitAdapter.addItem(new SplitDealItem(t), t);

        splitAdapter.focusItem(splitAdapter.getItemCount() - 1, false);
    }

    /**
     * Does nothing when no view has focus; otherwise it hides the keyboard for that view's window
     * and clears its focus.
     */
    public void hideKeyboardAndClearFocus() {
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getMainActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
    }

    @Override
    protected void onFieldsInitialized(View view) {
        if (getArguments().getLong("B56", 0L) > 0L) {
            if ("T14".equals(getArguments().getString("B49"))) {
                bindCursorToViews(view, buildDocumentQuery(getArguments().getLong("B56", 0L), "T14"));
            }
            return;
        }

        Map<String, ?> prefs = getMainActivity().getAllAppPrefs();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox party = (SelectBox) getView().findViewById(R.id.party);
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox category = (SelectBox) getView().findViewById(R.id.category);

        Bundle arguments = getArguments();
        String presetAmount;
        boolean amountPreset;
        // A preset amount in B20 fixes the direction: I_RETURN when B25 is true, MONEY_RETURN
        // otherwise. Without B20 the spinner is populated later with no preselection.
        if (arguments != null && (presetAmount = arguments.getString("B20", null)) != null) {
            ((CalculatorBox) view.findViewById(R.id.amount)).setText(presetAmount);
            if (arguments.getBoolean("B25")) {
                ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                        buildDirectionOptions(), TransactionDirection.I_RETURN.getCode());
            } else {
                ((SpinnerBox) view.findViewById(R.id.direction)).populate(
                        buildDirectionOptions(), TransactionDirection.MONEY_RETURN.getCode());
            }
            amountPreset = true;
        } else {
            amountPreset = false;
        }

        // Argument ids are used only when positive; otherwise the last-used values from
        // preferences are used, for party only while S57 is on (default true).
        if (arguments != null && arguments.getLong("B23") > 0L) {
            currency.setEntity(Long.valueOf(arguments.getLong("B23")), arguments.getString("B24"));
        } else {
            currency.setEntity((Long) prefs.get("K8"), (String) prefs.get("K9"));
        }

        if (arguments != null && arguments.getLong("B21") > 0L) {
            party.setEntity(Long.valueOf(arguments.getLong("B21")), arguments.getString("B22"));
        } else if (defaultPrefs.getBoolean("S57", true)) {
            party.setEntity((Long) prefs.get("K16"), (String) prefs.get("K17"));
        }

        if (!amountPreset) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(buildDirectionOptions(), null);
        }

        if (presetAccountId != null && presetAccountId.longValue() != 0L) {
            account.setEntity(presetAccountId, presetAccountName);
        } else {
            account.setEntity((Long) prefs.get("K19"), (String) prefs.get("K18"));
        }

        // K23/K24 are removed by onRecordChanged when no category was chosen, so a new form has an
        // empty category after such a save.
        category.setEntity((Long) prefs.get("K23"), (String) prefs.get("K24"));

        SelectBox project = (SelectBox) view.findViewById(R.id.project);
        if (defaultPrefs.getBoolean("S58", true)) {
            project.setEntity((Long) prefs.get("K21"), (String) prefs.get("K20"));
        }

        DateTimeBox date = (DateTimeBox) view.findViewById(R.id.doc_date);
        date.setTimeAndRefresh(new Date().getTime());
        ((TextView) view.findViewById(R.id.split_date)).setText(date.getText());

        DateTimeBox returnDate = (DateTimeBox) view.findViewById(R.id.return_date);
        // The return date starts one day ahead, computed with addDays(1) and atHour(0).
        returnDate.setTimeAndRefresh(AppUtils.atHour(AppUtils.addDays(new Date(), 1), 0).getTime());

        SelectBox person = (SelectBox) view.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        person.setEntity((Long) prefs.get("K39"), (String) prefs.get("K40"));

        setupSmartBoxVisibility(view);

        // This initial account balance and the party summary below use the return date's time, not
        // the document date.
        account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(
                getBalance(returnDate.getTime(), currency.getEntityId(), account.getEntityId())));

        if (isLearnHintShown() && (!isVisibleFlag() || isVisibleFlag() && getUserVisibleHint())) {
            focusAmountDelayed(view);
        }

        if (BaseActivity.getDefaultPrefs().getBoolean("B20", false)) {
            view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }

        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }

        if (party.hasValidEntity()) {
            prefillFromLastRecord(party, view, "T9");
            updateCurrencySummary(party, returnDate);
        }
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);
        if (view.equals(fabView)) {
            save(true, false);

        } else if (view.getId() == R.id.save) {
            save(true, false);

        } else if (view.getId() == R.id.save_and_copy) {
            save(true, true);

        } else if (view.getId() == R.id.delete) {
            requestDelete();

        } else if (view.getId() == R.id.preliminary_save) {
            save(false, false);
        }
    }

    @Override
    protected void onRecordSaved(SQLiteDatabase db, long documentId, boolean newRecord) {
        if (this.getActivity() == null) {
            Cursor cursor = queryRecord(db, documentId);
            cursor.moveToFirst();

            long docTime = cursor.getLong(cursor.getColumnIndex("C96"));
            long managerId = cursor.getLong(cursor.getColumnIndex("L71"));

            if (cursor.getInt(cursor.getColumnIndex("L77")) == 1) {

                // The cursor is closed before loadSplitRows opens its own query. In the other
                // branch it is closed only after its columns have been read.
                cursor.close();

                ArrayList<SplitDealItem> splitItems = loadSplitRows(documentId);
                for (SplitDealItem t2 : splitItems) {
                    if (t2.amountText != null && !"".equals(t2.amountText)) {
                        BigDecimal docSum = MoneyFormat.parseAmountOrZero(t2.amountText);

                        saveDealLedger(db, documentId, docSum, t2.direction, t2.partyId,
                                t2.currencyId, t2.accountId, docTime, t2.categoryId, t2.projectId, managerId);
                    }
                }
            } else {
                saveDealLedger(db, documentId,
                        MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10"))),
                        cursor.getString(cursor.getColumnIndex("C74")),
                        cursor.getLong(cursor.getColumnIndex("C83")),
                        cursor.getLong(cursor.getColumnIndex("C46")),
                        cursor.getLong(cursor.getColumnIndex("C75")),
                        cursor.getLong(cursor.getColumnIndex("C96")),
                        cursor.getLong(cursor.getColumnIndex("C26")),
                        cursor.getLong(cursor.getColumnIndex("C42")),
                        cursor.getLong(cursor.getColumnIndex("L71")));
                cursor.close();
            }
        } else {
            Long date = ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();
            Long managerId = ((SelectBox) getView().findViewById(R.id.person)).getEntityId();

            // In this branch every adapter item with a non-empty amount is posted, not only the
            // odd-index items used when saving rows.
            if (splitActive() == 1) {
                for (SplitDealItem t : splitAdapter.getItems()) {
                    if (t.amountText != null && !"".equals(t.amountText)) {
                        BigDecimal docSum = MoneyFormat.parseAmountOrZero(t.amountText);

                        saveDealLedger(db, documentId, docSum, t.direction, t.partyId,
                                t.currencyId, t.accountId, date, t.categoryId, t.projectId, managerId);
                    }
                }
            } else {
                saveDealLedger(db, documentId,
                        MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue()),
                        ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey(),
                        ((SelectBox) getView().findViewById(R.id.party)).getEntityId(),
                        ((SelectBox) getView().findViewById(R.id.currency)).getEntityId(),
                        ((SelectBox) getView().findViewById(R.id.account)).getEntityId(),
                        date,
                        ((SelectBox) getView().findViewById(R.id.category)).getEntityId(),
                        ((SelectBox) getView().findViewById(R.id.project)).getEntityId(),
                        managerId);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (getMainActivity().isMenuSuppressed()) {
            return;
        }
        menu.clear();
        menuInflater.inflate(getMenuResId(), menu);

        MenuItem menuItem = menu.findItem(R.id.recalculate_first_row);
        if (menuItem != null) {
            boolean recalc = BaseActivity.getDefaultPrefs().getBoolean("I64", true);
            setRecalcFirstRowTitle(menuItem, recalc);
        }

        MenuItem editMenuItem = menu.findItem(R.id.recalculate_on_edit);
        if (editMenuItem != null) {
            boolean recalc = BaseActivity.getDefaultPrefs().getBoolean("I74", false);
            setRecalcOnEditTitle(editMenuItem, recalc);
        }
    }

    /**
     * The title offers the opposite of the current state: the "not recalculate" text while the
     * flag is on.
     */
    public void setRecalcOnEditTitle(MenuItem menuItem, boolean recalc) {
        if (recalc) {
            menuItem.setTitle(getString(R.string.not_recalculate_split_on_edit));
        } else {
            menuItem.setTitle(getString(R.string.recalculate_split_on_edit));
        }
    }

    public void setRecalcFirstRowTitle(MenuItem menuItem, boolean recalc) {
        if (recalc) {
            menuItem.setTitle(getString(R.string.not_recalculate_split_first_row));
        } else {
            menuItem.setTitle(getString(R.string.recalculate_split_first_row));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        performHaptic((View) null);

        if (menuItem.getItemId() == R.id.recalculate_first_row) {
            boolean recalc = BaseActivity.getDefaultPrefs().getBoolean("I64", true);
            setRecalcFirstRowTitle(menuItem, !recalc);
            BaseActivity.getDefaultPrefs().edit().putBoolean("I64", !recalc).apply();
            return true;
        }

        if (menuItem.getItemId() == R.id.recalculate_on_edit) {
            boolean recalc = BaseActivity.getDefaultPrefs().getBoolean("I74", false);
            setRecalcOnEditTitle(menuItem, !recalc);
            BaseActivity.getDefaultPrefs().edit().putBoolean("I74", !recalc).apply();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onViewResumed(View view) {
        setupSmartBoxVisibility(view);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_deal, viewGroup, false);

        setTableName("T9");
        setTabsHidden();

        fabView = createFab(view, this, true);

        ((SelectBox) view.findViewById(R.id.party)).setCallbackListener(this);
        ((SelectBox) view.findViewById(R.id.account)).setCallbackListener(this);
        ((SelectBox) view.findViewById(R.id.currency)).setCallbackListener(this);
        ((DateTimeBox) view.findViewById(R.id.doc_date)).setCallbackListener(this);

        // анимация
        ViewFlipper view_flipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        view_flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_to_left));
        view_flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_to_left_bg));

        transactionsView = (RecyclerView) view.findViewById(R.id.transactions);
        splitAdapter = new SplitDealAdapter(this);
        splitAdapter.setDisplayMode(1);
        transactionsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        transactionsView.setAdapter(splitAdapter);
        transactionsView.setItemAnimator(null);
        if (transactionsView.getItemAnimator() != null && transactionsView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) transactionsView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        setupSmartGrid(view, "B63", smartBoxIds);

        // Reloads activity preferences if they are not loaded yet, since the field defaults read
        // them.
        if (!getMainActivity().isPreferencesLoaded()) {
            getMainActivity().reloadPreferences();
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rebuilds the tab bar when the fragment is shown again, unless the activity is finishing.
        if (!hidden && getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        extraTextCache.clear();
        if (!isVisibleFlag()) {
            refresh();
        }

        long oldDefaultAccountId = BaseActivity.getDefaultPrefs().getLong("G23", -3);

        if (getMainActivity().isActive() &&
                oldDefaultAccountId != -3 &&
                oldDefaultAccountId != getMainActivity().getCurrentAccountId()) {
            getMainActivity().reloadPreferences();
        }
    }
}
