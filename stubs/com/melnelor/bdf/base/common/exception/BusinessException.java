// Stand-in for the maker's base framework, which no registry serves: only what this library calls.
package com.melnelor.bdf.base.common.exception;

/**
 * Unchecked exception for a failed business operation, keeping its cause and message.
 */
public class BusinessException extends RuntimeException {
    public BusinessException(Throwable cause, String message) {
        super(message, cause);
    }

}
