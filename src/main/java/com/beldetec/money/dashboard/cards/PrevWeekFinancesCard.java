/*
 * Finance totals card for the previous calendar week. Like the previous-month card, it loads
 * operations for a computed range and opens the journal list for the card's dateFrom and dateTo
 * through a MoneyRecord.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.R;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

public class PrevWeekFinancesCard extends AbstractTotalsCard {

	public PrevWeekFinancesCard(DashboardFragment host) {
		super(host, host.getString(R.string.dash_card_title_prev_week_finances), R.drawable.card_previous_week_finance);
	}

	public static String cardId() {
		return "G11";
	}

	@Override
	public void refresh() {
		try {
			final boolean firstDayOfWeekSunday = BaseActivity.getDefaultPrefs().getBoolean("S15", false);
			// Going back 7 days from now lands inside last week. startOfWeek and endOfWeek of that
			// instant then bound the whole previous week, using the week-start setting read just
			// above.
			final long d = AppUtils.addDays(System.currentTimeMillis(), -7);
			final long from = AppUtils.startOfWeek(d, firstDayOfWeekSunday);
			final long to = AppUtils.endOfWeek(d, firstDayOfWeekSunday);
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
