/*
 * A RecyclerView adapter over ParsingRule items that picks a layout and holder for each row from
 * its view type. Each rule type's enum ordinal is its view type, and 1000 marks the header. The
 * RecyclerView callbacks at the end delegate to createHolder, bindHolder and recycleHolder. The
 * holders reach back through the public fragment field for the activity and for selection
 * handling.
 */
package com.beldetec.money.catalog.sms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class SmsTemplateRuleAdapter extends RecyclerAdapter<ParsingRule> {
    /**
     * Owning fragment; holders and hideKeyboard use it to reach selection handling and the main
     * activity.
     */
    public final SmsTemplateFragment fragment;

    public SmsTemplateRuleAdapter(SmsTemplateFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    // 1000 is the view type of the header row
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {

        // TERMINATE and REQUIRED inflate the same sms_part layout but get different holders; any
        // view type without a branch returns null.
        if (1000 == viewType) {
            View view = inflate(R.layout.sms_template_rule_header, parent);
            return new HeaderHolder(this, view);
        } else if (ParsingRule.RuleType.ACCOUNT.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_account, parent);
            return new AccountRuleHolder(this, view);
        } else if (ParsingRule.RuleType.CATEGORY.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_category, parent);
            return new CategoryRuleHolder(this, view);
        } else if (ParsingRule.RuleType.CURRENCY.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_currency, parent);
            return new CurrencyRuleHolder(this, view);
        } else if (ParsingRule.RuleType.TERMINATE.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_sms_part, parent);
            return new SmsPartViewHolder(this, view);
        } else if (ParsingRule.RuleType.REQUIRED.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_sms_part, parent);
            return new RequiredRuleHolder(this, view);
        } else if (ParsingRule.RuleType.BALANCE.ordinal() == viewType) {
            View view = inflate(R.layout.sms_template_rule_balance, parent);
            return new BalanceRuleHolder(this, view);
        }
        return null;
    }


    @Override
    protected void hideKeyboard(int pos) {
        // Gives haptic feedback, then hides the soft keyboard from whichever view holds focus and
        // clears that focus; with nothing focused only the feedback happens. The pos argument is
        // not used.
        fragment.getMainActivity().hapticFeedback(null);
        InputMethodManager imm = (InputMethodManager) fragment.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = fragment.getMainActivity().getWindow().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }

    }

    public void recycleHolder(RecyclerViewHolder holder) {
        // Calls the superclass directly, because this class's onViewRecycled calls recycleHolder,
        // so calling onViewRecycled here would recurse without end.
        super.onViewRecycled(holder);
    }

    public void bindHolder(RecyclerViewHolder holder, int position) {
        // Casts by the same view type that createHolder used for this position, so the holder
        // class matches the branch; a view type with no branch is left unbound.
        if (1000 == getItemViewType(position)) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.bind(position);
        } else if (ParsingRule.RuleType.ACCOUNT.ordinal() == getItemViewType(position)) {
            AccountRuleHolder accountRuleHolder = (AccountRuleHolder) holder;
            accountRuleHolder.bind(position);
        } else if (ParsingRule.RuleType.CURRENCY.ordinal() == getItemViewType(position)) {
            CurrencyRuleHolder categoryHolder = (CurrencyRuleHolder) holder;
            categoryHolder.bind(position);
        } else if (ParsingRule.RuleType.CATEGORY.ordinal() == getItemViewType(position)) {
            CategoryRuleHolder categoryHolder = (CategoryRuleHolder) holder;
            categoryHolder.bind(position);
        } else if (ParsingRule.RuleType.TERMINATE.ordinal() == getItemViewType(position)) {
            SmsPartViewHolder smsPartViewHolder = (SmsPartViewHolder) holder;
            smsPartViewHolder.bind(position);
        } else if (ParsingRule.RuleType.REQUIRED.ordinal() == getItemViewType(position)) {
            RequiredRuleHolder requiredRuleHolder = (RequiredRuleHolder) holder;
            requiredRuleHolder.bind(position);
        } else if (ParsingRule.RuleType.BALANCE.ordinal() == getItemViewType(position)) {
            BalanceRuleHolder smsPartViewHolder = (BalanceRuleHolder) holder;
            smsPartViewHolder.bind(position);
        }
    }

    @Override
    protected void afterToggle(int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bridges RecyclerView's callbacks to the typed create, bind and recycle methods above.
        bindHolder((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((RecyclerViewHolder) holder);
    }
}
