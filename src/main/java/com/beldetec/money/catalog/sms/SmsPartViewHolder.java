/*
 * Binds one TERMINATE rule row of the SMS template list to a text box and keeps the box and the
 * rule in step. Binding loads the rule's smsPart into the box. It then attaches listeners that
 * write each edit straight into that same ParsingRule object and pass focus changes to the
 * adapter's fragment for selection handling.
 */
package com.beldetec.money.catalog.sms;

import android.view.View;
import android.widget.EditText;

import com.beldetec.money.R;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class SmsPartViewHolder extends RecyclerViewHolder {

    private final SmsTemplateRuleAdapter adapter;

    private final TextBox textBox;

    public SmsPartViewHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        this.textBox = (TextBox) view.findViewById(R.id.sms_part);
        textBox.setHint(R.string.sms_part_hint);
    }

    private int currentPosition() {
        return getAdapterPosition();
    }

    public void bind(final int position) {

        final ParsingRule rule = adapter.items.get(position);
        this.textBox.setDataSilently(rule.smsPart);

        this.textBox.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(final TextBox textBox, long code, String title) {
                rule.smsPart = title;
                // Reads the holder's live adapter position at edit time rather than the position
                // given to bind, then refreshes the row above it; on the first row this passes -1.
                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

        this.textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                adapter.fragment.applySelection((EditText) view, hasFocus, ParsingRule.RuleType.TERMINATE);
            }
        });

    }
}
