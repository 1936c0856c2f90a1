/*
 * Three grouping choices for the money balance report. Each pairs the short code saved by the
 * filter dialog under B52 with a string resource for its title.
 */
package com.beldetec.money.moneybalance;

import com.beldetec.money.R;

public enum GroupBy
{
    ACCOUNT("A", R.string.group_by_account),
    BANK("B", R.string.group_by_bank),
    OWNER("C", R.string.group_by_owner);

    private final String code;
    private final int titleResId;

    GroupBy(String code, int titleResId)
    {
        this.code = code;
        this.titleResId = titleResId;
    }

    public String getCode()
    {
        return code;
    }

    public int getTitleResId()
    {
        return titleResId;
    }
}
