/*
 * Checked exception whose message holds the reason a server reply was rejected.
 */
package com.quavetra.xf_app.api;

public class HttpRespResultError extends Exception {
    public HttpRespResultError(String message) {
        super(message);
    }
}
