/*
 * Shows income and expense totals for the current calendar month. refresh hands the month's start
 * and end times to the inherited loadOperations. The menu offers opening the journal filtered to
 * the inherited dateFrom and dateTo range.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

/**
 * Текущие финансы за месяц, отчет
 */
public class CurrentMonthFinancesCard extends AbstractTotalsCard {

    public CurrentMonthFinancesCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_current_month_finances), R.drawable.card_current_month_finance);
    }

    public static String cardKey() {
        return "G12";
    }

    @Override
    public String getCardId() {
        return cardKey();
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }

    @Override
    public void refresh() {

        try {
            // The range runs from startOfMonth to endOfMonth of the current time.
            long now = System.currentTimeMillis();

            // Both bounds come from one timestamp, so they always fall within the same month.
            loadOperations(
                    AppUtils.startOfMonth(now),
                    AppUtils.endOfMonth(now));

        } catch (Exception e) {
            // Failures go to the shared error reporting instead of breaking the dashboard.
            reportError(e);
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        menu.add(0, R.id.dash_card_open_journal, 0, host.getString(R.string.popup_open_journal));
    }

    @Override
    public boolean onMenuItemSelected(int id) {

        // Other ids return false so other handlers can process them.
        if (id == R.id.dash_card_open_journal) {

            MoneyRecord demoRecord = new MoneyRecord();
            // The journal reads the range from the record's targetId (start) and position (end),
            // the same convention openJournal uses, but without purse or payee filters.
            demoRecord.targetId = dateFrom;
            demoRecord.position = dateTo;
            demoRecord.isHidden = true;
            host.getMainActivity().openFragment(JournalListFragment.class, true, demoRecord);
            return true;
        }
        return false;
    }
}
