/*
 * Binds one data row of a split deal to its SplitDealItem and writes every edit straight back into
 * that item. Each widget callback updates the item, may ask the fragment to refresh summaries or
 * the split total, and then notifies the row just above, which is the header whose title is built
 * from this item. An amount edit can also rewrite the first data row's amount so that it covers
 * what the other rows leave of the document total. The date comes from the fragment's doc_date
 * box, so binding needs the fragment's view to exist.
 */
package com.beldetec.money.deal;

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

public class SplitDealViewHolder extends RecyclerViewHolder {

    final LinearLayout categorySmartBox;
    final LinearLayout projectSmartBox;
    final LinearLayout commentSmartBox;

    final CommentBox commentBox;
    final SelectBox accountBox;
    final SelectBox categoryBox;
    final SelectBox partyBox;
    final SelectBox currencyBox;
    final SelectBox projectBox;

    final SpinnerBox directionBox;
    final CalculatorBox amountBox;

    final SplitDealAdapter adapter;
    final ImageView addRowIcon;

    public SplitDealViewHolder(SplitDealAdapter adapter, View view) {

        super(view);

        this.adapter = adapter;

        commentBox = (CommentBox) view.findViewById(R.id.comment);
        commentBox.setTableName("T9");

        commentSmartBox = (LinearLayout) view.findViewById(R.id.comment_smart_box);
        categorySmartBox = (LinearLayout) view.findViewById(R.id.category_smart_box);
        projectSmartBox = (LinearLayout) view.findViewById(R.id.project_smart_box);

        partyBox = (SelectBox) view.findViewById(R.id.party);
        accountBox = (SelectBox) view.findViewById(R.id.account);
        categoryBox = (SelectBox) view.findViewById(R.id.category);
        currencyBox = (SelectBox) view.findViewById(R.id.currency);
        projectBox = (SelectBox) view.findViewById(R.id.project);

        directionBox = (SpinnerBox) view.findViewById(R.id.direction);
        amountBox = (CalculatorBox) view.findViewById(R.id.amount);

        addRowIcon = (ImageView) view.findViewById(R.id.add_new_row_icon);

        // Reorders the boxes in the row's first child, which must be a GridLayout, through the
        // fragment's restoreGridOrder with key B63 and its smartBoxIds.
        adapter.fragment.restoreGridOrder((GridLayout) ((ViewGroup) view).getChildAt(0), "B63", adapter.fragment.smartBoxIds);

    }

    /**
     * Read at callback time, so after rows shift the callbacks still find this row, and
     * currentPosition() - 1 still names its header.
     */
    private int currentPosition() {
        return getAdapterPosition();
    }

    private void bindCurrencyAndAccount(DateTimeBox dateBox) {

        adapter.fragment.updateAccountSummary(currencyBox, accountBox, dateBox);

    }

    /**
     * A party choice goes to the fragment's updateCurrencySummary together with the document date
     * box.
     */
    private void bindParty(DateTimeBox dateBox) {

        adapter.fragment.updateCurrencySummary(partyBox, dateBox);

    }

