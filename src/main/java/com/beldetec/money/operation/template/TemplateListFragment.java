/*
 * Lists operation templates from table "T17" using the shared TransactionListFragment machinery.
 * The filter values that FilterDialogFragment keeps in this fragment's arguments are read by
 * getTypeTitle, which builds the list's SQL with joins for the currency name, party name and one
 * extra column. Each row is drawn from cursor columns by getItemTitle, getItemSubtitle and
 * getItemIconRes. The create action looks up the row's kind code and opens the matching entry.
 */
package com.beldetec.money.operation.template;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SlidingUpPanel;

import java.util.Date;

public class TemplateListFragment extends TransactionListFragment implements View.OnClickListener {

    /**
     * The arguments exist from construction, because the filter dialog and getTypeTitle read and
     * write them directly.
     */
    public TemplateListFragment() {
        super();
        setArguments(new Bundle());
    }

    /**
     * The icon is chosen in this order: L22 not 1 gives unknown; L22 1 with L27 not 1 gives stop;
     * L27 1 with repetition "X" gives plain template; any other repetition, including null, gives
     * recurring.
     */
    public static int getIndicatorIconResId(DocumentRowReader document){
        if (document.cursor.getInt(document.cursor.getColumnIndex("L22")) == 1) {
            boolean isRecurring = document.cursor.getInt(document.cursor.getColumnIndex("L27")) == 1;
            if(isRecurring){
                String repetitionCode = document.cursor.getString(document.cursor.getColumnIndex("L29"));
                if(!Repetition.ON_DEMAND.getCode().equals(repetitionCode)){
                    return R.drawable.doc_indicator_template_recurring;
                }
                return R.drawable.doc_indicator_template;
            }
            return R.drawable.doc_indicator_stop;
        }
        return R.drawable.doc_indicator_unknown;
    }


    @Override
    public void isTrashLearned() {
    }


    @Override
    protected long getStartMillis() {
        // The default window runs from one year before now to one year after, and it is recomputed
        // on each call, so it moves with the clock.
        return AppUtils.addYears(new Date(), -1).getTime();
    }

    @Override
    protected long getEndMillis() {
        return AppUtils.addYears(new Date(), 1).getTime();
    }

    @Override
    protected void showFilter() {
        // newInstance has to run before show, since it links the dialog to this list and saves a
        // copy of the filter.
        FilterDialogFragment fragment = FilterDialogFragment.newInstance(this);
        fragment.show(getMainActivity().getSupportFragmentManager(), FilterDialogFragment.class.getName());
    }

