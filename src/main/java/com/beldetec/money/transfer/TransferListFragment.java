/*
 * Lists transfer documents under type code T18, on top of TransactionListFragment. getTypeTitle
 * builds the SQL text from the date, currency and account filters kept in the fragment's
 * arguments. renderItem adds each row into per-currency and per-account totals, setupPanel shows
 * those totals in the sliding panel, and isTrashLearned empties them. Row titles, subtitles and
 * icons come from inherited helpers, and the row menu adds a conversion to an exchange document.
 */
package com.beldetec.money.transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

public class TransferListFragment extends TransactionListFragment implements View.OnClickListener {
	/**
	 * Nested string-keyed BigDecimal totals, filled through accumulateLedgerBalances in renderItem
	 * and emptied by isTrashLearned. A TreeMap iterates its outer keys in sorted order.
	 */
	private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> currencyTotals = new TreeMap<>();
	private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountTotals = new TreeMap<>();
	
	/**
	 * Starts with an empty Bundle so getArguments() is never null when the filter dialog or
	 * getTypeTitle reads it.
	 */
	public TransferListFragment() {
		setArguments(new Bundle());
	}
	
	@Override
	protected void showFilter() {
		TransferFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), TransferFilterDialog.class.getName());
	}
	
	@Override
	public void isTrashLearned() {
		accountTotals.clear();
		currencyTotals.clear();
	}
	
	@Override
	public void prepareMenu(Menu menu) {
		SubMenu subMenu = menu.addSubMenu(getString(R.string.popup_conversion));
		subMenu.add(0, R.id.popup_convert_to_exchange, 0, getString(R.string.popup_convert_to_exchange));
	}
	
	@Override
	public void setupPanel(SlidingUpPanel slidingUpPanel) {
		fillPanelTable(slidingUpPanel, R.id.details_data, currencyTotals, accountTotals, true, getString(R.string.account_hint), null);
	}
	
	@Override
	public boolean handleAction(int itemId, long recordId, String tag) {
		if (itemId == R.id.popup_convert_to_exchange) {
			MoneyRecord mi = new MoneyRecord();
			// The record id travels in the "created" field, together with the "T18" guid, to the
			// exchange screen.
			mi.created = recordId;
			mi.guid = "T18";
			getMainActivity().replaceFragmentWithListener(ExchangeFragment.class, true, mi);
			return true;
		}
		// Other actions return false so that they can be handled elsewhere.
		return false;
	}
	
	@Override
	public String getTypeTitle(String list) {
		// A missing B5 or B6 falls back to getStartMillis or getEndMillis, but a stored 0 is used
		// as it is. The filter dialog stores 0 for an empty from-date, which drops the lower bound
		// to 0. The currency and account filters apply only when above zero.
		Bundle savedFilter = getArguments();
		long fromTime = savedFilter.getLong("B5", getStartMillis());
	    long toTime = savedFilter.getLong("B6", getEndMillis());
	    long currencyId = savedFilter.getLong("B8", 0);
		long accountId = savedFilter.getLong("B14", 0);
	    
	    StringBuilder builder = new StringBuilder("SELECT ")
			.append("x").append(".").append("* ");
	    
	    // Several joins read the same column C8, so each one gets its own name through AS.
	    builder.append(",").append("sd").append(".").append("L43").append(" AS ").append("M9");
    	builder.append(",").append("b").append(".").append("C8").append(" AS ").append("C47");
    	builder.append(",").append("c").append(".").append("C8").append(" AS ").append("C82");
    	builder.append(",").append("d").append(".").append("C8").append(" AS ").append("C76");
    	builder.append(",").append("q").append(".").append("C8").append(" AS ").append("L53");
    	builder.append(",").append("p").append(".").append("C8").append(" AS ").append("L51");
    	builder.append(",").append("v").append(".").append("C8").append(" AS ").append("C45");
    	builder.append(",").append("w").append(".").append("C8").append(" AS ").append("C27");
	        
	    builder.append(" FROM ").append(getTypeCode()).append(" x ")
	        .append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id")
	        .append(" LEFT JOIN ").append("T2").append(" c ON x.").append("C80").append(" = c.").append("id")
	        .append(" LEFT JOIN ").append("T2").append(" d ON x.").append("C75").append(" = d.").append("id")
	        .append(" LEFT JOIN ").append("T6").append(" q ON x.").append("L52").append(" = q.").append("id")
	        .append(" LEFT JOIN ").append("T4").append(" p ON x.").append("L50").append(" = p.").append("id")
			.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36")
			.append(" LEFT JOIN ").append("T24").append(" v ON x.").append("C42").append(" = v.").append("id")
			.append(" LEFT JOIN ").append("T6").append(" w ON x.").append("C26").append(" = w.").append("id");
	    
	    // The caller's condition follows WHERE, and the date range is then added with AND. Both
	    // bounds are inclusive and compared as quoted values.
	    if (list != null) {
	    	builder.append(" WHERE ").append(list);
	    }
	    builder.append(" AND x.").append("C96").append(" >= '").append(fromTime).append("'");
	    builder.append(" AND x.").append("C96").append(" <= '").append(toTime).append("' ");
	    
	    // Example: accountId 12 appends AND (x.C75 = '12' OR x.C80 = '12'), matching transfers on
	    // either side. The currency filter does the same with C46 and L50.
	    if (accountId > 0) {
	        builder.append(" AND (x.").append("C75").append(" = '").append(accountId).append("' OR x.").append("C80").append(" = '").append(accountId).append("') ");
	    }
	    if (currencyId > 0) {
	        builder.append(" AND (x.").append("C46").append(" = '").append(currencyId).append("' OR x.").append("L50").append(" = '").append(currencyId).append("') ");
	    }
	    
	    // Sorts by C96 ascending when isGuideEnabled returns true, otherwise descending.
	    return builder.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC").toString();
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The type code must be set before setupView, since getTypeTitle reads it through
		// getTypeCode().
		setTypeCode("T18");
		View view = inflater.inflate(R.layout.fragment_document_list, container, false);
		setupView(view, TransferFragment.class);
		// The saved selection is applied after setupView, and onHiddenChanged applies it again
		// each time the list is shown.
		applySavedSelection(getArguments());
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			applySavedSelection(getArguments());
		}
	}
	
	@Override
	public String getAppName() {
		return getString(R.string.main_menu_transfer);
	}

	@Override
	public int getPosition() {
		return R.string.main_menu_transfer;
	}

	/**
	 * Called for each row to add it into both totals maps.
	 */
	@Override
	public void renderItem(DocumentRowReader j) {
		accumulateLedgerBalances(j, currencyTotals, accountTotals);
	}

	@Override
	public String getItemTitle(DocumentRowReader j) {
		return describeItem(j);
	}

	@Override
	public String getItemSubtitle(DocumentRowReader j) {
		return describeRecord(j);
	}

	@Override
	public int getItemIconRes(DocumentRowReader j) {
		return transferIndicatorIcon(j);
	}
}
