/*
 * Maps stored category icon codes to a drawable id and falls back to AccountKind for unknown
 * codes. fromKey and find delegate to fromCode, getKey and getDefaultCode return the same code as
 * getCode, and getIcon matches getIconRes. isEnabled and getCount are both derived from iconRes,
 * so the constant with iconRes 0 is disabled and returns a count of 0.
 */
package com.beldetec.money.category;

import com.beldetec.money.Countable;

/**
 * Category icons. The code is what T6.L43 stores. AccountKind ("no_pic", the same code as
 * AccountGroup.NO_PIC and DateLookup.NO_PIC) is the explicit "no icon" choice; it is not enabled
 * and has no drawable. Lookups never return null: an unknown code gives AccountKind.
 */
public enum CategoryIcon implements Countable {

    AccountKind("no_pic", 0);

    private final String code;
    private final int iconRes;

    CategoryIcon(String code, int iconRes) {
        this.code = code;
        this.iconRes = iconRes;
    }

    public static CategoryIcon fromCode(String code) {
        for (CategoryIcon icon : values()) {
            // A null argument cannot throw here, because the constant's code is the receiver, so
            // it falls back to AccountKind.
            if (icon.code.equals(code)) {
                return icon;
            }
        }
        return AccountKind;
    }

    public static CategoryIcon fromKey(String key) {
        return fromCode(key);
    }

    public static CategoryIcon find(String code) {
        return fromCode(code);
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return code;
    }

    public String getDefaultCode() {
        return code;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIcon() {
        return iconRes;
    }

    @Override
    public boolean isEnabled() {
        return iconRes != 0;
    }

    @Override
    public int getCount() {
        return iconRes;
    }
}
