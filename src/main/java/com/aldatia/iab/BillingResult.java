/*
 * Pairs a billing response code with a message that already ends with that code, so toString and
 * logs show both.
 */
package com.aldatia.iab;

/**
 * The outcome of a billing operation: the Play billing response code (0 = OK, or one of
 * IabHelper's own negative codes) and its message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // For example, response 1 and message Canceled give Canceled (response: 1).
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "BillingResult: " + getMessage();
    }
}
