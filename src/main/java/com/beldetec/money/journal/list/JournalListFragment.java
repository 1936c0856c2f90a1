/*
 * Builds one SQL query that merges rows from up to five document tables (T14, T9, T18, T19 and
 * T10) into a single journal list, then renders, summarises and offers conversions for those rows.
 * buildQuery reads its filters from the fragment's argument Bundle: date range, account, party,
 * goal, budget, family member, direction, status and search words. onResume and onHiddenChanged
 * fill in missing defaults before calling applyArguments. Each result row carries its source table
 * in L31. renderItem, getItemTitle, getItemIconRes and getItemSubtitle all branch on that tag, and
 * renderItem feeds the sixteen summary maps that setupPanel shows and isTrashLearned empties.
 */
package com.beldetec.money.journal.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.journal2.FilterDialog;
import com.beldetec.money.journal2.NewDocumentDialog;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

/**
 * The superclass has the same simple name in another package, so it is written fully qualified.
 * The class implements View.OnClickListener, but its onClick does nothing.
 */
public class JournalListFragment extends com.beldetec.money.journal.JournalListFragment
  implements View.OnClickListener
{
  /**
   * Summary maps come in totals/details pairs, one pair per panel section. TreeMap keeps each
   * map's String keys in sorted order, and each value maps a String to a BigDecimal amount. Only
   * renderItem's accumulate helpers write to them, and only isTrashLearned clears them.
   */
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> typeTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> typeDetails = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> categoryTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> categoryDetails = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountDetails = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> partyTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> partyDetails = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> projectTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> projectDetails = new TreeMap<>();
  /**
   * The transfer pair is fed only by T18 rows.
   */
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> transferTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> transferDetails = new TreeMap<>();
  /**
   * The exchange pair is fed only by T19 rows.
   */
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> exchangeTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> exchangeDetails = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> personTotals = new TreeMap<>();
  private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> personDetails = new TreeMap<>();

  public JournalListFragment()
  {
    // An empty Bundle is set here because buildQuery, showReloadDialog and onHiddenChanged call
    // methods on getArguments() without a null check.
    setArguments(new Bundle());
  }

  // Filter for documents that may be split (L77 = '1'): split documents are matched by their rows in "w".
  private String buildWhereClause(String where, long startDate, long endDate, long accountId, android.support.v4.util.ArraySet<Long> accountIds, long partyId, long goalId, long budgetId, android.support.v4.util.ArraySet<Long> budgetIds, Long familyMemberId, android.support.v4.util.ArraySet<Long> goalIds)
  {
    // The caller's where text follows WHERE. Every later condition is chained with AND, so the
    // date range is always the first condition after it.
    StringBuilder builder = new StringBuilder();
    if (where != null)
    {
      builder.append(" WHERE ");
      builder.append(where);
    }
    // Preference I77 chooses the date column: C25 when it is true, C96 otherwise. buildQuery sorts
    // by the same preference, so filter and sort use one column. For example, with startDate 100
    // and endDate 200 and I77 off, this appends " AND a.C96 >= '100' AND a.C96 <= '200' ".
    if (BaseActivity.getDefaultPrefs().getBoolean("I77", false))
      builder.append(" AND a.").append("C25").append(" >= '").append(startDate).append("' AND a.").append("C25").append(" <= '").append(endDate).append("' ");
    else
      builder.append(" AND a.").append("C96").append(" >= '").append(startDate).append("' AND a.").append("C96").append(" <= '").append(endDate).append("' ");
    // familyMemberId is a Long that is unboxed for the comparison. Every caller passes
    // Long.valueOf of a primitive, so the unboxing never meets null.
    if (familyMemberId > 0L)
      builder.append(" AND a.").append("L71").append(" = '").append(familyMemberId).append("' ");
    // The filter is gated on accountId but matches against the expanded set accountIds. L77 NULL
    // must count as not split, because in SQL "!= '1'" is not true for NULL; that is why each
    // branch spells out "IS NULL".
    if (accountId > 0L)
    {
      String accountList = idListToSql(accountIds);
      builder.append(" AND ((a.").append("C75").append(" IN ").append(accountList).append(" AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) OR (a.").append("L77").append(" = '1' AND w.").append("C75").append(" IN ").append(accountList).append(")) ");
    }
    if (partyId > 0L)
      builder.append(" AND ((a.").append("C46").append(" = '").append(partyId).append("' AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) OR (a.").append("L77").append(" = '1' AND w.").append("C46").append(" = '").append(partyId).append("')) ");
    // As with accounts, goalId only switches the filter on, and the goal IDs in goalIds are the
    // values matched.
    if (goalId > 0L)
    {
      String goalList = idListToSql(goalIds);
      builder.append(" AND ((a.").append("C42").append(" IN ").append(goalList).append(" AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) OR (a.").append("L77").append(" = '1' AND w.").append("C42").append(" IN ").append(goalList).append(")) ");
    }
    // The budget filter follows the same pattern: it is switched on by budgetId and matches the
    // budgetIds set. A split document matches when any of its "w" rows has a listed C26.
    if (budgetId > 0L)
    {
      String budgetList = idListToSql(budgetIds);
      builder.append(" AND ((a.").append("C26").append(" IN ").append(budgetList).append(" AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) OR (a.").append("L77").append(" = '1' AND w.").append("C26").append(" IN ").append(budgetList).append(")) ");
    }
    return builder.toString();
  }

  /**
   * This variant is for tables that buildQuery queries without a row join, so every test reads
   * columns of "a" only. The flags widen the matching. includeTargetAccount also accepts C80
   * against the account list. includeSecondParty also accepts L1 against the party. L50 is always
   * tried alongside C46. buildQuery passes (false, true) for T18 and (true, true) for T19. For T10
   * it passes (false, false) with budgetId 0.
   */
  private String buildWhereClauseWithFlags(String where, long startDate, long endDate, long accountId, android.support.v4.util.ArraySet<Long> accountIds, long partyId, long goalId, long budgetId, android.support.v4.util.ArraySet<Long> budgetIds, boolean includeSecondParty, boolean includeTargetAccount, Long familyMemberId, android.support.v4.util.ArraySet<Long> goalIds)
  {
    StringBuilder builder = new StringBuilder();
    if (where != null)
    {
      builder.append(" WHERE ");
      builder.append(where);
    }
    if (BaseActivity.getDefaultPrefs().getBoolean("I77", false))
      builder.append(" AND a.").append("C25").append(" >= '").append(startDate).append("' AND a.").append("C25").append(" <= '").append(endDate).append("' ");
    else
      builder.append(" AND a.").append("C96").append(" >= '").append(startDate).append("' AND a.").append("C96").append(" <= '").append(endDate).append("' ");
    if (accountId > 0L)
    {
      if (includeTargetAccount)
      {
        String accountList = idListToSql(accountIds);
        builder.append(" AND (a.").append("C75").append(" IN ").append(accountList).append(" OR a.").append("C80").append(" IN ").append(accountList).append(") ");
      }
      else
      {
        String accountList = idListToSql(accountIds);
        builder.append(" AND (a.").append("C75").append(" IN ").append(accountList).append(") ");
      }
    }
    // Without includeSecondParty, a party still matches through C46 or L50.
    if (partyId > 0L)
    {
      if (includeSecondParty)
        builder.append(" AND (a.").append("C46").append(" = '").append(partyId).append("' OR a.").append("L1").append(" = '").append(partyId).append("' OR a.").append("L50").append(" = '").append(partyId).append("') ");
      else
        builder.append(" AND (a.").append("C46").append(" = '").append(partyId).append("' OR a.").append("L50").append(" = '").append(partyId).append("') ");
    }
    if (goalId > 0L)
    {
      String goalList = idListToSql(goalIds);
      builder.append(" AND a.").append("C42").append(" IN ").append(goalList);
    }
    if (familyMemberId > 0L)
      builder.append(" AND a.").append("L71").append(" = '").append(familyMemberId).append("' ");
    // Budgets match on either C26 or L52. The T10 branch skips this by passing budgetId 0 and
    // filters its budget through its own join instead.
    if (budgetId > 0L)
    {
      String budgetList = idListToSql(budgetIds);
      builder.append(" AND (a.").append("C26").append(" IN ").append(budgetList).append(" OR a.").append("L52").append(" IN ").append(budgetList).append(") ");
    }
    return builder.toString();
  }

  /**
   * "P" keeps rows whose L22 is '1', and "D" keeps the rest. Any other code, including the default
   * "O", adds no condition. Under SQL rules, a row with L22 NULL matches neither "P" nor "D".
   */
  private void appendStatusFilter(String status, StringBuilder builder)
  {
    if ("P".equals(status))
      builder.append(" AND a.").append("L22").append(" = '1' ");
    else if ("D".equals(status))
      builder.append(" AND a.").append("L22").append(" != '1' ");
  }

  /**
   * Every word must appear somewhere in UPPER(a.L23); the words are ANDed in any order. The trim
   * test ensures at least one non-empty word, so the parentheses are never empty. For example,
   * "coffee  shop" splits into COFFEE, an empty string and SHOP. The empty string is skipped,
   * giving " AND ( UPPER(a.L23) LIKE '%COFFEE%' AND UPPER(a.L23) LIKE '%SHOP%' ) ".
   */
  private void appendWordSearch(StringBuilder builder, String text)
  {
    if ((text != null) && (!"".equals(text.trim())))
    {
      builder.append(" AND (");
      int first = 1;
      String[] words = text.toUpperCase().split(" ");
      int count = words.length;
      for (int index = 0; index < count; index++)
      {
        String word = words[index];
        if ((!" ".equals(word)) && (!"".equals(word)))
        {
          // Doubling each single quote keeps a word such as O'NEIL inside its SQL string literal.
          String escaped = word.replace("'", "''");
          if (first != 0)
          {
            first = 0;
            builder.append(" UPPER(a.").append("L23").append(") LIKE '%").append(escaped).append("%' ");
          }
          else
          {
            builder.append(" AND ").append(" UPPER(a.").append("L23").append(") LIKE '%").append(escaped).append("%' ");
          }
        }
      }
      builder.append(") ");
    }
  }

  /**
   * This is the split-aware form of appendWordSearch. A non-split document tests its own a.L23,
   * while a split document (L77 '1') tests the joined w.L23. It is used only by the T14 and T9
   * branches, which join "w".
   */
  private void appendWordSearchAll(StringBuilder builder, String text)
  {
    if ((text != null) && (!"".equals(text.trim())))
    {
      builder.append(" AND (");
      int first = 1;
      String[] words = text.toUpperCase().split(" ");
      int count = words.length;
      for (int index = 0; index < count; index++)
      {
        String word = words[index];
        if ((!" ".equals(word)) && (!"".equals(word)))
        {
          String escaped = word.replace("'", "''");
          if (first != 0)
          {
            first = 0;
            builder.append(" ((UPPER(a.").append("L23").append(") LIKE '%").append(escaped).append("%' AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND UPPER(w.").append("L23").append(") LIKE '%").append(escaped).append("%')) ");
          }
          else
          {
            builder.append(" AND ").append(" ((UPPER(a.").append("L23").append(") LIKE '%").append(escaped).append("%' AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND UPPER(w.").append("L23").append(") LIKE '%").append(escaped).append("%')) ");
          }
        }
      }
      builder.append(") ");
    }
  }

  @Override
  protected void onAddRequested()
  {
    // The dialog is shown with its class name as the fragment tag.
    NewDocumentDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), NewDocumentDialog.class.getName());
  }

  @Override
  protected void showFilterDialog()
  {
    FilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), FilterDialog.class.getName());
  }

  /**
   * Despite the name, no dialog is shown here. Defaults are written only for keys that are absent,
   * so values already chosen survive, and then the Bundle is applied. The defaults mean no
   * filtering: the ANY direction, status "O" (appendStatusFilter adds nothing) and an empty search
   * (no word clause).
   */
  public void showReloadDialog()
  {
    Bundle arguments = getArguments();
    if (arguments.get("B5") == null)
      arguments.putLong("B5", getStartDate());
    if (arguments.get("B6") == null)
      arguments.putLong("B6", getEndDate());
    if (arguments.get("B7") == null)
      arguments.putString("B7", TransactionDirection.ANY.getCode());
    if (arguments.get("B46") == null)
      arguments.putString("B46", "O");
    if (arguments.get("B38") == null)
      arguments.putString("B38", "");
    applyArguments(arguments);
  }

  /**
   * Clears all sixteen summary maps. If this does not run before rows are rendered again, amounts
   * from an earlier result would mix into the new panel.
   */
  @Override
  public void isTrashLearned()
  {
    this.typeDetails.clear();
    this.typeTotals.clear();
    this.categoryTotals.clear();
    this.categoryDetails.clear();
    this.accountDetails.clear();
    this.accountTotals.clear();
    this.partyTotals.clear();
    this.partyDetails.clear();
    this.projectDetails.clear();
    this.projectTotals.clear();
    this.transferDetails.clear();
    this.transferTotals.clear();
    this.exchangeDetails.clear();
    this.exchangeTotals.clear();
    this.personDetails.clear();
    this.personTotals.clear();
  }

  /**
   * The table argument is a row's L31 tag. T14 rows get five conversion items, T9 rows two and T18
   * rows one; T19 and T10 rows get none. onExtraAction handles every item ID added here.
   */
  @Override
  public void addExtraMenu(Menu menu, String table)
  {
    if ("T14".equals(table))
    {
      Menu conversionMenu = menu.addSubMenu(getString(R.string.popup_conversion));
      conversionMenu.add(0, R.id.popup_copy_as_deal, 0, getString(R.string.popup_copy_as_deal));
      conversionMenu.add(0, R.id.popup_convert_to_transfer, 0, getString(R.string.popup_convert_to_transfer));
      conversionMenu.add(0, R.id.popup_convert_to_exchange, 0, getString(R.string.popup_convert_to_exchange));
      conversionMenu.add(0, R.id.popup_convert_to_deal, 0, getString(R.string.popup_convert_to_deal));
      conversionMenu.add(0, R.id.popup_convert_to_purchase, 0, getString(R.string.popup_convert_to_purchase));
    }
    else if ("T9".equals(table))
    {
      Menu conversionMenu = menu.addSubMenu(getString(R.string.popup_conversion));
      conversionMenu.add(0, R.id.popup_copy_as_transaction, 0, getString(R.string.popup_copy_as_transaction));
      conversionMenu.add(0, R.id.popup_convert_to_transaction, 0, getString(R.string.popup_convert_to_transaction));
    }
    else if ("T18".equals(table))
    {
      Menu conversionMenu = menu.addSubMenu(getString(R.string.popup_conversion));
      conversionMenu.add(0, R.id.popup_convert_to_exchange, 0, getString(R.string.popup_convert_to_exchange));
    }
  }

  /**
   * The eight calls fill details_data through details_data_8 in a fixed order, and each uses one
   * totals/details pair. getSectionCount returns 8 to match.
   */
  @Override
  public void setupPanel(SlidingUpPanel panel)
  {
    fillPanelTable(panel, R.id.details_data, this.typeTotals, this.typeDetails, true, getString(R.string.type_hint), null);
    fillPanelTable(panel, R.id.details_data_2, this.categoryTotals, this.categoryDetails, true, getString(R.string.category_hint), null);
    fillPanelTable(panel, R.id.details_data_3, this.accountTotals, this.accountDetails, true, getString(R.string.account_hint), null);
    fillPanelTable(panel, R.id.details_data_4, this.partyTotals, this.partyDetails, true, getString(R.string.party_hint), null);
    fillPanelTable(panel, R.id.details_data_5, this.projectTotals, this.projectDetails, true, getString(R.string.project_hint), null);
    fillPanelTable(panel, R.id.details_data_6, this.personTotals, this.personDetails, true, getString(R.string.person_hint), null);
    fillPanelTable(panel, R.id.details_data_7, this.transferTotals, this.transferDetails, true, getString(R.string.transfer_tab), null);
    fillPanelTable(panel, R.id.details_data_8, this.exchangeTotals, this.exchangeDetails, true, getString(R.string.exchange_tab), null);
  }

  /**
   * Copy actions put the row ID in record.id, set isSynced, and use a fixed source tag as guid.
   * Convert actions put the row ID in record.created and pass documentType as guid. The two kinds
   * differ only in which fields are set. Returning true marks the item as handled; unknown IDs
   * return false.
   */
  @Override
  public boolean onExtraAction(int itemId, long recordId, String label, String documentType)
  {
    if (itemId == R.id.popup_copy_as_deal)
    {
      MoneyRecord record = new MoneyRecord();
      record.id = recordId;
      record.isSynced = true;
      record.guid = "T14";
      getMainActivity().openFragment(DealFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_copy_as_transaction)
    {
      MoneyRecord record = new MoneyRecord();
      record.id = recordId;
      record.isSynced = true;
      record.guid = "T9";
      getMainActivity().openFragment(TransactionFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_convert_to_transfer)
    {
      MoneyRecord record = new MoneyRecord();
      record.created = recordId;
      record.guid = documentType;
      getMainActivity().openFragment(TransferFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_convert_to_exchange)
    {
      MoneyRecord record = new MoneyRecord();
      record.created = recordId;
      record.guid = documentType;
      getMainActivity().openFragment(ExchangeFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_convert_to_deal)
    {
      MoneyRecord record = new MoneyRecord();
      record.created = recordId;
      record.guid = documentType;
      getMainActivity().openFragment(DealFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_convert_to_transaction)
    {
      MoneyRecord record = new MoneyRecord();
      record.created = recordId;
      record.guid = documentType;
      getMainActivity().openFragment(TransactionFragment.class, true, record);
      return true;
    }
    if (itemId == R.id.popup_convert_to_purchase)
    {
      MoneyRecord record = new MoneyRecord();
      record.created = recordId;
      record.guid = documentType;
      getMainActivity().openFragment(PurchaseFragment.class, true, record);
      return true;
    }
    return false;
  }

  @Override
  public int getSectionCount()
  {
    // This must equal the number of fillPanelTable calls in setupPanel.
    return 8;
  }

  /**
   * B58 is removed after applySavedSelection has seen it, so later calls with the same Bundle run
   * without it.
   */
  public void applyArguments(Bundle bundle)
  {
    applySavedSelection(bundle);
    bundle.remove("B58");
  }

  /**
   * Builds an outer SELECT over a UNION ALL subquery aliased "x". The subquery always holds the
   * T14 branch, and the other branches are added depending on direction and the transaction
   * filter. Name lookups are joined onto "x", and the result is ordered by date.
   */
  @Override
  public String buildQuery(String where)
  {
    Bundle arguments = getArguments();
    // startDate defaults to 0, so a missing start covers all earlier dates. endDate defaults to
    // getEndDate().
    long startDate = arguments.getLong("B5", 0L);
    long endDate = arguments.getLong("B6", getEndDate());
    long partyId = arguments.getLong("B8", 0L);
    long accountId = arguments.getLong("B14", 0L);
    long budgetId = arguments.getLong("B12", 0L);
    long goalId = arguments.getLong("B10", 0L);
    long transactionId = arguments.getLong("B31", 0L);
    String searchText = arguments.getString("B38", null);
    String direction = arguments.getString("B7", TransactionDirection.ANY.getCode());
    String status = arguments.getString("B46", "O");
    long familyMemberId = arguments.getLong("B47", 0L);
    // Each filter ID above 0 is expanded into a set by a loader called with 3. An ID of 0 leaves
    // its set null. Every use of a set is guarded by the same "id > 0" test, so a null set is
    // never passed to idListToSql.
    android.support.v4.util.ArraySet<Long> transactionIds = transactionId > 0L ? loadPartyIds(transactionId, 3) : null;
    android.support.v4.util.ArraySet<Long> goalIds = goalId > 0L ? loadProjectIds(goalId, 3) : null;
    android.support.v4.util.ArraySet<Long> budgetIds = budgetId > 0L ? loadCategoryIds(budgetId, 3) : null;
    android.support.v4.util.ArraySet<Long> accountIds = accountId > 0L ? loadAccountIds(accountId, 3) : null;
    // x.* brings back the 24 union columns. The aliases that follow add display values from the
    // joined lookup tables.
    StringBuilder builder = new StringBuilder("SELECT x.* ");
    builder.append(",sd.").append("L43").append(" AS ").append("M9").append(",b.").append("C8").append(" AS ").append("C47").append(",d.").append("C8").append(" AS ").append("C76").append(",c.").append("C8").append(" AS ").append("C87").append(",fm.").append("C8").append(" AS ").append("M7").append(",e.").append("C8").append(" AS ").append("C82").append(",f.").append("C8").append(" AS ").append("L3").append(",k.").append("C8").append(" AS ").append("C27").append(",k.").append("L43").append(" AS ").append("M5").append(",q.").append("C8").append(" AS ").append("L53").append(",p.").append("C8").append(" AS ").append("L51");
    // This extra select list and the l/m/n joins near the end are both guarded by
    // isSmartGridEnabled() and must stay in step; otherwise the select would name aliases with no
    // join. Each join follows C19 from one T6 row to another, reaching up to three levels above
    // "k".
    if (isSmartGridEnabled())
      builder.append(",l.").append("C8").append(" AS ").append("C28").append(",m.").append("C8").append(" AS ").append("C29").append(",n.").append("C8").append(" AS ").append("C30");
    builder.append(",r.").append("C8").append(" AS ").append("C45");
    builder.append(" FROM (");
    // UNION ALL pairs columns by position, so every branch must list the same 24 columns in this
    // order. Absent columns are filled with NULL AS. L23 appears twice in each branch and both
    // copies must stay. The literal in L31 tags the source table for renderItem, getItemTitle,
    // getItemIconRes and getItemSubtitle. DISTINCT collapses the one row per "w" row produced by
    // the join back to one row per document.
    builder.append(" SELECT DISTINCT ").append(" a.").append("C74").append(", a.").append("L77").append(", a.").append("L23").append(", a.").append("C42").append(", a.").append("C26").append(", NULL AS ").append("L1").append(", NULL AS ").append("L19").append(", NULL AS ").append("C80").append(", a.").append("C83").append(", a.").append("L71").append(", NULL AS ").append("C99").append(", a.").append("C46").append(", a.").append("C75").append(", a.").append("L10").append(", a.").append("L22").append(", a.").append("C96").append(", a.").append("C25").append(", a.").append("L23").append(", a.").append("id").append(", a.").append("L50").append(", a.").append("L52").append(", a.").append("L49").append(", a.").append("L36").append(", '").append("T14").append("' AS ").append("L31").append(" FROM ").append("T14").append(" a ");
    // This join supplies the "w" alias that every split-aware condition in this branch uses. It
    // yields one row per T36 row whose C1 equals a.id, or one row with NULL w columns when there
    // is none.
    builder.append(" LEFT JOIN ").append("T36").append(" w ON w.").append("C1").append(" = a.").append("id");
    builder.append(buildWhereClause(where, startDate, endDate, accountId, accountIds, partyId, goalId, budgetId, budgetIds, Long.valueOf(familyMemberId), goalIds));
    // For a non-split document, direction is tested on a.C74. For a split document, it is tested
    // on the "w" rows.
    if (!TransactionDirection.ANY.getCode().equals(direction))
      builder.append(" AND ((a.").append("C74").append(" = '").append(direction).append("' AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND w.").append("C74").append(" = '").append(direction).append("')) ");
    appendStatusFilter(status, builder);
    if (transactionId > 0L)
    {
      String transactionList = idListToSql(transactionIds);
      builder.append(" AND ((a.").append("C83").append(" IN ").append(transactionList).append(" AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND w.").append("C83").append(" IN ").append(transactionList).append(")) ");
    }
    appendWordSearchAll(builder, searchText);
    // The T18 branch is added only for ANY or transfer directions, and only when there is no
    // transaction filter. Its C83 is selected as NULL, so a C83 filter could never match.
    if (((TransactionDirection.ANY.getCode().equals(direction)) || (TransactionDirection.isTransfer(direction))) && transactionId == 0L)
    {
      builder.append(" UNION ALL  ");
      // No DISTINCT is needed, because this branch joins nothing that could repeat a document.
      builder.append(" SELECT ").append(" NULL AS ").append("C74").append(", NULL AS ").append("L77").append(", a.").append("L23").append(", a.").append("C42").append(", a.").append("C26").append(", NULL AS ").append("L1").append(", NULL AS ").append("L19").append(", a.").append("C80").append(", NULL AS ").append("C83").append(", a.").append("L71").append(", NULL AS ").append("C99").append(", a.").append("C46").append(", a.").append("C75").append(", a.").append("L10").append(", a.").append("L22").append(", a.").append("C96").append(", a.").append("C25").append(", a.").append("L23").append(", a.").append("id").append(", a.").append("L50").append(", a.").append("L52").append(", a.").append("L49").append(", a.").append("L36").append(", '").append("T18").append("' AS ").append("L31").append(" FROM ").append("T18").append(" a ");
      builder.append(buildWhereClauseWithFlags(where, startDate, endDate, accountId, accountIds, partyId, goalId, budgetId, budgetIds, false, true, Long.valueOf(familyMemberId), goalIds));
      appendWordSearch(builder, searchText);
      appendStatusFilter(status, builder);
    }
    // The T19 branch follows the same rule as T18 but also selects its own L1 and L19 columns. For
    // that reason it is filtered with includeSecondParty true.
    if (((TransactionDirection.ANY.getCode().equals(direction)) || (TransactionDirection.isExchange(direction))) && transactionId == 0L)
    {
      builder.append(" UNION ALL  ");
      builder.append(" SELECT ").append(" NULL AS ").append("C74").append(", NULL AS ").append("L77").append(", a.").append("L23").append(", a.").append("C42").append(", a.").append("C26").append(", a.").append("L1").append(", a.").append("L19").append(", a.").append("C80").append(", NULL AS ").append("C83").append(", a.").append("L71").append(", NULL AS ").append("C99").append(", a.").append("C46").append(", a.").append("C75").append(", a.").append("L10").append(", a.").append("L22").append(", a.").append("C96").append(", a.").append("C25").append(", a.").append("L23").append(", a.").append("id").append(", a.").append("L50").append(", a.").append("L52").append(", a.").append("L49").append(", a.").append("L36").append(", '").append("T19").append("' AS ").append("L31").append(" FROM ").append("T19").append(" a ");
      builder.append(buildWhereClauseWithFlags(where, startDate, endDate, accountId, accountIds, partyId, goalId, budgetId, budgetIds, true, true, Long.valueOf(familyMemberId), goalIds));
      appendWordSearch(builder, searchText);
      appendStatusFilter(status, builder);
    }
    // The T9 branch is not skipped by a transaction filter; instead, C83 is filtered inside it at
    // the step below. This is the only branch that selects its own C99.
    if ((TransactionDirection.ANY.getCode().equals(direction)) || (TransactionDirection.isDebtRelated(direction)))
    {
      builder.append(" UNION ALL  ");
      builder.append(" SELECT DISTINCT ").append(" a.").append("C74").append(", a.").append("L77").append(", a.").append("L23").append(", a.").append("C42").append(", a.").append("C26").append(", NULL AS ").append("L1").append(", NULL AS ").append("L19").append(", NULL AS ").append("C80").append(", a.").append("C83").append(", a.").append("L71").append(", a.").append("C99").append(", a.").append("C46").append(", a.").append("C75").append(", a.").append("L10").append(", a.").append("L22").append(", a.").append("C96").append(", a.").append("C25").append(", a.").append("L23").append(", a.").append("id").append(", a.").append("L50").append(", a.").append("L52").append(", a.").append("L49").append(", a.").append("L36").append(", '").append("T9").append("' AS ").append("L31").append(" FROM ").append("T9").append(" a ");
      builder.append(" LEFT JOIN ").append("T37").append(" w ON w.").append("C1").append(" = a.").append("id");
      builder.append(buildWhereClause(where, startDate, endDate, accountId, accountIds, partyId, goalId, budgetId, budgetIds, Long.valueOf(familyMemberId), goalIds));
      // The DEAL code, like ANY, adds no C74 test, so it keeps every T9 row.
      if ((!TransactionDirection.DEAL.getCode().equals(direction)) && (!TransactionDirection.ANY.getCode().equals(direction)))
        builder.append(" AND ((a.").append("C74").append(" = '").append(direction).append("' AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND w.").append("C74").append(" = '").append(direction).append("')) ");
      appendStatusFilter(status, builder);
      if (transactionId > 0L)
      {
        String transactionList = idListToSql(transactionIds);
        builder.append(" AND ((a.").append("C83").append(" IN ").append(transactionList).append(" AND (a.").append("L77").append(" != '1' OR a.").append("L77").append(" IS NULL)) ").append("OR (a.").append("L77").append(" = '1' AND w.").append("C83").append(" IN ").append(transactionList).append(")) ");
      }
      appendWordSearchAll(builder, searchText);
    }
    // The T10 branch is added only for ANY, PURCHASE or SPEND_FOR_SOMEONE.
    if ((TransactionDirection.ANY.getCode().equals(direction)) || (TransactionDirection.PURCHASE.getCode().equals(direction)) || (TransactionDirection.SPEND_FOR_SOMEONE.getCode().equals(direction)))
    {
      builder.append(" UNION ALL  ");
      builder.append(" SELECT ");
      // DISTINCT is added only when the budget joins below are present. Each T10 document can
      // match several T11 rows, and DISTINCT collapses them back to one row per document.
      if (budgetId > 0L)
        builder.append(" DISTINCT ");
      builder.append(" a.").append("C74").append(" AS ").append("C74").append(", NULL AS ").append("L77").append(", a.").append("L23").append(", a.").append("C42").append(", a.").append("C26").append(", NULL AS ").append("L1").append(", NULL AS ").append("L19").append(", NULL AS ").append("C80").append(", a.").append("C83").append(", a.").append("L71").append(", NULL AS ").append("C99").append(", a.").append("C46").append(", a.").append("C75").append(", a.").append("L10").append(", a.").append("L22").append(", a.").append("C96").append(", a.").append("C25").append(", a.").append("L23").append(", a.").append("id").append(", a.").append("L50").append(", a.").append("L52").append(", a.").append("L49").append(", a.").append("L36").append(", '").append("T10").append("' AS ").append("L31").append(" FROM ").append("T10").append(" a ");
      if (budgetId > 0L)
      {
        // The budget for T10 is found through its T11 rows (matched on C1) and the T7 row that
        // each one's C53 points to. It is then filtered on w.C26.
        builder.append(" LEFT JOIN ").append("T11").append(" y ON a.").append("id").append(" = y.").append("C1");
        builder.append(" LEFT JOIN ").append("T7").append(" w ON y.").append("C53").append(" = w.").append("id");
      }
      // budgetId is passed as 0 so the a.C26/a.L52 budget clause is left out. The budget is
      // matched only through w.C26 below.
      builder.append(buildWhereClauseWithFlags(where, startDate, endDate, accountId, accountIds, partyId, goalId, 0L, budgetIds, false, false, Long.valueOf(familyMemberId), goalIds));
      // Direction is compared directly with a.C74; T10 has no split handling.
      if (!TransactionDirection.ANY.getCode().equals(direction))
        builder.append(" AND a.").append("C74").append(" = '").append(direction).append("' ");
      if (budgetId > 0L)
        builder.append(" AND w.").append("C26").append(" IN ").append(idListToSql(budgetIds));
      if (transactionId > 0L)
        builder.append(" AND a.").append("C83").append(" IN ").append(idListToSql(transactionIds));
      appendWordSearch(builder, searchText);
      appendStatusFilter(status, builder);
    }
    // The subquery closes here as "x". All joins are LEFT JOINs, so a row whose reference has no
    // match is kept with NULL lookup values.
    builder.append(") AS x ");
    builder.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
    builder.append(" LEFT JOIN ").append("T8").append(" c ON x.").append("C83").append(" = c.").append("id");
    builder.append(" LEFT JOIN ").append("T32").append(" fm ON x.").append("L71").append(" = fm.").append("id");
    builder.append(" LEFT JOIN ").append("T2").append(" d ON x.").append("C75").append(" = d.").append("id");
    builder.append(" LEFT JOIN ").append("T2").append(" e ON x.").append("C80").append(" = e.").append("id");
    builder.append(" LEFT JOIN ").append("T4").append(" f ON x.").append("L1").append(" = f.").append("id");
    builder.append(" LEFT JOIN ").append("T6").append(" k ON x.").append("C26").append(" = k.").append("id");
    if (isSmartGridEnabled())
    {
      builder.append(" LEFT JOIN ").append("T6").append(" l ON k.").append("C19").append(" = l.").append("id");
      builder.append(" LEFT JOIN ").append("T6").append(" m ON l.").append("C19").append(" = m.").append("id");
      builder.append(" LEFT JOIN ").append("T6").append(" n ON m.").append("C19").append(" = n.").append("id");
    }
    builder.append(" LEFT JOIN ").append("T6").append(" q ON x.").append("L52").append(" = q.").append("id");
    builder.append(" LEFT JOIN ").append("T4").append(" p ON x.").append("L50").append(" = p.").append("id");
    // Unlike the other lookups, sd is matched on L36 rather than on id.
    builder.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36");
    builder.append(" LEFT JOIN ").append("T24").append(" r ON x.").append("C42").append(" = r.").append("id");
    // This is the same I77 preference that chose the date column in the filters.
    boolean sortByC25 = BaseActivity.getDefaultPrefs().getBoolean("I77", false);
    builder.append(" ORDER BY ");
    if (sortByC25)
      builder.append("C25");
    else
      builder.append("C96");
    // The list is ascending when isGuideEnabled() is true and descending otherwise. For example,
    // with I77 off and guide off, the query ends " ORDER BY C96 DESC".
    return builder.append(isGuideEnabled() ? "" : " DESC").toString();
  }

  @Override
  public void onClick(View view)
  {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_journal_list, container, false);
    setupViews(view);
    return view;
  }

  /**
   * When the fragment becomes visible and is attached, only B5 and B6 are defaulted here. The
   * other keys fall back to buildQuery's own defaults, and the arguments are applied before super
   * runs.
   */
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    if ((!hidden) && (isAdded()) && (getMainActivity() != null))
    {
      Bundle arguments = getArguments();
      if (arguments.get("B5") == null)
        arguments.putLong("B5", getStartDate());
      if (arguments.get("B6") == null)
        arguments.putLong("B6", getEndDate());
      applyArguments(arguments);
    }
    super.onHiddenChanged(hidden);
  }

  @Override
  public void onResume()
  {
    // Missing defaults are filled and applied before super.onResume() runs.
    showReloadDialog();
    super.onResume();
  }

  @Override
  public String getAppName()
  {
    return getString(R.string.main_menu_journal);
  }

  /**
   * Rows are routed by their L31 tag. T14 feeds six pairs, including the only category pair. T9
   * feeds five pairs. T10 feeds five detail maps but no totals. T18 and T19 each feed their own
   * pair. Any other tag is ignored.
   */
  @Override
  public void renderItem(DocumentRowReader reader)
  {
    String table = reader.getString("L31");
    if ("T14".equals(table))
      accumulateSplitTotals(reader, this.typeTotals, this.typeDetails, this.categoryTotals, this.categoryDetails, this.accountTotals, this.accountDetails, this.partyTotals, this.partyDetails, this.projectTotals, this.projectDetails, this.personTotals, this.personDetails);
    else if ("T18".equals(table))
      accumulateLedgerBalances(reader, this.transferTotals, this.transferDetails);
    else if ("T19".equals(table))
      accumulateBalances(reader, this.exchangeTotals, this.exchangeDetails);
    else if ("T9".equals(table))
      accumulateTransactionTotals(reader, this.typeTotals, this.typeDetails, this.partyTotals, this.partyDetails, this.accountTotals, this.accountDetails, this.projectTotals, this.projectDetails, this.personTotals, this.personDetails);
    else if ("T10".equals(table))
      accumulatePurchases(reader, this.accountDetails, this.partyDetails, this.typeDetails, this.projectDetails, this.personDetails);
  }

  @Override
  public int getPosition()
  {
    return R.string.main_menu_journal;
  }

  /**
   * Returns null for a tag that none of the branches knows.
   */
  @Override
  public String getItemTitle(DocumentRowReader reader)
  {
    String table = reader.getString("L31");
    if ("T14".equals(table))
      return describeAmount(reader);
    if ("T18".equals(table))
      return describeItem(reader);
    if ("T19".equals(table))
      return describeTransfer(reader);
    if ("T9".equals(table))
      return describeTransaction(reader);
    if ("T10".equals(table))
      return describeSimpleTransaction(reader);
    return null;
  }

  /**
   * The tag is read straight from the cursor by column index. Unknown tags return 0.
   */
  @Override
  public int getItemIconRes(DocumentRowReader reader)
  {
    String table = reader.cursor.getString(reader.cursor.getColumnIndex("L31"));
    if ("T14".equals(table))
      return splitIndicatorIcon(reader);
    if ("T18".equals(table))
      return transferIndicatorIcon(reader);
    if ("T19".equals(table))
      return exchangeIndicatorIcon(reader);
    if ("T9".equals(table))
      return dealIndicatorIcon(reader);
    if ("T10".equals(table))
      return purchaseIndicatorIcon(reader);
    return 0;
  }

  /**
   * Follows the same tag dispatch as getItemTitle and returns null for unknown tags.
   */
  @Override
  public String getItemSubtitle(DocumentRowReader reader)
  {
    String table = reader.cursor.getString(reader.cursor.getColumnIndex("L31"));
    if ("T14".equals(table))
      return describeFullEntry(reader);
    if ("T18".equals(table))
      return describeRecord(reader);
    if ("T19".equals(table))
      return describeSplitDetails(reader);
    if ("T9".equals(table))
      return describeNotes(reader);
    if ("T10".equals(table))
      return describeMemo(reader);
    return null;
  }
}
