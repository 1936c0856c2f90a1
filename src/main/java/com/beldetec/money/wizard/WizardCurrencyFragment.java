/*
 * Builds the wizard page that sets the base and operational currencies. It restores both selects
 * from prefs K6/K7 and K8/K9. When the base currency is not yet valid, it offers the device
 * locale's currency with an apply button. Apply selects the matching T4 row, or inserts a new T4
 * row plus a T5 row in one transaction. Moving forward, by tapping or swiping right, saves the
 * base currency, a rate currency and the operational currency to prefs, then opens
 * WizardRatesFragment.
 */
package com.beldetec.money.wizard;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;
import com.beldetec.money.widget.SelectBox;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Map;

/**
 * Get data on base currency
 */
public class WizardCurrencyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Navigate to the previous page.
     */
    private ImageView previousPage;

    /**
     * Navigate to the next page.
     */
    private ImageView nextPage;

    /**
     * The rate lookup runs before validation, so it happens even when the page does not advance.
     */
    private void saveAndContinue() {
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        SelectBox operationalCurrency = (SelectBox) getView().findViewById(R.id.operational_currency);

        String notEqualCurrencyCode = " 'USD' ";
        // Compares the entity name, not a code column. A base named "USD" queries C2 = 'EUR',
        // while any other name, for example "Dollar", queries C2 = 'USD'.
        if ("USD".equals(currency.getEntityName())) {
            notEqualCurrencyCode = " 'EUR' ";
        }

        // Lookup the rates currency: EUR when the base currency is USD, otherwise USD.
        SQLiteDatabase readDb = HandyApplication.getDatabase().getReadableDatabase();

        // The padding yields a clause such as "C2 =  'USD' ", which SQLite accepts.
        String sqlQuery = "C2 = " + notEqualCurrencyCode;
        Cursor cursor = readDb.query("T4", null, sqlQuery, null, null, null, null);

        // An id of 0 means no row was found, and that is what the check before writing K54/K55
        // tests.
        long rateCurrencyId = 0L;
        String rateCurrencyName = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                rateCurrencyId = cursor.getLong(cursor.getColumnIndex("id"));
                rateCurrencyName = cursor.getString(cursor.getColumnIndex("C8"));
            }
            cursor.close();
        }

        // Both selects are validated so both can show their state, but only the base result gates
        // saving. An empty operational select is filled from the base below.
        boolean isCurrencyValid = currency.validateRequired();
        boolean isOperationalCurrencyValid = operationalCurrency.validateRequired();

        if (isCurrencyValid) {
            SharedPreferences appPrefs = getMainActivity().getAppPrefs();

            SharedPreferences.Editor preferencesEditor = appPrefs.edit();

            preferencesEditor.putLong("K6", currency.getEntityId());
            preferencesEditor.putString("K7", currency.getEntityName());

            // If there is no row with the other code, the rate currency falls back to the base
            // currency itself.
            if (rateCurrencyId > 0) {
                preferencesEditor.putLong("K54", rateCurrencyId);
                preferencesEditor.putString("K55", rateCurrencyName);
            } else {
                preferencesEditor.putLong("K54", currency.getEntityId());
                preferencesEditor.putString("K55", currency.getEntityName());
            }

            if (operationalCurrency.hasValidEntity()) {
                preferencesEditor.putLong("K8", operationalCurrency.getEntityId());
                preferencesEditor.putString("K9", operationalCurrency.getEntityName());
            } else {
                // default currency as operational
                preferencesEditor.putLong("K8", currency.getEntityId());
                preferencesEditor.putString("K9", currency.getEntityName());

                // The visible operational box is updated to match what was just saved, and
                // setError(null) clears any error left on it by the validation above.
                operationalCurrency.restoreEntity(currency.getEntityId(), currency.getEntityName());
                operationalCurrency.setError(null);
            }

            // All keys are written as one edit before navigating, so WizardRatesFragment and later
            // pages can read them from prefs.
            preferencesEditor.apply();

            ((MainActivity) getActivity()).openFragmentWithTransitions(WizardRatesFragment.class, true, null, true, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);

        if (v.equals(nextPage)) {
            hideKeyboard();
            saveAndContinue();
        } else if (v.equals(previousPage)) {
            ((MainActivity) getActivity()).resetBackStack();
        } else if (v.getId() == R.id.currency_proposal_apply) {
            // The apply button is made visible only when onCreateView got a non-null Currency for
            // this same locale.
            Currency current = Currency.getInstance(AppUtils.getCurrentLocale());

            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            SelectBox operationalCurrency = (SelectBox) getView().findViewById(R.id.operational_currency);

            // Lookup default currency for this locale.
            SQLiteDatabase readDb = HandyApplication.getDatabase().getReadableDatabase();

            // Matches on the ISO code, for example "C2 = 'EUR'" for a euro locale.
            String sqlQuery = "C2 = '" + current.getCurrencyCode() + "'";
            Cursor cursor = readDb.query("T4", null, sqlQuery, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    Long currencyId = cursor.getLong(cursor.getColumnIndex("id"));
                    String currencyName = cursor.getString(cursor.getColumnIndex("C8"));
                    // Both boxes get the same found currency, so the operational currency defaults
                    // to the base.
                    currency.restoreEntity(currencyId, currencyName);
                    operationalCurrency.restoreEntity(currencyId, currencyName);
                } else {
                    // create a new default currency
                    try {
                        // The new T4 row stores the ISO code in both C8 and C2 with C4 "1.0". C3
                        // is set only on API 24 and later, because Currency.getNumericCode is
                        // available on Android only from API 24.
                        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                        db.beginTransaction();

                        ContentValues values = new ContentValues();
                        values.put("C8", current.getCurrencyCode());
                        values.put("C25", new Date().getTime());
                        values.put("C7", AppUtils.randomColorHex());
                        values.put("C2", current.getCurrencyCode());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            values.put("C3", current.getNumericCode());
                        }
                        values.put("C4", "1.0");

                        long currencyId = db.insert("T4", null, values);

                        // The T5 row points at the new currency through C46 and carries C4 "1.0".
                        ContentValues cValues = new ContentValues();
                        cValues.put("C46", currencyId);
                        cValues.put("C25", 384466501000L);
                        cValues.put("C4", "1.0");

                        db.insert("T5", null, cValues);

                        // Marking the transaction successful before endTransaction commits both
                        // inserts together.
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        // The display name is the ISO code, which is the same value just stored in
                        // C8.
                        currency.restoreEntity(currencyId, current.getCurrencyCode());
                        operationalCurrency.restoreEntity(currencyId, current.getCurrencyCode());
                    } catch (Exception e) {
                        // On failure the error is shown and both boxes keep their previous
                        // contents.
                        showError("ERROR " + e.getMessage());
                    }
                }

                cursor.close();
            }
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
        View view = inflater.inflate(R.layout.fragment_wizard_currency, container, false);

        previousPage = (ImageView) view.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);

        nextPage = (ImageView) view.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);

        Map<String, ?> mapper = getMainActivity().getAllAppPrefs();

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox operationalCurrency = (SelectBox) view.findViewById(R.id.operational_currency);

        // These casts require K6 and K8 to be stored as long and K7 and K9 as String, which is how
        // saveAndContinue writes them.
        currency.restoreEntity((Long) mapper.get("K6"), (String) mapper.get("K7"));
        operationalCurrency.restoreEntity((Long) mapper.get("K8"), (String) mapper.get("K9"));

        String osCurrencyCode = null;

        // The proposal appears only while no valid base currency is set, for example on a first
        // visit.
        if (!currency.hasValidEntity()) {
            Currency current = Currency.getInstance(AppUtils.getCurrentLocale());

            if (current != null) {
                osCurrencyCode = current.getCurrencyCode();
                TextView currencyLbl = (TextView) view.findViewById(R.id.currency_proposal);
                Button applyButton = (Button) view.findViewById(R.id.currency_proposal_apply);

                currencyLbl.setVisibility(View.VISIBLE);
                applyButton.setVisibility(View.VISIBLE);

                // The label starts with the ISO code, for example "EUR - " followed by the
                // proposal text resource.
                currencyLbl.setText(osCurrencyCode + " - " + getString(R.string.currency_proposal_txt));
                applyButton.setOnClickListener(this);
            }
        }

        getMainActivity().deleteLastDigit();
        ArrayList<ImageView> pages = AppUtils.createPageDots(getContext(), view, 7);
        // Uses index 1 of the 7 wizard dots.
        AppUtils.updatePageDots(getActivity(), pages, 1, 7);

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

        // A left swipe resets the back stack and a right swipe runs saveAndContinue, matching the
        // previousPage and nextPage taps.
        view.findViewById(R.id.scroll_box).setOnTouchListener(listener);

        return view;
    }
}
