/*
 * Shows the exchange documents as a list whose SQL query is rebuilt from the filter that
 * ExchangeFilterDialog stores in this fragment's arguments. onCreateView fixes the table code
 * "T19" and applies the saved selection. getTypeTitle then joins that table to its lookup tables
 * and adds the date, account and cash register conditions from the arguments. renderItem adds each
 * row's amounts to two shared maps, which setupPanel hands to the summary panel and isTrashLearned
 * empties. Row titles, subtitles and icons come from inherited helpers.
 */
package com.beldetec.money.document.exchange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

public class ExchangeListFragment extends TransactionListFragment implements View.OnClickListener {

  /**
   * Both maps are filled row by row in renderItem and emptied by isTrashLearned. TreeMap keeps the
   * panel's entries in key order.
   */
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> sumsByKey = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> sumsByName = new TreeMap<>();

  /**
   * Arguments are set in the constructor, so getArguments is never null for the filter dialog or
   * for getTypeTitle.
   */
  public ExchangeListFragment() {
    setArguments(new Bundle());
  }

  @Override
  public int getPosition() {
    // The menu string resource id serves as this screen's position and, in getAppName, as its
    // title.
    return R.string.main_menu_exchange;
  }

  @Override
  public String getAppName() {
    return getString(R.string.main_menu_exchange);
  }

  @Override
  protected void showFilter() {
    // newInstance also snapshots the current arguments under "B51" the first time the filter is
    // opened.
    ExchangeFilterDialog dialog = ExchangeFilterDialog.newInstance(this);
    dialog.show(getMainActivity().getSupportFragmentManager(), ExchangeFilterDialog.class.getName());
  }

  @Override
  public void isTrashLearned() {
    sumsByName.clear();
    sumsByKey.clear();
  }

  @Override
  public void setupPanel(SlidingUpPanel panel) {
    fillPanelTable(panel, R.id.details_data, sumsByKey, sumsByName, true, getString(R.string.account_hint), null);
  }

