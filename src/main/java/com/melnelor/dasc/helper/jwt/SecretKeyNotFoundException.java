package com.melnelor.dasc.helper.jwt;

/**
 * Checked exception for a key that the loaded key store does not hold, so callers must handle it.
 */
public class SecretKeyNotFoundException extends Exception {
    /**
     * Raised when signing is tried with a public-only key store.
     */
    public SecretKeyNotFoundException(String message) {
        super(message);
    }

}
