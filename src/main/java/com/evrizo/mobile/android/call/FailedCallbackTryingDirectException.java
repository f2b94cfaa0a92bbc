/*
 * Marker throwable handed to listeners when the server answers a call request with a non-200
 * status.
 */
package com.evrizo.mobile.android.call;

public class FailedCallbackTryingDirectException extends Throwable {

}
