package com.evrizo.mobile.android;

/** The activity id is not in the user config. */
public class IllegalActivityIdException extends Exception {
    public IllegalActivityIdException() {
    }
}
