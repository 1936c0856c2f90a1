/*
 * Task list screen on top of TransactionListFragment. It queries table T12, building the SQL from
 * filter values in its arguments Bundle (the same keys TaskFilterDialog writes), and tallies
 * rendered rows into four count tables shown in the sliding panel. onCreateView seeds neutral
 * filters and getTypeTitle turns them into WHERE conditions. renderItem adds each row to active or
 * other totals, split by type and by priority, and isTrashLearned empties all four. Row title,
 * subtitle and icon come from column aliases set in the query.
 */
package com.beldetec.money.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.tasktype.TaskType;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

public class TaskListFragment extends TransactionListFragment implements View.OnClickListener {

	/**
	 * Starts with an empty arguments Bundle so the filter dialog and onCreateView can put keys
	 * without a null check.
	 */
	public TaskListFragment() {
		setArguments(new Bundle());
	}

    /**
     * Outer key is a row's type or source name and inner key its category name. The other maps
     * take rows whose status is not the ACTIVE code.
     */
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> otherByPriorityTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> otherByTypeTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> activeByPriorityTotals = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> activeByTypeTotals = new TreeMap<>();

    /**
     * Only draft rows get a type-specific icon, matched against the code in column L20. A draft
     * with an unmatched or null type gets the note icon, and a non-draft gets the unknown icon.
     */
    public static int indicatorIconFor(DocumentRowReader reader) {
        if (reader.isDraft()) {
            String type =reader.getString("L20");
            if (TaskType.EMAIL.getCode().equals(type)) {
                return R.drawable.doc_indicator_email;
            } else if (TaskType.SHOPPING.getCode().equals(type)) {
                return R.drawable.doc_indicator_shopping;
            } else if (TaskType.CALL.getCode().equals(type)) {
                return R.drawable.doc_indicator_call;
            } else if (TaskType.MEMORY.getCode().equals(type)) {
                return R.drawable.doc_indicator_memory;
            } else if (TaskType.GTD.getCode().equals(type)) {
                return R.drawable.doc_indicator_gtd;
            } else {
                return R.drawable.doc_indicator_note;
            }
        } else {
            return R.drawable.doc_indicator_unknown;
        }
    }

    @Override
    protected long getStartMillis() {
        // Range start is the first of last month, e.g. any day in March gives 1 February.
        // getTypeTitle uses it when B5 is missing.
        return AppUtils.startOfMonth(AppUtils.addMonthsToMillis(System.currentTimeMillis(), -1));
    }

    @Override
    protected long getEndMillis() {
        // Range end is 31 days ahead of now, used by getTypeTitle when B6 is missing.
        return AppUtils.addDays(System.currentTimeMillis(), 31);
    }

    @Override
    protected void showFilter() {
        // The dialog edits this fragment's arguments directly, and its OK button reloads this
        // list.
        TaskFilterDialog.create(this).show(getMainActivity().getSupportFragmentManager(), TaskFilterDialog.class.getName());

    }

    @Override
    public void isTrashLearned() {
        otherByPriorityTotals.clear();
        otherByTypeTotals.clear();
        activeByPriorityTotals.clear();
        activeByTypeTotals.clear();
    }
    @Override
    public void setupPanel(SlidingUpPanel slidingLayout) {
        // Two tables: active against other counts by type, then by priority, both with the status
        // hint as second header.
        fillPanelTable(slidingLayout, R.id.details_data, activeByTypeTotals, otherByTypeTotals, false, getString(R.string.type_hint), getString(R.string.status_hint));
        fillPanelTable(slidingLayout, R.id.details_data_2, activeByPriorityTotals, otherByPriorityTotals, false, getString(R.string.priority_hint), getString(R.string.status_hint));
    }

    @Override
    public int getSectionCount() {
        // Matches the two panel tables built in setupPanel.
        return 2;
    }

