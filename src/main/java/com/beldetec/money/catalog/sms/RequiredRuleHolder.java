/*
 * Binds a required-type ParsingRule row, which has only the SMS text fragment field. bind() loads
 * the field from the rule in the adapter's shared item list, writes each edit back into that rule,
 * and redraws the row directly above so its summary updates. Focus changes on the field, gained or
 * lost, go to the fragment's applySelection with the REQUIRED rule type.
 */
package com.beldetec.money.catalog.sms;

import android.view.View;
import android.widget.EditText;

import com.beldetec.money.R;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class RequiredRuleHolder extends RecyclerViewHolder {
    private final SmsTemplateRuleAdapter adapter;

    // UI
    private final TextBox smsPartBox;

    public RequiredRuleHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        smsPartBox = view.findViewById(R.id.sms_part);
        smsPartBox.setHint(R.string.sms_part_hint);
    }

    private int currentPosition() {
        // Read when an event fires, so edits made after rows shift still target the right
        // neighbour.
        return getAdapterPosition();
    }

    public void bind(int position) {
        // retrieve the rule data
        final ParsingRule rule = adapter.items.get(position);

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
                adapter.fragment.applySelection((EditText) v, hasFocus, ParsingRule.RuleType.REQUIRED);
            }
        });
    }
}
