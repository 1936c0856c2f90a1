/*
 * Wizard page that fetches currency rates against the base currency. The update button calls
 * updateRates, which, off cellular data and until one fetch succeeds, runs EcbRateProvider on a
 * background thread behind a progress dialog. It then lists the stored rates through
 * showUpdateLog, or shows the error, on the UI thread. The forward arrow and a right swipe open
 * WizardCategoryFragment, the back arrow and a left swipe call resetBackStack, and the page passes
 * position 2 of 7 to the page dots.
 */
package com.beldetec.money.wizard;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.rates.EcbRateProvider;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;

import java.util.ArrayList;

/**
 * Wizard Rates fragment.
 */

public class WizardRatesFragment extends BaseFragment implements View.OnClickListener {
    private ImageView nextPage;
    private ImageView previousPage;
    private Button updateButton;
    /**
     * True while the background fetch runs, so updateRates does not start a second one.
     */
    private boolean updating = false;
    /**
     * Set only after fetchRates returns without throwing, so a failed fetch can be retried but a
     * successful one is not repeated for this fragment, and showUpdateLog does not append the same
     * rows twice.
     */
    private boolean updated = false;

    private void updateRates() {
        // On cellular data, during a fetch or after a successful one the click does nothing; an
        // empty currency list also shows no dialog.
        if (!isCellular(getMainActivity()) && !updating && !updated) {
            final String baseCurrency = getBaseCurrencyCode(getMainActivity());
            final android.support.v4.util.LongSparseArray rates = getOtherCurrencies(baseCurrency, false);

            if (rates.size() > 0) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog's maximum is the number of currencies to fetch, e.g. 3 for three
                // other currencies.
                progressDialog.setMax(rates.size());
                progressDialog.setProgress(0);
                progressDialog.setMessage(getString(R.string.in_progress) + " ...");
                progressDialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            updating = true;
                            final EcbRateProvider ecbRateProvider = new EcbRateProvider(getMainActivity());
                            ecbRateProvider.fetchRates(rates, baseCurrency, false);
                            updated = true;
                            try {
                                // An 800 ms pause follows a successful fetch before the log is
                                // shown and the dialog closes.
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Views may only be changed on the UI thread, so both the log and the
                            // error message are posted there.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showUpdateLog(baseCurrency);
                                }
                            });

                        } catch (final Exception exception) {
                            getMainActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showOrSaveError(exception.getMessage());
                                }
                            });
                        } finally {
                            // Runs on success and on failure alike, so the update button works
                            // again after an error and the dialog is always dismissed.
                            updating = false;
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Adds one log row per T4 entry whose C24 is not '1' or is null: C2, the base currency and C4
     * formatted by MoneyFormat.formatPreciseText. With C2 "USD", base "EUR" and C4 "1.08" the text
     * starts "USD - EUR -> ". The base currency's own row is skipped, and a null base currency
     * skips every row.
     */
    private void showUpdateLog(String baseCurrency) {
        LinearLayout logsLayout = (LinearLayout) getView().findViewById(R.id.logs);

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor c = db.query("T4", null, " (C24 != '1' OR C24 IS NULL )", null, null, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                // A fresh cursor sits before the first row, so moveToNext visits every row
                // starting with the first.
                while (c.moveToNext()) {
                    String currency = c.getString(c.getColumnIndex("C2"));
                    String rate = c.getString(c.getColumnIndex("C4"));

                    if (baseCurrency != null && !baseCurrency.equals(currency)) {
                        View row = getLayoutInflater(null).inflate(R.layout.fragment_wizard_rates_log_row, null);
                        ((TextView) row.findViewById(R.id.work)).setText(currency + " - " + baseCurrency + " -> " + MoneyFormat.formatPreciseText(rate));
                        logsLayout.addView(row);
                    }
                }
            }
            c.close();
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
            ((MainActivity) getActivity()).openFragmentWithTransitions(WizardCategoryFragment.class, true, null, true, null);

        } else if (v.equals(updateButton)) {
            updateRates();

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
        View rootView = inflater.inflate(R.layout.fragment_wizard_rates, container, false);

        previousPage = (ImageView) rootView.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);
        nextPage = (ImageView) rootView.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);
        updateButton = (Button) rootView.findViewById(R.id.button_update);
        updateButton.setOnClickListener(this);
        // Created once per view; a tap outside does not close it, so it normally stays up until
        // the fetch thread dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.updating_currency_rates));
        progressDialog.setCanceledOnTouchOutside(false);
        getMainActivity().deleteLastDigit();
        ArrayList<ImageView> dots = AppUtils.createPageDots(getContext(), rootView, 7);
        AppUtils.updatePageDots(getActivity(), dots, 2, 7);

        // A right swipe on the log area goes forward like the arrow and a left swipe goes back; up
        // and down do nothing.
        rootView.findViewById(R.id.logs_wrapper).setOnTouchListener(new SwipeTouchListener(new SwipeListener() {
            @Override
            public void onSwipeUp(View view) {
            }

            @Override
            public void onSwipeLeft(View view) {
                ((MainActivity) getActivity()).resetBackStack();
            }

            @Override
            public void onSwipeRight(View view) {
                ((MainActivity) getActivity()).openFragmentWithTransitions(WizardCategoryFragment.class, true, null, true, null);
            }

            @Override
            public void onSwipeDown(View view) {
            }
        }));

        return rootView;
    }
}
