/*
 * Edits one account row of table T2 and ties each form widget to a column. onCreateView inflates
 * the form, builds the smart grid and the save button, and wires the type spinner to
 * updateSmartBoxVisibility. Existing rows come in through queryById and onLoaded, and new ones get
 * defaults in onNewRecord. Saving maps widgets to columns in fillValues. onSaveFinished then may
 * insert an opening-balance correction into T14 for the saved id. onResume starts a two-step
 * ShowcaseView tour until the preference B88 becomes true.
 */
package com.beldetec.money.catalog.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.IconBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class AccountEditorFragment extends RecordDetailFragment implements View.OnClickListener {
    /**
     * Row container ids handed to setupSmartGrid with the key B74. The balance, manual sorting,
     * goal and credit-limit containers in this list are also shown or hidden directly by this
     * class.
     */
    private Integer[] smartBoxIds = new Integer[]{
            R.id.name_smart_box,
            R.id.type_smart_box,
            R.id.currency_smart_box,
            R.id.person_smart_box,
            R.id.party_smart_box,
            R.id.cc_limit_smart_box,
            R.id.goal_amount_smart_box,
            R.id.goal_deadline_smart_box,
            R.id.color_smart_box,
            R.id.comment_smart_box,
            R.id.multicurrency_smart_box,
            R.id.vis_on_dashboard_smart_box,
            R.id.inc_into_balance_smart_box,
            R.id.inc_into_statistic_smart_box,
            R.id.balance_smart_box,
            R.id.skip_on_sync_smart_box,
            R.id.manual_sorting_smart_box,
            R.id.closed_smart_box,
    };

    /**
     * Anchors the first tour step on the first child of the grid's first row. This needs an
     * attached view whose first grid child is a LinearLayout, or the cast fails. If that row has
     * no children, no tour is shown. Tapping the button moves the same ShowcaseView to the second
     * step, or just hides it when the activity is finishing.
     */
    private void showStudyGoalsHint() {
        LinearLayout firstRow = ((LinearLayout) ((GridLayout) getView()
                .findViewById(R.id.smart_grid)).getChildAt(0));
        final View anchor = firstRow.getChildAt(0);

        if (anchor != null) {
            final ShowcaseView tooltip = new ShowcaseView.Builder(getActivity())
                    .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(anchor))
                    .setContentTitle(getString(R.string.study_account_goals))
                    .build();
            setupOkButton(tooltip);

            tooltip.overrideButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                        getMainActivity().hapticFeedback(view);
                        showCreditCardsHint(anchor, tooltip);
                    } else {
                        tooltip.hide();
                    }
                }
            });
        }
    }

    /**
     * Builds the account types in a fixed order. With addEmpty true the list starts with ANY and
     * has 11 entries; with false it has the 10 concrete types. The editor always passes false, so
     * ANY can't be chosen for a stored account.
     */
    public static ArrayList<SpinnerBox.EntityItem> buildAccountTypeItems(Context ctx, boolean addEmpty) {
        ArrayList<SpinnerBox.EntityItem> list = new ArrayList<>();
        if (addEmpty) {
            list.add(new SpinnerBox.EntityItem(AccountType.ANY.getCode(),
                    ctx.getString(AccountType.ANY.getLabelResId())));
        }

        list.add(new SpinnerBox.EntityItem(AccountType.BANK.getCode(),
                ctx.getString(AccountType.BANK.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.CREDIT_CARD.getCode(),
                ctx.getString(AccountType.CREDIT_CARD.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.DEBIT_CARD.getCode(),
                ctx.getString(AccountType.DEBIT_CARD.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.PURSE.getCode(),
                ctx.getString(AccountType.PURSE.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.DEPOSIT.getCode(),
                ctx.getString(AccountType.DEPOSIT.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.LOAN.getCode(),
                ctx.getString(AccountType.LOAN.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.CASH.getCode(),
                ctx.getString(AccountType.CASH.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.ONLINE.getCode(),
                ctx.getString(AccountType.ONLINE.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.CurrentUser.getCode(),
                ctx.getString(AccountType.CurrentUser.getLabelResId())));
        list.add(new SpinnerBox.EntityItem(AccountType.OTHER.getCode(),
                ctx.getString(AccountType.OTHER.getLabelResId())));
        return list;
    }

    /**
     * Reuses the tooltip from the first step instead of building a new one. It keeps the same
     * anchor, swaps the text and replaces the button handler, so the next tap ends the tour.
     */
    private void showCreditCardsHint(final View anchor, final ShowcaseView tooltip) {
        tooltip.setShowcase(new com.github.amlcurran.showcaseview.targets.ViewTarget(anchor), true);
        tooltip.setContentText(getString(R.string.study_account_credit_cards));
        setupOkButton(tooltip);

        tooltip.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && (!getMainActivity().isFinishingOrDestroyed())) {
                    getMainActivity().hapticFeedback(v);
                    // Marks both hints as seen so onResume stops showing them. If the activity is
                    // gone at tap time this is skipped, the tap only hides the hint, and the hints
                    // come back on the next resume.
                    BaseActivity.getDefaultPrefs().edit().putBoolean("B88", true).apply();
                }
                // Runs in both branches, so the tap always closes the tour even when the flag is
                // not saved.
                tooltip.hide();
            }
        });
    }

    @Override
    protected boolean attachHelper() {
        return true;
    }

    /**
     * LEFT JOINs keep the account row even when the currency, person or party id matches nothing;
     * the joined name then comes back null. The aliases C47, M7 and M15 are the display names
     * onLoaded passes to restoreEntity. The id is bound as a parameter, while the table name is
     * concatenated.
     */
    @Override
    protected Cursor queryById(long id) {
        String tableName = getTableName();
        return HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT a.*,b.C8 AS C47 , c.C8 AS M7 , d.C8 AS M15 " +
                        "FROM " + tableName + " a " +
                        " LEFT JOIN T4 b ON a.C46 = b.id" +
                        " LEFT JOIN T32 c ON a.L71 = c.id" +
                        " LEFT JOIN T8 d ON a.M14 = d.id" +
                        " WHERE a.id = ? ", new String[]{String.valueOf(id)});
    }

    @Override
    protected void fillValues(ContentValues values, boolean isNewRecord) {
        // Reads every widget through getView(), so the fragment's view must still exist.
        // Checkboxes are stored as 1 or 0, which matches the == 1 tests in onLoaded.
        values.put("C46", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("M14", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        values.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());

        values.put("M6", ((CheckBox) getView().findViewById(R.id.closed)).isChecked() ? 1 : 0);
        values.put("L41", ((CheckBox) getView().findViewById(R.id.inc_into_balance)).isChecked() ? 1 : 0);
        values.put("L42", ((CheckBox) getView().findViewById(R.id.inc_into_statistic)).isChecked() ? 1 : 0);
        values.put("L40", ((CheckBox) getView().findViewById(R.id.vis_on_dashboard)).isChecked() ? 1 : 0);
        values.put("C52", ((CheckBox) getView().findViewById(R.id.multicurrency)).isChecked() ? 1 : 0);
        values.put("L20", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("C7", ((ColorPickerBox) getView().findViewById(R.id.color_id)).getTextValue());
        values.put("L23", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("L43", ((IconBox) getView().findViewById(R.id.icon_id)).getCode());
        values.put("L45", ((CalculatorBox) getView().findViewById(R.id.cc_limit)).getDigitalValue());
        values.put("M3", ((CalculatorBox) getView().findViewById(R.id.goal_amount)).getDigitalValue());

        // A zero result is stored unchanged as the empty deadline. Any positive time is moved to
        // AppUtils.endOfDay of that time, so the goal counts as met by the end of the chosen day.
        long goalDeadline = ((DateTimeBox) getView().findViewById(R.id.goal_deadline)).getTimeOrZero();
        if (goalDeadline > 0) {
            goalDeadline = AppUtils.endOfDay(goalDeadline);
        }
        values.put("M4", goalDeadline);

        values.put("C18", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        values.put("L47", ((CalculatorBox) getView().findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    protected void onLoaded(View rootView, Cursor result) {
        // Each flag is checked only when the stored value is exactly 1. A SQL NULL reads as 0
        // through getInt, so it leaves the box unchecked.
        int skipOnSync = result.getInt(result.getColumnIndex("C18"));
        ((CheckBox) rootView.findViewById(R.id.skip_on_sync)).setChecked(skipOnSync == 1);

        ((SelectBox) rootView.findViewById(R.id.person)).restoreEntity(
                result.getLong(result.getColumnIndex("L71")),
                result.getString(result.getColumnIndex("M7")));
        ((SelectBox) rootView.findViewById(R.id.party)).restoreEntity(
                result.getLong(result.getColumnIndex("M14")),
                result.getString(result.getColumnIndex("M15")));
        ((SelectBox) rootView.findViewById(R.id.currency)).restoreEntity(
                result.getLong(result.getColumnIndex("C46")),
                result.getString(result.getColumnIndex("C47")));

        int closed = result.getInt(result.getColumnIndex("M6"));
        ((CheckBox) rootView.findViewById(R.id.closed)).setChecked(closed == 1);

        int includeStatistic = result.getInt(result.getColumnIndex("L42"));
        ((CheckBox) rootView.findViewById(R.id.inc_into_statistic)).setChecked(includeStatistic == 1);

        int includeBalance = result.getInt(result.getColumnIndex("L41"));
        ((CheckBox) rootView.findViewById(R.id.inc_into_balance)).setChecked(includeBalance == 1);

        int visibleOnDashboard = result.getInt(result.getColumnIndex("L40"));
        ((CheckBox) rootView.findViewById(R.id.vis_on_dashboard)).setChecked(visibleOnDashboard == 1);

        int multicurrency = result.getInt(result.getColumnIndex("C52"));
        ((CheckBox) rootView.findViewById(R.id.multicurrency)).setChecked(multicurrency == 1);

        // The stored type code selects the spinner entry and, at the end of this method, decides
        // which type-specific rows are visible.
        String type = result.getString(result.getColumnIndex("L20"));
        ((SpinnerBox) rootView.findViewById(R.id.type)).populate(
                buildAccountTypeItems(getMainActivity(), false), type);
        ((ColorPickerBox) rootView.findViewById(R.id.color_id)).setValueAndRefresh(
                result.getString(result.getColumnIndex("C7")));
        ((IconBox) rootView.findViewById(R.id.icon_id)).setCodeAndRedraw(
                result.getString(result.getColumnIndex("L43")));
        // The credit limit, manual sorting and goal amount are read as strings and shown as text
        // in their CalculatorBox.
        String ccLimit = result.getString(result.getColumnIndex("L45"));
        ((CalculatorBox) rootView.findViewById(R.id.cc_limit)).setText(ccLimit);

        String manualSorting = result.getString(result.getColumnIndex("L47"));
        ((CalculatorBox) rootView.findViewById(R.id.manual_sorting)).setText(manualSorting);

        String targetAmount = result.getString(result.getColumnIndex("M3"));
        ((CalculatorBox) rootView.findViewById(R.id.goal_amount)).setText(targetAmount);

        long targetTime = result.getLong(result.getColumnIndex("M4"));
        ((DateTimeBox) rootView.findViewById(R.id.goal_deadline)).setTimeAndRefresh(targetTime);

        EditText commentField = (EditText) rootView.findViewById(R.id.comment);
        commentField.setText(result.getString(result.getColumnIndex("L23")));
        // Runs after setText so that links in the loaded comment are detected.
        Linkify.addLinks(commentField, Linkify.ALL);

        // Runs last so the goal and credit-limit rows match the stored type rather than the layout
        // defaults.
        updateSmartBoxVisibility(type);
    }

    @Override
    protected void onSaveFinished(boolean isCreate, long id, String name) {
        // Only used to call afterSaveRecord on a newly inserted correction, with the main activity
        // and table T14 set first. It is created even when nothing is inserted.
        TransactionFragment transactionFragment = new TransactionFragment();
        transactionFragment.setMainActivity(getMainActivity());
        transactionFragment.setTableName("T14");

        CalculatorBox balanceBox = (CalculatorBox) getView().findViewById(R.id.balance);
        SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);

        // The balance row is made visible only in onNewRecord. BigDecimal.compareTo ignores scale,
        // so a value of 0.00 counts as zero and no correction is written, where equals would have
        // treated it as non-zero.
        BigDecimal initialBalance = MoneyFormat.parseAmountOrZero(balanceBox.getDigitalValue());

        // A non-zero opening balance is stored as a correction transaction for the account
        if (currencyBox.hasValidEntity() && initialBalance.compareTo(BigDecimal.ZERO) != 0) {
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            // The single insert runs in a database transaction. It is marked successful only after
            // the insert returns, so endTransaction in finally commits on success and rolls back
            // otherwise. On an exception the error is shown and then rethrown as a
            // RuntimeException.
            db.beginTransaction();
            long transaction = -1;
            try {
                ContentValues record = new ContentValues();
                // Links the correction to the saved account (C75) and its chosen currency, and
                // uses the CORRECTION direction code. L10 gets the box's raw digital value, not
                // the parsed BigDecimal. The two timestamps come from separate clock calls and can
                // differ by a millisecond.
                record.put("C96", System.currentTimeMillis());
                record.put("L22", 0);
                record.put("C25", System.currentTimeMillis());
                record.put("C46", currencyBox.getEntityId());
                record.put("C75", id);
                record.put("C26", 1L);
                record.put("C74", TransactionDirection.CORRECTION.getCode());
                record.put("L10", balanceBox.getDigitalValue());
                transaction = db.insert("T14", null, record);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                showError("ERROR: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
            // SQLiteDatabase.insert returns -1 on failure, so only a real row id reaches
            // afterSaveRecord.
            if (transaction > 0) {
                transactionFragment.afterSaveRecord(transaction, false);
            }
        }
    }

    @Override
    protected void onNewRecord(View rootView) {
        // The default currency comes from the app preferences, with the id under K8 and the name
        // under K9. If either key holds another type, the casts throw; a missing key yields null.
        Map<String, ?> prefs = getMainActivity().getAllAppPrefs();
        ((SelectBox) rootView.findViewById(R.id.currency)).restoreEntity((Long) prefs.get("K8"),
                (String) prefs.get("K9"));
        ((CheckBox) rootView.findViewById(R.id.multicurrency)).setChecked(true);
        ((CheckBox) rootView.findViewById(R.id.inc_into_statistic)).setChecked(true);
        ((CheckBox) rootView.findViewById(R.id.inc_into_balance)).setChecked(true);
        ((CheckBox) rootView.findViewById(R.id.vis_on_dashboard)).setChecked(true);

        SpinnerBox accountTypeBox = ((SpinnerBox) rootView.findViewById(R.id.type));
        // No initial selection is given. The key the spinner then reports is read back below, so
        // whatever entry it shows by default decides the visible rows.
        accountTypeBox.populate(buildAccountTypeItems(getMainActivity(), false), null);

        ((ColorPickerBox) getView().findViewById(R.id.color_id)).setValueAndRefresh(AppUtils.randomColorHex());
        View balanceView = rootView.findViewById(R.id.balance_smart_box);
        balanceView.setVisibility(View.VISIBLE);

        // The default goal deadline is AppUtils.endOfNextMonth from now. It is shown only when the
        // type is CurrentUser, but fillValues saves it for every type.
        long deadline = AppUtils.endOfNextMonth(System.currentTimeMillis());
        ((DateTimeBox) rootView.findViewById(R.id.goal_deadline)).setTimeAndRefresh(deadline);

        updateSmartBoxVisibility(accountTypeBox.getEntityKey());
    }

    /**
     * Shows the goal rows only for CurrentUser and the credit-limit row only for CREDIT_CARD; any
     * other code, including null, hides all three. The comparison calls equals on the constant, so
     * a null type is fine. Hidden rows are still read and saved by fillValues.
     */
    public void updateSmartBoxVisibility(String type) {
        if (AccountType.CurrentUser.getCode().equals(type)) {
            getView().findViewById(R.id.goal_amount_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.goal_deadline_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cc_limit_smart_box).setVisibility(View.GONE);
        } else if (AccountType.CREDIT_CARD.getCode().equals(type)) {
            getView().findViewById(R.id.goal_amount_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.goal_deadline_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_limit_smart_box).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.goal_amount_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.goal_deadline_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_limit_smart_box).setVisibility(View.GONE);
        }
    }

    /**
     * Haptic feedback fires on every click, but only the floating button starts a save.
     */
    @Override
    public void onClick(View view) {
        performHaptic(view);
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_item_account, container, false);
        // The same table, T2, is listed by AccountListFragment.
        setTableName("T2");
        fabView = createFab(view, this, false);
        setupSmartGrid(view, "B74", smartBoxIds);

        // The manual sorting row is forced visible only when preference I13 is true. Otherwise its
        // visibility is left as the layout and smart grid set it.
        boolean showManualSorting = PinLockActivity
                .getDefaultPrefs().getBoolean("I13", false);
        if (showManualSorting) {
            view.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }

        SpinnerBox accountTypeBox = ((SpinnerBox) view.findViewById(R.id.type));
        // Re-applies row visibility each time the user picks a type, using the picked code.
        accountTypeBox.setCallbackListener(new SpinnerBox.SelectionListener() {
            @Override
            public void onSelected(long _id, String code, String name, String icon_code) {
                updateSmartBoxVisibility(code);
            }
        });

        return view;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.account);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tour is offered on every resume until B88 is written, which happens only in the
        // second step's button handler.
        boolean hintSeen = BaseActivity.getDefaultPrefs().getBoolean("B88", false);
        if (!hintSeen) {
            showStudyGoalsHint();
        }
    }
}
