/*
 * Edits a money transfer between two accounts as one document, with an optional tax amount charged
 * to the source account. The form is filled from a stored record, from a debt record passed in the
 * arguments, or from saved preferences for a new document. On save, onBeforeSave copies the widget
 * values into the row. onRecordSaved then rebuilds the ledger through saveTransactions.
 * onCursorLoaded undoes the old rows and balance changes before that happens. Selection callbacks
 * and the tab strip keep the balance hints and the optional field groups in step with the form.
 */
package com.beldetec.money.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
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

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Fragment that registers itself as the click, date and selection listener of its own widgets in
 * onCreateView, so every callback below arrives here.
 */
public class TransferFragment extends DocumentFormFragment implements
        View.OnClickListener,
        DateTimeBox.DateTimeCallback,
        SelectBox.EntityChosenListener{

    /**
     * Looked up from the host activity on each refresh, because the tab strip belongs to the
     * activity, not to this fragment's view.
     */
    private TabLayout tabLayout;
    /**
     * Set only through setPresetAccount with a positive id. When present, onFieldsInitialized uses
     * it as the source account in place of the stored preference.
     */
    private Long presetAccountId;
    private String presetAccountName;

    /**
     * Container ids handed to setupSmartGrid in onCreateView. Several of the same containers are
     * later shown or hidden one by one.
     */
    private Integer[] smartBoxIds = new Integer[]{
            R.id.date_smart_box,
            R.id.person_smart_box,
            R.id.from_account_smart_box,
            R.id.amount_smart_box,
            R.id.to_account_smart_box,
            R.id.tax_smart_box,
            R.id.tax_amount_smart_box,
            R.id.comment_smart_box,
            R.id.project_smart_box,
            R.id.category_smart_box
        };

    /**
     * Maps a tab index to the optional field group it toggles. The order 0 project, 1 category, 2
     * tax, 3 comment must match the order in which refresh adds the tabs. It returns without
     * effect until the fragment's view exists.
     */
    private void showTab(int position) {
        if (getView()==null){
            return;
        }
        if (position == 3) {
            toggleCommentSmartBox();
        } else if (position==2) {
            toggleTaxSmartBox();
        } else if (position == 1) {
            toggleCategorySmartBox();
        } else if (position == 0) {
            toggleProjectSmartBox();
        }
    }

    /**
     * Writes the ledger items for a saved transfer and moves both account balances. The items are
     * a TRANSFER_TO item on the target account, an EXPENSE item for the tax when one is present,
     * and a TRANSFER_FROM item on the source account. The caller supplies the values, either from
     * the stored row or from the form.
     */
    private void saveTransactions(SQLiteDatabase db,
                                  long docId,
                                  BigDecimal amount,
                                  Long currencyId,
                                  Long fromAcc,
                                  Long toAcc,
                                  Long docTimeMillis,
                                  BigDecimal taxAmount,
                                  Long taxCurrencyId,
                                  Long taxId, Long personId, Long projectId, Long categoryId) {


        // Picks the first available context in this order: the attached activity, then
        // mainActivity, then context. This lets the method also run when onRecordSaved is called
        // with no activity attached.
        SharedPreferences preferences = (getActivity() == null ? mainActivity == null ? context : mainActivity : getActivity()).getSharedPreferences("K1", Context.MODE_PRIVATE);

        // The id stored under K6 is the target currency for every conversion below. The exchange
        // rate passed in is fixed at one.
        Long baseCurrencyId = (Long) preferences.getAll().get("K6");
        BigDecimal exchangeRate = BigDecimal.ONE;
        // The converted value is stored with both transfer items. The same base amount is used for
        // the incoming and the outgoing side.
        BigDecimal baseAmount = convertAmount(docTimeMillis, amount, currencyId, baseCurrencyId, null, exchangeRate);

        // In this item and the tax item, the category slot of insertDocumentItem holds categoryId
        // for the transfer and taxId for the tax.
        insertDocumentItem(db, getDocumentType().getCode(), Long.valueOf(docId), amount, currencyId, toAcc, docTimeMillis, categoryId, null, TransactionDirection.TRANSFER_TO.getCode(), projectId, baseAmount, personId, null);

        // A tax item is written only for a strictly positive tax amount. Zero or negative amounts
        // produce no EXPENSE row.
        if (BigDecimal.ZERO.compareTo(taxAmount) < 0) {
            BigDecimal taxBaseAmount = convertAmount(docTimeMillis, taxAmount, taxCurrencyId, baseCurrencyId, null, exchangeRate);
            insertDocumentItem(db, getDocumentType().getCode(), Long.valueOf(docId), taxAmount, taxCurrencyId, fromAcc, docTimeMillis, taxId, null, TransactionDirection.EXPENSE.getCode(), projectId, taxBaseAmount, personId, null);
        }

        // The outgoing item mirrors the incoming one: same amount, currency and base amount, but
        // on the source account.
        insertDocumentItem(db, getDocumentType().getCode(), Long.valueOf(docId), amount, currencyId, fromAcc, docTimeMillis, categoryId, null, TransactionDirection.TRANSFER_FROM.getCode(), projectId, baseAmount, personId, null);


        // Target account gains the amount in the document currency at the document time.
        adjustBalanceLedger(db, amount, currencyId, toAcc, docTimeMillis);
        // Source account loses amount plus tax in the document currency. For example, amount 100
        // and tax 2 give -102 here and +100 on the target. onCursorLoaded applies exactly the
        // opposite two adjustments.
        adjustBalanceLedger(db, amount.add(taxAmount).negate(), currencyId, fromAcc, docTimeMillis);

        // Runs last with the same database and document time, after the items and balances are
        // written.
        processTemplateRecurrence(db, docTimeMillis);
    }

    /**
     * Binds the comment widget to table T18 and hides its container when the text is empty. It
     * never makes the container visible; the B20 preference and the comment tab do that.
     */
    private void setupCommentBox(View root) {
        CommentBox commentBox = (CommentBox)root.findViewById(R.id.comment);
        LinearLayout box = (LinearLayout)root.findViewById(R.id.comment_smart_box);
        commentBox.setTableName("T18");

        if (commentBox.isTextEmpty()) {
            box.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the activity's tab strip as four toggle buttons for the optional field groups. It
     * does nothing when no activity is attached or the main activity is finishing.
     */
    @Override
    public void refresh() {
        if (getActivity() == null || getMainActivity().isFinishingOrDestroyed()) {
            return;
        }
        tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        // An INVISIBLE strip stays invisible, while any other state is forced to VISIBLE.
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        // Clears tabs left from other screens. The four tabs are added unselected, so adding them
        // does not toggle any group.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_category).setText(R.string.category_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_tax).setText(R.string.oper_template_type_tax), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false);
        // A transparent indicator makes the strip look like buttons rather than a selection.
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
        // Selecting and reselecting both toggle the group, so tapping the same tab twice shows and
        // then hides it again.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                showTab(tab.getPosition());
            }
        });
    }

    /**
     * Checks the amount, currency, target account and source account. It uses &= rather than && so
     * every check runs even after one fails.
     */
    @Override
    protected boolean isSaveAllowed() {
        boolean result = true;
        SelectBox sb;
        CalculatorBox cb = (CalculatorBox) getView().findViewById(R.id.amount);
        result &= cb.isValid();
        sb = (SelectBox) getView().findViewById(R.id.currency);
        result &= sb.validateRequired();
        sb = (SelectBox) getView().findViewById(R.id.account_to);
        result &= sb.validateRequired();
        sb = (SelectBox) getView().findViewById(R.id.account);
        result &= sb.validateRequired();
        return result;
    }

    /**
     * Code used as the document type for every item written and deleted by this fragment.
     */
    public TransactionKind getDocumentType() {
        return TransactionKind.TRANSFER;
    }

    /**
     * Loads the stored transfer through the shared joined query on the current table, T18 once
     * onCreateView has run.
     */
    @Override
    protected Cursor loadCursor(long id) {
        return buildJoinedQuery(id, getTableName());
    }

    /**
     * Recomputes the balance hints of both account boxes from the form's current date, currency
     * and account. It does not use the method's two arguments.
     */
    @Override
    public void refreshExtraTexts(long accountId, long currencyId) {
        SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
        DateTimeBox datetimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);

        BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));

        accountBox = (SelectBox) getView().findViewById(R.id.account_to);
        sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
    }

    /**
     * After a save, remembers the chosen accounts so the next new transfer starts with them. It
     * then reopens the debt record that started this transfer, if there is one.
     */
    @Override
    protected void onRecordChanged(long docId, boolean justSaved) {
        // Only accounts with a valid entity are stored. The source goes to K27/K28 and the target
        // to K25/K26, the keys that onFieldsInitialized reads back.
        if (justSaved) {
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            SelectBox toAccountBox = (SelectBox) getView().findViewById(R.id.account_to);
            SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
            if (accountBox.hasValidEntity()) {
                editor.putLong("K27", accountBox.getEntityId());
                editor.putString("K28", accountBox.getEntityName());
            }
            if (toAccountBox.hasValidEntity()) {
                editor.putLong("K25", toAccountBox.getEntityId());
                editor.putString("K26", toAccountBox.getEntityName());
            }
            editor.apply();
        }
        // A positive B56 argument carries the id of the record to reopen, and B49 carries its
        // table.
        long debtId = getArguments().getLong("B56", 0L);
        if (debtId > 0L) {
            String table = getArguments().getString("B49");
            BaseFragment.launchEditor(getMainActivity(), debtId, table);
            BaseFragment.updateStatus(debtId, table, false);

            // Both arguments are removed so the editor is launched only once, not on every later
            // save.
            getArguments().remove("B49");
            getArguments().remove("B56");
        }
    }

    /**
     * Copies the form into the row being saved. The amount fields are stored as the calculator's
     * digit strings.
     */
    @Override
    protected void onBeforeSave(ContentValues values, boolean isNew) {
        SelectBox sb;
        values.put("C46", ((SelectBox)getView().findViewById(R.id.currency)).getEntityId());
        values.put("C75", ((SelectBox)getView().findViewById(R.id.account)).getEntityId());
        values.put("L71", ((SelectBox)getView().findViewById(R.id.person)).getEntityId());
        values.put("C80", ((SelectBox)getView().findViewById(R.id.account_to)).getEntityId());
        values.put("L10", ((CalculatorBox)getView().findViewById(R.id.amount)).getDigitalValue());
        values.put("C42", ((SelectBox)getView().findViewById(R.id.project)).getEntityId());
        values.put("C26", ((SelectBox)getView().findViewById(R.id.category)).getEntityId());
        String taxAmount = ((CalculatorBox)getView().findViewById(R.id.tax_amount)).getDigitalValue();
        BigDecimal tmpTaxAmount = MoneyFormat.parseAmountOrZero(taxAmount);
        // A positive tax stores the chosen tax and tax currency. Zero stores "0" and zero ids, so
        // a tax entered earlier and then cleared does not leave stale references. A negative value
        // matches neither branch, so only L49 is written.
        if (BigDecimal.ZERO.compareTo(tmpTaxAmount) < 0) {
            values.put("L52", ((SelectBox)getView().findViewById(R.id.tax)).getEntityId());
            sb = (SelectBox)getView().findViewById(R.id.tax_currency);
            values.put("L50", sb.getEntityId());
        } else if (BigDecimal.ZERO.compareTo(tmpTaxAmount) == 0) {
            taxAmount = "0";
            values.put("L52", Long.valueOf(0L));
            values.put("L50", Long.valueOf(0L));
        }
        // Stores either the original digit string or the normalised "0" from the zero case.
        values.put("L49", taxAmount);
    }

    /**
     * Called with the stored row before a re-save. It deletes the document's existing items and
     * reverses the balance changes that saveTransactions made for the old values, so the new save
     * starts from a clean ledger.
     */
    @Override
    protected void onCursorLoaded(SQLiteDatabase db, Cursor c, long docId) {
        deleteDocumentRows(db, getDocumentType().getCode(), Long.valueOf(docId));
        Long currencyId = Long.valueOf(c.getLong(c.getColumnIndex("C46")));
        Long fromAccountId = Long.valueOf(c.getLong(c.getColumnIndex("C75")));
        Long toAccountId = Long.valueOf(c.getLong(c.getColumnIndex("C80")));
        Long docTimeMillis = Long.valueOf(c.getLong(c.getColumnIndex("C96")));
        BigDecimal amount = MoneyFormat.parseAmountOrZero(c.getString(c.getColumnIndex("L10")));
        BigDecimal taxAmount = MoneyFormat.parseAmountOrZero(c.getString(c.getColumnIndex("L49")));
        // Reverses the target credit and the source debit. For amount 100 and tax 2 this gives
        // -100 on the target and +102 on the source.
        adjustBalanceLedger(db, amount.negate(), currencyId, toAccountId, docTimeMillis);
        adjustBalanceLedger(db, amount.add(taxAmount), currencyId, fromAccountId, docTimeMillis);
    }

    /**
     * Prepares the form from a T17 record with the given id. The date is set to now, not taken
     * from the record.
     */
    @Override
    public void onViewReady(View root, long id) {
        Cursor c = buildJoinedQuery(id, "T17");
        c.moveToFirst();
        DateTimeBox datetimeBox = (DateTimeBox) root.findViewById(R.id.doc_date);
        // The date is set before onBindFields, because that method computes the balance hints from
        // the date box, so they reflect the current time.
        Date currentDate = new Date();
        datetimeBox.setTimeAndRefresh(currentDate.getTime());

        // Copies the record's reference columns into the arguments under B27 to B30 so they are
        // available after this method returns.
        String prevTableName= c.getString(c.getColumnIndex("L29"));
        Bundle b = getArguments();
        b.putString("B27", prevTableName);
        b.putLong("B28", c.getLong(c.getColumnIndex("L28")));
        b.putLong("B30", c.getLong(c.getColumnIndex("L16")));
        b.putString("B29", c.getString(c.getColumnIndex("L17")));

        // Binds with id 0. The cursor is closed right after, so nothing may keep it.
        onBindFields(root, c, 0L);
        c.close();
        setupCommentBox(root);
        // Preferences B20 and I24 force the comment and project groups visible, overriding the
        // hiding done by setupCommentBox and by an empty project in onBindFields.
        if (BaseActivity.getDefaultPrefs().getBoolean("B20", false)) {
            root.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }

        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            root.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }

        // Equivalent to isLearnHintShown() && (!isVisibleFlag() || getUserVisibleHint()). It
        // focuses the amount only when the fragment is not tracked by the visibility flag or is
        // actually visible to the user.
        if (isLearnHintShown() && (!isVisibleFlag() || (isVisibleFlag() && getUserVisibleHint()))) {
            focusAmountDelayed(root);
        }
    }

    /**
     * Fills the form from a document cursor, used for the T14 debt path in onFieldsInitialized.
     * The L50, L49 and C80 columns are looked up with a guard because getColumnIndex returns -1
     * when a column is absent. The tax box always takes the K14/K15 default here.
     */
    protected void bindCursorFields(View v, Cursor c) {
        c.moveToFirst();
        Map<String, ?> appPrefs = getMainActivity().getAllAppPrefs();

        // Unlike onBindFields, the record's own tax id is not read here.
        SelectBox sb = (SelectBox)v.findViewById(R.id.tax);
        sb.restoreEntity((Long)appPrefs.get("K14"), (String)appPrefs.get("K15"));

        long projectId = c.getLong(c.getColumnIndex("C42"));
        if (projectId > 0L) {
            sb = (SelectBox)v.findViewById(R.id.project);
            sb.restoreEntity(Long.valueOf(projectId), c.getString(c.getColumnIndex("C45")));
        }
        else{
            v.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }

        long categoryId = c.getLong(c.getColumnIndex("C26"));
        if (categoryId > 0L) {
            sb = (SelectBox)v.findViewById(R.id.category);
            sb.restoreEntity(Long.valueOf(categoryId), c.getString(c.getColumnIndex("C27")));
        }
        else{
            v.findViewById(R.id.category_smart_box).setVisibility(View.GONE);
        }

        // When L50 is present, a missing tax currency (id 0 or less) falls back to K6/K7.
        int colNo = c.getColumnIndex("L50");
        if (colNo >= 0) {
            long taxCurrencyId = c.getLong(colNo);
            if (taxCurrencyId > 0L) {
                sb = (SelectBox)v.findViewById(R.id.tax_currency);
                sb.restoreEntity(Long.valueOf(taxCurrencyId), c.getString(c.getColumnIndex("L51")));
            } else {
                sb = (SelectBox)v.findViewById(R.id.tax_currency);
                sb.restoreEntity((Long)appPrefs.get("K6"), (String)appPrefs.get("K7"));
            }
        }

        // A null or blank tax shows "0". A positive tax reveals both tax containers. Zero or
        // negative values are shown but leave visibility as it was.
        int taxAmountIdx = c.getColumnIndex("L49");
        if (taxAmountIdx >= 0) {
            String taxAmount = c.getString(taxAmountIdx);
            if (taxAmount == null || "".equals(taxAmount.trim())) {
                taxAmount = "0";
            } else if (BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(taxAmount)) < 0) {
                v.findViewById(R.id.tax_smart_box).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tax_amount_smart_box).setVisibility(View.VISIBLE);
            }
            ((CalculatorBox)v.findViewById(R.id.tax_amount)).setText(taxAmount);
        }

        SelectBox currencyBox = (SelectBox)v.findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox)v.findViewById(R.id.account);
        SelectBox toAccountBox = (SelectBox)v.findViewById(R.id.account_to);
        SelectBox personBox = (SelectBox)v.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            v.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        personBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("L71"))), c.getString(c.getColumnIndex("M7")));
        currencyBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C46"))), c.getString(c.getColumnIndex("C47")));
        accountBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C75"))), c.getString(c.getColumnIndex("C76")));

        DateTimeBox datetimeBox = (DateTimeBox)v.findViewById(R.id.doc_date);
        datetimeBox.setTimeAndRefresh(c.getLong(c.getColumnIndex("C96")));
        // The target account and its balance hint are set only when the cursor has C80. Otherwise
        // the box keeps whatever it held.
        int targetAccountIdx = c.getColumnIndex("C80");
        if (targetAccountIdx >= 0) {
            toAccountBox.restoreEntity(Long.valueOf(c.getLong(targetAccountIdx)), c.getString(c.getColumnIndex("C82")));
            BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), toAccountBox.getEntityId());
            toAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
        }

        String amount = c.getString(c.getColumnIndex("L10"));
        ((CalculatorBox)v.findViewById(R.id.amount)).setText(amount);

        setupCommentBox(v);

        // The source balance is computed last, after the date box was set from C96, so it reflects
        // the document's own date.
        BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
    }

    /**
     * Fills every field from a transfer-shaped cursor where all columns are expected to exist. A
     * tax id or tax currency of 0 falls back to the stored defaults (K14/K15 and K6/K7).
     */
    @Override
    protected void onBindFields(View v, Cursor c, long id) {
        // Records the document type in the arguments under B26 when an arguments bundle exists.
        int docType = c.getInt(c.getColumnIndex("C24"));
        Bundle b = getArguments();
        if (b != null) {
            b.putInt("B26", docType);
        }
        Map<String, ?> appPrefs = getMainActivity().getAllAppPrefs();

        // Only a positive id counts as a stored tax; 0 from a null column takes the default.
        long taxId = c.getLong(c.getColumnIndex("L52"));
        if (taxId > 0L) {
            SelectBox sb = (SelectBox)v.findViewById(R.id.tax);
            sb.restoreEntity(Long.valueOf(taxId), c.getString(c.getColumnIndex("L53")));
        } else {
            SelectBox sb = (SelectBox)v.findViewById(R.id.tax);
            sb.restoreEntity((Long)appPrefs.get("K14"), (String)appPrefs.get("K15"));
        }

        long projectId = c.getLong(c.getColumnIndex("C42"));
        if (projectId > 0L) {
            SelectBox sb = (SelectBox)v.findViewById(R.id.project);
            sb.restoreEntity(Long.valueOf(projectId), c.getString(c.getColumnIndex("C45")));
        }
        else{
            v.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }

        long categoryId = c.getLong(c.getColumnIndex("C26"));
        if (categoryId > 0L) {
            SelectBox sb = (SelectBox)v.findViewById(R.id.category);
            sb.restoreEntity(Long.valueOf(categoryId), c.getString(c.getColumnIndex("C27")));
        }
        else{
            v.findViewById(R.id.category_smart_box).setVisibility(View.GONE);
        }

        // Same fallback rule as the tax id: an id of 0 or less restores the K6/K7 currency.
        long taxCurrencyId = c.getLong(c.getColumnIndex("L50"));
        if (taxCurrencyId > 0L) {
            SelectBox sb = (SelectBox)v.findViewById(R.id.tax_currency);
            sb.restoreEntity(Long.valueOf(taxCurrencyId), c.getString(c.getColumnIndex("L51")));
        } else {
            SelectBox sb = (SelectBox)v.findViewById(R.id.tax_currency);
            sb.restoreEntity((Long)appPrefs.get("K6"), (String)appPrefs.get("K7"));
        }

        // Blank becomes "0". Only a positive amount opens the tax containers, so a zero tax keeps
        // them as the layout or grid left them.
        String taxAmount = c.getString(c.getColumnIndex("L49"));
        if (taxAmount == null || "".equals(taxAmount.trim())) {
            taxAmount = "0";
        } else if (BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(taxAmount)) < 0) {
            v.findViewById(R.id.tax_smart_box).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tax_amount_smart_box).setVisibility(View.VISIBLE);
        }
        ((CalculatorBox)v.findViewById(R.id.tax_amount)).setText(taxAmount);

        SelectBox currencyBox = (SelectBox)v.findViewById(R.id.currency);
        SelectBox accountBox = (SelectBox)v.findViewById(R.id.account);
        SelectBox toAccountBox = (SelectBox)v.findViewById(R.id.account_to);
        SelectBox personBox = (SelectBox)v.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            v.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        personBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("L71"))), c.getString(c.getColumnIndex("M7")));
        currencyBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C46"))), c.getString(c.getColumnIndex("C47")));
        accountBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C75"))), c.getString(c.getColumnIndex("C76")));
        toAccountBox.restoreEntity(Long.valueOf(c.getLong(c.getColumnIndex("C80"))), c.getString(c.getColumnIndex("C82")));

        String amount = c.getString(c.getColumnIndex("L10"));
        ((CalculatorBox)v.findViewById(R.id.amount)).setText(amount);

        setupCommentBox(v);

        // The date box is not set here, so the balances use whatever time it already holds.
        // onViewReady sets that time to now beforehand.
        DateTimeBox datetimeBox = (DateTimeBox)v.findViewById(R.id.doc_date);
        BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));

        sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), toAccountBox.getEntityId());
        toAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
    }

    /**
     * Refreshes only the balance hints that the changed box affects. entityKey is the id of the
     * box that changed.
     */
    @Override
    public void onEntityChosen(SelectBox box, long entityKey, Long entityId, String entityName, String extra) {
        SelectBox currencyBox = (SelectBox)getView().findViewById(R.id.currency);
        SelectBox toAccountBox = (SelectBox)getView().findViewById(R.id.account_to);
        SelectBox accountBox = (SelectBox)getView().findViewById(R.id.account);

        DateTimeBox datetimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
        // The target balance is recomputed on a currency change only when applySelectBoxValue
        // returns true. When it returns false, only the source hint below is refreshed.
        if (R.id.currency == entityKey &&
                applySelectBoxValue(extra, currencyBox)) {
            BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), toAccountBox.getEntityId());
            toAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
        }

        // The source balance depends on the currency and the source account, and also on
        // preconfig_account.
        if (R.id.currency == entityKey || R.id.account == entityKey || R.id.preconfig_account == entityKey) {
            BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
            accountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
        }

        // preconfig_account refreshes both hints, since it appears in this condition and the one
        // above.
        if (R.id.account_to == entityKey || R.id.preconfig_account == entityKey) {
            BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), toAccountBox.getEntityId());
            toAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));
        }
    }

    /**
     * Ignores null or non-positive ids, so an earlier valid preset is kept rather than cleared.
     */
    public void setPresetAccount(Long accountId, String accountName) {
        if (accountId != null && accountId > 0L) {
            this.presetAccountId = accountId;
            this.presetAccountName = accountName;
        }
    }

    /**
     * Rebuilds the ledger for the saved document through saveTransactions. Without an attached
     * activity there is no view to read, so the values come from the stored row. Otherwise they
     * come straight from the form widgets.
     */
    @Override
    protected void onRecordSaved(SQLiteDatabase db, long docId, boolean newRecord) {
        // The cursor is moved to its first row and closed only after saveTransactions returns.
        if (getActivity() == null) {
            Cursor c = queryRecord(db, docId);
            c.moveToFirst();
            BigDecimal amount = MoneyFormat.parseAmountOrZero(c.getString(c.getColumnIndex("L10")));
            Long currencyId = Long.valueOf(c.getLong(c.getColumnIndex("C46")));
            Long fromAccountId = Long.valueOf(c.getLong(c.getColumnIndex("C75")));
            Long toAccountId = Long.valueOf(c.getLong(c.getColumnIndex("C80")));
            Long docTimeMillis = Long.valueOf(c.getLong(c.getColumnIndex("C96")));
            BigDecimal taxAmount = MoneyFormat.parseAmountOrZero(c.getString(c.getColumnIndex("L49")));
            Long taxCurrencyId = Long.valueOf(c.getLong(c.getColumnIndex("L50")));
            Long taxId = Long.valueOf(c.getLong(c.getColumnIndex("L52")));
            Long personId = Long.valueOf(c.getLong(c.getColumnIndex("L71")));
            Long projectId = Long.valueOf(c.getLong(c.getColumnIndex("C42")));
            Long categoryId = Long.valueOf(c.getLong(c.getColumnIndex("C26")));
            saveTransactions(db, docId, amount, currencyId, fromAccountId, toAccountId, docTimeMillis,
                    taxAmount, taxCurrencyId, taxId, personId, projectId, categoryId);

            c.close();
        } else {
            BigDecimal amount = MoneyFormat.parseAmountOrZero(((CalculatorBox)getView().findViewById(R.id.amount)).getDigitalValue());
            BigDecimal taxAmount = MoneyFormat.parseAmountOrZero(((CalculatorBox)getView().findViewById(R.id.tax_amount)).getDigitalValue());
            Long currencyId = ((SelectBox)getView().findViewById(R.id.currency)).getEntityId();
            Long toAccountId = ((SelectBox)getView().findViewById(R.id.account_to)).getEntityId();
            Long fromAccountId = ((SelectBox)getView().findViewById(R.id.account)).getEntityId();
            Long docTimeMillis = ((DateTimeBox)getView().findViewById(R.id.doc_date)).getTime();
            Long taxCurrencyId = ((SelectBox)getView().findViewById(R.id.tax_currency)).getEntityId();
            Long taxId = ((SelectBox)getView().findViewById(R.id.tax)).getEntityId();
            Long personId = ((SelectBox)getView().findViewById(R.id.person)).getEntityId();
            Long projectId = ((SelectBox)getView().findViewById(R.id.project)).getEntityId();
            Long categoryId = ((SelectBox)getView().findViewById(R.id.category)).getEntityId();
            saveTransactions(db, docId, amount, currencyId, fromAccountId, toAccountId, docTimeMillis,
                    taxAmount, taxCurrencyId, taxId, personId, projectId, categoryId);
        }
    }

    /**
     * Sets up the form for a new transfer. If a debt record id is passed in B56, that path
     * replaces all default filling below.
     */
    @Override
    protected void onFieldsInitialized(View v) {
        // The method returns here for any positive B56. Fields are bound from the record only when
        // B49 is "T14", so other tables leave the form untouched.
        if (getArguments().getLong("B56", 0L) > 0L) {
            String debtType = getArguments().getString("B49");
            // bindCursorFields moves the cursor to its first row itself. The cursor is not closed
            // on this path.
            if ("T14".equals(debtType)) {
                Cursor c = buildDocumentQuery(getArguments().getLong("B56", 0L), debtType);
                bindCursorFields(v, c);
            }
            return;
        }
        SelectBox accountBox;
        Map<String, ?> appPrefs = getMainActivity().getAllAppPrefs();

        SelectBox currencyBox = (SelectBox)v.findViewById(R.id.currency);
        SelectBox fromAccountBox = (SelectBox)v.findViewById(R.id.account);
        SelectBox toAccountBox = (SelectBox)v.findViewById(R.id.account_to);
        SelectBox personBox = (SelectBox)v.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            v.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }

        personBox.restoreEntity((Long)appPrefs.get("K39"), (String)appPrefs.get("K40"));
        v.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        v.findViewById(R.id.category_smart_box).setVisibility(View.GONE);
        accountBox = (SelectBox)v.findViewById(R.id.tax);
        SelectBox taxCurrencyBox = (SelectBox)v.findViewById(R.id.tax_currency);
        taxCurrencyBox.restoreEntity((Long)appPrefs.get("K6"), (String)appPrefs.get("K7"));
        accountBox.restoreEntity((Long)appPrefs.get("K14"), (String)appPrefs.get("K15"));
        currencyBox.restoreEntity((Long)appPrefs.get("K8"), (String)appPrefs.get("K9"));
        // A preset account wins. Without one, the K27/K28 source account from the last save is
        // used only when a C78 value exists, and K19/K18 is used otherwise.
        if (this.presetAccountId == null || this.presetAccountId == 0L) {
            if (appPrefs.get("C78") == null) {
                fromAccountBox.restoreEntity((Long)appPrefs.get("K19"), (String)appPrefs.get("K18"));
            } else {
                fromAccountBox.restoreEntity((Long)appPrefs.get("K27"), (String)appPrefs.get("K28"));
            }
        } else {
            fromAccountBox.restoreEntity(this.presetAccountId, this.presetAccountName);
        }
        // The target account always comes from K25/K26, which onRecordChanged writes after each
        // save.
        toAccountBox.restoreEntity((Long)appPrefs.get("K25"), (String)appPrefs.get("K26"));

        // The currency and both accounts are restored before this point, and the date is set to
        // now first, because both balance hints below read all three.
        DateTimeBox datetimeBox = (DateTimeBox)v.findViewById(R.id.doc_date);
        Date currentDate = new Date();
        datetimeBox.setTimeAndRefresh(currentDate.getTime());
        setupCommentBox(v);

        // Each hint is the balance of that account in the chosen currency at the current time.
        BigDecimal sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), fromAccountBox.getEntityId());
        fromAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));

        sum = getBalance(datetimeBox.getTime(), currencyBox.getEntityId(), toAccountBox.getEntityId());
        toAccountBox.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(sum));

        if (isLearnHintShown() && (!isVisibleFlag() || (isVisibleFlag() && getUserVisibleHint()))) {
            focusAmountDelayed(v);
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("B20", false)) {
            v.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }

        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            v.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs setupCommentBox again on resume so an emptied comment hides its container.
     */
    @Override
    protected void onViewResumed(View root) {
        setupCommentBox(root);
    }

    /**
     * Passes every click to onViewTouched first, then dispatches. The floating button and the save
     * button trigger the same save(true, false). Copy and preliminary save differ only in their
     * two flags.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.equals(fabView)) {
            save(true, false);
        } else if (v.getId() == R.id.save) {
            save(true, false);
        } else if (v.getId() == R.id.save_and_copy) {
            save(true, true);
        } else if (v.getId() == R.id.delete) {
            requestDelete();
        } else if (v.getId() == R.id.preliminary_save) {
            save(false, false);
        }
    }

    /**
     * Inflates the transfer layout and binds this fragment to table T18 before any load or save
     * uses getTableName.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transfer, container, false);
        // Must match the table name that setupCommentBox gives the comment widget.
        setTableName("T18");
        setTabsHidden();
        fabView = createFab(root, this, true);
        ((SelectBox)root.findViewById(R.id.account)).setCallbackListener(this);
        ((SelectBox)root.findViewById(R.id.account_to)).setCallbackListener(this);
        ((SelectBox)root.findViewById(R.id.currency)).setCallbackListener(this);
        ((DateTimeBox)root.findViewById(R.id.doc_date)).setCallbackListener(this);
        // The grid state is stored under B58 and covers the containers listed in smartBoxIds.
        setupSmartGrid(root, "B58", this.smartBoxIds);
        return root;
    }

    /**
     * Rebuilds the shared tab strip each time the fragment becomes visible, since other screens
     * replace its tabs.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    /**
     * Refreshes on resume only when the visibility flag is off. Otherwise refresh happens through
     * onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isVisibleFlag()) {
            refresh();
        }
    }

    /**
     * Title shown for this screen, taken from the new-transfer string resource.
     */
    @Override
    public String getAppName() {
        return getString(R.string.new_transfer_document);
    }

    /**
     * Returns a string resource id, which acts as this fragment's position key.
     */
    @Override
    public int getPosition() {
        return R.string.transfer_tab;
    }
}
