/*
 * Defines the action codes stored with each notification. Each constant wraps a one-letter string,
 * and the code compares stored strings against getValue() rather than against the enum names.
 */
package com.beldetec.money.dashboard;

public enum NotificationAction {
    NEW_EXPENSE_DOCUMENT("X"),
    NEW_INCOME_DOCUMENT("I"),
    NEW_DEAL_EXPENSE_DOCUMENT("D"),
    NEW_DEAL_INCOME_DOCUMENT("M"),
    NEW_TRANSFER_DOCUMENT("T"),
    NEW_EXCHANGE_DOCUMENT("E"),
    NEW_PURCHASE_DOCUMENT("P"),

    AUTOBACKUP("Y"),
    FAQ("F"),
    RATE_APP("R"),
    APP_UPDATE("U"),
    AUTOUPDATE_RATES("Z"),

    PERMISSION("A"),
    START_PERMISSION_ACTIVITY("K"),
    ERROR("O");

    /**
     * True only for the seven NEW_*_DOCUMENT codes. A null or unknown tag gives false, because
     * equals is called on each constant's value and not on the tag.
     */
    public static boolean isDocumentType(String tag) {

        return NEW_EXPENSE_DOCUMENT.getValue().equals(tag) || NEW_INCOME_DOCUMENT.getValue().equals(tag)
                || NEW_DEAL_EXPENSE_DOCUMENT.getValue().equals(tag) || NEW_DEAL_INCOME_DOCUMENT.getValue().equals(tag)
                || NEW_TRANSFER_DOCUMENT.getValue().equals(tag) || NEW_EXCHANGE_DOCUMENT.getValue().equals(tag)
                || NEW_PURCHASE_DOCUMENT.getValue().equals(tag);
    }

    private final String value;
    NotificationAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
