/*
 * Names the kinds of saved report by a one-letter key. There is no lookup from key to constant, so
 * a stored key is matched by comparing it with getKey.
 */
package com.beldetec.money.report;

import java.io.Serializable;

/**
 * The key is stored under "IC" by CustomReportsDialog and matched against L9 of saved reports, so
 * keys must stay unique.
 */
public enum SavedReportKind implements Serializable {

    MONEY_BALANCE("A"), MONEY_FLOW("B"), MONEY_DYNAMICS("C"), PURCHASES("D"), DEBTS("E"), DEBTS_DYNAMICS("F");

    private final String key;

    SavedReportKind(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
