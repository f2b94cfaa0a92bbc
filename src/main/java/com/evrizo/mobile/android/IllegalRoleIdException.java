package com.evrizo.mobile.android;

/** The role id is not in the user config. */
public class IllegalRoleIdException extends Exception {
    public IllegalRoleIdException() {
    }
}
