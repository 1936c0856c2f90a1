/*
 * Binds a currency-type ParsingRule row, which picks the transaction amount out of the SMS. The
 * row has a currency selector, the SMS fragment near the amount, a 1-based sequence number saying
 * which number to take, and a flag for whether the amount is on the right. Listeners created in
 * bind() write into the bound rule and redraw the row directly above. Changes to the fragment, the
 * sequence or the side flag call updateCurrencyValue(), which re-parses the SMS text in the
 * fragment's R.id.sms field so the summary shows the amount the rule would extract.
 */
package com.beldetec.money.catalog.sms;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.beldetec.money.R;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

import java.math.BigDecimal;

public class CurrencyRuleHolder extends RecyclerViewHolder {
    private final SmsTemplateRuleAdapter adapter;

    // UI
    private final TextBox smsPartBox;
    private final TextBox sequenceBox;
    private final SelectBox currencyBox;
    private final CheckBox sumOnRightBox;

    public CurrencyRuleHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        smsPartBox = view.findViewById(R.id.sms_part);
        sequenceBox = view.findViewById(R.id.sequence_part);
        smsPartBox.setHint(R.string.sms_part_currency_hint);
        currencyBox = view.findViewById(R.id.currency);
        sumOnRightBox = view.findViewById(R.id.sum_on_the_right);
    }

    private int currentPosition() {
        return getAdapterPosition();
    }

    public void bind(int position) {
        // retrieve the rule data
        final ParsingRule rule = adapter.items.get(position);

        // update the currency
        currencyBox.setEntity(rule.currencyId, rule.currencyCode);
        currencyBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox scr, long position, Long id, String name, String icon) {
                rule.currencyId = id;
                rule.currencyCode = name;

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

        // update the flag whether the sum is on the right
        sumOnRightBox.setOnCheckedChangeListener(null);
        sumOnRightBox.setChecked(rule.sumOnRight == 1);
        sumOnRightBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rule.sumOnRight = isChecked ? 1 : 0;
                // Switching sides can select a different number, so the value is re-parsed before
                // the redraw.
                updateCurrencyValue(rule);

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        // update the sms part
        smsPartBox.setDataSilently(rule.smsPart);
        smsPartBox.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(TextBox src, long position, String data) {
                rule.smsPart = data;
                updateCurrencyValue(rule);
                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        // update the sequence number
        sequenceBox.setDataSilently(String.valueOf(rule.currencySequence + 1));
        sequenceBox.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(TextBox src, long position, String data) {
                int sequence;
                try {
                    sequence = Integer.valueOf(data);
                } catch (Exception ignored) {
                    sequence = 0;
                }

                // Input "2" stores 1, the second number; empty input stores 0. Input "0", or
                // non-numeric text (turned into 0 by the catch), stores -1, for which
                // updateCurrencyValue shows a formatted zero.
                rule.currencySequence = TextUtils.isEmpty(data) ? 0 : sequence - 1; // sequence number starts at 1
                updateCurrencyValue(rule);

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        smsPartBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                adapter.fragment.applySelection((EditText) v, hasFocus, ParsingRule.RuleType.CURRENCY);
            }
        });
    }

    /**
     * Recomputes currencyValue. For a sequence of 0 or more, parseAmount reads the current SMS
     * text and extracts that number relative to smsPart, on the side chosen by sumOnRight; a
     * negative sequence gives zero. The fragment's view must exist, because the text is looked up
     * in it.
     */
    public void updateCurrencyValue(ParsingRule rule) {
        if (rule.currencySequence >= 0) {
            String text = ((EditText) adapter.fragment.getView().findViewById(R.id.sms)).getText().toString();
            BigDecimal sum = SmsTemplateFragment.parseAmount(adapter.fragment.getMainActivity(),
                    text, rule.sumOnRight == 1, rule.currencySequence, rule.smsPart);
            rule.currencyValue = MoneyFormat.formatMoneyAmount(sum);
        } else {
            rule.currencyValue = MoneyFormat.formatMoneyAmount(BigDecimal.ZERO);
        }
    }
}
