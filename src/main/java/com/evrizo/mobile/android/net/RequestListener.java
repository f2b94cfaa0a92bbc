/*
 * Callbacks a request reports to: onResponse when it completes, onError on failure or timeout.
 */
package com.evrizo.mobile.android.net;

public interface RequestListener {
	public void onResponse(Request request);
	
	public void onError(Request request, Throwable e);
}
