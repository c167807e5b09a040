/*
 * Checked exception that carries a BillingResult. The code-and-message constructors wrap their
 * arguments in a new BillingResult, and every constructor ends in the last one, which takes the
 * exception message from that result.
 */
package com.aldatia.iab;

public class SdkException extends Exception {

    BillingResult error;

    public SdkException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public SdkException(int responseCode, String message,
                        Exception cause) {
        this(new BillingResult(responseCode, message), cause);
    }

    public SdkException(BillingResult error) {
        this(error, null);
    }

    /**
     * The error must not be null, because its message is read before the field is set.
     */
    public SdkException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BillingResult getError() {
        return this.error;
    }

}
