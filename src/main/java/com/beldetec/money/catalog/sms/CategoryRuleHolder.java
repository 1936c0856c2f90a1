/*
 * Binds a category-type ParsingRule row: a category selector, the SMS fragment that must appear
 * for the category to apply, and a case-insensitive flag. bind() loads the widgets from the rule
 * in the adapter's shared item list. It installs listeners that write each edit back into that
 * rule and redraw the row directly above, where a summary built from this rule can appear.
 * Selector focus collapses the fragment's parsing section; text-field focus, whether gained or
 * lost, is passed to the fragment with the CATEGORY type.
 */
package com.beldetec.money.catalog.sms;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.beldetec.money.R;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class CategoryRuleHolder extends RecyclerViewHolder {
    private final SmsTemplateRuleAdapter adapter;

    // UI
    private final TextBox smsPartBox;
    private final SelectBox categoryBox;
    private final CheckBox caseInsensitiveBox;

    public CategoryRuleHolder(SmsTemplateRuleAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        smsPartBox = view.findViewById(R.id.sms_part);
        smsPartBox.setHint(R.string.sms_part_hint);
        categoryBox = view.findViewById(R.id.category);
        caseInsensitiveBox = view.findViewById(R.id.case_insensitive);
    }

    private int currentPosition() {
        return getAdapterPosition();
    }

    public void bind(int position) {
        // retrieve the rule data
        final ParsingRule rule = adapter.items.get(position);

        // update the category
        categoryBox.setEntity(rule.categoryId, rule.categoryName);
        categoryBox.setCallbackListener(new SelectBox.EntityChosenListener() {
            @Override
            public void onEntityChosen(SelectBox scr, long position, Long id, String name, String icon) {
                rule.categoryId = id;
                rule.categoryName = name;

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

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });
        smsPartBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus; v is smsPartBox itself, so the cast
                // requires TextBox to be an EditText.
                adapter.fragment.applySelection((EditText) v, hasFocus, ParsingRule.RuleType.CATEGORY);
            }
        });

        // update flag for case insensitive match
        caseInsensitiveBox.setOnCheckedChangeListener(null);
        caseInsensitiveBox.setChecked(rule.caseInsensitive == 1);
        caseInsensitiveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0 rather than a boolean, like the rule's other int flags.
                rule.caseInsensitive = isChecked ? 1 : 0;

                adapter.notifyItemChanged(currentPosition() - 1);
            }
        });

    }
}
