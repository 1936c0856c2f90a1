/*
 * Binds a balance-type ParsingRule row. The row has balance currency and category selectors, the
 * SMS fragment that anchors the number, a 1-based sequence field choosing which number to take,
 * and two option checkboxes. Each listener installed in bind() captures the rule fetched for that
 * bind and writes into it directly, so edits live only in the adapter's item list. Changing the
 * fragment or the sequence recomputes balanceValue by parsing the SMS text currently in the
 * fragment's R.id.sms field. Every change then asks the adapter to redraw the row directly above.
 */
package com.beldetec.money.catalog.sms;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

import java.math.BigDecimal;

public class BalanceRuleHolder extends RecyclerViewHolder {
    private final SmsTemplateRuleAdapter adapter;

    // UI
    private final TextBox smsPartBox;
    private final TextBox sequenceBox;
    private final SelectBox currencyBox;
    private final SelectBox categoryBox;
    private final CheckBox creditLimitBox;
    private final CheckBox exchangeBox;

    public BalanceRuleHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        smsPartBox = view.findViewById(R.id.sms_part);
        sequenceBox = view.findViewById(R.id.sequence_part);
        smsPartBox.setHint(R.string.sms_part_currency_hint);
        currencyBox = view.findViewById(R.id.currency);
        categoryBox = view.findViewById(R.id.category);
        creditLimitBox = view.findViewById(R.id.consider_credit_limit);
        exchangeBox = view.findViewById(R.id.create_currency_exchange);
    }

    private int currentPosition() {
        return getAdapterPosition();
    }

    /**
     * Runs each time this recycled holder is reused; every listener is replaced here so that none
     * keeps writing into the rule of a previously bound position.
     */
    public void bind(int position) {
        // retrieve the rule data
        final ParsingRule rule = adapter.items.get(position);

        // update the currency
        currencyBox.setEntity(rule.balanceCurrencyId, rule.balanceCurrencyCode);
        currencyBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox scr, long position, Long id, String name, String icon) {
                rule.balanceCurrencyId = id;
                rule.balanceCurrencyCode = name;

                // Redraws the row directly above, not this one; ParsingRule.describe() builds a
                // node's text from its previous rule, which is how these fields can reach a
                // summary row.
                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        currencyBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adapter.fragment.collapseParsingSection();
                }
            }
        });

        // update the category
        categoryBox.setEntity(rule.balanceCategoryId, rule.balanceCategoryName);
        categoryBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox scr, long position, Long id, String name, String icon) {
                rule.balanceCategoryId = id;
                rule.balanceCategoryName = name;

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        categoryBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adapter.fragment.collapseParsingSection();
                }
            }
        });

        // update the sms part
        smsPartBox.setDataSilently(rule.smsPart);
        smsPartBox.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(TextBox src, long position, String data) {
                rule.smsPart = data;
                updateBalance(rule);
                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        smsPartBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                adapter.fragment.applySelection((EditText) v, hasFocus, ParsingRule.RuleType.BALANCE);
            }
        });

        // update the sequence number
        sequenceBox.setDataSilently(String.valueOf(rule.balanceSequence + 1));
        sequenceBox.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(TextBox src, long position, String data) {
                int sequence;
                try {
                    sequence = Integer.valueOf(data);
                } catch (Exception ignored) {
                    sequence = 0;
                }

                // Input "3" stores 2, the third number; empty input stores 0. Input "0", or text
                // that is not an integer (turned into 0 by the catch), stores -1, for which
                // updateBalance gives a zero balance.
                rule.balanceSequence = TextUtils.isEmpty(data) ? 0 : sequence - 1; // sequence number starts at 1
                updateBalance(rule);

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        // update the flag for consideration of credit limit
        creditLimitBox.setOnCheckedChangeListener(null);
        creditLimitBox.setChecked(rule.considerCreditLimit == 1);
        creditLimitBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rule.considerCreditLimit = isChecked ? 1 : 0;

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        // update the flag for creation of currency exchange
        exchangeBox.setOnCheckedChangeListener(null);
        exchangeBox.setChecked(rule.createExchange == 1);
        exchangeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rule.createExchange = isChecked ? 1 : 0;

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
    }

    /**
     * Recomputes balanceValue from the live SMS text. With a sequence of 0 or more, parseAmount
     * extracts that number relative to smsPart, using the rule's sumOnRight flag, which this
     * holder never edits; a negative sequence yields a formatted zero. The fragment's view must
     * exist, because the text is looked up in it.
     */
    public void updateBalance(ParsingRule rule) {
        if (rule.balanceSequence >= 0) {
            MainActivity activity = adapter.fragment.getMainActivity();
            String text = ((EditText) adapter.fragment.getView().findViewById(R.id.sms)).getText().toString();
            BigDecimal sum = SmsTemplateFragment.parseAmount(activity, text, rule.sumOnRight == 1, rule.balanceSequence, rule.smsPart);
            rule.balanceValue = MoneyFormat.formatMoneyAmount(sum);
        } else {
            rule.balanceValue = MoneyFormat.formatMoneyAmount(BigDecimal.ZERO);
        }
    }
}
