/*
 * Checked exception whose only constructor takes both a message and the underlying failure as its
 * cause.
 */
package com.alrotor.commons.converter.exception;

/**
 * Thrown when a value cannot be converted to another type.
 */
public class ConversionException extends Exception {

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
