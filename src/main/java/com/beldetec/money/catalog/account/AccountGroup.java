/*
 * Maps stored icon codes to a drawable id and a tint flag, and falls back to NO_PIC for any code
 * it does not know. fromKey and find both delegate to fromCode, so all three lookups behave the
 * same way. isEnabled and getCount are both derived from drawableRes, so with drawableRes 0 the
 * NO_PIC constant reports itself disabled and returns a count of 0. getDrawableRes and getIconRes
 * return the same value.
 */
package com.beldetec.money.catalog.account;

import com.beldetec.money.Countable;

/**
 * Account icons. The code is what T2.L43 stores. NO_PIC ("no_pic", the same code as
 * CategoryIcon.AccountKind and DateLookup.NO_PIC) is the explicit "no icon" choice; it is not
 * enabled and has no drawable. Lookups never return null: an unknown code gives NO_PIC.
 */
public enum AccountGroup implements Countable {

    NO_PIC("no_pic", 0, false);

    private final String code;
    private final int drawableRes;
    private final boolean tinted;

    AccountGroup(String code, int drawableRes, boolean tinted) {
        this.code = code;
        this.drawableRes = drawableRes;
        this.tinted = tinted;
    }

    public static AccountGroup fromCode(String code) {
        for (AccountGroup icon : values()) {
            // The constant's code is never null and is the receiver here, so a null argument
            // simply matches nothing and returns NO_PIC.
            if (icon.code.equals(code)) {
                return icon;
            }
        }
        return NO_PIC;
    }

    public static AccountGroup fromKey(String key) {
        return fromCode(key);
    }

    public static AccountGroup find(String code) {
        return fromCode(code);
    }

    public String getCode() {
        return code;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getIconRes() {
        return drawableRes;
    }

    /**
     * True when the drawable is a plain shape that takes the theme's tint.
     */
    public boolean isTinted() {
        return tinted;
    }

    @Override
    public boolean isEnabled() {
        return drawableRes != 0;
    }

    @Override
    public int getCount() {
        return drawableRes;
    }
}
