/*
 * Binds one editable split child row of the list. It fills its selectors, amount calculator and
 * optional comment, party and project boxes from a TransactionRow, and it writes every edit back
 * into that same row object. After each edit the item just above it is redrawn through
 * notifyItemChanged(position - 1), so that header summary follows the data row. Account and
 * currency changes also ask the hosting fragment to recompute account extras, and party changes
 * refresh the split summary. Amount edits can recompute the first child row so that the children
 * add up to the document amount.
 */
package com.beldetec.money.document.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

import java.math.BigDecimal;

/**
 * {@link com.beldetec.money.document.list.TransactionAdapter} row with split operation child data
 */
public class SplitDataHolder extends RecyclerViewHolder {
    /**
     * Owning adapter. The listeners use it to reach the item list and the host fragment's views
     * and helpers.
     */
    final TransactionAdapter adapter;

    final CommentBox commentBox;
    /**
     * Wrappers of the optional comment, party and project editors. bind shows each one only when
     * the row has a value or the matching has-flag is set.
     */
    final LinearLayout commentSmartBox;
    final LinearLayout partySmartBox;
    final LinearLayout projectSmartBox;

    final SelectBox partyBox;
    final SelectBox accountBox;
    final SelectBox categoryBox;
    final SelectBox currencyBox;
    final SelectBox projectBox;

    final SpinnerBox directionBox;
    final CalculatorBox amountBox;
    final ImageView addNewRowIcon;

    /**
     * Looks up every widget once per inflated view. Holders are reused for other rows, so all
     * row-specific state is applied later in bind.
     */
    public SplitDataHolder(TransactionAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        commentBox = (CommentBox) itemView.findViewById(R.id.comment);
        commentBox.setTableName("T14");
        commentSmartBox = (LinearLayout) itemView.findViewById(R.id.comment_smart_box);
        partySmartBox = (LinearLayout) itemView.findViewById(R.id.party_smart_box);
        projectSmartBox = (LinearLayout) itemView.findViewById(R.id.project_smart_box);

        partyBox = (SelectBox) itemView.findViewById(R.id.party);
        accountBox = (SelectBox) itemView.findViewById(R.id.account);
        categoryBox = (SelectBox) itemView.findViewById(R.id.category);
        currencyBox = (SelectBox) itemView.findViewById(R.id.currency);
        projectBox = (SelectBox) itemView.findViewById(R.id.project);

        directionBox = (SpinnerBox) itemView.findViewById(R.id.direction);
        amountBox = (CalculatorBox) itemView.findViewById(R.id.amount);
        addNewRowIcon = (ImageView) itemView.findViewById(R.id.add_new_row_icon);
        // Reorders the cells of the row's grid using the host's saved order under key B60. This
        // requires the item view to be a ViewGroup whose first child is the GridLayout.
        adapter.host.restoreGridOrder((GridLayout) ((ViewGroup) itemView).getChildAt(0), "B60", adapter.host.smartBoxIds);
    }

    /**
     * Reads the position when called, not when bound, so listeners still target the right
     * neighbour after rows are inserted or removed above this one.
     */
    private int getHolderPosition() {
        return getAdapterPosition();
    }

    /**
     * Lets the host recompute account-related data from the currency and account selectors and the
     * document date. Called after each account or currency change and once at the end of bind.
     */
    private void updateCurrencyAndAccount(final DateTimeBox documentDateBox) {
        adapter.host.refreshAccountExtra(currencyBox, accountBox, documentDateBox);
    }

    /**
     * Passes the party selector and document date to the host's split-summary refresh. Runs after
     * a party change and at the end of bind.
     */
    private void updateParty(final DateTimeBox documentDateBox) {
        adapter.host.refreshSplitSummary(partyBox, documentDateBox);
    }

