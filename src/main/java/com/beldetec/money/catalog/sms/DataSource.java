/*
 * Lists where parsed messages come from, SMS or push notifications, each with a one-letter code
 * and a string resource for its title.
 */
package com.beldetec.money.catalog.sms;

import com.beldetec.money.R;

public enum DataSource {
    SMS("S", R.string.sms_parsing_data_source_sms),
    PUSH("P", R.string.sms_parsing_data_source_push);

    private final String code;
    private final int titleRes;

    DataSource(String code, int titleRes) {
        this.code = code;
        this.titleRes = titleRes;
    }

    public String getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

}
