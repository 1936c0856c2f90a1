/*
 * Three event constants; getValue returns the constant's own name, so CONSUME gives "CONSUME".
 */
package com.beldetec.money.sales;

/**
 * The purchase events written to the purchase log (T30.L20).
 */
public enum PurchaseEvent {
    PURCHASE,
    CONSUME,
    ERROR;

    public String getValue() {
        return name();
    }
}
