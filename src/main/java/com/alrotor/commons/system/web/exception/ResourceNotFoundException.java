package com.alrotor.commons.system.web.exception;

/**
 * Thrown when a resource bundle cannot be found.
 */
public class ResourceNotFoundException extends Exception {
}