    @Override
    public String getTypeTitle(String whereClause) {
        // Missing dates fall back to the default range. ANY codes, a zero type id and a blank
        // comment add no condition.
        Bundle filter = getArguments();
        long fromDate = filter.getLong("B5", getStartMillis());
        long toDate = filter.getLong("B6", getEndMillis());
        String status = filter.getString("B36", TaskStatusFilter.ANY.getCode());
        String priority = filter.getString("B33", CategoryType.ANY.getCode());
        long typeId = filter.getLong("B34", 0L);
        String comment = filter.getString("B38", null);

        // The joined tables supply display columns under aliases that the row methods read back,
        // e.g. d.C8 as L72 is the type name used in renderItem and getItemSubtitle.
        StringBuilder sql = new StringBuilder("SELECT x.* ");
        sql.append(",sd.").append("L43").append(" AS ").append("M9");
        sql.append(",b.").append("C8").append(" AS ").append("C47");
        sql.append(",c.").append("C8").append(" AS ").append("C87");
        sql.append(",d.").append("L20").append(" AS ").append("L20");
        sql.append(",d.").append("C8").append(" AS ").append("L72");
        sql.append(" FROM ").append(getTypeCode()).append(" x ");
        sql.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
        sql.append(" LEFT JOIN ").append("T8").append(" c ON x.").append("C83").append(" = c.").append("id");
        sql.append(" LEFT JOIN ").append("T1").append(" d ON x.").append("C92").append(" = d.").append("id");
        sql.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36");

        if (whereClause != null)
            sql.append(" WHERE ").append(whereClause);
        // Both date bounds are inclusive and are written as quoted millisecond values.
        sql.append(" AND x.").append("C97").append(" >= '").append(fromDate).append("'");
        sql.append(" AND x.").append("C97").append(" <= '").append(toDate).append("' ");
        if (!TaskStatusFilter.ANY.getCode().equals(status))
            sql.append(" AND x.").append("L13").append(" = '").append(status).append("' ");
        if (!CategoryType.ANY.getCode().equals(priority))
            sql.append(" AND x.").append("L12").append(" = '").append(priority).append("' ");
        if (typeId > 0L)
            sql.append(" AND x.").append("C92").append(" = '").append(typeId).append("' ");



        // every word of the search text must appear in one of the two text columns
        if (comment != null && !"".equals(comment.trim())) {
            sql.append(" AND (");
            // The text is split on single spaces, so runs of spaces give empty parts that are
            // skipped, e.g. "buy  milk" becomes BUY and MILK.
            String[] phrases = comment.toUpperCase().split(" ");
            boolean firstPhrase = true;
            for (String phrase :phrases) {
                if (" ".equals(phrase) || "".equals(phrase)) {
                    continue;
                }
                if(firstPhrase) {
                    firstPhrase = false;
                } else {
                    sql.append(" AND ");
                }
                // Single quotes are doubled so a word such as O'NEIL stays inside the SQL literal.
                sql.append(" ((UPPER(x.").append("L23").append(") LIKE '%").append(phrase.replace("'", "''")).append("%')");
                sql.append(" OR (UPPER(x.").append("C8").append(") LIKE '%").append(phrase.replace("'", "''")).append("%')) ");
            }
            sql.append(") ");
        }



        //Order By
        sql.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC");
		return sql.toString();
	}

    @Override
	public void onClick(View v) {
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first so that getTypeTitle's FROM clause names T12.
        setTypeCode("T12");
        View view = inflater.inflate(R.layout.fragment_document_list, container, false);
        setupView(view, TaskDocumentFragment.class);

        // Comment, status and priority reset to neutral values whenever the view is created, so
        // earlier choices for those three don't survive recreation, while dates and type do.
        getArguments().putString("B38", "");
        getArguments().putString("B36", TaskStatusFilter.ANY.getCode());
        getArguments().putString("B33", CategoryType.ANY.getCode());

        return view;
	}

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_task);
    }

    @Override
    public void renderItem(DocumentRowReader row) {

        // Each row passes one to a type table and to a priority table keyed by its source name.
        // Any status other than the ACTIVE code, null included, counts as other.
        String status = row.getString("L13");
        String typeName = row.getString("L72");


        if (TaskStatusFilter.ACTIVE.getCode().equals(status)) {
            addAmount(activeByTypeTotals, typeName, row.getCategoryName(), BigDecimal.ONE);
            addAmount(activeByPriorityTotals, row.getSourceName(), row.getCategoryName(), BigDecimal.ONE);
        } else {
            addAmount(otherByTypeTotals, typeName, row.getCategoryName(), BigDecimal.ONE);
            addAmount(otherByPriorityTotals, row.getSourceName(), row.getCategoryName(), BigDecimal.ONE);
        }


    }

    @Override
    public int getPosition() {
        return R.string.main_menu_task;
    }

    @Override
    public String getItemTitle(DocumentRowReader row) {
        return row.getString("C8");
    }

    @Override
    public int getItemIconRes(DocumentRowReader row) {
        return indicatorIconFor(row);
    }

    @Override
    public String getItemSubtitle(DocumentRowReader row) {
        // Always starts with "category. source. " and appends C87 and L72 only when non-empty,
        // e.g. Home, High, no C87 and type Call gives "Home. High. Call. ".
        String sourceName =  row.getString("C87");
        String typeName = row.getString("L72");

        StringBuilder result = new StringBuilder();
        result.append(row.getCategoryName()).append(". ");
        result.append(row.getSourceName()).append(". ");
        if (sourceName != null && !"".equals(sourceName)) {
            result.append(sourceName).append(". ");
        }
        if (typeName != null && !"".equals(typeName)) {
            result.append(typeName).append(". ");
        }
        return result.toString();
    }
}
