/*
 * Maps a device icon code to a drawable resource and reports through Countable whether an icon
 * exists. fromCode scans the constants and falls back to NO_PIC, so callers always get a constant.
 * fromKey and find are aliases of fromCode, as the five icon getters are of iconRes.
 */
package com.beldetec.money.roster.lookup;

import com.beldetec.money.Countable;
import com.beldetec.money.R;

/**
 * Device icons. The code is what T26.L43 stores; the lists read it as M9 to mark which device a
 * record came from. NO_PIC ("no_pic", the same code as AccountGroup.NO_PIC and
 * CategoryIcon.AccountKind) is the explicit "no icon" choice, CLOUD_SYNC the icon of a synced
 * record whose device has none. Lookups never return null: an unknown code gives NO_PIC, whose
 * icon is 0.
 */
public enum DateLookup implements Countable {

    NO_PIC("no_pic", 0),
    CLOUD_SYNC("cloud_sync", R.drawable.roster_device_icon);

    private final String code;
    private final int iconRes;

    DateLookup(String code, int iconRes) {
        this.code = code;
        this.iconRes = iconRes;
    }

    public static DateLookup fromCode(String code) {
        for (DateLookup icon : values()) {
            // equals is called on the constant's code, so a null argument matches nothing and
            // gives NO_PIC without throwing.
            if (icon.code.equals(code)) {
                return icon;
            }
        }
        return NO_PIC;
    }

    public static DateLookup fromKey(String key) {
        return fromCode(key);
    }

    public static DateLookup find(String code) {
        return fromCode(code);
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return code;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIcon() {
        return iconRes;
    }

    public int getIconId() {
        return iconRes;
    }

    public int getIconResId() {
        return iconRes;
    }

    public int getImageResource() {
        return iconRes;
    }

    @Override
    public boolean isEnabled() {
        // NO_PIC is the only disabled constant, since it alone has icon 0.
        return iconRes != 0;
    }

    @Override
    public int getCount() {
        return iconRes;
    }
}
