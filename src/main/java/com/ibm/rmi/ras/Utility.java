/*
 * Loads the message bundle once, at class initialization, and formats a key's pattern with a
 * single argument substituted.
 */
package com.ibm.rmi.ras;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The ORB's message texts, from the resource com/ibm/rmi/ras/messages.properties.
 */
public final class Utility {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ibm.rmi.ras.messages");

    private Utility() {
    }

    public static String getMessage(String key, String arg) {
        return MessageFormat.format(MESSAGES.getString(key), arg);
    }
}
