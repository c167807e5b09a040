/*
 * Defines a callback that receives an integer status and a message string.
 */
package com.aldatia.toollist_three.network;

public interface StatusCallback {
    void onStatus(int status, String message);
}
