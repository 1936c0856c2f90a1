/*
 * Runs a money transaction entry form that works either as a single-line form or as a split view,
 * where a RecyclerView adapter holds several lines. The form is filled from stored preference
 * defaults, from a stored record or from a linked record. The split mode comes from the adapter's
 * item count and decides whether saving reads the form boxes or the adapter's odd-indexed items.
 * When saving, isSaveAllowed validates, onBeforeSave writes the header, onAfterSave rewrites the
 * T36 lines and onRecordSaved posts the ledger entries through saveSplitTransaction.
 * onCursorLoaded posts a stored record's amounts back with the opposite sign through
 * saveSplitLine. A toolbar tab bar rebuilt by refresh sends taps to selectTab, and extraTextCache
 * keeps balance texts until onResume clears it.
 */
package com.beldetec.money.document.list;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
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
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.migration.VoiceHelpDialog;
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

public class TransactionFragment extends DocumentFormFragment implements View.OnClickListener, DateTimeBox.DateTimeCallback, SelectBox.EntityChosenListener {

    /**
     * Tab bar owned by the activity, looked up lazily in refresh and showSplitTabs; removeSplitTab
     * expects it to be already set.
     */
    private TabLayout tabLayout;
    /**
     * Split-line list, bound to transactionAdapter in onCreateView with a vertical
     * LinearLayoutManager.
     */
    public RecyclerView transactionList;
    /**
     * While true, focusing the amount box on form load is postponed: pendingRefresh is set instead
     * and resumePendingRefresh does the focus later.
     */
    public boolean suppressRefresh;
    /**
     * Holds the split lines; its item count drives getSplitMode, so every save and title path
     * depends on what has been added here.
     */
    private TransactionAdapter transactionAdapter;
    /**
     * Set only when a focus request was skipped because suppressRefresh was true; cleared by
     * resumePendingRefresh.
     */
    private boolean pendingRefresh = false;
    /**
     * Memoizes balance texts keyed "a<currency>a<account>a<time>" for accounts and
     * "p<party>p<time>" for parties; onResume clears it so balances changed elsewhere are
     * recomputed.
     */
    private ArrayMap<String, String> extraTextCache = new ArrayMap<>();
    /**
     * Account forced by setPresetAccount; when positive, onFieldsInitialized uses it instead of
     * the stored K19/K18 default.
     */
    private Long presetAccountId;
    private String presetAccountName;

    /**
     * Container ids of the movable form rows, handed to setupSmartGrid together with the "B60"
     * key.
     */
    public Integer[] smartBoxIds = new Integer[]{R.id.date_smart_box, R.id.person_smart_box, R.id.direction_smart_box, R.id.project_smart_box, R.id.account_smart_box, R.id.party_smart_box, R.id.category_smart_box, R.id.amount_smart_box, R.id.comment_smart_box};