    /**
     * Listeners capture the final row object rather than the position, so an edit lands in the row
     * bound here even if its position later shifts.
     */
    public void bind(int position) {
        final TransactionRow row = adapter.items.get(position);
        // The document date widget lives in the host fragment's view, not in this row. The same
        // reference is passed to every refresh below.
        final DateTimeBox dateBox = (DateTimeBox) adapter.host.getView().findViewById(R.id.doc_date);

        directionBox.populate(adapter.host.buildDirectionOptions(row.direction), row.direction);
        directionBox.setCallbackListener(new SpinnerBox.SelectionListener() {
            @Override
            public void onSelected(long entityId, String key, String name, String reference) {
                row.direction = key;
                // Redraws the item directly above, the header row, so its summary shows the new
                // value. The same call follows every other edit below.
                adapter.notifyItemChanged(getHolderPosition() - 1);
            }
        });

        // The comment editor appears when there is text or hasComment is set. Otherwise its
        // listener is cleared before hiding, so a reused hidden box stops updating a row.
        if ((row.comment != null && !"".equals(row.comment)) || row.hasComment) {
            commentSmartBox.setVisibility(View.VISIBLE);
            // The stored text is loaded before this row's listener is attached.
            commentBox.setDataSilently(row.comment);
            commentBox.setCallbackListener(new CommentBox.ValueListener() {
                @Override
                public void onValueChanged(CommentBox container, long id, String value) {
                    row.comment = value;
                    adapter.notifyItemChanged(getHolderPosition() - 1);
                }
            });
        } else {
            commentBox.setCallbackListener(null);
            commentSmartBox.setVisibility(View.GONE);
        }

        // Reset first, because the holder may still carry calculator state from the row it showed
        // before.
        amountBox.reset();
        amountBox.setTextSilently(row.amount);
        amountBox.setCallbackListener(new CalculatorBox.CalculatorCallback() {
            @Override
            public void onValueChanged(long id, String name, String value) {
                // The edited row is updated before the sum below. When it sits at index 3 or
                // later, its new amount is therefore already counted.
                row.amount = amountBox.normalizeValue(value);

                try { //automatically fill the first child row with the remaining amount
                    // SE is read from the host's arguments with 0 as the default. When the pref
                    // I73 is true it is forced to 0, so auto-fill then depends only on I63 and the
                    // row count.
                    int source = adapter.host.getArguments().getInt("SE", 0);
                    if (BaseActivity.getDefaultPrefs().getBoolean("I73", false))
                        source = 0; //disabled - ignore it

                    // Auto-fill needs I63 (on by default), a zero source, more than two items and
                    // an attached host view, since the heading amount is read from that view.
                    if (BaseActivity.getDefaultPrefs().getBoolean("I63", true) && source == 0 && adapter.getItemCount() > 2 && adapter.host.getView() != null) {
                        // The heading amount comes from the host's main calculator through
                        // parseAmountOrZero. Any result not above zero skips the fill.
                        final BigDecimal maxAmount = MoneyFormat.parseAmountOrZero(((CalculatorBox) adapter.host.getView().findViewById(R.id.amount)).getDigitalValue());
                        if (maxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal usedAmount = BigDecimal.ZERO;
                            Long headingCurrency = ((SelectBox) adapter.host.getView().findViewById(R.id.currency)).getEntityId();
                            // Reads odd indexes 3, 5, 7 and so on, which are the child rows after
                            // the first one (the row being filled). Only rows with a non-empty
                            // amount in the heading's currency are counted, and none count when
                            // the heading currency is null. Example: heading 100, rows 3 and 5 at
                            // 30 and 20 in the same currency, and row 7 at 15 in another currency,
                            // give used = 50.
                            for (int i = 3; i < adapter.getItems().size(); i += 2) { //sum the other child rows
                                TransactionRow t = adapter.getItems().get(i);
                                if (t.amount != null && !"".equals(t.amount) && headingCurrency != null && headingCurrency.equals(t.currencyId))
                                    usedAmount = usedAmount.add(MoneyFormat.parseAmountOrZero(t.amount));
                            }

                            // When the first child row itself is edited, its value is kept and
                            // only the heading is redrawn.
                            if (getHolderPosition() == 1) {
                                adapter.notifyItemChanged(0); //refresh heading
                            } else if (maxAmount.compareTo(usedAmount) > 0) {
                                // The first child row receives the remainder, which is 100 - 50 =
                                // 50 in the example above. If the other rows already reach or
                                // exceed the heading, row 1 is left unchanged.
                                adapter.getItems().get(1).amount = MoneyFormat.formatMoneyAmount(maxAmount.subtract(usedAmount));
                                adapter.notifyItemChanged(0); //refresh heading
                                adapter.notifyItemChanged(1); //refresh the first child row
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the auto-fill becomes a user message and does not stop the
                    // refreshes that follow. The stack trace is printed only on an emulator.
                    if (HandyApplication.isEmulator())
                        e.printStackTrace();
                    adapter.host.showMessage("ERROR - " + e.getMessage());
                }

                // Runs after the auto-fill attempt whether or not it succeeded, so the host's
                // totals include the new amount.
                adapter.host.refreshAmountDisplay();
                adapter.notifyItemChanged(getHolderPosition() - 1); //refresh the header row above
            }
        });

        accountBox.setEntity(row.accountId, row.accountName);
        accountBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox container, long id, Long entityId, String item, String tableName) {
                row.accountId = entityId;
                row.accountName = item;
                // Account changes refresh the account extras, while the category and project
                // listeners below only redraw the header.
                updateCurrencyAndAccount(dateBox);
                adapter.notifyItemChanged(getHolderPosition() - 1);
            }
        });

        categoryBox.setEntity(row.categoryId, row.categoryName);
        categoryBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox container, long id, Long entityId, String item, String tableName) {
                row.categoryId = entityId;
                row.categoryName = item;
                adapter.notifyItemChanged(getHolderPosition() - 1);
            }
        });

        currencyBox.setEntity(row.currencyId, row.currencyName);
        currencyBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox container, long id, Long entityId, String item, String tableName) {
                row.currencyId = entityId;
                row.currencyName = item;
                updateCurrencyAndAccount(dateBox);
                // Currency also feeds the totals, so the host's amount display is refreshed in
                // addition to the account extras.
                adapter.host.refreshAmountDisplay();
                adapter.notifyItemChanged(getHolderPosition() - 1);
            }
        });

        // The party box shows when its id is above zero or hasParty is true. The project box below
        // follows the same rule.
        if ((row.partyId != null && row.partyId > 0) || row.hasParty) {
            partySmartBox.setVisibility(View.VISIBLE);
            partyBox.setEntity(row.partyId, row.partyName);
            partyBox.setCallbackListener(new SelectBox.EntityChosenListener() {
                @Override
                public void onEntityChosen(SelectBox container, long id, Long entityId, String item, String tableName) {
                    row.partyId = entityId;
                    row.partyName = item;
                    updateParty(dateBox);
                    adapter.notifyItemChanged(getHolderPosition() - 1);
                }
            });
        } else {
            partySmartBox.setVisibility(View.GONE);
            partyBox.setCallbackListener(null);
        }

        if ((row.projectId != null && row.projectId > 0) || row.hasProject) {
            projectSmartBox.setVisibility(View.VISIBLE);
            projectBox.setEntity(row.projectId, row.projectName);
            projectBox.setCallbackListener(new SelectBox.EntityChosenListener() {
                @Override
                public void onEntityChosen(SelectBox container, long id, Long entityId, String item, String tableName) {
                    row.projectId = entityId;
                    row.projectName = item;
                    adapter.notifyItemChanged(getHolderPosition() - 1);
                }
            });
        } else {
            projectSmartBox.setVisibility(View.GONE);
            projectBox.setCallbackListener(null);
        }

        // Initial refresh with the bound values, so the extras and summary match this row before
        // any edit.
        updateCurrencyAndAccount(dateBox);
        updateParty(dateBox);

        addNewRowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is passed to onViewTouched before addEmptySplitRow runs.
                adapter.host.onViewTouched(v);
                adapter.host.addEmptySplitRow();
            }
        });
    }
}
