/*
 * Receives the response after SyncHttpRequest.loadForDelegate has executed its request.
 */
package com.evrizo.mobile.android.sync;

import org.apache.http.HttpResponse;

public interface SyncCallback {
	public void doStuff (HttpResponse result);
}
