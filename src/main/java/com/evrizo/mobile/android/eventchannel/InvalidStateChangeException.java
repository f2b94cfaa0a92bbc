package com.evrizo.mobile.android.eventchannel;

/**
 * Thrown when an method was called that would assert a invalid state or transition.
 */
public class InvalidStateChangeException extends Exception {

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public InvalidStateChangeException(String message) {
		super(message);
	}
}
