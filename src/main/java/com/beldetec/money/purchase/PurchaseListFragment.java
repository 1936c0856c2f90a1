/*
 * Shows the purchase document list and builds its SQL from filter values held in the fragment's
 * arguments, which PurchaseFilterDialog edits. getTypeTitle joins the purchase table (set as type
 * code T10 in onCreateView) with its linked entities, then limits rows by a time range and
 * optional account, currency and goods ids. renderItem adds each rendered row into four totals
 * maps. setupPanel shows those maps as four panel tables, and isTrashLearned empties them.
 */
package com.beldetec.money.purchase;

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

public class PurchaseListFragment extends TransactionListFragment implements View.OnClickListener {
    /**
     * Four totals maps, filled by accumulatePurchases and shown one per panel table. TreeMap keeps
     * the outer keys in sorted order, and each inner ArrayMap holds BigDecimal amounts by string
     * key.
     */
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> partyTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> projectTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> personTotals = new TreeMap<>();

    public PurchaseListFragment() {
        // The arguments Bundle exists from construction on, which PurchaseFilterDialog.newInstance
        // depends on when it reads and writes into it.
        setArguments(new Bundle());
    }

    @Override
    protected void showFilter() {
        PurchaseFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), PurchaseFilterDialog.class.getName());
    }

    @Override
    public void isTrashLearned() {
        // All four maps are cleared together, so the panel tables start empty before rows are
        // accumulated again.
        accountTotals.clear();
        partyTotals.clear();
        projectTotals.clear();
        personTotals.clear();
    }

    @Override
    public void setupPanel(SlidingUpPanel panel) {
        // Each table is tied to one totals map, and the order here matches the four details_data
        // views.
        fillPanelTable(panel, R.id.details_data, null, accountTotals, true, getString(R.string.account_hint), null);
        fillPanelTable(panel, R.id.details_data_2, null, partyTotals, true, getString(R.string.party_hint), null);
        fillPanelTable(panel, R.id.details_data_3, null, projectTotals, true, getString(R.string.project_hint), null);
        fillPanelTable(panel, R.id.details_data_4, null, personTotals, true, getString(R.string.person_hint), null);
    }

    @Override
    public int getSectionCount() {
        // Four sections, one for each totals table in setupPanel.
        return 4;
    }

    @Override
    public String getTypeTitle(String where) {
        Bundle b = getArguments();

        // The defaults apply only while the keys are absent. After a save, B5 may be 0, which
        // makes the lower bound 0. The range is inclusive at both ends of column C96.
        long fromTime = b.getLong("B5", getStartMillis());
        long tillTime = b.getLong("B6", getEndMillis());
        long currencyId = b.getLong("B8", 0);
        long accountId = b.getLong("B14", 0);
        long goodsId = b.getLong("B16", 0);

        StringBuilder sql = new StringBuilder("SELECT ");

        // With a goods filter, the goods joins may repeat document rows, so DISTINCT is added only
        // in that case.
        if (goodsId > 0) {
            /*the goods join may repeat document rows*/
            sql.append(" DISTINCT ");
        }
        sql.append(" x.* ");

        /*names of the linked entities*/
        sql.append(",sd.").append("L43").append(" AS ").append("M9");
        sql.append(",b.").append("C8").append(" AS ").append("C47");
        sql.append(",z.").append("C8").append(" AS ").append("C76");
        sql.append(",c.").append("C8").append(" AS ").append("C87");
        sql.append(",fm.").append("C8").append(" AS ").append("M7");
        sql.append(",r.").append("C8").append(" AS ").append("C45");
        sql.append(",q.").append("L43").append(" AS ").append("M5");

        sql.append(" FROM ")
                .append(getTypeCode()).append(" x ");

        // The y and w aliases exist only inside this block, so the w.id IN filter below must stay
        // under the same goodsId > 0 condition.
        if (goodsId > 0) {
            sql.append(" LEFT JOIN ").append("T11")
                    .append(" y ON x.").append("id").append(" = y.").append("C1");

            sql.append(" LEFT JOIN ").append("T7")
                    .append(" w ON y.").append("C53").append(" = w.").append("id");
        }
        /*FOREIGN ENTITIES LEFT JOIN...*/
        sql.append(" LEFT JOIN ").append("T4")
                .append(" b ON x.").append("C46").append(" = b.").append("id");

        sql.append(" LEFT JOIN ").append("T2")
                .append(" z ON x.").append("C75").append(" = z.").append("id");

        sql.append(" LEFT JOIN ").append("T8")
                .append(" c ON x.").append("C83").append(" = c.").append("id");

        sql.append(" LEFT JOIN ").append("T24")
                .append(" r ON x.").append("C42").append(" = r.").append("id");

        sql.append(" LEFT JOIN ").append("T32")
                .append(" fm ON x.").append("L71").append(" = fm.").append("id");

        sql.append(" LEFT JOIN ").append("T6")
                .append(" q ON x.").append("C26").append(" = q.").append("id");

        sql.append(" LEFT JOIN ").append("T26")
                .append(" sd ON x.").append("L36").append(" = sd.").append("L36");

        /*SELECT FILTERING...*/
        sql.append(" WHERE ")
                .append(where)
                .append(" AND x.").append("C96").append(" >= '").append(fromTime)
                .append("' AND x.").append("C96").append(" <= '").append(tillTime).append("' ");

        // Account and currency add a condition only for ids above zero. For example, accountId 5
        // appends " AND x.C75 = '5' ", while 0 or a missing key adds nothing.
        if (accountId > 0) {
            sql.append(" AND x.").append("C75").append(" = '").append(accountId).append("' ");
        }
        if (currencyId > 0) {
            sql.append(" AND x.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (goodsId > 0) {
            // Restricts the rows to w.id values in the list that loadGoodsIds returns for the chosen
            // goods.
            String tgs = idListToSql(loadGoodsIds(goodsId, 3));
            sql.append(" AND w.").append("id").append(" IN ").append(tgs);
        }

        sql.append(" ORDER BY ").append("C96");
        // Ascending by C96 when isGuideEnabled() is true, and descending otherwise.
        sql.append(isGuideEnabled() ? "" : " DESC");

        return sql.toString();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The type code is set before setupView, and getTypeTitle reads it for the FROM table.
        setTypeCode("T10");
        View extra = inflater.inflate(R.layout.fragment_document_list, container, false);

        setupView(extra, PurchaseFragment.class);
        // Reapplied both on creation and each time the fragment becomes visible again, so the
        // selection follows the current arguments.
        applySavedSelection(getArguments());

        return extra;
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
        return getString(R.string.main_menu_purchase);
    }

    @Override
    public void renderItem(DocumentRowReader docReader) {
        // Called for each rendered row, and it adds that row into the four maps. A null is passed
        // in the slot that has no map here.
        accumulatePurchases(docReader, accountTotals, partyTotals, null, projectTotals, personTotals);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_purchase;
    }

    @Override
    public String getItemTitle(DocumentRowReader docReader) {
        return describeSimpleTransaction(docReader);
    }

    @Override
    public int getItemIconRes(DocumentRowReader docReader) {
        return purchaseIndicatorIcon(docReader);
    }

    @Override
    public String getItemSubtitle(DocumentRowReader docReader) {
        return describeMemo(docReader);
    }
}
