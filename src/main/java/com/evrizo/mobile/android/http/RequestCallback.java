package com.evrizo.mobile.android.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Receives a request's outcome: its response, or a failure whose request argument may be null.
 */
public interface RequestCallback {
    public void onResponseReceived(HttpRequestBase request, HttpResponse response);
    public void onError(HttpRequestBase request, Throwable throwable);
}