    /**
     * Handles a tab tap by its index, which follows the order refresh adds tabs: 0 project, 1
     * split, 2 party, 3 comment, 4 add line. In the form view (flipper child 0) indexes 0, 2 and 3
     * toggle the matching smart box; in the split view they toggle that field on every row whose
     * viewType is 1001.
     */
    private void selectTab(int pos) {
        if (getView() != null) {
            ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
            // Index 4 only exists while showSplitTabs has added the add-line tab.
            if (pos == 4) {
                addEmptySplitRow();
            } else if (pos == 3) {
                if (viewFlipper.getDisplayedChild() == 0) {
                    toggleCommentSmartBox();
                } else {
                    // adapterPos counts every displayed row, not only 1001 rows, so
                    // notifyItemChanged receives the true adapter index of each changed row.
                    int adapterPos = 0;
                    for (TransactionRow item : transactionAdapter.getDisplayedRows()) {
                        if (item.viewType == 1001) {
                            // A row counts as having a comment when the flag is set or the text is
                            // non-empty; switching it off clears both, so the text does not
                            // survive once the field is hidden.
                            if ((item.hasComment || item.comment != null && !"".equals(item.comment))) {
                                item.hasComment = false;
                                item.comment = "";
                            } else {
                                item.hasComment = true;
                            }
                            transactionAdapter.notifyItemChanged(adapterPos);
                        }
                        adapterPos++;
                    }
                }
            } else if (pos == 2) {
                if (viewFlipper.getDisplayedChild() == 0) {
                    togglePartySmartBox();
                } else {
                    int adapterPos = 0;
                    for (TransactionRow item : transactionAdapter.getDisplayedRows()) {
                        if (item.viewType == 1001) {
                            // A party counts as present only with a positive id; null or 0 is
                            // treated as none, so the tap turns the field on instead of clearing
                            // it.
                            if ((item.hasParty || item.partyId != null && item.partyId > 0L)) {
                                item.hasParty = false;
                                item.partyName = null;
                                item.partyId = null;
                            } else {
                                item.hasParty = true;
                            }
                            transactionAdapter.notifyItemChanged(adapterPos);
                        }
                        adapterPos++;
                    }
                }
            } else if (pos == 1) {
                // When the split panel is open, the split tab only closes it and leaves the "SA"
                // flag and the flipper untouched.
                if (getMainActivity().isSplitVisible()) {
                    getMainActivity().hideSplitPanel();
                } else {
                    // "SA" is read by getAppName, getPosition, refresh and addInitialSplitRows, so
                    // it is flipped first and the title is updated right after.
                    getArguments().putBoolean("SA", !getArguments().getBoolean("SA", false));
                    updateTitle();
                    // Does nothing unless "SA" is now true and the adapter is empty, so flipping
                    // back and forth does not add rows twice.
                    addInitialSplitRows();
                    // Keyboard and focus are dropped before the flipper animates, so an open input
                    // does not stay over the other page.
                    hideKeyboard();
                    hideKeyboardAndClearFocus();
                    viewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
                    viewFlipper.showNext();
                    // After showNext, child 1 means the split view was just entered: the add tab
                    // appears and the form amount is stored under "SS" so refreshAmountDisplay can
                    // show it after a slash as the original total.
                    if (viewFlipper.getDisplayedChild() == 1) {
                        showSplitTabs();
                        getArguments().putString("SS", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
                    } else {
                        // Back in the form view, the add tab at index 4 is removed again.
                        removeSplitTab();
                    }
                }
            } else if (pos == 0) {
                if (viewFlipper.getDisplayedChild() == 0) {
                    toggleProjectSmartBox();
                } else {
                    int adapterPos = 0;
                    for (TransactionRow item : transactionAdapter.getDisplayedRows()) {
                        if (item.viewType == 1001) {
                            if ((item.hasProject || item.projectId != null && item.projectId > 0L)) {
                                item.hasProject = false;
                                item.projectName = null;
                                item.projectId = null;
                            } else {
                                item.hasProject = true;
                            }
                            transactionAdapter.notifyItemChanged(adapterPos);
                        }
                        adapterPos++;
                    }
                }
            }
        }
    }

    /**
     * Posts one line to the ledger. The amount is converted into the report currency K6 and, when
     * set, a second report currency K54. The code then inserts the document item, inserts a
     * secondary item for the party when needed, adjusts the account balance (and the party
     * balance) with a signed amount, and runs processTemplateRecurrence for the date.
     */
    private void saveSplitTransaction(SQLiteDatabase db, long recordId, BigDecimal absAmount, String direction, Long partyId, Long currencyId, Long accountId, Long categoryId, Long date, Long projectId, Long cashFlowPersonId) {
        // Prefers the attached activity, then mainActivity, then context, because onRecordSaved
        // calls this also when no activity is attached.
        Map<String, ?> allAppPrefs = (getActivity() == null ? (mainActivity == null ? context : mainActivity) : getActivity()).getSharedPreferences("K1", Context.MODE_PRIVATE).getAll();
        Long reportCurrencyId = (Long) allAppPrefs.get("K6");
        BigDecimal reportAmount = convertAmount(date, absAmount, currencyId, reportCurrencyId, null, BigDecimal.ONE);

        BigDecimal reportAmount2 = null;
        Long reportCurrencyId2 = (Long) allAppPrefs.get("K54");
        if (reportCurrencyId2 != null) {
            // When both report currencies are the same, the first conversion is reused instead of
            // converting twice.
            if (reportCurrencyId2.equals(reportCurrencyId)) {
                reportAmount2 = reportAmount;
            } else {
                reportAmount2 = convertAmount(date, absAmount, currencyId, reportCurrencyId2, null, null);
            }
        }
        // Party entries are written when isRecurringEnabled(partyId) says so or when the direction
        // is SPEND_FOR_SOMEONE, whatever the first check returned.
        boolean needsBalance = isRecurringEnabled(partyId);
        TransactionDirection directionType2 = TransactionDirection.SPEND_FOR_SOMEONE;
        if (directionType2.getCode().equals(direction)) {
            needsBalance = true;
        }
        insertDocumentItem(db, getDocumentType().getCode(), recordId, absAmount, currencyId, accountId, date, categoryId, partyId, direction, projectId, reportAmount, cashFlowPersonId, reportAmount2);

        // A null or non-positive party id skips the secondary item even when needsBalance is true.
        if (needsBalance && partyId != null && partyId > 0L) {
            insertSecondaryItem(db, getDocumentType().getCode(), recordId, absAmount, currencyId, accountId, date, categoryId, partyId, direction, projectId, reportAmount, cashFlowPersonId, reportAmount2);
        }
        // Incoming directions keep the sign and all others are negated: an expense of 25.00 moves
        // the account by -25.00, an incoming 25.00 by +25.00.
        BigDecimal balanceAmount = absAmount;
        if (!TransactionDirection.isIncoming(direction)) {
            balanceAmount = balanceAmount.negate();
        }
        adjustBalanceLedger(db, balanceAmount, currencyId, accountId, date);
        if (needsBalance && partyId != null && partyId > 0L) {
            adjustSecondaryBalance(db, balanceAmount, currencyId, partyId, date);
        }
        processTemplateRecurrence(db, date);
    }

    /**
     * Posts one stored line to the balance ledger with the opposite sign to saveSplitTransaction:
     * incoming 25.00 becomes -25.00 and an expense of 25.00 becomes +25.00. Party balances are
     * adjusted and secondary items deleted only when the document had secondary items and the
     * party id is positive.
     */
    private void saveSplitLine(SQLiteDatabase db, BigDecimal absAmount, Long partyId, String direction, long currencyId, long accountId, long docId, Long date) {
        // Checked before anything is deleted, because deleteSecondaryItems below removes the very
        // rows this query looks for.
        boolean hadPerson = hasSecondaryItems(db, getDocumentType().getCode(), docId);
        BigDecimal balanceAmount = absAmount;
        if (TransactionDirection.isIncoming(direction)) {
            balanceAmount = balanceAmount.negate();
        }
        adjustBalanceLedger(db, balanceAmount, currencyId, accountId, date);
        if (hadPerson && partyId != null && partyId > 0L) {
            adjustSecondaryBalance(db, balanceAmount, currencyId, partyId, date);
            deleteSecondaryItems(db, getDocumentType().getCode(), docId);
        }
    }

    /**
     * Returns 1 (split) once the adapter holds at least two items, else 0; also 0 before
     * onCreateView creates the adapter.
     */
    private int getSplitMode() {
        if (transactionAdapter != null && transactionAdapter.getItems().size() >= 2) {
            return 1;
        }
        return 0;
    }

    /**
     * First step of a three-step tutorial: the tab bar, then the drag handle of the first smart
     * row, then inline creation. Each step advances only while the activity is alive; otherwise OK
     * hides the hint.
     */
    private void showTabTutorial() {
        // Targets the first child of the first tab view, which is the icon of the project tab
        // added first in refresh.
        View tab = ((TabLayout) getMainActivity().findViewById(R.id.tabs)).getChildAt(0);
        if (tab != null && tab instanceof ViewGroup) {
            View icon = ((ViewGroup) tab).getChildAt(0);
            if (icon != null) {
                ShowcaseView hint = new ShowcaseView.Builder(getActivity()).setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(icon)).setContentTitle(getString(R.string.study_toolbar)).build();
                setupOkButton(hint);
                // Replaces the default OK action; when the activity is finishing or gone the hint
                // is just hidden instead of moving to the next step.
                hint.overrideButtonClick(view -> {
                    if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                        getMainActivity().hapticFeedback(view);
                        showDragHint(hint);
                    } else {
                        hint.hide();
                    }
                });
            }
        }
    }

    /**
     * Seeds the split view. The first line copies the whole form, amount included. A second,
     * empty-amount line follows only when the form has an amount, and it takes its category from
     * the K14/K15 defaults when K14 is stored. Focus then goes to the last line added.
     */
    private void addInitialSplitRows() {
        if (getArguments().getBoolean("SA", false) && transactionAdapter.getItemCount() == 0) {
            TransactionRow launcherRow = readFormRow();
            transactionAdapter.addItem(new TransactionRow(launcherRow), launcherRow);
            if (launcherRow.amount != null && !"".equals(launcherRow.amount)) {
                TransactionRow secondRow = readFormRow();
                Map<String, ?> allAppPrefs = getMainActivity().getAllAppPrefs();
                if (allAppPrefs.get("K14") != null) {
                    secondRow.categoryId = (Long) allAppPrefs.get("K14");
                    secondRow.categoryName = (String) allAppPrefs.get("K15");
                }
                secondRow.amount = "";
                transactionAdapter.addItem(new TransactionRow(secondRow), secondRow);
            }
            // With one row lastRow is 0; with two rows it is 1, the empty line ready for input.
            int lastRow = transactionAdapter.getItemCount() - 1;
            transactionAdapter.focusItem(lastRow, false);
        }
    }

    /**
     * Takes a snapshot of the form boxes into a new row: ids and names of currency, account,
     * category, party and project, the amount digits and the direction key. The income and expense
     * theme colours are stored as hex strings in debitText and creditText.
     */
    private TransactionRow readFormRow() {
        SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
        SelectBox categoryBox = (SelectBox) getView().findViewById(R.id.category);
        SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
        SelectBox projectBox = (SelectBox) getView().findViewById(R.id.project);
        TransactionRow row = new TransactionRow();
        row.amount = ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue();
        row.currencyId = currencyBox.getEntityId();
        row.currencyName = currencyBox.getEntityName();
        row.accountId = accountBox.getEntityId();
        row.accountName = accountBox.getEntityName();
        row.categoryId = categoryBox.getEntityId();
        row.categoryName = categoryBox.getEntityName();
        row.partyId = partyBox.getEntityId();
        row.partyName = partyBox.getEntityName();
        row.projectId = projectBox.getEntityId();
        row.projectName = projectBox.getEntityName();
        row.direction = ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey();
        row.debitText = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyIncomeColor));
        row.creditText = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyExpenseColor));
        return row;
    }

    /**
     * Adds the add-line tab unselected; since refresh first adds four tabs, it lands at index 4,
     * the index selectTab and removeSplitTab rely on.
     */
    private void showSplitTabs() {
        if (tabLayout == null) {
            tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        }
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_add).setText(R.string.add), false);
    }

    private void removeSplitTab() {
        // Fixed index 4 matches the tab added by showSplitTabs after the four tabs refresh builds.
        tabLayout.removeTabAt(4);
    }

    /**
     * Second tutorial step: moves the same ShowcaseView onto the first child of the first
     * smart_grid row. When that child is missing, the hint and its button handler stay as they
     * were.
     */
    private void showDragHint(ShowcaseView hint) {
        LinearLayout targetRow = (LinearLayout) ((GridLayout) getView().findViewById(R.id.smart_grid)).getChildAt(0);
        View dragHandle = targetRow.getChildAt(0);
        if (dragHandle != null) {
            com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(dragHandle);
            hint.setShowcase(target, true);
            hint.setContentText(getString(R.string.study_form_drag));
            setupOkButton(hint);
            hint.overrideButtonClick(view -> {
                if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                    getMainActivity().hapticFeedback(view);
                    showInlineCreationHint(hint);
                } else {
                    hint.hide();
                }
            });
        }
    }

    /**
     * Last tutorial step: points at the input inside a TextInputLayout at child 1 of the first
     * smart_grid row, or else of the second row. When neither holds one, "B86" is stored and the
     * hint closed, which stops onResume from starting the tutorial again.
     */
    private void showInlineCreationHint(ShowcaseView hint) {
        GridLayout smartGrid = (GridLayout) getView().findViewById(R.id.smart_grid);
        LinearLayout targetRow = (LinearLayout) smartGrid.getChildAt(0);
        View labelView = targetRow.getChildAt(1);
        if (labelView != null) {
            View targetView;
            if (labelView instanceof TextInputLayout) {
                targetView = ((TextInputLayout) labelView).getChildAt(0);
            } else {
                targetRow = (LinearLayout) smartGrid.getChildAt(1);
                labelView = targetRow.getChildAt(1);
                if (labelView instanceof TextInputLayout) {
                    targetView = ((TextInputLayout) labelView).getChildAt(0);
                } else {
                    BaseActivity.getDefaultPrefs().edit().putBoolean("B86", true).apply();
                    hint.hide();
                    return;
                }
            }
            com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(targetView);
            hint.setShowcase(target, true);
            hint.setContentText(getString(R.string.study_entity_inline_creation));
            setupOkButton(hint);
            hint.overrideButtonClick(view -> {
                if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                    getMainActivity().hapticFeedback(view);
                    // "B86" is stored only while the activity is alive, but the hint is hidden in
                    // both cases.
                    BaseActivity.getDefaultPrefs().edit().putBoolean("B86", true).apply();
                }
                hint.hide();
            });
        }
    }

    /**
     * Reads the stored lines of a document from T36, or from T37 when the "B49" argument is "T9".
     * LEFT JOINs add the category, account, currency, party and project names under the aliases
     * C27, C76, C47, C87 and C45, so ids with no match still give a row, with a null name.
     */
    private ArrayList<TransactionRow> loadSplitRows(long docId) {
        String tableName = "T36";
        if (getArguments().getString("B49") != null && "T9".equals(getArguments().getString("B49"))) {
            tableName = "T37";
        }
        ArrayList<TransactionRow> rows = new ArrayList<>();
        // @formatter:off
        String sql = "SELECT a.*,b.C8 AS C27, c.C8 AS C76, d.C8 AS C47, e.C8 AS C87, f.C8 AS C45 FROM " + tableName + " a " +
                " LEFT JOIN T6 b ON a.C26 = b.id" +
                " LEFT JOIN T2 c ON a.C75 = c.id" +
                " LEFT JOIN T4 d ON a.C46 = d.id" +
                " LEFT JOIN T8 e ON a.C83 = e.id" +
                " LEFT JOIN T24 f ON a.C42 = f.id" +
                " WHERE a.C1 = ? ";
        // @formatter:on

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(docId)});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                TransactionRow item = new TransactionRow();
                // Any "B49" value forces every line to EXPENSE, whatever C74 holds.
                if (getArguments().getString("B49") != null) {
                    item.direction = TransactionDirection.EXPENSE.getCode();
                } else {
                    item.direction = cursor.getString(cursor.getColumnIndex("C74"));
                }
                item.comment = cursor.getString(cursor.getColumnIndex("L23"));
                item.categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
                item.categoryName = cursor.getString(cursor.getColumnIndex("C27"));
                item.accountId = cursor.getLong(cursor.getColumnIndex("C75"));
                item.accountName = cursor.getString(cursor.getColumnIndex("C76"));
                item.currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
                item.currencyName = cursor.getString(cursor.getColumnIndex("C47"));
                item.amount = cursor.getString(cursor.getColumnIndex("L10"));
                item.partyId = cursor.getLong(cursor.getColumnIndex("C83"));
                item.partyName = cursor.getString(cursor.getColumnIndex("C87"));
                item.projectId = cursor.getLong(cursor.getColumnIndex("C42"));
                item.projectName = cursor.getString(cursor.getColumnIndex("C45"));
                // The colour texts need a theme and are left unset when no activity is attached,
                // as in background saves.
                if (getActivity() != null) {
                    item.debitText = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyIncomeColor));
                    item.creditText = ColorPickerBox.toHex(AppUtils.getThemeColor(getActivity(), R.attr.handyExpenseColor));
                }
                rows.add(item);
            }
        }
        cursor.close();
        return rows;
    }

    /**
     * Hides the project, party and comment boxes when they hold nothing; it never shows a box, so
     * callers that apply the I24, I23 and B20 preferences must run after it.
     */
    private void applyBoxVisibility(View view) {
        SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
        if (!projectBox.hasValidEntity()) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }
        SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
        if (!partyBox.hasValidEntity()) {
            view.findViewById(R.id.party_smart_box).setVisibility(View.GONE);
        }
        CommentBox commentBox = (CommentBox) view.findViewById(R.id.comment);
        LinearLayout commentContainer = (LinearLayout) view.findViewById(R.id.comment_smart_box);
        // The comment box is bound to table T14 here before its emptiness is checked.
        commentBox.setTableName("T14");
        if (commentBox.isTextEmpty()) {
            commentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the shared tab bar from scratch on every call, so stale tabs or listeners left by
     * another screen are dropped. The order of the addTab calls fixes the indexes selectTab
     * expects.
     */
    @Override
    public void refresh() {
        if (getActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            if (tabLayout == null) {
                tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
            }
            // An INVISIBLE bar is left hidden; any other state, such as GONE, becomes VISIBLE.
            if (tabLayout.getVisibility() != View.INVISIBLE) {
                tabLayout.setVisibility(View.VISIBLE);
            }
            tabLayout.removeAllTabs();
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false);
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_split).setText(R.string.control_split), false);
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_party).setText(R.string.party_hint), false);
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false);
            // The add-line tab is restored only while "SA" is set, which keeps the tab set in step
            // with the split page.
            if ((getArguments().getBoolean("SA", false) && tabLayout.getTabCount() == 4)) {
                showSplitTabs();
            }
            // A transparent indicator makes the tabs look like buttons; reselection is routed to
            // selectTab too, so tapping the same tab again toggles again.
            tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    TransactionFragment.this.performHaptic(tabLayout);
                    TransactionFragment.this.selectTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    TransactionFragment.this.performHaptic(tabLayout);
                    TransactionFragment.this.selectTab(tab.getPosition());
                }
            });
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.mic_and_split_document;
    }

    @Override
    protected boolean isSaveAllowed() {
        // Split mode 0 checks the form boxes; mode 1 checks the split lines.
        boolean isValid = false;
        if (getSplitMode() == 0) {
            // Each check is run into its own variable before combining, so every box shows its own
            // error instead of only the first one failing.
            boolean validAmount = ((CalculatorBox) getView().findViewById(R.id.amount)).isValid();
            boolean validCurrency = ((SelectBox) getView().findViewById(R.id.currency)).validateRequired();
            boolean validAccount = ((SelectBox) getView().findViewById(R.id.account)).validateRequired();
            boolean validCategory = ((SelectBox) getView().findViewById(R.id.category)).validateRequired();
            boolean validParty = true;
            // A party is required only for SPEND_FOR_SOMEONE, and its box is shown so that a
            // missing-party error can be seen.
            if (TransactionDirection.SPEND_FOR_SOMEONE.getCode().equals(((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey())) {
                validParty = ((SelectBox) getView().findViewById(R.id.party)).validateRequired();
                getView().findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
            }
            if (validAmount && validAccount && validCurrency && validCategory && validParty) {
                isValid = true;
            }
            return isValid;
        } else {
            isValid = true;
            for (int pos = 1; pos < transactionAdapter.getItems().size(); pos += 2) {
                TransactionRow row = transactionAdapter.getItems().get(pos);
                if (row.amount != null && !"".equals(row.amount)) {
                    if (row.currencyId == null || row.currencyId == 0) {
                        showMessage(getString(R.string.row_currency_empty_error) + " " + (pos + 1) / 2);
                        isValid = false;
                    }
                    if (row.categoryId == null || row.categoryId == 0) {
                        showMessage(getString(R.string.row_category_empty_error) + " " + (pos + 1) / 2);
                        isValid = false;
                    }
                    if (row.accountId == null || row.accountId == 0) {
                        showMessage(getString(R.string.row_account_empty_error) + " " + (pos + 1) / 2);
                        isValid = false;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Does nothing when no view holds focus; otherwise it closes the soft keyboard for that view's
     * window and drops its focus.
     */
    public void hideKeyboardAndClearFocus() {
        InputMethodManager inputManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getMainActivity().getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            currentFocus.clearFocus();
        }
    }

    /**
     * Puts the split total into the amount box and shows the per-currency summary, with the
     * original amount from "SS" after a slash when stored, such as "30.00 USD/50.00".
     */
    public void refreshAmountDisplay() {
        if (getView() != null) {
            CalculatorBox amountBox = (CalculatorBox) getView().findViewById(R.id.amount);
            amountBox.setTextSilently(sumSplitAmount());
            TextView splitAmountView = (TextView) getView().findViewById(R.id.split_total_amount);
            String originalAmount = getArguments().getString("SS", "");
            splitAmountView.setText(buildSplitSummary() + ("".equals(originalAmount) ? "" : "/" + originalAmount));
        }
    }

    /**
     * Adds up only the lines whose currency id equals the form currency; others are skipped. With
     * form currency 2 and lines (10, 2), (5, 3) and (7.5, 2), the total is 17.5 before formatting.
     * Lines with empty amounts add nothing, and no currency selected gives zero.
     */
    public String sumSplitAmount() {
        BigDecimal total = BigDecimal.ZERO;
        Long selectedCurrencyId = ((SelectBox) getView().findViewById(R.id.currency)).getEntityId();
        for (int pos = 1; pos < transactionAdapter.getItems().size(); pos += 2) {
            TransactionRow row = transactionAdapter.getItems().get(pos);
            if (row.amount != null && !"".equals(row.amount)) {
                if (selectedCurrencyId != null && selectedCurrencyId.equals(row.currencyId)) {
                    total = total.add(MoneyFormat.parseAmountOrZero(row.amount));
                }
            }
        }
        return MoneyFormat.formatMoneyAmount(total);
    }

    @Override
    protected Cursor loadCursor(long documentId) {
        return buildDocumentQuery(documentId, getTableName());
    }

    @Override
    public void refreshExtraTexts(long amount, long personId) {
        SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
        SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
        DateTimeBox dateBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
        refreshAccountExtra(currencyBox, accountBox, dateBox);
        SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
        refreshSplitSummary(partyBox, dateBox);
        TextView dateTextView = (TextView) getView().findViewById(R.id.split_date);
        dateTextView.setText(dateBox.getText());
    }

    @Override
    protected void onRecordChanged(long recordId, boolean autoSave) {
        if (autoSave) {
            SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            SelectBox projectBox = (SelectBox) getView().findViewById(R.id.project);
            SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
            if (partyBox.hasValidEntity()) {
                editor.putLong("K16", partyBox.getEntityId());
                editor.putString("K17", partyBox.getEntityName());
            } else {
                editor.remove("K16");
                editor.remove("K17");
            }
            if (accountBox.hasValidEntity()) {
                editor.putLong("K19", accountBox.getEntityId());
                editor.putString("K18", accountBox.getEntityName());
            }
            if (projectBox.hasValidEntity()) {
                editor.putLong("K21", projectBox.getEntityId());
                editor.putString("K20", projectBox.getEntityName());
            } else {
                editor.remove("K21");
                editor.remove("K20");
            }
            editor.apply();
        }
        // A positive "B56" means a linked record is waiting: its editor is opened, its status
        // updated, and both arguments removed so this runs only once.
        long followUpId = getArguments().getLong("B56", 0L);
        if (followUpId > 0L) {
            String followUpTable = getArguments().getString("B49");
            BaseFragment.launchEditor(getMainActivity(), followUpId, followUpTable);
            BaseFragment.updateStatus(followUpId, followUpTable, false);
            getArguments().remove("B49");
            getArguments().remove("B56");
        }
    }

    @Override
    protected void onBeforeSave(ContentValues values, boolean isNew) {
        boolean isSimpleMode = true;
        int splitMode = getSplitMode();
        if (isNew && splitMode == 1 && transactionAdapter.getItems().size() > 1) {
            TransactionRow row = transactionAdapter.getItems().get(1);
            isSimpleMode = false;
            values.put("C46", row.currencyId);
            values.put("C75", row.accountId);
            values.put("C26", row.categoryId);
            values.put("C83", row.partyId);
            values.put("C74", row.direction);
            values.put("C42", row.projectId);
        }
        if (isSimpleMode) {
            values.put("C46", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
            values.put("C75", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
            values.put("C26", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
            values.put("C83", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
            values.put("C74", ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey());
            values.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        }
        // The person comes from the form in both modes.
        values.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());
        if (splitMode == 1) {
            values.put("L10", sumSplitAmount());
        } else {
            values.put("L10", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
        }
        values.put("L77", splitMode);
    }

    @Override
    protected void onAfterSave(SQLiteDatabase db, long recordId, boolean isNew) {
        if (!isNew) {
            db.execSQL("DELETE FROM T36 WHERE C1 = '" + recordId + "' ");
        }
        int splitMode = getSplitMode();
        if (splitMode == 1) {
            for (int pos = 1; pos < transactionAdapter.getItems().size(); pos += 2) {
                TransactionRow row = transactionAdapter.getItems().get(pos);
                if (row.amount != null && !"".equals(row.amount)) {
                    ContentValues values = new ContentValues();
                    values.put("C1", recordId);
                    values.put("C26", row.categoryId);
                    values.put("C46", row.currencyId);
                    values.put("C75", row.accountId);
                    values.put("C83", row.partyId);
                    values.put("C42", row.projectId);
                    values.put("L23", row.comment);
                    values.put("C74", row.direction);
                    values.put("L10", row.amount);
                    db.insert("T36", null, values);
                }
            }
        }
    }

    @Override
    protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long documentId) {
        deleteDocumentRows(db, getDocumentType().getCode(), documentId);
        // The date is read before the cursor may be closed in the split branch.
        Long date = cursor.getLong(cursor.getColumnIndex("C96"));
        long rowCount = cursor.getInt(cursor.getColumnIndex("L77"));
        if (rowCount == 1) {
            // Closed before loadSplitRows opens its own cursor; in the other branch the header
            // cursor stays open for the reads below.
            cursor.close();
            ArrayList<TransactionRow> splitRows = loadSplitRows(documentId);
            for (TransactionRow row : splitRows) {
                if (row.amount != null && !"".equals(row.amount)) {
                    saveSplitLine(db, MoneyFormat.parseAmountOrZero(row.amount), row.partyId, row.direction, row.currencyId, row.accountId, documentId, date);
                }
            }
        } else {
            BigDecimal absAmount = MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10")));
            String direction = cursor.getString(cursor.getColumnIndex("C74"));
            Long partyId = cursor.getLong(cursor.getColumnIndex("C83"));
            Long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
            Long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
            saveSplitLine(db, absAmount, partyId, direction, currencyId, accountId, documentId, date);
        }
    }

    @Override
    public void onViewReady(View view, long cursorId) {
        Cursor cursor = buildDocumentQuery(cursorId, "T17");
        cursor.moveToFirst();
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        dateTimeBox.setTimeAndRefresh(new Date().getTime());
        String tutorialState = cursor.getString(cursor.getColumnIndex("L29"));
        Bundle args = getArguments();
        args.putString("B27", tutorialState);
        args.putLong("B28", cursor.getLong(cursor.getColumnIndex("L28")));
        args.putLong("B30", cursor.getLong(cursor.getColumnIndex("L16")));
        args.putString("B29", cursor.getString(cursor.getColumnIndex("L17")));
        onBindFields(view, cursor, 0L);
        cursor.close();
        applyBoxVisibility(view);
        SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
        if (defaultPrefs.getBoolean("B20", false)) {
            LinearLayout commentContainer = (LinearLayout) view.findViewById(R.id.comment_smart_box);
            commentContainer.setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getBoolean("I24", false)) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getBoolean("I23", false)) {
            view.findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
        }
        // Focus goes to the amount only when isLearnHintShown is true and the fragment is either
        // not flagged visible or is the page the user sees. When suppressRefresh is true, the
        // focus waits for resumePendingRefresh.
        if (this.isLearnHintShown() && (!this.isVisibleFlag() || this.isVisibleFlag() && this.getUserVisibleHint())) {
            if (!suppressRefresh) {
                this.focusAmountDelayed(view);
            } else {
                pendingRefresh = true;
            }
        }
    }

    protected void bindCursorToForm(View view, Cursor cursor) {
        // Binds a record the same way as onBindFields but takes the date from C96. It does not
        // store "SS" and loads no split lines; onFieldsInitialized uses it for a linked "T9"
        // record.
        cursor.moveToFirst();
        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        SelectBox personBox = (SelectBox) view.findViewById(R.id.person);
        SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
        if (defaultPrefs.getBoolean("B42", false)) {
            LinearLayout personContainer = (LinearLayout) view.findViewById(R.id.person_smart_box);
            personContainer.setVisibility(View.VISIBLE);
        }
        Long personId = cursor.getLong(cursor.getColumnIndex("L71"));
        String personName = cursor.getString(cursor.getColumnIndex("M7"));
        personBox.restoreEntity(personId, personName);
        Long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
        String currencyName = cursor.getString(cursor.getColumnIndex("C47"));
        currencyBox.restoreEntity(currencyId, currencyName);
        // With any "B49" value, the direction list is built without a current code and EXPENSE is
        // preselected.
        if (getArguments().getString("B49") != null) {
            ArrayList<SpinnerBox.EntityItem> options = buildDirectionOptions((String) null);
            SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
            directionBox.populate(options, TransactionDirection.EXPENSE.getCode());
        } else {
            String directionCode = cursor.getString(cursor.getColumnIndex("C74"));
            ArrayList<SpinnerBox.EntityItem> options = buildDirectionOptions(directionCode);
            SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
            directionBox.populate(options, directionCode);
        }
        Long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
        String accountName = cursor.getString(cursor.getColumnIndex("C76"));
        accountBox.restoreEntity(accountId, accountName);
        SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
        Long partyId = cursor.getLong(cursor.getColumnIndex("C83"));
        String partyName = cursor.getString(cursor.getColumnIndex("C87"));
        partyBox.restoreEntity(partyId, partyName);
        SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        Long categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
        String categoryName = cursor.getString(cursor.getColumnIndex("C27"));
        categoryBox.restoreEntity(categoryId, categoryName);
        SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
        Long projectId = cursor.getLong(cursor.getColumnIndex("C42"));
        String projectName = cursor.getString(cursor.getColumnIndex("C45"));
        projectBox.restoreEntity(projectId, projectName);
        String amount = cursor.getString(cursor.getColumnIndex("L10"));
        CalculatorBox amountBox = (CalculatorBox) view.findViewById(R.id.amount);
        amountBox.setText(amount);
        applyBoxVisibility(view);
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        dateTimeBox.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("C96")));
        refreshAccountExtra(currencyBox, accountBox, dateTimeBox);
        // Party balances are looked up only when a party is set; the account balance is always
        // refreshed.
        if (partyBox.hasValidEntity()) {
            refreshSplitSummary(partyBox, dateTimeBox);
        }
    }

    @Override
    protected void onBindFields(View view, Cursor cursor, long oid) {
        int kind = cursor.getInt(cursor.getColumnIndex("C24"));
        Bundle args = this.getArguments();
        if (args != null) {
            args.putInt("B26", kind);
        }
        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        SelectBox personBox = (SelectBox) view.findViewById(R.id.person);
        SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
        if (defaultPrefs.getBoolean("B42", false)) {
            LinearLayout personContainer = (LinearLayout) view.findViewById(R.id.person_smart_box);
            personContainer.setVisibility(View.VISIBLE);
        }
        Long personId = cursor.getLong(cursor.getColumnIndex("L71"));
        String personName = cursor.getString(cursor.getColumnIndex("M7"));
        personBox.restoreEntity(personId, personName);
        Long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
        String currencyName = cursor.getString(cursor.getColumnIndex("C47"));
        currencyBox.restoreEntity(currencyId, currencyName);
        if (getArguments().getString("B49") != null) {
            ArrayList<SpinnerBox.EntityItem> options = buildDirectionOptions((String) null);
            SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
            directionBox.populate(options, TransactionDirection.EXPENSE.getCode());
        } else {
            String directionCode = cursor.getString(cursor.getColumnIndex("C74"));
            ArrayList<SpinnerBox.EntityItem> options = buildDirectionOptions(directionCode);
            SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
            directionBox.populate(options, directionCode);
        }
        Long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
        String accountName = cursor.getString(cursor.getColumnIndex("C76"));
        accountBox.restoreEntity(accountId, accountName);
        SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
        Long partyId = cursor.getLong(cursor.getColumnIndex("C83"));
        String partyName = cursor.getString(cursor.getColumnIndex("C87"));
        partyBox.restoreEntity(partyId, partyName);
        SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        Long categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
        String categoryName = cursor.getString(cursor.getColumnIndex("C27"));
        categoryBox.restoreEntity(categoryId, categoryName);
        SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
        Long projectId = cursor.getLong(cursor.getColumnIndex("C42"));
        String projectName = cursor.getString(cursor.getColumnIndex("C45"));
        projectBox.restoreEntity(projectId, projectName);
        String amount = cursor.getString(cursor.getColumnIndex("L10"));
        CalculatorBox amountBox = (CalculatorBox) view.findViewById(R.id.amount);
        amountBox.setText(amount);
        getArguments().putString("SS", amount);
        applyBoxVisibility(view);
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        refreshAccountExtra(currencyBox, accountBox, dateTimeBox);
        if (partyBox.hasValidEntity()) {
            refreshSplitSummary(partyBox, dateTimeBox);
        }
        ArrayList<TransactionRow> listData = loadSplitRows(oid);
        for (TransactionRow row : listData) {
            transactionAdapter.addItem(new TransactionRow(row), row);
        }
        // Lines are added before this check, so a record with stored lines switches the title and
        // page to split mode.
        int mode = getSplitMode();
        if (mode > 0) {
            getArguments().putInt("SE", mode);
            getArguments().putBoolean("SA", true);
            ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
            // setDisplayedChild jumps straight to child 1, skipping the flip animations set in
            // onCreateView.
            viewFlipper.setDisplayedChild(1);
            updateTitle();
            TextView totalTextView = (TextView) view.findViewById(R.id.split_total_amount);
            totalTextView.setText(buildSplitSummary());
            TextView dateTextView = (TextView) view.findViewById(R.id.split_date);
            dateTextView.setText(dateTimeBox.getText());
        }
    }

    @Override
    public void onEntityChosen(SelectBox selectBox, long viewId, Long defaultValue, String extra, String currency) {
        if (R.id.account == viewId) {
            applySelectBoxValue(currency, (SelectBox) getView().findViewById(R.id.currency));
        }
        if (R.id.account == viewId || R.id.currency == viewId) {
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            refreshAccountExtra(currencyBox, accountBox, dateTimeBox);
        }
        if (R.id.party == viewId) {
            SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            boolean prefilled = prefillFromLastRecord(partyBox, getView(), "T14");
            refreshSplitSummary(partyBox, dateTimeBox);
            // The account balance is refreshed again only when prefillFromLastRecord reports it
            // changed the form.
            if (prefilled) {
                SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
                SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
                refreshAccountExtra(currencyBox, accountBox, dateTimeBox);
            }
        }
    }

    /**
     * Shows the party's balances at the form date as "amount currency" pairs joined by ", ".
     * Nothing happens without a valid party and a date. When getBalanceMap returns null nothing is
     * cached and a null text is passed on.
     */
    public void refreshSplitSummary(SelectBox partyBox, DateTimeBox dateTimeBox) {
        if (partyBox.hasValidEntity() && dateTimeBox.hasValue()) {
            String cacheKey = "p" + partyBox.getEntityId() + "p" + dateTimeBox.getTime();
            String extraText = extraTextCache.get(cacheKey);
            if (extraText == null) {
                ArrayMap<String, BigDecimal> amounts = getBalanceMap(dateTimeBox.getTime(), partyBox.getEntityId());
                if (amounts != null) {
                    extraText = "";
                    for (int pos = 0; pos < amounts.size(); pos++) {
                        // The separator goes before every pair except the first: {USD: 10, EUR: 5}
                        // yields the formatted 10 with " USD", then ", " and the formatted 5 with
                        // " EUR".
                        if (!"".equals(extraText)) {
                            extraText += ", ";
                        }
                        String formatted = MoneyFormat.formatMoneyAmount(amounts.valueAt(pos));
                        // Currency keys are trimmed before display.
                        extraText += formatted + " " + amounts.keyAt(pos).trim();
                    }
                    extraTextCache.put(cacheKey, extraText);
                }
            }
            partyBox.setExtraTextAndRedraw(extraText);
        }
    }

    /**
     * Shows the account balance for the chosen currency at the form date. For currency 2, account
     * 7 and time 5000 the cache key is "a2a7a5000"; a cache hit skips the database lookup.
     */
    public void refreshAccountExtra(SelectBox currencyBox, SelectBox accountBox, DateTimeBox dateTimeBox) {
        String cacheKey = "a" + currencyBox.getEntityId() + "a" + accountBox.getEntityId() + "a" + dateTimeBox.getTime();
        String extraText = extraTextCache.get(cacheKey);
        if (extraText == null) {
            BigDecimal accountAmount = getBalance(dateTimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
            extraText = MoneyFormat.formatMoneyAmount(accountAmount);
            extraTextCache.put(cacheKey, extraText);
        }
        accountBox.setExtraTextAndRedraw(extraText);
    }

    public void setPresetAccount(Long id, String name) {
        // Null or non-positive ids are ignored, leaving any earlier preset in place.
        if (id != null && id > 0L) {
            presetAccountId = id;
            presetAccountName = name;
        }
    }

    public String buildSplitSummary() {
        ArrayMap<String, BigDecimal> totalsByCurrency = new ArrayMap<>();
        for (int pos = 1; pos < transactionAdapter.getItems().size(); pos += 2) {
            TransactionRow row = transactionAdapter.getItems().get(pos);
            if (row.amount != null && !"".equals(row.amount)) {
                String currencyName = row.currencyName;
                if (totalsByCurrency.containsKey(currencyName)) {
                    BigDecimal existingTotal = totalsByCurrency.get(currencyName);
                    BigDecimal amount = MoneyFormat.parseAmountOrZero(row.amount);
                    existingTotal = amount.add(existingTotal);
                    totalsByCurrency.put(currencyName, existingTotal);
                } else {
                    totalsByCurrency.put(currencyName, MoneyFormat.parseAmountOrZero(row.amount));
                }
            }
        }
        StringBuilder totalBuilder = new StringBuilder();
        for (Map.Entry<String, BigDecimal> entry : totalsByCurrency.entrySet()) {
            if (totalBuilder.length() != 0) {
                totalBuilder.append(", ");
            }
            totalBuilder.append(MoneyFormat.formatMoneyAmount(entry.getValue()));
            totalBuilder.append(" ");
            totalBuilder.append(entry.getKey());
        }
        return totalBuilder.toString();
    }

    public TransactionKind getDocumentType() {
        // The code of this kind is passed to every ledger insert and delete in this class.
        return TransactionKind.TRANSACTION;
    }

    /**
     * Runs the focus request that was held back while suppressRefresh was true, once only.
     */
    public void resumePendingRefresh() {
        if (pendingRefresh) {
            pendingRefresh = false;
            focusAmountDelayed(getView());
        }
    }

    /**
     * Collapses the open lines and appends one line that copies the form ids but has no amount.
     * Focus then moves to that line.
     */
    public void addEmptySplitRow() {
        transactionAdapter.collapseAll();
        TransactionRow row = readFormRow();
        row.amount = "";
        transactionAdapter.addItem(new TransactionRow(row), row);
        // The last index is the line just added, so focus lands on the new empty amount.
        transactionAdapter.focusItem(transactionAdapter.getItemCount() - 1, false);
    }

    @Override
    protected void onRecordSaved(SQLiteDatabase db, long recordId, boolean newRecord) {
        if (getActivity() == null) {
            Cursor cursor = queryRecord(db, recordId);
            cursor.moveToFirst();
            long date = cursor.getLong(cursor.getColumnIndex("C96"));
            long personId = cursor.getLong(cursor.getColumnIndex("L71"));
            int rowCount = cursor.getInt(cursor.getColumnIndex("L77"));
            // Here the split test is the stored L77 value, since there is no adapter state to ask.
            if (rowCount == 1) {
                cursor.close();
                ArrayList<TransactionRow> rows = loadSplitRows(recordId);
                for (TransactionRow row : rows) {
                    if (row.amount != null && !"".equals(row.amount)) {
                        saveSplitTransaction(db, recordId, MoneyFormat.parseAmountOrZero(row.amount), row.direction, row.partyId, row.currencyId, row.accountId, row.categoryId, date, row.projectId, personId);
                    }
                }
            } else {
                // The person id is read again from L71 for the single-line case.
                saveSplitTransaction(db, recordId, MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10"))), cursor.getString(cursor.getColumnIndex("C74")), cursor.getLong(cursor.getColumnIndex("C83")), cursor.getLong(cursor.getColumnIndex("C46")), cursor.getLong(cursor.getColumnIndex("C75")), cursor.getLong(cursor.getColumnIndex("C26")), date, cursor.getLong(cursor.getColumnIndex("C42")), cursor.getLong(cursor.getColumnIndex("L71")));
                cursor.close();
            }
        } else {
            Long date = ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();
            Long personId = ((SelectBox) getView().findViewById(R.id.person)).getEntityId();
            // With a view, the split test uses the live adapter count instead of L77.
            int rowCount = getSplitMode();
            if (rowCount == 1) {
                // Every adapter item with a non-empty amount is posted, each with its own
                // direction, party, currency, account, category and project.
                for (TransactionRow row : transactionAdapter.getItems()) {
                    if (row.amount != null && !"".equals(row.amount)) {
                        saveSplitTransaction(db, recordId, MoneyFormat.parseAmountOrZero(row.amount), row.direction, row.partyId, row.currencyId, row.accountId, row.categoryId, date, row.projectId, personId);
                    }
                }
            } else {
                saveSplitTransaction(db, recordId, MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue()), ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey(), ((SelectBox) getView().findViewById(R.id.party)).getEntityId(), ((SelectBox) getView().findViewById(R.id.currency)).getEntityId(), ((SelectBox) getView().findViewById(R.id.account)).getEntityId(), ((SelectBox) getView().findViewById(R.id.category)).getEntityId(), date, ((SelectBox) getView().findViewById(R.id.project)).getEntityId(), personId);
            }
        }
    }

    public void setRecalculateFirstRowTitle(MenuItem item, boolean active) {
        // When active, the title offers the opposite action; onOptionsItemSelected flips "I63" and
        // calls this with the new state.
        if (active) {
            item.setTitle(getString(R.string.not_recalculate_split_first_row));
        } else {
            item.setTitle(getString(R.string.recalculate_split_first_row));
        }
    }

    public void setRecalculateOnEditTitle(MenuItem item, boolean active) {
        // Same pattern as the first-row title, for the "I73" setting.
        if (active) {
            item.setTitle(getString(R.string.not_recalculate_split_on_edit));
        } else {
            item.setTitle(getString(R.string.recalculate_split_on_edit));
        }
    }

    @Override
    protected void onFieldsInitialized(View view) {
        if (getArguments().getLong("B56", 0L) > 0L) {
            if ("T9".equals(getArguments().getString("B49"))) {
                long time = getArguments().getLong("B56", 0L);
                String tableName = "T9";
                Cursor cursor = buildDetailQuery(time, tableName);
                bindCursorToForm(view, cursor);
            }
        } else {
            Map<String, ?> allAppPrefs = getMainActivity().getAllAppPrefs();
            SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
            SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
            SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
            SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
            SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
            SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
            SelectBox personBox = (SelectBox) view.findViewById(R.id.person);
            if (defaultPrefs.getBoolean("B42", false)) {
                LinearLayout personContainer = (LinearLayout) view.findViewById(R.id.person_smart_box);
                personContainer.setVisibility(View.VISIBLE);
            }
            Long personId = (Long) allAppPrefs.get("K39");
            String personName = (String) allAppPrefs.get("K40");
            personBox.restoreEntity(personId, personName);
            Long currencyId = (Long) allAppPrefs.get("K8");
            String currencyName = (String) allAppPrefs.get("K9");
            currencyBox.restoreEntity(currencyId, currencyName);
            // S57 and S58 default to true, so party and project defaults apply unless turned off.
            if (defaultPrefs.getBoolean("S57", true)) {
                Long partyId = (Long) allAppPrefs.get("K16");
                String partyName = (String) allAppPrefs.get("K17");
                partyBox.restoreEntity(partyId, partyName);
            }
            if (presetAccountId == null || presetAccountId == 0L) {
                Long accountId = (Long) allAppPrefs.get("K19");
                String accountName = (String) allAppPrefs.get("K18");
                accountBox.restoreEntity(accountId, accountName);
            } else {
                accountBox.restoreEntity(presetAccountId, presetAccountName);
            }
            Long categoryId = (Long) allAppPrefs.get("K2");
            String categoryName = (String) allAppPrefs.get("K3");
            categoryBox.restoreEntity(categoryId, categoryName);
            if (defaultPrefs.getBoolean("S58", true)) {
                Long projectId = (Long) allAppPrefs.get("K21");
                String projectName = (String) allAppPrefs.get("K20");
                projectBox.restoreEntity(projectId, projectName);
            }
            ArrayList<SpinnerBox.EntityItem> options = buildDirectionOptions((String) null);
            SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
            directionBox.populate(options, null);
            DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
            dateTimeBox.setTimeAndRefresh(new Date().getTime());
            // Empty boxes are hidden before the preference-driven visibility below, which can show
            // them again.
            applyBoxVisibility(view);
            if (partyBox.hasValidEntity()) {
                // The prefill may change account or currency, so the account balance is computed
                // only after it.
                prefillFromLastRecord(partyBox, view, "T14");
                refreshSplitSummary(partyBox, dateTimeBox);
            }
            refreshAccountExtra(currencyBox, accountBox, dateTimeBox);
            if (this.isLearnHintShown() && (!this.isVisibleFlag() || this.isVisibleFlag() && this.getUserVisibleHint())) {
                if (!suppressRefresh) {
                    this.focusAmountDelayed(view);
                } else {
                    pendingRefresh = true;
                }
            }
            LinearLayout commentContainer = (LinearLayout) view.findViewById(R.id.comment_smart_box);
            if (defaultPrefs.getBoolean("B20", false)) {
                commentContainer.setVisibility(View.VISIBLE);
            }
            if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
                view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
            }
            if (BaseActivity.getDefaultPrefs().getBoolean("I23", false)) {
                view.findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
            }
            TextView dateTextView = (TextView) view.findViewById(R.id.split_date);
            dateTextView.setText(dateTimeBox.getText());
        }
    }

    @Override
    public void onSpeechText(String speechText) {
        super.onSpeechText(speechText);
        String lower = speechText.toLowerCase();
        String categoryToken = getString(R.string.voice_category);
        String accountToken = getString(R.string.voice_account);
        String currencyToken = getString(R.string.voice_currency);
        String amountToken = getString(R.string.voice_amount);
        String commentToken = getString(R.string.voice_comment);
        String saveToken = getString(R.string.voice_save);
        if (lower.startsWith(categoryToken)) {
            fillFirstSelectBox(getView(), R.id.category, lower.substring(categoryToken.length()));
            markSaveRequested();
        } else if (lower.startsWith(accountToken)) {
            fillSecondSelectBox(getView(), R.id.account, lower.substring(accountToken.length()));
            markSaveRequested();
        } else if (lower.startsWith(currencyToken)) {
            fillThirdSelectBox(getView(), R.id.currency, lower.substring(currencyToken.length()));
            markSaveRequested();
        } else if (lower.startsWith(amountToken)) {
            String spoken = lower.substring(amountToken.length());
            String dotToken = getString(R.string.voice_dot);
            String commaToken = getString(R.string.voice_comma);
            // The spoken dot and comma words become ".", spaces are dropped and commas become
            // dots, so a remainder of " 12,50" turns into "12.50". replaceAll reads the tokens as
            // regular expressions.
            String amountText = spoken.replaceAll(dotToken, ".").replaceAll(commaToken, ".").replaceAll(" ", "").replaceAll(",", ".");
            CalculatorBox amountBox = (CalculatorBox) getView().findViewById(R.id.amount);
            // Text that parses to nothing becomes zero through parseAmountOrZero before
            // formatting.
            amountBox.setTextSilently(MoneyFormat.formatMoneyAmount(MoneyFormat.parseAmountOrZero(amountText)));
            markSaveRequested();
        } else if (lower.startsWith(saveToken)) {
            markDraftRequested();
        } else if (lower.startsWith(commentToken)) {
            CommentBox commentBox = (CommentBox) getView().findViewById(R.id.comment);
            LinearLayout commentContainer = (LinearLayout) getView().findViewById(R.id.comment_smart_box);
            // The comment box is shown first so the dictated text is visible even if it was
            // hidden.
            commentContainer.setVisibility(View.VISIBLE);
            String commentText = lower.substring(commentToken.length());
            commentBox.setText(commentText);
            markSaveRequested();
        } else if (!lower.startsWith(getString(R.string.voice_cancel))) {
            if (lower.startsWith(getString(R.string.voice_help))) {
                // The dialog is shown after a short delay instead of at once.
                new Handler().postDelayed(() -> {
                    VoiceHelpDialog dialog = VoiceHelpDialog.newInstance();
                    dialog.show(getMainActivity().getActiveFragmentManager(), VoiceHelpDialog.class.getName());
                }, 333L);
            } else {
                showMessage(getString(R.string.unknown_command) + " " + speechText);
                markSaveRequested();
            }
        }
    }

    @Override
    protected void onViewResumed(View view) {
        applyBoxVisibility(view);
    }

    /**
     * Builds the direction choices. With "B85" set, only cash-flow directions are offered and
     * currentCode is ignored. Otherwise income and expense directions are offered, and a non-blank
     * currentCode outside that set is appended, so a record with another direction can still show
     * it.
     */
    public ArrayList<SpinnerBox.EntityItem> buildDirectionOptions(String currentCode) {
        ArrayList<SpinnerBox.EntityItem> options = new ArrayList<>();
        SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
        if (defaultPrefs.getBoolean("B85", false)) {
            TransactionDirection[] directions;
            directions = TransactionDirection.getCashFlowDirections();
            for (TransactionDirection direction : directions) {
                options.add(new SpinnerBox.EntityItem(direction.getCode(), getString(direction.getLabelRes())));
            }
        } else {
            TransactionDirection[] directions = TransactionDirection.getIncomeExpenseDirections();
            boolean hasCurrent = false;
            for (TransactionDirection direction : directions) {
                options.add(new SpinnerBox.EntityItem(direction.getCode(), getString(direction.getLabelRes())));
                if (currentCode != null && direction.getCode().equals(currentCode)) {
                    hasCurrent = true;
                }
            }
            if (currentCode != null && !hasCurrent && !"".equals(currentCode.trim())) {
                TransactionDirection legacyDirection = TransactionDirection.fromCode(currentCode);
                options.add(new SpinnerBox.EntityItem(legacyDirection.getCode(), getString(legacyDirection.getLabelRes())));
            }
        }
        return options;
    }

    @Override
    public void onClick(View view) {
        this.onViewTouched(view);
        // The FAB and the save button do the same; save-and-copy passes true as the second flag
        // and the preliminary save passes false as the first.
        if (view.equals(fabView)) {
            this.save(true, false);
        } else if (view.getId() == R.id.save) {
            this.save(true, false);
        } else if (view.getId() == R.id.save_and_copy) {
            this.save(true, true);
        } else if (view.getId() == R.id.delete) {
            this.requestDelete();
        } else if (view.getId() == R.id.preliminary_save) {
            this.save(false, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (getMainActivity().isLocked()) {
            return;
        }
        menu.clear();
        menuInflater.inflate(this.getMenuResId(), menu);
        MenuItem recalculateFirstRowItem = menu.findItem(R.id.recalculate_first_row);
        if (recalculateFirstRowItem != null) {
            SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
            boolean recalcFirst = defaultPrefs.getBoolean("I63", true);
            setRecalculateFirstRowTitle(recalculateFirstRowItem, recalcFirst);
        }
        MenuItem recalculateOnEditItem = menu.findItem(R.id.recalculate_on_edit);
        if (recalculateOnEditItem != null) {
            SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
            boolean recalcOnEdit = defaultPrefs.getBoolean("I73", false);
            setRecalculateOnEditTitle(recalculateOnEditItem, recalcOnEdit);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_transaction, viewGroup, false);
        this.setTableName("T14");
        this.setTabsHidden();
        fabView = createFab(view, this, true);
        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        accountBox.setCallbackListener(this);
        SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
        partyBox.setCallbackListener(this);
        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        currencyBox.setCallbackListener(this);
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        dateTimeBox.setCallbackListener(this);
        this.enableMicMode();
        ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_to_left));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_to_left_bg));
        transactionList = (RecyclerView) view.findViewById(R.id.transactions);
        transactionAdapter = new TransactionAdapter(this);
        // Display mode 1 is set before the adapter is attached to the list.
        transactionAdapter.setDisplayMode(1);
        transactionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        transactionList.setAdapter(transactionAdapter);
        transactionList.setItemAnimator(null);
        if (transactionList.getItemAnimator() != null && transactionList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) transactionList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Registers the movable form rows under the "B60" key.
        this.setupSmartGrid(view, "B60", smartBoxIds);
        // Accounts are reloaded when the activity reports its data as not ready.
        if (!getMainActivity().isDataReady()) {
            getMainActivity().reloadAccounts();
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            voiceRequested = false;
        } else {
            this.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic(null);
        if (item.getItemId() == R.id.recalculate_first_row) {
            SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
            boolean recalcFirst = defaultPrefs.getBoolean("I63", true);
            setRecalculateFirstRowTitle(item, !recalcFirst);
            defaultPrefs.edit().putBoolean("I63", !recalcFirst).apply();
            return true;
        } else if (item.getItemId() == R.id.recalculate_on_edit) {
            SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
            boolean recalcOnEdit = defaultPrefs.getBoolean("I73", false);
            setRecalculateOnEditTitle(item, !recalcOnEdit);
            defaultPrefs.edit().putBoolean("I73", !recalcOnEdit).apply();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        extraTextCache.clear();
        if (!isVisibleFlag()) {
            refresh();
        }
        if (!BaseActivity.getDefaultPrefs().getBoolean("B86", false)) {
            showTabTutorial();
        }
        long lastAccountTime = BaseActivity.getDefaultPrefs().getLong("G23", -3L);
        if (getMainActivity().isAccountSwitched() && lastAccountTime != -3L && lastAccountTime != getMainActivity().getCurrentTime()) {
            getMainActivity().reloadAccounts();
        }
    }

    @Override
    public String getAppName() {
        return (getSplitMode() == 1 ? getString(R.string.split_transaction) : (getArguments().getBoolean("SA", false) ? getString(R.string.split_transaction) : getString(R.string.transaction)));
    }

    @Override
    public int getPosition() {
        return (getSplitMode() != 1 && !getArguments().getBoolean("SA", false) ? R.string.transaction_tab : R.string.split_transaction);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && this.isVisibleFlag()) {
            voiceRequested = false;
        }
    }
}
