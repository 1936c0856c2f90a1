package com.beldetec.money.catalog.sms;

import android.content.Context;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerItemBase;

import java.io.Serializable;

/**
 * One node of the parsing rule list. A header node points to the rule it describes through
 * previous, and that rule points back through next.
 */
public class ParsingRule extends RecyclerItemBase implements Serializable {

    /**
     * Type of the rule for parsing sms
     */
    public enum RuleType implements Serializable {
        /**
         * Ordinals double as adapter view types 0 to 5, so reordering the constants changes the
         * view types.
         */
        TERMINATE, REQUIRED, CATEGORY, ACCOUNT, CURRENCY, BALANCE
    }

    /** Linking to parent rule in chain */
    public ParsingRule previous;
    /** Linking to child rule in chain */
    public ParsingRule next;

    /** Type of the rule for parsing sms */
    public RuleType type;

    /** Part of the sms text used by the rule */
    public String smsPart;

    /** Account id for the rule of type 'account' */
    public Long accountId;
    /** Account name for the rule of type 'account' */
    public String accountName;

    /** Category id for the rule of type 'category' */
    public Long categoryId;
    /** Category name for the rule of type 'category' */
    public String categoryName;

    /** Currency id for the rule of type 'currency' */
    public Long currencyId;
    /** Currency name for the rule of type 'currency' */
    public String currencyCode;

    /** Currency value for the rule of type 'currency' */
    public String currencyValue;

    /** Currency id for the rule of type 'balance' */
    public Long balanceCurrencyId;
    /** Currency name for the rule of type 'balance' */
    public String balanceCurrencyCode;
    /** Category id for the rule of type 'balance' */
    public Long balanceCategoryId;
    /** Category name for the rule of type 'balance' */
    public String balanceCategoryName;

    /** Currency value for the rule of type 'balance' */
    public String balanceValue;

    /** Is the match case insensitive (1) or not (0) */
    public int caseInsensitive;
    /** Is sum located at right end of the text (or left) */
    public int sumOnRight;

    /**
     * Number of sum to parse as currency sum in order
     */
    public int currencySequence = 0;
    /**
     * Number of sum to parse as balance sum in order
     */
    public int balanceSequence = 0;

    /**
     * Whether the credit limit is considered (1) or not (0)
     */
    public int considerCreditLimit;
    /**
     * Whether a currency exchange is created (1) or not (0)
     */
    public int createExchange;

    /** Creates a node with view type 1000 */
    public ParsingRule() {
        // View type 1000 keeps header nodes clear of rule rows, whose view types are ordinals 0 to
        // 5.
        super(1000);
    }

    /** Creates a node of the given rule type */
    public ParsingRule(RuleType type) {
        // View type is the rule type's ordinal; type must be non-null.
        super(type.ordinal());
        this.type = type;
    }

    /** Creates a node with view type 1000 linked to the given rule */
    public ParsingRule(ParsingRule parent) {
        super(1000);
        // Links both ways; parent must be non-null, or this throws NullPointerException.
        this.previous = parent;
        parent.next = this;
    }

    /** Returns text description of the rule */
    public String describe(final Context context) {
        // Only a node with a previous rule gets a summary. Without one, or with a null or
        // unmatched previous type, the result is "?..".
        if (previous != null) {
            // CATEGORY returns in both branches, so the plain if here never falls through to the
            // chain below.
            if (RuleType.CATEGORY.equals(previous.type)) {
                // Needs a non-empty smsPart and a chosen id, otherwise a prompt string is
                // returned. Example: smsPart "SHOP" and categoryName "Food" give "SHOP -> Food".
                if (previous.smsPart != null && !"".equals(previous.smsPart) && previous.categoryId != null) {
                    return previous.smsPart + " -> " + previous.categoryName;
                } else {
                    return context.getString(R.string.please_specify_category_rule);
                }
            }
            if (RuleType.CURRENCY.equals(previous.type)) {
                if (previous.smsPart != null && !"".equals(previous.smsPart) && previous.currencyId != null) {
                    // A null currencyValue prints as empty, leaving the label, fragment and
                    // currency code.
                    return context.getString(R.string.amount) + ": " + previous.smsPart + " -> " + (previous.currencyValue == null ? "" : previous.currencyValue) + " " + previous.currencyCode;
                } else {
                    return context.getString(R.string.please_specify_currency_rule);
                }
            } else if (RuleType.BALANCE.equals(previous.type)) {
                if (previous.smsPart != null && !"".equals(previous.smsPart) && previous.balanceCurrencyId != null) {
                    return context.getString(R.string.balance) + ": " + previous.smsPart + " -> " + (previous.balanceValue == null ? "" : previous.balanceValue) + " " + previous.balanceCurrencyCode;
                } else {
                    return context.getString(R.string.please_specify_balance_rule);
                }
            } else if (RuleType.ACCOUNT.equals(previous.type)) {
                if (previous.smsPart != null && !"".equals(previous.smsPart) && previous.accountId != null) {
                    return previous.smsPart + " -> " + previous.accountName;
                } else {
                    return context.getString(R.string.please_specify_account_rule);
                }
            } else if (RuleType.REQUIRED.equals(previous.type)) {
                if (previous.smsPart != null && !"".equals(previous.smsPart)) {
                    return previous.smsPart + " " + context.getString(R.string.required_txt);
                } else {
                    return context.getString(R.string.please_specify_required_rule);
                }
            } else if (RuleType.TERMINATE.equals(previous.type)) {
                if (previous.smsPart != null && !"".equals(previous.smsPart)) {
                    return previous.smsPart + " " + context.getString(R.string.to_skip_transaction);
                } else {
                    return context.getString(R.string.please_specify_terminate_rule);
                }
            }
        }
        return "?..";
    }

}
