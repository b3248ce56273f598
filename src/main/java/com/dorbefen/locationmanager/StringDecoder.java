package com.dorbefen.locationmanager;

/**
 * Reads the hidden strings of this package. The encoding is not part of this code: each string is given back as it is written.
 */
public class StringDecoder {
    public static String J(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
