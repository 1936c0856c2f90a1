/*
 * Builds a compact dashboard card that shows exchange rates against the base currency. refresh
 * sets the last-update text from preferences, then loadRates queries each visible currency with up
 * to four of its newest rates. It groups the cursor rows per currency and renders the latest rate,
 * its percentage change from the previous rate, and arrows for the two earlier moves. A long press
 * opens that currency's rate list. The menu item starts or cancels an online update, and onUpdated
 * asks the host to mark the card changed.
 */
package com.beldetec.money.dashboard.cards;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.currency.CurrencyRateListFragment;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.rates.RateUpdater;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CurrencyRatesCard extends DashboardCard implements RateUpdater.RateUpdateListener {

    public CurrencyRatesCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_currency_rates), R.drawable.card_currency_rate);
    }

    public static String cardKey() {
        return "G2";
    }

    @Override
    public String getCardId() {
        return cardKey();
    }

    @Override
    public boolean isCompact() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void refresh() {
        try {
            SharedPreferences prefs = BaseActivity.getDefaultPrefs();
            // A stored value of 0, also the default when unset, means no update has happened, so
            // lastUpdateText keeps whatever it held before.
            long lastUpdate = prefs.getLong("S88", 0);
            if (lastUpdate > 0) {
                String dateTimePattern = prefs.getString("S12", "dd/MM/yyyy HH:mm");
                // The relative date uses the stored "S12" pattern, or "dd/MM/yyyy HH:mm" when none
                // is saved.
                lastUpdateText = host.getString(R.string.last_update) + " " + AppUtils.formatRelativeDate(host.getActivity(), dateTimePattern, lastUpdate, false);
            }
            // Rates load even when no last-update time exists.
            loadRates();
        } catch (Exception e) {
            reportError(e);
        }
    }

    private void loadRates() {

        // Both lists are rebuilt from scratch on every refresh; without clearing, each refresh
        // would append duplicate entries.
        items.clear();
        holders.clear();

        String baseCurrency = BaseFragment.getBaseCurrencyCode(host.getMainActivity());

        // Every visible currency joined with its four most recent rates
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(" a.*, r1. ").append("C4").append(" AS ").append("C5").append(", ");
        // A null or empty L47 is replaced by Long.MAX_VALUE in the M30 sort key, so those
        // currencies get the largest integer as their first sort key.
        sql.append(" CASE WHEN (a.").append("L47").append(" IS NULL OR a.").append("L47").append(" = '') THEN ").append(Long.MAX_VALUE).append(" ELSE a.").append("L47").append(" END AS ").append("M30").append(" ");
        sql.append(" FROM ").append("T4").append(" a ");
        // LEFT JOIN keeps a currency that has no rate rows, as a single row with a null C5.
        sql.append(" LEFT JOIN ").append("T5").append(" r1 ");
        sql.append(" ON (r1.").append("C46").append(" = a.").append("id");
        sql.append(" AND r1. ").append("C25").append(" IN ( ");
        // The correlated subquery picks the four newest C25 values for this currency. Rows that
        // share one of those values can join more than four times, and the slot-filling loop below
        // keeps only the first four.
        sql.append(" SELECT ").append("C25").append(" FROM ").append("T5").append(" WHERE ").append("C46").append(" = a.").append("id").append(" ORDER BY ").append("C25").append(" DESC LIMIT 4 )) ");
        sql.append(" WHERE ");
        // Rows whose C24 is '1' are dropped, while a null C24 is kept.
        sql.append(" (a.").append("C24").append(" != '1' OR a.").append("C24").append(" IS NULL ) ");
        sql.append(" AND a.").append("L40").append(" = '1' ");
        // This ordering keeps each currency's rows together with the newest C25 first, which the
        // slot filling below relies on to put the latest rate in firstRate.
        sql.append(" ORDER BY ").append("M30").append(", a.").append("id").append(", r1.").append("C25").append(" DESC ");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor data = db.rawQuery(sql.toString(), new String[]{});

        try {
            // A null or empty cursor leaves items and holders empty, so the card shows nothing.
            if (data != null && data.getCount() > 0) {

                // LinkedHashMap keeps currencies in first-seen order, which is the SQL ORDER BY
                // order.
                Map<Long, CurrencyRateEntry> rates = new LinkedHashMap<>();

                while (data.moveToNext()) {

                    String currencyCode = data.getString(data.getColumnIndex("C2"));

                    // The base currency is skipped because it would be a rate against itself.
                    if (baseCurrency.equals(currencyCode))
                        continue;

                    long rowId = data.getLong(data.getColumnIndex("id"));

                    // Only the first row of a currency creates its entry, and later rows only fill
                    // rate slots.
                    CurrencyRateEntry entry = rates.get(rowId);
                    if (entry == null) {

                        entry = new CurrencyRateEntry();
                        rates.put(rowId, entry);

                        String label = data.getString(data.getColumnIndex("C8"));
                        // A short label gets the code appended, for example "$" becomes "$ (USD)".
                        if (label.length() < 3)
                            label += " (" + currencyCode + ")";

                        entry.rowId = rowId;
                        entry.label = label;
                        entry.currencyCode = currencyCode;
                    }

                    String rateValue = data.getString(data.getColumnIndex("C5"));

                    // Slots fill in arrival order from newest to oldest, and any fifth or later
                    // row for a currency is ignored.
                    if (entry.firstRate == null) {
                        entry.firstRate = MoneyFormat.parseAmount(rateValue);
                    } else if (entry.secondRate == null) {
                        entry.secondRate = MoneyFormat.parseAmount(rateValue);
                    } else if (entry.thirdRate == null) {
                        entry.thirdRate = MoneyFormat.parseAmount(rateValue);
                    } else if (entry.fourthRate == null) {
                        entry.fourthRate = MoneyFormat.parseAmount(rateValue);
                    }
                }

                // Theme income and expense colors are turned into hex strings so they can be
                // embedded in HTML markup.
                String colorIn = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyIncomeColor));
                String colorOut = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor));

                for (Map.Entry<Long, CurrencyRateEntry> entry : rates.entrySet()) {

                    if (baseCurrency != null && !baseCurrency.equals(entry.getValue().currencyCode)) {

                        // The displayed text starts with the newest rate and is then extended with
                        // the change and the arrows.
                        String rate = MoneyFormat.formatPrecise(entry.getValue().firstRate);

                        // Percentage change between the latest and the previous rate
                        if (entry.getValue().secondRate != null) {

                            BigDecimal rateDiff = entry.getValue().secondRate.subtract(entry.getValue().firstRate).abs();
                            // The change is |second - first| / second, to 5 decimals with HALF_UP
                            // rounding, and is forced to zero when secondRate is zero to avoid an
                            // ArithmeticException. Example: first 1.05 and second 1.00 give
                            // 0.05000, shown as 5% in income color, because the color is the
                            // expense color only when the previous rate was higher.
                            BigDecimal percValue = BigDecimal.ZERO.compareTo(entry.getValue().secondRate) == 0 ? BigDecimal.ZERO : rateDiff.divide(entry.getValue().secondRate, 5, RoundingMode.HALF_UP);

                            rate = rate + "/"
                                    + AppUtils.colorizeHtml(
                                    entry.getValue().secondRate.compareTo(entry.getValue().firstRate) > 0 ? colorOut : colorIn,
                                    MoneyFormat.formatMoneyAmount(percValue.multiply(new BigDecimal(100))) + "%");
                        }

                        // Second rate compared to third rate
                        if (entry.getValue().thirdRate != null) {

                            // The arrow compares the previous rate with the one before it: higher
                            // gives an up arrow in income color, while equal or lower gives a down
                            // arrow in expense color.
                            if (entry.getValue().secondRate.compareTo(entry.getValue().thirdRate) > 0) {
                                rate = rate + AppUtils.colorizeHtml(colorIn, "&uarr;");
                            } else {
                                rate = rate + AppUtils.colorizeHtml(colorOut, "&darr;");
                            }
                        }

                        // Third rate compared to fourth rate
                        if (entry.getValue().fourthRate != null) {

                            if (entry.getValue().thirdRate.compareTo(entry.getValue().fourthRate) > 0) {
                                rate = rate + AppUtils.colorizeHtml(colorIn, "&uarr;");
                            } else {
                                rate = rate + AppUtils.colorizeHtml(colorOut, "&darr;");
                            }
                        }
                        // Copies go into final locals so the anonymous listener can capture them.
                        final long rowId2 = entry.getValue().rowId;
                        final String currencyCode2 = entry.getValue().currencyCode;
                        View.OnLongClickListener clicker = new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {

                                MoneyRecord demoRecord = new MoneyRecord();
                                // The record only carries the currency row id and, in comment, its
                                // code for CurrencyRateListFragment.
                                demoRecord.id = rowId2;
                                demoRecord.comment = currencyCode2;
                                host.getMainActivity().openFragment(CurrencyRateListFragment.class, true, demoRecord);
                                return true;
                            }
                        };

                        // After the first two items the rest are shown as compact rows
                        if (items.size() >= 2 && rates.size() > 3) {
                            View rowView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);
                            TextView partLeft = rowView.findViewById(R.id.left_part);
                            partLeft.setText(entry.getValue().label + " - " + baseCurrency);
                            TextView partRight = rowView.findViewById(R.id.right_part);
                            partRight.setText(AppUtils.fromHtml(rate));
                            rowView.setOnLongClickListener(clicker);
                            holders.add(new CardRow(rowView));
                        } else {
                            CardItem item = new CardItem();
                            item.longClickListener = clicker;
                            item.text = entry.getValue().label + " - " + baseCurrency;
                            item.value = AppUtils.fromHtml(rate);
                            items.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportError(e);
        } finally {
            // The cursor is closed in finally, so it is released even when parsing or inflation
            // throws.
            if (data != null)
                data.close();
        }
    }

    @Override
    public void onUpdated(int newRates) {

        // newRates is ignored; any completed update, even one with zero new rates, marks the card
        // changed.
        host.markChanged(this);
    }

    @Override
    public void buildMenu(Menu menu) {
        menu.add(0, R.id.dash_card_currency_rates_update, 0, host.getString(R.string.popup_update_from_inet));
    }

    @Override
    public boolean onMenuItemSelected(int id) {

        switch (id) {

            case R.id.dash_card_currency_rates_update:

                // The same menu item toggles the update: it cancels one that is running, or starts
                // a new RateUpdater that reports back to this card.
                if (host.getMainActivity().isRatesUpdating()) {
                    host.getMainActivity().cancelRatesUpdate();
                } else {

                    RateUpdater updater = new RateUpdater();
                    updater.update(host.getMainActivity(), this, true);
                }
                return true;
        }
        // Ids this card did not add are left to other handlers.
        return false;
    }

    /**
     * Per-currency accumulator whose rates run from newest (firstRate) to oldest (fourthRate).
     * Slots stay null when the currency has fewer rate rows.
     */
    public static class CurrencyRateEntry {

        public long rowId;
        public String currencyCode;
        public String label;

        public BigDecimal firstRate;
        public BigDecimal secondRate;
        public BigDecimal thirdRate;
        public BigDecimal fourthRate;
    }
}
