/*
 * Binds an account-type ParsingRule row in the SMS template rule list. The row has an account
 * selector and a text field for the SMS fragment to match. bind() fills both widgets from the rule
 * in the adapter's shared item list. It then installs listeners that write each edit straight back
 * into that rule and redraw the row directly above, whose summary may be built from this rule.
 * Focus on the selector collapses the fragment's parsing section; focus on the text field is
 * passed to the fragment with the ACCOUNT rule type.
 */
package com.beldetec.money.catalog.sms;

import android.view.View;
import android.widget.EditText;

import com.beldetec.money.R;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class AccountRuleHolder extends RecyclerViewHolder {
    private final SmsTemplateRuleAdapter adapter;

    // UI
    private final TextBox smsPartBox;
    private final SelectBox accountBox;

    public AccountRuleHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        smsPartBox = view.findViewById(R.id.sms_part);
        smsPartBox.setHint(R.string.sms_part_account_hint);
        accountBox = view.findViewById(R.id.account);
    }

    private int currentPosition() {
        // Read when an event fires, not when the row is bound, so callbacks target the row's
        // current place even after items above it are added or removed.
        return getAdapterPosition();
    }

    public void bind(int position) {
        // retrieve the rule data
        final ParsingRule rule = adapter.items.get(position);

        // update the account
        accountBox.setEntity(rule.accountId, rule.accountName);
        accountBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox scr, long position, Long id, String name, String icon) {
                rule.accountId = id;
                rule.accountName = name;

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        accountBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        smsPartBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                adapter.fragment.applySelection((EditText) v, hasFocus, ParsingRule.RuleType.ACCOUNT);
            }
        });
    }
}
