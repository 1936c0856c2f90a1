/*
 * Finance totals card for the whole previous calendar month. refresh derives that month's start
 * and end from the current time and passes them to the inherited loadOperations. The single menu
 * item opens the journal list, carrying the card's dateFrom and dateTo in a MoneyRecord's targetId
 * and position fields.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

public class PrevMonthFinancesCard extends AbstractTotalsCard {

	public PrevMonthFinancesCard(DashboardFragment host) {
		super(host, host.getString(R.string.dash_card_title_prev_month_finances), R.drawable.card_previous_month_finance);
	}

	public static String cardId() {
		return "G13";
	}

	@Override
	public void refresh() {
		try {
			final long now = System.currentTimeMillis();
			final long from = AppUtils.startOfPreviousMonth(now);
			final long to = AppUtils.endOfPreviousMonth(now);
			// Any exception from the date helpers or loading goes to reportError.
			loadOperations(from, to);
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void buildMenu(Menu m) {
		m.add(0, R.id.dash_card_open_journal, 0, host.getString(R.string.popup_open_journal));
	}

	@Override
	public boolean onMenuItemSelected(int itemId) {
		if (itemId == R.id.dash_card_open_journal) {
			final MoneyRecord record = new MoneyRecord();
			record.targetId = dateFrom;
			record.position = dateTo;
			record.isHidden = true;
			host.getMainActivity().showFragment(JournalListFragment.class, true, record);
			return true;
		}
		return false;
	}

	@Override
	public String getCardId() {
		return cardId();
	}

	@Override
	public boolean isFinanceCard() {
		return true;
	}
}
