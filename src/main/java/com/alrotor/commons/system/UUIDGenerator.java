/*
 * Returns a random version-4 UUID as hyphenated text.
 */
package com.alrotor.commons.system;

import java.util.UUID;

/**
 * generates random UUID strings
 */
public class UUIDGenerator {

    public static String generate() {

        return UUID.randomUUID().toString();
    }

}
