/*
 * Checked exception raised when a signed JWT cannot be serialized to compact form.
 */
package com.melnelor.dasc.helper.jwt;

public class CompactJwtException  extends Exception {
    public CompactJwtException(String message) {
        super(message);
    }

    /**
     * Keeps the wrapped library exception as the cause, preserving its stack trace.
     */
    public CompactJwtException(String message, Throwable cause) {
        super(message, cause);
    }

}
