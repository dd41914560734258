/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.alrotor.commons.builder.exception;

/**
 * Thrown when a date or time cannot be built from its text.
 */
public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }
}
