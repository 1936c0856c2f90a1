/*
 * Drives the form for an exchange document, which moves an amount out of one account and currency
 * and an amount into another. The document can also carry a tax charged to the source account,
 * plus person, project, category and comment fields. Fields are filled from the edited record
 * (onBindFields), from a T14 or T18 record named by arguments B56/B49 (fillFromCursor), or from
 * last-used values in app preferences. Changes to an amount, currency or account feed
 * updateAmountTo, updateRateNote and the two balance labels. On save, onBeforeSave writes the
 * widget values into the row, onRecordSaved posts items and balance changes through saveRecords,
 * and onCursorLoaded reverses a stored record's balance changes.
 */
package com.beldetec.money.document.exchange;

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
import com.beldetec.money.widget.TextBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

/**
 * Registers itself as the listener of its select, calculator and date boxes, so their selection
 * and value events come back to this class.
 */
public class ExchangeFragment extends DocumentFormFragment implements
        View.OnClickListener, CalculatorBox.CalculatorCallback,
        DateTimeBox.DateTimeCallback,
        SelectBox.EntityChosenListener {

    /**
     * Set through setPreselectedAccount; when non-null and non-zero it replaces the last-used
     * account K19/K18 as the source account of a new document.
     */
    private Long preselectedAccountId;
    private String preselectedAccountName;

    /**
     * Activity-level tab strip, rebuilt on each refresh; its listener routes taps to switchTab.
     */
    private TabLayout tabLayout;

    /**
     * Recomputes the target amount from the source amount, both currencies and the document date
     * via convertAmount, then refreshes the rate note. Nothing happens unless all four inputs are
     * set, so a blank amount leaves amount_to as it was; otherwise any typed target amount is
     * overwritten.
     */
    private void updateAmountTo() {
        DateTimeBox docDate = (DateTimeBox) getView().findViewById(R.id.doc_date);
        String amount = ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValueNoReformat();

        Long currencyId = ((SelectBox) getView().findViewById(R.id.currency)).getEntityId();
        Long currencyToId = ((SelectBox) getView().findViewById(R.id.currency_to)).getEntityId();
        if (docDate.getTime() != null && !"".equals(amount) && currencyId != null && currencyToId != null) {
            // The emptiness check above has already excluded the blank string, so the parse here
            // sees digits.
            BigDecimal sum = MoneyFormat.parseAmountOrZero(amount);
            BigDecimal amountTo = convertAmount(docDate.getTime(), sum, currencyId,
                    currencyToId, null, null);
            ((CalculatorBox) getView().findViewById(R.id.amount_to)).setText(MoneyFormat.formatDecimal(amountTo));
            // updating note
            updateRateNote(getView());
        }
    }

    /**
     * Containers handed to setupSmartGrid under key B59; an id left out of this array is not part
     * of that grid.
     */
    private Integer[] smartBoxIds = {R.id.date_smart_box, R.id.person_smart_box,
            R.id.from_account_smart_box,
                                     R.id.amount_smart_box,
            R.id.to_account_smart_box,
            R.id.amount_to_smart_box,
            R.id.rate_note_smart_box,
            R.id.tax_smart_box, R.id.tax_amount_smart_box,
            R.id.comment_smart_box, R.id.project_smart_box,
                                     R.id.category_smart_box

    };

    @Override
    public String getAppName() {
        return getString(R.string.new_exchange_document);
    }

    /**
     * Positions follow the order in which refresh adds the tabs: 0 project, 1 category, 2 tax, 3
     * comment. Any other position, or a fragment without a view, does nothing.
     */
    private void switchTab(int position) {
        if (getView() == null) return;
        if (position == 3) {
            toggleCommentSmartBox();
        } else if (position == 2) {
            toggleTaxSmartBox();
        } else if (position == 1) {
            toggleCategorySmartBox();
        }
        else if(position==0){
            toggleProjectSmartBox();
        }
    }



    @Override
    public int getPosition() {
        return R.string.exchange_tab;
    }

    /**
     * This code tags every item saveRecords posts and selects the rows onCursorLoaded deletes.
     */
    public TransactionKind getDocumentType() {
        return TransactionKind.EXCHANGE;
    }

    /**
     * Posts the ledger side of a saved document: an incoming item on the target account, an
     * outgoing item on the source account, an expense item for a positive tax, then the balance
     * changes and template recurrence. Example: amount 100, tax 2 and amountTo 90 give +90 on the
     * target account and -102 on the source account.
     */
    private void saveRecords(SQLiteDatabase db, long docId,
                             BigDecimal amountTo, Long currencyToId,
                             Long accountToId, Long docDate,
                             Long currencyId, Long accountId, BigDecimal amount,
                             BigDecimal taxAmount,
                             Long taxCurrencyId, Long taxId, Long personId, Long projectId, Long categoryId) {

        // Reads the currency id stored under K6 in the K1 preferences. The context falls back from
        // the activity to mainActivity and then to context, so this also runs when the fragment
        // has no activity, as in the first branch of onRecordSaved.
        Long key2Currency = (Long) (getActivity() == null ? mainActivity == null ? context : mainActivity :
                getActivity()).getSharedPreferences("K1", Context.MODE_PRIVATE).getAll().get("K6");

        // Each item also carries its amount converted into that K6 currency; BigDecimal.ONE is
        // passed as the last argument here, whereas updateAmountTo passes null.
        BigDecimal amountOutBaseCurrency = convertAmount(docDate, amountTo, currencyToId,
                key2Currency, null, BigDecimal.ONE);
        // Incoming item: the target amount and currency on the target account, marked EXCHANGE_TO.
        insertDocumentItem(db, getDocumentType().getCode(), docId, amountTo, currencyToId,
                accountToId, docDate, categoryId, null, TransactionDirection.EXCHANGE_TO.getCode(), projectId,
                amountOutBaseCurrency, personId, null);

        BigDecimal amountBaseCurrency = convertAmount(docDate, amount, currencyId,
                key2Currency, null, BigDecimal.ONE);

        // Outgoing item: the source amount and currency on the source account, marked
        // EXCHANGE_FROM. Both items share docId, date, category, project and person.
        insertDocumentItem(db, getDocumentType().getCode(), docId, amount, currencyId,
                accountId, docDate, categoryId, null, TransactionDirection.EXCHANGE_FROM.getCode(), projectId,
                amountBaseCurrency, personId, null);

        // Only a strictly positive tax gets an item; a zero tax adds nothing here, and the balance
        // change below adds it as zero.
        if(BigDecimal.ZERO.compareTo(taxAmount)<0) {

            BigDecimal taxAmountBaseCurrency = convertAmount(docDate, taxAmount, taxCurrencyId,
                    key2Currency, null, BigDecimal.ONE);

            // The tax entity id goes in the category slot, with the tax currency and the source
            // account, marked EXPENSE.
            insertDocumentItem(db, getDocumentType().getCode(), docId, taxAmount, taxCurrencyId,
                    accountId, docDate, taxId, null, TransactionDirection.EXPENSE.getCode(), projectId,
                    taxAmountBaseCurrency, personId, null);
        }

        // The target account grows by amountTo in currencyToId. onCursorLoaded undoes these two
        // calls with opposite signs.
        adjustBalanceLedger(db, amountTo, currencyToId,
                accountToId, docDate);
        // The source account shrinks by amount plus tax, posted in currencyId.
        adjustBalanceLedger(db, amount.add(taxAmount).negate(), currencyId,
                accountId, docDate);

        processTemplateRecurrence(db, docDate);
    }

    /**
     * Shows both directions of the implied rate, each rounded HALF_UP to 5 places:
     * amount/amountTo, then amountTo/amount. Example: 100 and 90 give "1.11111 / 0.90000". A zero
     * divisor prints 0 for that side instead of dividing. The note is cleared unless both boxes
     * are filled.
     */
    private void updateRateNote(View view) {
        TextBox rateNote = (TextBox) view.findViewById(R.id.rate_note);
        CalculatorBox amount = (CalculatorBox) view.findViewById(R.id.amount);
        CalculatorBox amountTo = (CalculatorBox) view.findViewById(R.id.amount_to);
        if (amount.isFilled() && amountTo.isFilled()) {
            String note = "";
            BigDecimal sumTo = MoneyFormat.parseAmountOrZero(amountTo.getDigitalValueNoReformat());
            BigDecimal from = MoneyFormat.parseAmountOrZero(amount.getDigitalValueNoReformat());
            if (BigDecimal.ZERO.compareTo(sumTo) != 0) {
                note = note + from.divide(sumTo,
                        5, RoundingMode.HALF_UP);
            } else {
                note = note + BigDecimal.ZERO;
            }
            note = note + " / ";
            if (BigDecimal.ZERO.compareTo(from) != 0) {
                note = note + sumTo.divide(from,
                        5, RoundingMode.HALF_UP);
            } else {
                note = note + BigDecimal.ZERO;
            }
            rateNote.setText(note);
        } else {
            rateNote.setText("");
        }
    }

    /**
     * Points the comment box at table T19 and hides its container when it holds no text. Callers
     * that force the group visible by preference B20 do so after this call, so the preference
     * wins.
     */
    private void setupCommentBox(View view) {
            CommentBox commentBox = (CommentBox) view.findViewById(R.id.comment);
            LinearLayout commentSmartBox = (LinearLayout) view.findViewById(R.id.comment_smart_box);
            commentBox.setTableName("T19");
            if(commentBox.isTextEmpty())
                commentSmartBox.setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        // Returns early when detached or when the activity is finishing, since the tab strip
        // belongs to the activity.
        if (getActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;

        tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        // A strip set INVISIBLE stays invisible; any other state, including GONE, becomes VISIBLE.
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // Tabs are cleared first so repeated refreshes do not add duplicates. Each tab is added
        // unselected, and their order fixes the positions switchTab expects.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_category).setText(R.string.category_hint), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_tax).setText(R.string.oper_template_type_tax), false);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false);

        // A transparent indicator means no tab ever looks selected.
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselection toggles as well, so a second tap on the same tab toggles its group
            // again; without this only the first tap would act.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                switchTab(tab.getPosition());
            }


        });
    }


    /**
     * All six checks are stored in locals before they are combined, so every box is validated even
     * when an earlier one fails. Amounts use isValid, while currencies and accounts must be chosen
     * (validateRequired). Tax, person, project and category are not checked.
     */
    @Override
    protected boolean isSaveAllowed() {
        boolean amountIsValid = ((CalculatorBox) getView().findViewById(R.id.amount)).isValid();
        boolean amountToIsValid = ((CalculatorBox) getView().findViewById(R.id.amount_to)).isValid();
        boolean currencyToIsValid = ((SelectBox) getView().findViewById(R.id.currency_to)).validateRequired();
        boolean currencyIsValid = ((SelectBox) getView().findViewById(R.id.currency)).validateRequired();
        boolean accountToIsValid = ((SelectBox) getView().findViewById(R.id.account_to)).validateRequired();
        boolean accountIsValid = ((SelectBox) getView().findViewById(R.id.account)).validateRequired();

        return amountIsValid && amountToIsValid && accountToIsValid && accountIsValid && currencyIsValid &&
                currencyToIsValid;
    }

    /**
     * Loads the edited record with its names joined in; getTableName is T19, as set in
     * onCreateView.
     */
    @Override
    protected Cursor loadCursor(long id) {

        return buildExchangeQuery(id, getTableName());

    }

    /**
     * Recomputes the target amount first, then the balance labels of both accounts for the
     * document date, each in its own side's currency. The id arguments are not used.
     */
    @Override
    public void refreshExtraTexts(long id, long parentId) {
        updateAmountTo();
        // updating balance
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);
        account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(), currency.getEntityId(),
                account.getEntityId())));

        account = (SelectBox) getView().findViewById(R.id.account_to);
        currency = (SelectBox) getView().findViewById(R.id.currency_to);
        account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(), currency.getEntityId(),
                account.getEntityId())));
    }

    /**
     * Only a change of the source amount reconverts. Any other component, such as a hand-edited
     * target amount, just refreshes the rate note, so a manual amount_to is kept.
     */
    @Override
    public void onValueChanged(long componentId, String fieldName, String selectedText) {
        if (componentId == R.id.amount) {
            updateAmountTo();
        } else {
            updateRateNote(getView());
        }
    }

    /**
     * When flag is true, remembers the source account, target account and target currency in app
     * preferences; onFieldsInitialized reads these keys back as defaults for the next new
     * document. A key is written only for a box holding a valid entity.
     */
    @Override
    protected void onRecordChanged(long id, boolean flag) {
        if (flag) {
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            SelectBox accountTo = (SelectBox) getView().findViewById(R.id.account_to);
            SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currency_to);
            SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
            if (account.hasValidEntity()) {
                editor.putLong("K19", account.getEntityId());
                editor.putString("K18", account.getEntityName());
            }
            if (accountTo.hasValidEntity()) {
                editor.putLong("K25", accountTo.getEntityId());
                editor.putString("K26", accountTo.getEntityName());
            }
            if (currencyTo.hasValidEntity()) {
                editor.putLong("K10", currencyTo.getEntityId());
                editor.putString("K11", currencyTo.getEntityName());
            }
            editor.apply();
        }

        // A positive B56 names a record of table B49 that this document was made from. Its editor
        // is launched and its status updated, then both arguments are removed so this runs only
        // once.
        long unlockedId = getArguments().getLong("B56", 0);
        if (unlockedId > 0) {
            String table = getArguments().getString("B49");
            BaseFragment.launchEditor(getMainActivity(), unlockedId, table);
            BaseFragment.updateStatus(unlockedId, table, false);
            getArguments().remove("B49");
            getArguments().remove("B56");
        }
    }

    /**
     * Copies widget ids and amounts into the row. The tax fields depend on the tax amount: a
     * positive amount stores the tax and tax-currency ids, and zero stores amount "0" with ids 0.
     * A negative amount matches neither branch, so L52 and L50 are not put and the typed value is
     * stored.
     */
    @Override
    protected void onBeforeSave(ContentValues cv, boolean isNewEntry) {
        cv.put("C46", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        cv.put("C75", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        cv.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());
        cv.put("C80", ((SelectBox) getView().findViewById(R.id.account_to)).getEntityId());
        cv.put("L1", ((SelectBox) getView().findViewById(R.id.currency_to)).getEntityId());
        cv.put("L10", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
        cv.put("L19", ((CalculatorBox) getView().findViewById(R.id.amount_to)).getDigitalValue());
        cv.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        cv.put("C26", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());

        String taxAmount = ((CalculatorBox) getView().
                findViewById(R.id.tax_amount)).getDigitalValue();
        BigDecimal taxVal = MoneyFormat.parseAmountOrZero(taxAmount);
        if(BigDecimal.ZERO.compareTo(taxVal)<0) {
            cv.put("L52", ((SelectBox) getView().findViewById(R.id.tax)).getEntityId());
            cv.put("L50", ((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId());
        }
        else if(BigDecimal.ZERO.compareTo(taxVal) == 0){
            // Normalises any zero form, such as "0.00", to "0".
            taxAmount = "0";
            cv.put("L52", 0L);
            cv.put("L50", 0L);


        }
        cv.put("L49", taxAmount);
    }

    /**
     * Deletes this document's item rows and reverses the stored record's balance changes,
     * mirroring saveRecords with opposite signs. Example: a stored record with from 100, tax 2 and
     * to 90 gives -90 on the target account and +102 on the source account.
     */
    @Override
    protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long id) {
        deleteDocumentRows(db, getDocumentType().getCode(), id);
        // adjust balances
        Long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
        Long currencyToId = cursor.getLong(cursor.getColumnIndex("L1"));
        Long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
        Long accountToId = cursor.getLong(cursor.getColumnIndex("C80"));
        Long docDate = cursor.getLong(cursor.getColumnIndex("C96"));
        BigDecimal amountFrom = MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10")));
        BigDecimal amountTo = MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L19")));
        BigDecimal taxAmount = MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L49")));
        adjustBalanceLedger(db, amountTo.negate(), currencyToId,
                accountToId, docDate);
        adjustBalanceLedger(db, amountFrom.add(taxAmount), currencyId,
                accountId, docDate);
    }

    /**
     * Prefills the form from record id of table T17. The date is set to now before onBindFields,
     * which does not touch the date, so the balances are read for the current time. L29, L28, L16
     * and L17 are copied into the arguments as B27, B28, B30 and B29.
     */
    @Override
    public void onViewReady(View view, long id) {
        Cursor cursor = buildExchangeQuery(id, "T17");
        cursor.moveToFirst();

        DateTimeBox dateTime = (DateTimeBox) view.findViewById(R.id.doc_date);
        dateTime.setTimeAndRefresh(new Date().getTime());

        String code = cursor.getString(cursor.getColumnIndex("L29"));
        Bundle pageSettings = getArguments();
        pageSettings.putString("B27", code);
        pageSettings.putLong("B28", cursor.getLong(cursor.getColumnIndex("L28")));
        pageSettings.putLong("B30", cursor.getLong(cursor.getColumnIndex("L16")));
        pageSettings.putString("B29", cursor.getString(cursor.getColumnIndex("L17")));
        onBindFields(view, cursor, 0);
        cursor.close();
        setupCommentBox(view);

        // These checks run after setupCommentBox and onBindFields may have hidden the groups, so
        // preferences B20 and I24 force the comment and project groups visible.
        if(BaseActivity.getDefaultPrefs().getBoolean("B20", false))
            view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);

        if(BaseActivity.getDefaultPrefs().getBoolean("I24", false))
            view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);

        // The amount gets focus only while the learn hint is shown, and then only when
        // visible-flag mode is off or the fragment is visible to the user.
        if(isLearnHintShown() && (!isVisibleFlag() || (isVisibleFlag() && getUserVisibleHint()))) {
            focusAmountDelayed(view);
        }

    }

    /**
     * Fills the form from a T14 or T18 record (see onFieldsInitialized). Their queries may lack
     * exchange columns, so L52, L50, L49, L1, C80 and L19 are index-checked and either fall back
     * to preferences or are skipped. The other columns are read directly and must exist.
     */
    protected void fillFromCursor(View view, Cursor cursor) {
        cursor.moveToFirst();
        Long id;
        Long recentCurrencyId, recentCurrencyToId, recentTaxId, recentAccountId, recentAccountToId, recentTaxCurrencyId, recentProjectId, recentCategoryId;
        String recentCurrencyStr, recentCurrencyToStr, recentTaxStr, recentAccountStr, recentAccountToStr, recentTaxCurrencyStr, recentProjectStr, recentCategoryStr;
        String taxAmount;

        Map<String, ?> allPreferences = getMainActivity().getAllAppPrefs();

        int taxColIndex = cursor.getColumnIndex("L52");
        // getColumnIndex gives -1 for an absent column; that case and a stored id of 0 both fall
        // back to the last-used tax K14/K15.
        id = taxColIndex >= 0 ? cursor.getLong(taxColIndex) : 0L;
        if (id > 0) {
            recentTaxId = id;
            recentTaxStr = cursor.getString(cursor.getColumnIndex("L53"));
            ((SelectBox) view.findViewById(R.id.tax)).restoreEntity(recentTaxId, recentTaxStr);
        } else {
            recentTaxId = (Long) allPreferences.get("K14");
            recentTaxStr = (String) allPreferences.get("K15");
            ((SelectBox) view.findViewById(R.id.tax)).restoreEntity(recentTaxId, recentTaxStr);
        }

        taxColIndex = cursor.getColumnIndex("L50");
        id = taxColIndex >= 0 ? cursor.getLong(taxColIndex) : 0L;
        if (id > 0) {
            recentTaxCurrencyId = id;
            recentTaxCurrencyStr = cursor.getString(cursor.getColumnIndex("L51"));
            ((SelectBox) view.findViewById(R.id.tax_currency)).restoreEntity(recentTaxCurrencyId, recentTaxCurrencyStr);
        } else {
            // The tax currency falls back to K6/K7.
            recentTaxCurrencyId = (Long) allPreferences.get("K6");
            recentTaxCurrencyStr = (String) allPreferences.get("K7");
            ((SelectBox) view.findViewById(R.id.tax_currency)).restoreEntity(recentTaxCurrencyId, recentTaxCurrencyStr);
        }

        id = cursor.getLong(cursor.getColumnIndex("C42"));
        if (id > 0) {
            recentProjectId = id;
            recentProjectStr = cursor.getString(cursor.getColumnIndex("C45"));
            ((SelectBox) view.findViewById(R.id.project)).restoreEntity(recentProjectId, recentProjectStr);
        } else {
            // A missing project hides its group; in this path onFieldsInitialized does not apply
            // the I24 preference, so the group stays hidden.
            view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }

        id = cursor.getLong(cursor.getColumnIndex("C26"));
        if (id > 0) {
            recentCategoryId = id;
            recentCategoryStr = cursor.getString(cursor.getColumnIndex("C27"));
            ((SelectBox) view.findViewById(R.id.category)).restoreEntity(recentCategoryId, recentCategoryStr);
        } else {
            view.findViewById(R.id.category_smart_box).setVisibility(View.GONE);

        }

        int taxAmountColIndex = cursor.getColumnIndex("L49");
        taxAmount = taxAmountColIndex >= 0 ? cursor.getString(taxAmountColIndex) : null;
        // A null or blank tax amount becomes "0". A positive amount shows both tax groups, while
        // zero or a negative amount leaves their visibility unchanged.
        if (taxAmount == null || "".equals(taxAmount.trim())) taxAmount = "0";
        else {
            if(BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(taxAmount))<0) {
                view.findViewById(R.id.tax_smart_box).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tax_amount_smart_box).setVisibility(View.VISIBLE);
            }
        }
        ((CalculatorBox) view.findViewById(R.id.tax_amount)).setText(taxAmount);

        SelectBox account = (SelectBox) view.findViewById(R.id.account);
        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);
        // Preference B42 forces the person group visible; the person itself is always restored
        // from L71/M7.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false))
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        id = cursor.getLong(cursor.getColumnIndex("L71"));
        person.restoreEntity(id, cursor.getString(cursor.getColumnIndex("M7")));
        SelectBox accountTo = (SelectBox) view.findViewById(R.id.account_to);
        SelectBox currencyTo = (SelectBox) view.findViewById(R.id.currency_to);
        recentCurrencyId = cursor.getLong(cursor.getColumnIndex("C46"));
        recentCurrencyStr = cursor.getString(cursor.getColumnIndex("C47"));
        currency.restoreEntity(recentCurrencyId, recentCurrencyStr);
        // Without an L1 column the target currency falls back to K8/K9, the same keys
        // onFieldsInitialized uses for the source currency.
        int currencyToIdColIndex = cursor.getColumnIndex("L1");
        if (currencyToIdColIndex >= 0) {
            recentCurrencyToId = cursor.getLong(currencyToIdColIndex);
            recentCurrencyToStr = cursor.getString(cursor.getColumnIndex("L3"));
            currencyTo.restoreEntity(recentCurrencyToId, recentCurrencyToStr);
        } else {
            recentCurrencyToId = (Long) allPreferences.get("K8");
            recentCurrencyToStr = (String) allPreferences.get("K9");
            currencyTo.restoreEntity(recentCurrencyToId, recentCurrencyToStr);
        }

        recentAccountId = cursor.getLong(cursor.getColumnIndex("C75"));
        recentAccountStr = cursor.getString(cursor.getColumnIndex("C76"));
        account.restoreEntity(recentAccountId, recentAccountStr);

        DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
        // The date must be set before the balance labels below, because getBalance reads
        // docDate.getTime().
        docDate.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("C96")));

        // The target account and its balance label are set only when C80 exists; otherwise the box
        // keeps its earlier content.
        int accountToIdColIndex = cursor.getColumnIndex("C80");
        if (accountToIdColIndex >= 0) {
            recentAccountToId = cursor.getLong(accountToIdColIndex);
            recentAccountToStr = cursor.getString(cursor.getColumnIndex("C82"));
            accountTo.restoreEntity(recentAccountToId, recentAccountToStr);
            accountTo.setExtraTextAndRedraw(MoneyFormat.
                    formatMoneyAmount(getBalance(docDate.getTime(), currencyTo.getEntityId(),
                            accountTo.getEntityId())));
        }
        String amountFrom = cursor.getString(cursor.getColumnIndex("L10"));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(amountFrom);
        // Without an L19 column the target amount box is left as it was.
        int amountToIdColIndex = cursor.getColumnIndex("L19");
        if (amountToIdColIndex >= 0) {
            String amountTo = cursor.getString(amountToIdColIndex);
            ((CalculatorBox) view.findViewById(R.id.amount_to)).setText(amountTo);
        }

            // The source balance and the rate note come last, so they see the restored account,
            // currency, date and amounts.
            setupCommentBox(view);
        account.setExtraTextAndRedraw(MoneyFormat.
                formatMoneyAmount(getBalance(docDate.getTime(), currency.getEntityId(),
                        account.getEntityId())));
        updateRateNote(view);
    }

    /**
     * Every column is read without an index check, so the cursor must come from
     * buildExchangeQuery, which supplies L49, L50 and L52 for all tables. The document date is
     * left untouched here.
     */
    @Override
    protected void onBindFields(View view, Cursor cursor, long id) {
        Long recentCurrencyId, recentCurrencyToId, recentTaxId, recentAccountId, recentAccountToId, recentTaxCurrencyId, recentProjectId, recentCategoryId;
        String recentCurrencyStr, recentCurrencyToStr, recentTaxStr, recentAccountStr, recentAccountToStr, recentTaxCurrencyStr, recentProjectStr, recentCategoryStr;

        String taxAmount;
        // The record's C24 value is copied into argument B26 when arguments exist.
        int transactionType = cursor.getInt(cursor.getColumnIndex("C24"));
        Bundle uiSettings = getArguments();
        if(uiSettings!=null)
            uiSettings.putInt("B26", transactionType);


        Map<String, ?> allPreferences = getMainActivity().getAllAppPrefs();

        // An id of 0 falls back to the last-used tax K14/K15. For a non-T19 cursor, L52 is the
        // record's C26, so a positive category id there fills the tax box with that category,
        // named from L53.
        id = cursor.getLong(cursor.getColumnIndex("L52"));
        if (id > 0) {
            recentTaxId = id;
            recentTaxStr = cursor.getString(cursor.getColumnIndex("L53"));
            ((SelectBox) view.findViewById(R.id.tax)).restoreEntity(recentTaxId, recentTaxStr);
        } else {
            recentTaxId = (Long) allPreferences.get("K14");
            recentTaxStr = (String) allPreferences.get("K15");
            ((SelectBox) view.findViewById(R.id.tax)).restoreEntity(recentTaxId, recentTaxStr);
        }

        // For a non-T19 cursor, L50 is the source currency id C46; an id of 0 falls back to K6/K7.
        id = cursor.getLong(cursor.getColumnIndex("L50"));
        if (id > 0) {
            recentTaxCurrencyId = id;
            recentTaxCurrencyStr = cursor.getString(cursor.getColumnIndex("L51"));
            ((SelectBox) view.findViewById(R.id.tax_currency)).restoreEntity(recentTaxCurrencyId, recentTaxCurrencyStr);
        } else {
            recentTaxCurrencyId = (Long) allPreferences.get("K6");
            recentTaxCurrencyStr = (String) allPreferences.get("K7");
            ((SelectBox) view.findViewById(R.id.tax_currency)).restoreEntity(recentTaxCurrencyId, recentTaxCurrencyStr);
        }

        id = cursor.getLong(cursor.getColumnIndex("C42"));
        if (id > 0) {
            recentProjectId = id;
            recentProjectStr = cursor.getString(cursor.getColumnIndex("C45"));
            ((SelectBox) view.findViewById(R.id.project)).restoreEntity(recentProjectId, recentProjectStr);
        } else {
            view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        }

        id = cursor.getLong(cursor.getColumnIndex("C26"));
        if (id > 0) {
            recentCategoryId = id;
            recentCategoryStr = cursor.getString(cursor.getColumnIndex("C27"));
            ((SelectBox) view.findViewById(R.id.category)).restoreEntity(recentCategoryId, recentCategoryStr);
        } else {
            view.findViewById(R.id.category_smart_box).setVisibility(View.GONE);

        }
        // For a non-T19 cursor this is the constant '0', so the tax groups keep their current
        // visibility.
        taxAmount = cursor.getString(cursor.getColumnIndex("L49"));
        if (taxAmount == null || "".equals(taxAmount.trim())) taxAmount = "0";
        else {
            if(BigDecimal.ZERO.compareTo(MoneyFormat.parseAmountOrZero(taxAmount))<0) {
                view.findViewById(R.id.tax_smart_box).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tax_amount_smart_box).setVisibility(View.VISIBLE);
            }
        }
        ((CalculatorBox) view.findViewById(R.id.tax_amount)).setText(taxAmount);

        SelectBox account = (SelectBox) view.findViewById(R.id.account);
        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false))
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        id = cursor.getLong(cursor.getColumnIndex("L71"));
        person.restoreEntity(id, cursor.getString(cursor.getColumnIndex("M7")));
        SelectBox accountTo = (SelectBox) view.findViewById(R.id.account_to);
        SelectBox currencyTo = (SelectBox) view.findViewById(R.id.currency_to);
        recentCurrencyId = cursor.getLong(cursor.getColumnIndex("C46"));
        recentCurrencyStr = cursor.getString(cursor.getColumnIndex("C47"));
        currency.restoreEntity(recentCurrencyId, recentCurrencyStr);
        // Unlike fillFromCursor, this method reads the target currency, target account and both
        // amounts without any fallback.
        recentCurrencyToId = cursor.getLong(cursor.getColumnIndex("L1"));
        recentCurrencyToStr = cursor.getString(cursor.getColumnIndex("L3"));
        currencyTo.restoreEntity(recentCurrencyToId, recentCurrencyToStr);
        recentAccountId = cursor.getLong(cursor.getColumnIndex("C75"));
        recentAccountStr = cursor.getString(cursor.getColumnIndex("C76"));
        account.restoreEntity(recentAccountId, recentAccountStr);
        recentAccountToId = cursor.getLong(cursor.getColumnIndex("C80"));
        recentAccountToStr = cursor.getString(cursor.getColumnIndex("C82"));
        accountTo.restoreEntity(recentAccountToId, recentAccountToStr);
        String amountFrom = cursor.getString(cursor.getColumnIndex("L10"));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(amountFrom);
        String amountTo = cursor.getString(cursor.getColumnIndex("L19"));
        ((CalculatorBox) view.findViewById(R.id.amount_to)).setText(amountTo);

            setupCommentBox(view);

        // The date box is read, not set; its time comes from the caller, as onViewReady sets it to
        // now beforehand.
        DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
        account.setExtraTextAndRedraw(MoneyFormat.
                formatMoneyAmount(getBalance(docDate.getTime(), currency.getEntityId(),
                        account.getEntityId())));
        accountTo.setExtraTextAndRedraw(MoneyFormat.
                formatMoneyAmount(getBalance(docDate.getTime(), currencyTo.getEntityId(),
                        accountTo.getEntityId())));
        updateRateNote(view);
    }

    /**
     * Choosing an account passes selectedText to the matching currency box via applySelectBoxValue
     * before any balance is read, so the label below uses that currency. A currency change
     * reconverts the amount, but an account change alone does not. Each side's balance label is
     * refreshed only when that side's account or currency changed.
     */
    @Override
    public void onEntityChosen(SelectBox source, long id, Long entityId, String entityName,
                               String selectedText) {

        if (R.id.account == id) {
            applySelectBoxValue(selectedText, (SelectBox) getView().findViewById(R.id.currency));
        }

        if (R.id.account_to == id) {
            applySelectBoxValue(selectedText, (SelectBox) getView().findViewById(R.id.currency_to));
        }

        if (R.id.currency_to == id || R.id.currency == id) {
            updateAmountTo();
        }
        if (R.id.account == id || R.id.currency == id) {
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);
            account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(), currency.getEntityId(),
                    account.getEntityId())));
        }
        if (R.id.account_to == id || R.id.currency_to == id) {
            SelectBox account = (SelectBox) getView().findViewById(R.id.account_to);
            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency_to);
            DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);
            account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(), currency.getEntityId(),
                    account.getEntityId())));
        }
    }

    /**
     * Null or non-positive ids are ignored, keeping any earlier preselection. The value is used
     * only by onFieldsInitialized for a new document without B56.
     */
    public void setPreselectedAccount(Long accountId, String accountName) {
        if (accountId != null && accountId > 0) {
            preselectedAccountId = accountId;
            preselectedAccountName = accountName;
        }
    }

    /**
     * Without an activity there are no widgets, so the saved row is reread with queryRecord and
     * its columns are fed to saveRecords. Otherwise the current widget values are used. Both
     * routes pass the values in the same parameter order.
     */
    @Override
    protected void onRecordSaved(SQLiteDatabase db, long id, boolean newRecord) {
        if (getActivity() == null) {
            Cursor cursor = queryRecord(db, id);
            cursor.moveToFirst();
            // adjust balances
            saveRecords(db, id, MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L19"))),
                    cursor.getLong(cursor.getColumnIndex("L1")),
                    cursor.getLong(cursor.getColumnIndex("C80")),
                    cursor.getLong(cursor.getColumnIndex("C96")),
                    cursor.getLong(cursor.getColumnIndex("C46")),
                    cursor.getLong(cursor.getColumnIndex("C75")),
                    MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10"))),
                    MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L49"))),
                    cursor.getLong(cursor.getColumnIndex("L50")),
                    cursor.getLong(cursor.getColumnIndex("L52")),
                    cursor.getLong(cursor.getColumnIndex("L71")),
                    cursor.getLong(cursor.getColumnIndex("C42")),
                    cursor.getLong(cursor.getColumnIndex("C26")));

            cursor.close();
        } else {
            BigDecimal amountTo = MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().
                    findViewById(R.id.amount_to)).getDigitalValue());
            Long currencyToId = ((SelectBox) getView().findViewById(R.id.currency_to)).getEntityId();
            Long accountToId = ((SelectBox) getView().findViewById(R.id.account_to)).getEntityId();
            Long docDate = ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();
            Long currencyId = ((SelectBox) getView().findViewById(R.id.currency)).getEntityId();
            Long accountId = ((SelectBox) getView().findViewById(R.id.account)).getEntityId();
            BigDecimal amount = MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().
                    findViewById(R.id.amount)).getDigitalValue());
            Long taxCurrencyId = ((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId();
            Long taxId = ((SelectBox) getView().findViewById(R.id.tax)).getEntityId();
            BigDecimal taxAmount = MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().
                    findViewById(R.id.tax_amount)).getDigitalValue());
            Long personId = ((SelectBox) getView().findViewById(R.id.person)).getEntityId();
            Long projectId = ((SelectBox) getView().findViewById(R.id.project)).getEntityId();
            Long categoryId = ((SelectBox) getView().findViewById(R.id.category)).getEntityId();
            saveRecords(db, id, amountTo, currencyToId, accountToId, docDate, currencyId,
                    accountId, amount, taxAmount, taxCurrencyId, taxId, personId, projectId, categoryId);
        }
    }

    /**
     * Builds a query for record recId of tableName that selects all its columns plus the C8 name
     * of each referenced entity, under the alias the filling methods read: person M7, source
     * currency C47, target account C82, source account C76, category C27, target currency L3,
     * project C45. LEFT JOINs keep the row when a reference has no match, leaving that name null.
     */
    protected Cursor buildExchangeQuery(long recId, String tableName) {
        StringBuilder sb = new StringBuilder("SELECT a.* ");
        sb.append(",pp.").append("C8").append(" AS ").append("M7");
        sb.append(",b.").append("C8").append(" AS ").append("C47");
        sb.append(",c.").append("C8").append(" AS ").append("C82");
        sb.append(",d.").append("C8").append(" AS ").append("C76");
        sb.append(",e.").append("C8").append(" AS ").append("C27");
        sb.append(",f.").append("C8").append(" AS ").append("L3");
        sb.append(",prj.").append("C8").append(" AS ").append("C45");

        // Only T19 has its own tax columns, joined for the names L53 and L51. Any other table gets
        // tax amount '0', a tax id taken from C26 and a tax currency from C46, with names from the
        // category and currency joins. This is why onBindFields can read L49, L50 and L52 without
        // index checks.
        if ("T19".equals(tableName))
        {
            sb.append(",q.").append("C8").append(" AS ").append("L53");
            sb.append(",p.").append("C8").append(" AS ").append("L51");
        } else {
            sb.append(",b.").append("C8").append(" AS ").append("L51");
            sb.append(",e.").append("C8").append(" AS ").append("L53");
            sb.append(", '0' AS ").append("L49");
            sb.append(",a. ").append("C26").append(" AS ").append("L52");
            sb.append(",a. ").append("C46").append(" AS ").append("L50");
        }

        // Any table passed in must have C46, C80, C75, C26, L1, L71 and C42, because the joins
        // reference them.
        sb.append(" FROM ").append(tableName).append(" a ");
        sb.append(" LEFT JOIN ").append("T4").append(" b ON a.").append("C46").append(" = b.").append("id");
        sb.append(" LEFT JOIN ").append("T2").append(" c ON a.").append("C80").append(" = c.").append("id");
        sb.append(" LEFT JOIN ").append("T2").append(" d ON a.").append("C75").append(" = d.").append("id");
        sb.append(" LEFT JOIN ").append("T6").append(" e ON a.").append("C26").append(" = e.").append("id");
        sb.append(" LEFT JOIN ").append("T4").append(" f ON a.").append("L1").append(" = f.").append("id");
        if ("T19".equals(tableName)) {
            sb.append(" LEFT JOIN ").append("T6").append(" q ON a.").append("L52").append(" = q.").append("id");
            sb.append(" LEFT JOIN ").append("T4").append(" p ON a.").append("L50").append(" = p.").append("id");
        }

        sb.append(" LEFT JOIN ").append("T32").append(" pp ON a.").
                append("L71").append(" = pp.").append("id");

        sb.append(" LEFT JOIN ").append("T24").append(" prj ON a.").
                append("C42").append(" = prj.").append("id");

        // recId is a long appended inside a quoted literal; the selection-args array is empty.
        sb.append(" WHERE a.").append("id").append(" = '").append(recId).append("'");
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(sb.toString(),
                new String[]{});
    }

    /**
     * A positive B56 means the form is made from another record: T14 rows load through
     * buildDocumentQuery and T18 rows through buildJoinedQuery, and any other table loads nothing.
     * Otherwise the form gets last-used values, the current date, balance labels and focus.
     */
    @Override
    protected void onFieldsInitialized(View view) {
        if (getArguments().getLong("B56", 0) > 0) {
            String prevTableName = getArguments().getString("B49");

            if ("T14".equals(prevTableName)) {
                Cursor cursor = buildDocumentQuery(getArguments().getLong("B56", 0), prevTableName);
                fillFromCursor(view, cursor);
            } else if ("T18".equals(prevTableName)) {
                Cursor cursor = buildJoinedQuery(getArguments().getLong("B56", 0), prevTableName);
                fillFromCursor(view, cursor);
            }
        } else {
            // fill previously accessed values or reset to default
            Map<String, ?> allPreferences = getMainActivity().getAllAppPrefs();
            SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
            SelectBox currencyTo = (SelectBox) view.findViewById(R.id.currency_to);
            SelectBox account = (SelectBox) view.findViewById(R.id.account);
            SelectBox accountTo = (SelectBox) view.findViewById(R.id.account_to);
            SelectBox tax = (SelectBox) view.findViewById(R.id.tax);
            SelectBox taxCurrency = (SelectBox) view.findViewById(R.id.tax_currency);
            SelectBox person = (SelectBox) view.findViewById(R.id.person);
            if (BaseActivity.getDefaultPrefs().getBoolean("B42", false))
                view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
            // Person, tax, tax currency and source currency come from their last-used keys, while
            // project and category start hidden.
            person.restoreEntity((Long) allPreferences.get("K39"), (String) allPreferences.get("K40"));

            view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
            view.findViewById(R.id.category_smart_box).setVisibility(View.GONE);

            taxCurrency.restoreEntity((Long) allPreferences.get("K6"), (String) allPreferences.get("K7"));
            tax.restoreEntity((Long) allPreferences.get("K14"), (String) allPreferences.get("K15"));
            currency.restoreEntity((Long) allPreferences.get("K8"), (String) allPreferences.get("K9"));
            // Without a stored target currency under K10, the target currency falls back to K6/K7.
            if (allPreferences.get("K10") == null)
                currencyTo.restoreEntity((Long) allPreferences.get("K6"), (String) allPreferences.get("K7"));
            else
                currencyTo.restoreEntity((Long) allPreferences.get("K10"), (String) allPreferences.get("K11"));
            // A preselected account wins over the last-used K19/K18.
            if (preselectedAccountId != null && preselectedAccountId != 0)
                account.restoreEntity(preselectedAccountId, preselectedAccountName);
            else
                account.restoreEntity((Long) allPreferences.get("K19"), (String) allPreferences.get("K18"));
            accountTo.restoreEntity((Long) allPreferences.get("K25"), (String) allPreferences.get("K26"));
            // The date is set before the balance labels below, which read it.
            DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
            docDate.setTimeAndRefresh(new Date().getTime());

                setupCommentBox(view);

            account.setExtraTextAndRedraw(MoneyFormat.
                    formatMoneyAmount(getBalance(docDate.getTime(), currency.getEntityId(),
                            account.getEntityId())));
            accountTo.setExtraTextAndRedraw(MoneyFormat.
                    formatMoneyAmount(getBalance(docDate.getTime(), currencyTo.getEntityId(),
                            accountTo.getEntityId())));
            if(isLearnHintShown() && (!isVisibleFlag() || (isVisibleFlag() && getUserVisibleHint()))) {
                focusAmountDelayed(view);
            }

            if(BaseActivity.getDefaultPrefs().getBoolean("B20", false))
                view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);

            // The project group was hidden above, so I24 decides its final visibility.
            if(BaseActivity.getDefaultPrefs().getBoolean("I24", false))
                view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Re-evaluates comment visibility on each resume, hiding the group again if the text is empty.
     */
    @Override
    protected void onViewResumed(View view) {
        setupCommentBox(view);
    }

    /**
     * onViewTouched runs first for every click. The fab and save both call save(true, false);
     * save_and_copy differs only in the second argument and preliminary_save only in the first.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if(v.equals(fabView)) {
            save(true, false);
        } else {
            if (v.getId() == R.id.save) {
                save(true, false);
            } else if (v.getId() == R.id.save_and_copy) {
                save(true, true);
            } else if (v.getId() == R.id.delete) {
                requestDelete();
            } else if (v.getId() == R.id.preliminary_save) {
                save(false, false);
            }
        }
    }

    /**
     * Sets table T19 before anything reads getTableName, hides the tabs, creates the fab and wires
     * each select, calculator and date box back to this fragment. Besides the change callback, the
     * source amount also reconverts when it loses focus.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchange, container, false);
        setTableName("T19");
        setTabsHidden();

        fabView = createFab(view, this, true);

        ((SelectBox) view.findViewById(R.id.currency)).setCallbackListener(this);

        ((SelectBox) view.findViewById(R.id.currency_to)).setCallbackListener(this);

        CalculatorBox amountFrom = (CalculatorBox) view.findViewById(R.id.amount);
        amountFrom.setCallbackListener(this);
        amountFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                 updateAmountTo();
            }
        });

        CalculatorBox amountTo = (CalculatorBox) view.findViewById(R.id.amount_to);
        amountTo.setCallbackListener(this);
        // Both amount boxes are reset each time the view is created; the filling methods set their
        // values later.
        amountTo.reset();


        DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
        docDate.setCallbackListener(this);

        ((SelectBox) view.findViewById(R.id.account)).setCallbackListener(this);

        amountFrom.reset();

        ((SelectBox) view.findViewById(R.id.account_to)).setCallbackListener(this);

        // Lays out the containers listed in smartBoxIds under key B59.
        setupSmartGrid(view, "B59", smartBoxIds);

        return view;
    }

    /**
     * The tab strip and its listener are rebuilt each time the fragment is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden)
            refresh();
    }

    /**
     * In visible-flag mode resuming does not rebuild the tabs; outside it, refresh runs here.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (!isVisibleFlag())
            refresh();
    }
}
