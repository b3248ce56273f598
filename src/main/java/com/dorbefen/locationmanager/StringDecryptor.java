package com.dorbefen.locationmanager;

/**
 * Reads the hidden strings of this package. The encoding is not part of this code: each string is given back as it is written.
 */
public class StringDecryptor {
    public static String decrypt(String value) {
        return value;
    }
}
