/*
 * Unchecked exception that carries a message, a cause or both; as a RuntimeException it can be
 * thrown without being declared.
 */
package com.belbeno.razor.common.exception;

public class RequeueException extends RuntimeException {

    private static final long serialVersionUID = -6990363511619586498L;

    public RequeueException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequeueException(String message) {
        super(message);
    }

    public RequeueException(Throwable cause) {
        super(cause);
    }
}
