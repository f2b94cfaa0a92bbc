/*
 * Checked exception carrying a message about an invalid presence.
 */
package com.evrizo.mobile.android;

public class InvalidPresenceException extends Exception {
    public InvalidPresenceException(String msg) {
        super(msg);
    }
}
