/*
 * The checked exception the SDK hands to callbacks, with an optional cause such as the socket
 * error.
 */
package com.belnenex.api.utils;

public class BelneNexException extends Exception {
    public BelneNexException(String message) {
        super(message);
    }

    public BelneNexException(String message, Throwable cause) {
        super(message, cause);
    }
}