    @Override
    public long adjustTimestamp(DocumentRowReader document, long time) {
        // Ignores the given time and uses the row's L28 value, the next date that the subtitle
        // also shows.
        return document.cursor.getLong(document.cursor.getColumnIndex("L28"));
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void prepareMenu(Menu menu) {
        menu.add(0, R.id.dash_record_create_action, 0, getString(R.string.popup_create_action));
    }

    @Override
    public void setupPanel(final SlidingUpPanel panel) {

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Reads column L8 of the row whose id equals index, and opens it as the matching
     * TransactionKind. The action counts as handled even when the row is missing and nothing
     * opens.
     */
    @Override
    public boolean handleAction(int actionId, long index, String tag) {
        boolean handled = false;
        if (actionId == R.id.dash_record_create_action) {
            String type = null;
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase()
                    .query(getTypeCode(), null, "id = '" + index + "'", null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    type = cursor.getString(cursor.getColumnIndex("L8"));
                }
                cursor.close();
            }
            if(type != null) {
            	getMainActivity().openEntry(index, TransactionKind.fromCode(type));
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public String getTypeTitle(String where) {
        // The defaults apply only to missing keys. FilterDialogFragment stores 0 for an empty
        // from-date, and then the condition becomes x.L28 >= '0'. A currency or account id of 0
        // means that filter is off.
        Bundle params = getArguments();
        long startDate = params.getLong("B5", getStartMillis());
        long endDate = params.getLong("B6", getEndMillis());
        long currencyId = params.getLong("B8", 0L);
        long accountId = params.getLong("B14", 0L);
        // C47 holds the currency name used by getItemTitle, and C87 holds the party name used by
        // getItemSubtitle.
        StringBuilder sql = new StringBuilder("SELECT x.* ");
        sql.append(",sd.");
        sql.append("L43");
        sql.append(" AS ");
        sql.append("M9");
        sql.append(",b.");
        sql.append("C8");
        sql.append(" AS ");
        sql.append("C47");
        sql.append(",c.");
        sql.append("C8");
        sql.append(" AS ");
        sql.append("C87");
        sql.append(" FROM ");
        sql.append(getTypeCode());
        sql.append(" x ");
        sql.append(" LEFT JOIN ");
        sql.append("T4");
        sql.append(" b ON x.");
        sql.append("C46");
        sql.append(" = b.");
        sql.append("id");
        sql.append(" LEFT JOIN ");
        sql.append("T8");
        sql.append(" c ON x.");
        sql.append("C83");
        sql.append(" = c.");
        sql.append("id");
        sql.append(" LEFT JOIN ");
        sql.append("T26");
        sql.append(" sd ON x.");
        sql.append("L36");
        sql.append(" = sd.");
        sql.append("L36");
        if (where != null) {
            sql.append(" WHERE ");
            sql.append(where);
        }
        // The date condition starts with AND, so it extends the caller's where clause. Rows whose
        // L28 is null or '0' are always kept, so templates without a next date show up whatever
        // the date range.
        sql.append(" AND ((x.");
        sql.append("L28");
        sql.append(" >= '");
        sql.append(startDate);
        sql.append("' AND x.");
        sql.append("L28");
        sql.append(" <= '");
        sql.append(endDate);
        sql.append("') OR (");
        sql.append("L28");
        sql.append(" IS NULL) OR (");
        sql.append("L28");
        sql.append("= '0')) ");
        if (accountId > 0L) {
            // The account filter compares C75, while the currency filter below compares C46, the
            // same column used to join b for the currency name.
            sql.append(" AND x.");
            sql.append("C75");
            sql.append(" = '");
            sql.append(accountId);
            sql.append("' ");
        }
        if (currencyId > 0L) {
            sql.append(" AND x.");
            sql.append("C46");
            sql.append(" = '");
            sql.append(currencyId);
            sql.append("' ");
        }
        // The list is sorted by next date, ascending when the guide is enabled and descending
        // otherwise.
        return sql.append(" ORDER BY ").append("L28").append(isGuideEnabled() ? "" : " DESC").toString();
    }


    @Override
    public String getAppName() {
        return getString(R.string.payment_template_list);
    }

    @Override
    public int getPosition() {
        return R.string.payment_template_list;
    }


    @Override
    public int getItemIconRes(DocumentRowReader document) {
        return getIndicatorIconResId(document);
    }

    @Override
    public String getItemTitle(DocumentRowReader document) {
        //L30
        String nextPartyName = document.cursor.getString(document.cursor.getColumnIndex("L30"));
        // The title reads "party -> amount currency". For example, with L30 "Landlord", L10 empty
        // and C47 "EUR", the title is "Landlord -> " followed by the formatted "0" and " EUR".
        String amount = document.cursor.getString(document.cursor.getColumnIndex("L10"));
        String currencyName = document.cursor.getString(document.cursor.getColumnIndex("C47"));

        StringBuilder title = new StringBuilder();
        if (nextPartyName != null && !"".equals(nextPartyName)) {
            title.append(nextPartyName).append(" -> ");
        }
        if (amount == null || "".equals(amount.trim())) {
            amount = "0";
        }

        title.append(MoneyFormat.formatMoneyText(amount));
        if (currencyName != null) {

            title.append(" ").append(currencyName);
        }
        return title.toString();
    }

    @Override
    public String getItemSubtitle(DocumentRowReader document) {
        // The subtitle joins the active flag, type label and repetition label with ". ", then adds
        // the next-date text and, if present, the party. A row whose L28 is 0 shows the date at
        // epoch 0.
        String partyName = document.cursor.getString(document.cursor.getColumnIndex("C87"));
        int recurrent = document.cursor.getInt(document.cursor.getColumnIndex("L27"));
        String repetition = document.cursor.getString(document.cursor.getColumnIndex("L29"));
        String operType = document.cursor.getString(document.cursor.getColumnIndex("L20"));

        StringBuilder str = new StringBuilder();
        int flags = 7 << 1;
        if (recurrent == 1) {
            str.append(getString(R.string.active));
        }
        if (operType != null && !"".equals(operType)) {
            if (str.length() > 0) {
                str.append(". ");
            }
            str.append(getString(OperationType.fromCode(operType)));
        }
        if (repetition != null && !"".equals(repetition)) {
            if (str.length() > 0) {
                str.append(". ");
            }
            // If the repetition code is unknown, Repetition.fromCode gives 0 here, not a label id.
            str.append(getString(Repetition.fromCode(repetition)));
        }
        if (str.length() > 0) {
            str.append(". ");
        }
        long nextDate = document.cursor.getLong(document.cursor.getColumnIndex("L28"));
        str.append(getString(R.string.next_date_lbl)).append(" ")
                .append(dateFormat.format(new Date(nextDate))).append(".");
        if (partyName != null) {
            str.append(" ").append(getString(R.string.party_lbl)).append(" ").append(partyName);
        }
        return str.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before setupView and any query, because getTypeTitle and handleAction both
        // read the table name through getTypeCode.
        setTypeCode("T17");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_document_list, container, false);
        setupView(v, OperationTemplateFragment.class);
        return v;
    }


    @Override
    public void renderItem(DocumentRowReader doc) {

    }
}
