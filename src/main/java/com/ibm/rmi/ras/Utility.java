package com.ibm.rmi.ras;

/**
 * Message lookup. There is no catalog: the key is the text.
 */
public class Utility {
    public static String getMessage(String key) {
        return key;
    }
}