  @Override
  public String getTypeTitle(String whereClause) {
    // Without a start or end key, the range falls back to getStartMillis and getEndMillis. An
    // account or cash register key that is missing or 0 adds no condition.
    Bundle args = getArguments();
    long startDate = args.getLong("B5", getStartMillis());
    long endDate = args.getLong("B6", getEndMillis());
    long cashRegisterKey = args.getLong("B8", 0L);
    long balanceAccKey = args.getLong("B14", 0L);

    // Each joined table gets its own alias because "T4" is joined three times, "T2" twice and "T6"
    // twice. Selecting every "C8" under a different column name keeps the values from each join
    // apart in one result row.
    String selfAlias = "x";
    String customersAlias = "b";
    String debtsAlias = "c";
    String stockAlias = "d";
    String projectAlias = "e";
    String storageFromAlias = "q";
    String storageAlias = "p";
    String productAlias = "v";
    String storageOldAlias = "w";

    StringBuilder query = new StringBuilder();
    query.append("SELECT ").append(selfAlias).append(".* ");
    query.append(",").append("sd.").append("L43").append(" AS ").append("M9");
    query.append(",").append(customersAlias).append(".").append("C8").append(" AS ").append("C47");
    query.append(",").append(debtsAlias).append(".").append("C8").append(" AS ").append("C82");
    query.append(",").append(stockAlias).append(".").append("C8").append(" AS ").append("C76");
    query.append(",").append(projectAlias).append(".").append("C8").append(" AS ").append("L3");
    query.append(",").append(storageFromAlias).append(".").append("C8").append(" AS ").append("L53");
    query.append(",").append(storageAlias).append(".").append("C8").append(" AS ").append("L51");
    query.append(",").append(productAlias).append(".").append("C8").append(" AS ").append("C45");
    query.append(",").append(storageOldAlias).append(".").append("C8").append(" AS ").append("C27");
    query.append(" FROM ").append(getTypeCode()).append(" ").append(selfAlias).append(" ");

    query.append(" LEFT JOIN ").append("T4").append(" ").append(customersAlias).append(" ON ");
    query.append(selfAlias).append(".").append("C46").append(" = ").append(customersAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T2").append(" ").append(debtsAlias).append(" ON ");
    query.append(selfAlias).append(".").append("C80").append(" = ").append(debtsAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T2").append(" ").append(stockAlias).append(" ON ");
    query.append(selfAlias).append(".").append("C75").append(" = ").append(stockAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T4").append(" ").append(projectAlias).append(" ON ");
    query.append(selfAlias).append(".").append("L1").append(" = ").append(projectAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T6").append(" ").append(storageFromAlias).append(" ON ");
    query.append(selfAlias).append(".").append("L52").append(" = ").append(storageFromAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T4").append(" ").append(storageAlias).append(" ON ");
    query.append(selfAlias).append(".").append("L50").append(" = ").append(storageAlias).append(".").append("id");

    // Unlike the other joins, this one matches on the shared "L36" column instead of an id.
    query.append(" LEFT JOIN ").append("T26").append(" ").append("sd").append(" ON ");
    query.append(selfAlias).append(".").append("L36").append(" = ").append("sd").append(".").append("L36");

    query.append(" LEFT JOIN ").append("T24").append(" ").append(productAlias).append(" ON ");
    query.append(selfAlias).append(".").append("C42").append(" = ").append(productAlias).append(".").append("id");

    query.append(" LEFT JOIN ").append("T6").append(" ").append(storageOldAlias).append(" ON ");
    query.append(selfAlias).append(".").append("C26").append(" = ").append(storageOldAlias).append(".").append("id");

    if (whereClause != null) {
      query.append(" WHERE ").append(whereClause);
    }
    // Both date bounds are inclusive, and the values are written as quoted literals.
    query.append(" AND ").append(selfAlias).append(".").append("C96").append(" >= '").append(startDate).append("' AND ");
    query.append(selfAlias).append(".").append("C96").append(" <= '").append(endDate).append("' ");

    // Example: "B14" = 7 appends " AND (x.C75 = '7' OR x.C80 = '7') ", matching documents that
    // hold 7 in either of those two columns.
    if (balanceAccKey > 0) {
      query.append(" AND (").append(selfAlias).append(".").append("C75").append(" = '").append(balanceAccKey).append("'");
      query.append(" OR ").append(selfAlias).append(".").append("C80").append(" = '").append(balanceAccKey).append("') ");
    }
    // A cash register id matches any of three columns, so a document that references it in "C46",
    // "L1" or "L50" passes.
    if (cashRegisterKey > 0) {
      query.append(" AND (").append(selfAlias).append(".").append("C46").append(" = '").append(cashRegisterKey).append("'");
      query.append(" OR ").append(selfAlias).append(".").append("L1").append(" = '").append(cashRegisterKey).append("'");
      query.append(" OR ").append(selfAlias).append(".").append("L50").append(" = '").append(cashRegisterKey).append("') ");
    }

    // Oldest first when isGuideEnabled returns true, newest first otherwise.
    query.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC");
    return query.toString();
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // getTypeTitle reads this code for its FROM clause, so it is set before setupView.
    setTypeCode("T19");

    View v = inflater.inflate(R.layout.fragment_document_list, container, false);

    setupView(v, ExchangeFragment.class);

    Bundle bundle = getArguments();
    applySavedSelection(bundle);

    return v;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // The selection is reapplied from the arguments whenever the fragment becomes visible again,
    // not only when the view is created.
    if (!hidden) {
      Bundle bundle = getArguments();
      applySavedSelection(bundle);
    }
  }

  @Override
  public void renderItem(DocumentRowReader row) {
    // Called once per row. Both maps keep growing until isTrashLearned clears them.
    accumulateBalances(row, sumsByKey, sumsByName);
  }

  @Override
  public String getItemTitle(DocumentRowReader row) {
    return describeTransfer(row);
  }

  @Override
  public int getItemIconRes(DocumentRowReader row) {
    return exchangeIndicatorIcon(row);
  }

  @Override
  public String getItemSubtitle(DocumentRowReader row) {
    return describeSplitDetails(row);
  }

}
