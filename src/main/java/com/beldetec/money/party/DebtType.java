/*
 * Maps the one-letter party-type code kept in the database to a label and a colour resource.
 * fromCode is the strict lookup, where null means no match, so a filter can tell "no value" apart.
 * forCode is the display lookup that never returns null. The several label getters all return the
 * same field.
 */
package com.beldetec.money.party;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

/**
 * Party type. The code is what T8.L20 and the debts report filter "B7" store; ANY is the filter's
 * "no condition" value and is never stored on a party. Codes must stay unique.
 */
public enum DebtType {

    ANY("W", R.string.any, R.color.balance),
    OTHER("O", R.string.debt_type_other, R.color.cherry_accent);

    private final String code;
    private final int labelRes;
    private final int colorRes;

    DebtType(String code, int labelRes, int colorRes) {
        this.code = code;
        this.labelRes = labelRes;
        this.colorRes = colorRes;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static DebtType fromCode(String code) {
        // A null code skips the scan and falls through to null. Matching uses String.equals, so
        // "o" does not find OTHER.
        if (code != null) {
            for (DebtType type : values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Like fromCode, but a null, blank or unknown code gives OTHER, as parties without a type are
     * shown.
     */
    public static DebtType forCode(String code) {
        DebtType type = fromCode(code);
        // Example: forCode("O") gives OTHER and forCode("W") gives ANY, while forCode("X") and
        // forCode(null) both fall back to OTHER.
        return type == null ? OTHER : type;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getTitleRes() {
        return labelRes;
    }

    public int getTitleResId() {
        return labelRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    /**
     * The colour as a hex string ("#rrggbb").
     */
    public String getColorName() {
        // Resolves the colour resource to an int through AppUtils, then formats that int with
        // ColorPickerBox.toHex.
        return ColorPickerBox.toHex(AppUtils.getAppColor(colorRes));
    }
}
