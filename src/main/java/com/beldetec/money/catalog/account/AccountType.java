/*
 * Turns the single-letter codes stored for accounts and balance filters into types and their label
 * resources. fromCode scans the constants linearly and returns the first match, so codes must stay
 * unique. Codes are persisted, so renaming one would make the rows that store it read back as
 * OTHER. getLabelResId and getTitleRes return the same resource, and getSortOrder is the
 * declaration position.
 */
package com.beldetec.money.catalog.account;

import com.beldetec.money.R;

/**
 * Account type. The code is what T2.L20 and the money balance filter "B7" store; ANY is the
 * filter's "no condition" value (the same "W" as TransactionDirection.ANY, which that filter falls
 * back to). CurrentUser is the savings-goal account: only it has a goal amount and deadline.
 * Declaration order is the sort order of type groups.
 */
public enum AccountType {

    ANY("W", R.string.any),
    BANK("B", R.string.account_type_bank),
    CREDIT_CARD("C", R.string.account_type_credit_card),
    DEBIT_CARD("D", R.string.account_type_debit_card),
    PURSE("P", R.string.account_type_purse),
    DEPOSIT("E", R.string.account_type_deposit),
    LOAN("L", R.string.account_type_loan),
    CASH("K", R.string.account_type_cash),
    ONLINE("N", R.string.account_type_online),
    CurrentUser("G", R.string.account_type_goal),
    OTHER("O", R.string.account_type_other);

    private final String code;
    private final int labelResId;

    AccountType(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    /**
     * A null or unknown code gives OTHER, the type that accounts without one are given on upgrade.
     */
    public static AccountType fromCode(String code) {
        // The argument is the receiver of equals, so null must be screened out first; it then
        // falls through to OTHER.
        if (code != null) {
            for (AccountType type : values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return OTHER;
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getTitleRes() {
        return labelResId;
    }

    public int getSortOrder() {
        // The ordinal, so inserting a constant shifts the sort order of every constant after it,
        // for example ANY is 0 and OTHER is 10.
        return ordinal();
    }
}
