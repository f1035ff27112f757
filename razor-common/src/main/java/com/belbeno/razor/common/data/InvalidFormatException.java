package com.belbeno.razor.common.data;

/**
 * Thrown when text does not have the format it is read in. Unchecked, so it can be thrown from
 * inside an {@link java.util.Iterator}.
 */
public class InvalidFormatException extends RuntimeException {

    private static final long serialVersionUID = 2719381904722418410L;

    public InvalidFormatException(String message) {
        super(message);
    }
}
