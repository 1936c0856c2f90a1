/*
 * Pairs a billing response code with a message. Success means the code equals
 * BillingHelper.RESPONSE_OK, and the message shown to callers always carries the code.
 */
package com.beldetec.money.billing;

/**
 * The outcome of a billing operation: the service's response code (0 = OK) and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        // For example, message "Setup successful" with response 0 gives "Setup successful
        // (response: 0)".
        return message + " (response: " + response + ")";
    }
}