    public void bind(int position) {

        final SplitDealItem item = adapter.items.get(position);

        // Shared by the summary helpers below; getView() must not be null here.
        final DateTimeBox dateBox = (DateTimeBox) adapter.fragment.getView().findViewById(R.id.doc_date);

        directionBox.populate(adapter.fragment.buildDirectionOptions(), item.direction);
        // The spinner is filled from the fragment's direction options with the item's direction
        // selected, and a choice stores the option's extra value as the direction.
        directionBox.setCallbackListener(new SpinnerBox.SelectionListener() {

            @Override
            public void onSelected(long id, String extra, String name, String group) {

                item.direction = extra;

                // The header above shows the direction name, so it is redrawn.
                adapter.notifyItemChanged(currentPosition() - 1);

            }

        });

        //----------------------------------------------------

        if ((item.comment != null && !"".equals(item.comment)) || item.hasComment) {

            // Shown when the item has comment text or is flagged by hasComment; otherwise the
            // listener is cleared before the box is hidden.
            commentSmartBox.setVisibility(View.VISIBLE);

            commentBox.setDataSilently(item.comment);
            commentBox.setCallbackListener(new CommentBox.ValueListener() {

                @Override
                public void onValueChanged(CommentBox obj, long code, String value) {

                    item.comment = value;

                    adapter.notifyItemChanged(currentPosition() - 1);

                }

            });

        } else {

            commentBox.setCallbackListener(null);
            commentSmartBox.setVisibility(View.GONE);

        }

        //----------------------------------------------------

        amountBox.reset();
        amountBox.setTextSilently(item.amountText);
        amountBox.setCallbackListener(new CalculatorBox.CalculatorCallback() {

            @Override
            public void onValueChanged(long code, String value, String originalValue) {

                // The normalized input is stored first, so the sum below already counts this row's
                // new amount when the row sits at index 3 or later.
                item.amountText = amountBox.normalizeValue(originalValue);

                try {

                    // Autofill runs for type 0, or for any type when preference I74 is on. It also
                    // needs I64 (on by default), more than two items and the fragment's view.
                    int type = adapter.fragment.getArguments().getInt("SE", 0);

                    // Заполнять автоматически или нет сумму
                    int autofillType = !BaseActivity.getDefaultPrefs().getBoolean("I74", false) ? type : 0;

                    if (BaseActivity.getDefaultPrefs().getBoolean("I64", true) &&
                            autofillType == 0 && adapter.getItemCount() > 2 && adapter.fragment.getView() != null) {

                        // Сумма на всю КСОП
                        BigDecimal d = MoneyFormat.parseAmountOrZero(((CalculatorBox) adapter.fragment.getView().findViewById(R.id.amount)).getDigitalValue());

                        // d is the document total from the fragment's own amount box; when it is
                        // not positive, nothing is redistributed.
                        if (d.compareTo(BigDecimal.ZERO) > 0) {

                            // Сумма распределения
                            BigDecimal s = BigDecimal.ZERO;

                            Long targetValue = ((SelectBox) adapter.fragment.getView().findViewById(R.id.currency)).getEntityId();

                            // Items alternate header and data, so data rows sit at odd indices.
                            // This sums data rows 3, 5, 7 and so on, skipping row 1, counts only
                            // rows whose currency matches the fragment's currency box, and treats
                            // empty amounts as zero.
                            for (int i = 3; i < adapter.getItems().size(); i = i + 2) {

                                SplitDealItem it = adapter.getItems().get(i);

                                BigDecimal amount = BigDecimal.ZERO;

                                if (it.amountText != null && !"".equals(it.amountText) && (targetValue != null && targetValue.equals(it.currencyId))) {

                                    amount = MoneyFormat.parseAmountOrZero(it.amountText);

                                }

                                s = s.add(amount);

                            }

                            // Editing the first data row only redraws its header; its own amount
                            // is not recomputed.
                            if (currentPosition() == 1) {

                                adapter.notifyItemChanged(0); // Обновить ИТОГО

                            } else {

                                // Example: total 100, and rows 3 and 5 hold 30 and 20 in the
                                // document currency, so s is 50 and row 1 becomes the formatted
                                // 50. If s reaches or passes 100, row 1 is left as it is.
                                if (d.compareTo(s) > 0) {

                                    adapter.getItems().get(1).amountText = MoneyFormat.formatMoneyAmount(d.subtract(s));

                                    adapter.notifyItemChanged(0); // Обновить ИТОГО
                                    adapter.notifyItemChanged(1);

                                }

                            }

                        }

                    }

                    //--------------------------------------------

                } catch (Exception e) {
                    // Any failure in the autofill is shown as a message, with the stack trace
                    // printed only on an emulator, and the refresh below still runs.
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    adapter.fragment.showMessage("ERROR - " + e.getMessage());
                }

                // Runs after every amount edit, whether autofill ran or not.
                adapter.fragment.refreshSplitAmount();

                adapter.notifyItemChanged(currentPosition() - 1);

            }

        });

        //----------------------------------------------------

        accountBox.setEntity(item.accountId, item.accountName);
        accountBox.setCallbackListener(new SelectBox.EntityChosenListener() {

            @Override
            public void onEntityChosen(SelectBox obj, long code, Long entityId, String entityName, String extra) {

                item.accountId = entityId;
                item.accountName = entityName;

                // Account and currency choices both rerun the fragment's account summary, which
                // takes both boxes.
                bindCurrencyAndAccount(dateBox);

                adapter.notifyItemChanged(currentPosition() - 1);

            }

        });

        //----------------------------------------------------

        partyBox.setEntity(item.partyId, item.partyName);
        partyBox.setCallbackListener(new SelectBox.EntityChosenListener() {

            @Override
            public void onEntityChosen(SelectBox obj, long code, Long entityId, String entityName, String extra) {

                item.partyId = entityId;
                item.partyName = entityName;

                bindParty(dateBox);

                adapter.notifyItemChanged(currentPosition() - 1);

            }

        });

        //----------------------------------------------------

        currencyBox.setEntity(item.currencyId, item.currencyName);
        currencyBox.setCallbackListener(new SelectBox.EntityChosenListener() {

            @Override
            public void onEntityChosen(SelectBox obj, long code, Long entityId, String entityName, String extra) {

                item.currencyId = entityId;
                item.currencyName = entityName;

                bindCurrencyAndAccount(dateBox);

                // The autofill sum counts rows by currency, so the split amount is refreshed here
                // as it is after an amount edit.
                adapter.fragment.refreshSplitAmount();

                adapter.notifyItemChanged(currentPosition() - 1);

            }

        });

        //----------------------------------------------------

        if ((item.categoryId != null && item.categoryId > 0) || item.categoryVisible) {

            // Shown when a category id above 0 is set or categoryVisible is on; when hidden, its
            // listener is removed so the box cannot write into this item.
            categorySmartBox.setVisibility(View.VISIBLE);

            categoryBox.setEntity(item.categoryId, item.categoryName);
            categoryBox.setCallbackListener(new SelectBox.EntityChosenListener() {

                @Override
                public void onEntityChosen(SelectBox obj, long code, Long entityId, String entityName, String extra) {

                    item.categoryId = entityId;
                    item.categoryName = entityName;

                    adapter.notifyItemChanged(currentPosition() - 1);

                }

            });

        } else {

            categorySmartBox.setVisibility(View.GONE);

            categoryBox.setCallbackListener(null);

        }

        //----------------------------------------------------

        if ((item.projectId != null && item.projectId > 0) || item.projectVisible) {

            // Same rule as category, using projectId and projectVisible.
            projectSmartBox.setVisibility(View.VISIBLE);

            projectBox.setEntity(item.projectId, item.projectName);
            projectBox.setCallbackListener(new SelectBox.EntityChosenListener() {

                @Override
                public void onEntityChosen(SelectBox obj, long code, Long entityId, String entityName, String extra) {

                    item.projectId = entityId;
                    item.projectName = entityName;

                    adapter.notifyItemChanged(currentPosition() - 1);

                }

            });

        } else {

            projectSmartBox.setVisibility(View.GONE);

            projectBox.setCallbackListener(null);

        }

        //----------------------------------------------------

        bindCurrencyAndAccount(dateBox);
        // This call and the account refresh above it run on every bind, not only after a choice,
        // so a reused holder's summaries are redone for its new item's boxes.
        bindParty(dateBox);

        //----------------------------------------------------

        addRowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onViewTouched runs before the blank row is added.
                adapter.fragment.onViewTouched(v);
                adapter.fragment.addBlankRow();
            }
        });

    }

}
