/*
 * Builds the wizard page where the user enters opening balances and saves each one as a correction
 * record. The page shows one row per T2 record whose C24 is not '1', plus two blank rows. Each row
 * holds an account select, a calculator amount and a currency select prefilled from prefs K8/K9,
 * which WizardCurrencyFragment writes. Moving forward, by tapping nextPage or swiping right,
 * validates the rows with a positive amount and inserts each complete row into T14. It then opens
 * WizardModesFragment. The rowsSaved flag stops later forward moves from inserting the same
 * balances again.
 */
package com.beldetec.money.wizard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SelectBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Get data on account balance and make correction for accounts.
 */
public class WizardBalanceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Navigate to the previous page.
     */
    private ImageView previousPage;

    /**
     * Navigate to the next page.
     */
    private ImageView nextPage;

    /**
     * Whether the balance rows have already been saved.
     */
    private boolean rowsSaved = false;

    /**
     * Used by both branches of saveAndContinue, so the page advances whether or not this call
     * wrote anything.
     */
    private void goToNextPage() {
        ((MainActivity) getActivity()).openFragmentWithTransitions(WizardModesFragment.class, true, null, true, null);
    }

    /**
     * When validation fails the page stays and nothing is written. When it passes but no row
     * qualifies, for example because every amount is blank, the page still advances with rowsSaved
     * left false, so a later visit can still save.
     */
    private void saveAndContinue() {
        if (!rowsSaved) {
            if (validateBalanceRows()) {
                int balanceRowsCount = saveBalanceRows();
                // The flag is set only when at least one insert succeeded, so it guards against
                // duplicate balances without blocking a first real save.
                if (balanceRowsCount > 0) {
                    rowsSaved = true;
                }
                goToNextPage();
            }
        } else {
            goToNextPage();
        }
    }

    /**
     * Only rows whose amount parses above zero are checked, so the blank rows and rows left at
     * zero never block moving on. The loop does not stop at the first failure, so validateRequired
     * runs on every relevant select.
     */
    private boolean validateBalanceRows() {
        LinearLayout balanceRowsBox = (LinearLayout) getView().findViewById(R.id.content);

        boolean allRowsValid = true;

        for (int i = 0; i < balanceRowsBox.getChildCount(); i++) {
            // These casts rely on the layout of fragment_wizard_balance_row. Child 0 is the
            // account SelectBox, and child 1 is a LinearLayout holding the CalculatorBox at 0 and
            // the currency SelectBox at 1. Reordering that layout makes these casts throw
            // ClassCastException.
            LinearLayout balanceRow = (LinearLayout) balanceRowsBox.getChildAt(i);
            SelectBox account = (SelectBox) balanceRow.getChildAt(0);
            LinearLayout rightBox = (LinearLayout) balanceRow.getChildAt(1);
            CalculatorBox calcBox = (CalculatorBox) rightBox.getChildAt(0);
            SelectBox currency = (SelectBox) rightBox.getChildAt(1);

            BigDecimal amount = MoneyFormat.parseAmountOrZero(calcBox.getDigitalValue());
            // Zero and negative amounts both fall outside this check, and saveBalanceRows uses the
            // same test to skip them.
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                if (!account.validateRequired()) {
                    allRowsValid = false;
                }

                if (!currency.validateRequired()) {
                    allRowsValid = false;
                }
            }
        }

        return allRowsValid;
    }

    /**
     * Returns the number of rows actually inserted. The TransactionFragment is never attached to
     * the activity here. It only receives the main activity and the table name used by the inserts
     * below, so its afterSaveRecord can run on each new id.
     */
    private int saveBalanceRows() {
        int rowsSaved = 0;

        TransactionFragment balanceFragment = new TransactionFragment();
        balanceFragment.setMainActivity(getMainActivity());
        balanceFragment.setTableName("T14");

        LinearLayout balanceRowsBox = (LinearLayout) getView().findViewById(R.id.content);

        for (int i = 0; i < balanceRowsBox.getChildCount(); i++) {
            LinearLayout balanceRow = (LinearLayout) balanceRowsBox.getChildAt(i);
            SelectBox account = (SelectBox) balanceRow.getChildAt(0);
            LinearLayout rightBox = (LinearLayout) balanceRow.getChildAt(1);
            CalculatorBox calcBox = (CalculatorBox) rightBox.getChildAt(0);
            SelectBox currency = (SelectBox) rightBox.getChildAt(1);

            BigDecimal amount = MoneyFormat.parseAmountOrZero(calcBox.getDigitalValue());

            // This test is stricter than validation. It uses hasValidEntity, and rows with amount
            // zero are skipped even with an account selected. For example, a prefilled account row
            // with amount 0 writes nothing.
            if (account.hasValidEntity() && currency.hasValidEntity() && amount.compareTo(BigDecimal.ZERO) > 0) {
                long transactionId = -1;

                // Each row gets its own transaction. If one insert throws, the error is shown and
                // rethrown as a RuntimeException, which ends the loop, and rows committed before
                // it stay saved. endTransaction in finally rolls back the current row whenever
                // setTransactionSuccessful was not reached.
                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("C96", System.currentTimeMillis());
                    values.put("L22", 0);
                    values.put("C25", System.currentTimeMillis());
                    values.put("C46", currency.getEntityId());
                    values.put("C75", account.getEntityId());
                    values.put("C26", 1L);
                    values.put("C74", TransactionDirection.CORRECTION.getCode());
                    // Stores the calculator's raw value string, not the parsed BigDecimal used for
                    // the checks above.
                    values.put("L10", calcBox.getDigitalValue());

                    transactionId = db.insert("T14", null, values);

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    showError("ERROR: " + e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    db.endTransaction();
                }

                // SQLiteDatabase.insert returns -1 on failure, so only real new ids are
                // post-processed and counted.
                if (transactionId > 0) {
                    balanceFragment.afterSaveRecord(transactionId, false);
                    rowsSaved++;
                }
            }
        }

        return rowsSaved;
    }

    /**
     * The filter names the null case explicitly because in SQL a NULL C24 makes "C24 != '1'"
     * unknown, which would otherwise drop those rows.
     */
    private void addBalanceRows(View view) {
        Map<String, ?> mapper = getMainActivity().getAllAppPrefs();

        LinearLayout balanceRowsBox = (LinearLayout) view.findViewById(R.id.content);

        SQLiteDatabase readDb = HandyApplication.getDatabase().getReadableDatabase();

        String sqlQuery = " (C24 != '1' OR C24 is null )";
        Cursor accounts = readDb.query("T2", null, sqlQuery, null, null, null, null);
        if (accounts != null) {
            if (accounts.getCount() > 0) {
                while (accounts.moveToNext()) {
                    // Rows are inflated without a parent and added with addView, so each gets
                    // default layout params from balanceRowsBox.
                    LayoutInflater vi = getLayoutInflater(null);
                    View balanceRow = vi.inflate(R.layout.fragment_wizard_balance_row, null);

                    SelectBox currency = (SelectBox) balanceRow.findViewById(R.id.currency);
                    // Every row's currency starts from prefs K8/K9. The casts are to Long and
                    // String, so those prefs must hold those types.
                    currency.restoreEntity((Long) mapper.get("K8"), (String) mapper.get("K9"));

                    SelectBox account = (SelectBox) balanceRow.findViewById(R.id.account);
                    // The account select is filled from the current cursor row's id and C8
                    // columns.
                    account.restoreEntity(accounts.getLong(accounts.getColumnIndex("id")), accounts.getString(accounts.getColumnIndex("C8")));

                    balanceRowsBox.addView(balanceRow);
                }
            }
            accounts.close();
        }

        /** ADD TWO MORE EMPTY ROWS **/

        LayoutInflater vi = getLayoutInflater(null);
        // The two extra rows have no account preselected. saveBalanceRows skips them unless the
        // user picks an account and enters a positive amount.
        View balanceRow = vi.inflate(R.layout.fragment_wizard_balance_row, null);

        SelectBox currency = (SelectBox) balanceRow.findViewById(R.id.currency);
        currency.restoreEntity((Long) mapper.get("K8"), (String) mapper.get("K9"));
        balanceRowsBox.addView(balanceRow);

        balanceRow = getLayoutInflater(null).inflate(R.layout.fragment_wizard_balance_row, null);
        currency = (SelectBox) balanceRow.findViewById(R.id.currency);
        currency.restoreEntity((Long) mapper.get("K8"), (String) mapper.get("K9"));
        balanceRowsBox.addView(balanceRow);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Together with onCreateOptionsMenu, which clears the menu, this page shows no options
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        // Runs onViewTouched before the branch, so it runs for every click, including views that
        // match neither branch.
        onViewTouched(v);

        if (v.equals(nextPage)) {
            saveAndContinue();
        } else if (v.equals(previousPage)) {
            ((MainActivity) getActivity()).resetBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_balance, container, false);

        previousPage = (ImageView) view.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);

        nextPage = (ImageView) view.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);

        // Every wizard page in this document calls deleteLastDigit before building its page dots.
        getMainActivity().deleteLastDigit();
        addBalanceRows(view);

        ArrayList<ImageView> pages = AppUtils.createPageDots(getContext(), view, 7);
        // The dots use total 7 on every wizard page here, with index 4 for this page. The greeting
        // page uses 0, currency 1 and category 3.
        AppUtils.updatePageDots(getActivity(), pages, 4, 7);

        // A right swipe moves forward through the same save path as nextPage, and a left swipe
        // resets the back stack like previousPage. Swipes do not call onViewTouched.
        SwipeTouchListener listener = new SwipeTouchListener(new SwipeListener() {
            @Override
            public void onSwipeUp(View v) {
            }

            @Override
            public void onSwipeLeft(View v) {
                ((MainActivity) getActivity()).resetBackStack();
            }

            @Override
            public void onSwipeRight(View v) {
                saveAndContinue();
            }

            @Override
            public void onSwipeDown(View v) {
            }
        });

        // Attached to scroll_box, so swipes are detected over the scrollable content.
        view.findViewById(R.id.scroll_box).setOnTouchListener(listener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
        scroll page to the bottom with balance rows
         */

        final ScrollView scrollBox = (ScrollView) getView().findViewById(R.id.scroll_box);

        // The Handler binds to the main looper because onResume runs on the main thread. The
        // scroll to the bottom runs 400 ms later on the captured ScrollView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollBox.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 400);
    }
}
