/*
 * Builds an Apache HttpClient request from a method, URL, headers and optional UTF-8 body, and
 * hands the builder to the shared RequestManager for queueing. Callers set headers, priority and
 * timeout, then call sendRequest, which stores the body and callback and creates a fresh
 * HttpRequestBase. The stored body and callback let generateNewRequest rebuild the same request
 * later without queueing it again. Retry counts attempts, and cancel detaches the callback and
 * aborts the current request.
 */
package com.evrizo.mobile.android.http;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestBuilder {

    public static final String BROADCAST_EXTRA_HTTP_ERROR = "HTTP_ERROR";
    public static final String BROADCAST_EXTRA_HTTP_ERROR_CODE = "HTTP_ERROR_CODE";

    private final String requestUrl;
    private final Method method;

    private HashMap<String, String> headers = new HashMap<String, String>();

    private RequestCallback requestCallback;
    private HttpRequestBase httpRequest;
    private String requestData;
    private Priority priority = Priority.LOW;
    private int retry = 0;
    private int timeout;

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public int getTimeout() {
        if (timeout == 0) {
            // Zero means unset, so the value is read lazily from config (default "30000") and
            // cached; an explicit setTimeoutMillis(0) therefore falls back to config.
            timeout = Integer.valueOf(MobileConfig.get().getValue(MobileConfig.Keys.RequestTimeoutMillis, "30000"));
        }
        return timeout;
    }

    public RequestBuilder(Method method, String requestUrl) {
        this.method = method;
        this.requestUrl = requestUrl;
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public void sendRequest(RequestCallback requestCallback) throws IOException {
        doRequest(requestCallback);
    }

    /**
     * Unlike the one-argument form, this returns the built request so the caller can hold it.
     */
    public HttpRequestBase sendRequest(String requestData, RequestCallback requestCallback) throws IOException {
        return doRequest(requestData, requestCallback, true);
    }

    private void doRequest(RequestCallback requestCallback) throws IOException {
        doRequest(null, requestCallback, true);
    }

    /**
     * Each call creates a new request object; addRequest is false only when rebuilding, so a retry
     * does not enqueue the builder a second time.
     */
    private HttpRequestBase doRequest(String requestData, RequestCallback requestCallback, boolean addRequest) throws IOException {
        Logger.log("evrizo.http", "Building a " + method + "request with url:" + requestUrl);
        this.requestData = requestData;
        this.requestCallback = requestCallback;

        // Cleared first so a stale request from an earlier build is never returned.
        httpRequest = null;
        if (method == Method.GET) {
            httpRequest = new HttpGet(requestUrl);
        } else if (method == Method.POST) {
            httpRequest = new HttpPost(requestUrl);
            // A null body yields a POST with no entity.
            if (requestData != null) {
                ((HttpPost)httpRequest).setEntity(new StringEntity(requestData, "UTF-8"));
            }
        } else if (method == Method.PUT) {
            httpRequest = new HttpPut(requestUrl);
            if(requestData != null) ((HttpPut)httpRequest).setEntity(new StringEntity(requestData, "UTF-8"));
        } else if (method == Method.DELETE) {
            httpRequest = new HttpDelete(requestUrl);
        } else {
            requestCallback.onError(null, new MethodNotSupportedException(method.toString()));
        }
        // Headers are copied onto every freshly built request, so a header set after sending takes
        // effect on the next rebuild.
        for(Map.Entry<String, String> header : headers.entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }

        if (addRequest) {
            // Event-channel builders are forced to HIGH priority here, overriding any earlier
            // setPriority, and go through the separate queue entry.
            if (this instanceof EventChannelRequestBuilder) {
                priority = Priority.HIGH;
                RequestManager.get().addEventChannel((EventChannelRequestBuilder)this);
            } else {
                RequestManager.get().add(this);
            }
        }
        return httpRequest;
    }

    public HttpRequestBase getHttpRequest() {
        return httpRequest;
    }

    public RequestCallback getCallback() {
        return requestCallback;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    // Rebuilds the HTTP request from the stored data without queueing it again.
    public void generateNewRequest() {
        try {
            // Failures while rebuilding, such as an unsupported body encoding, are only logged,
            // not thrown.
            doRequest(requestData, requestCallback, false);
        } catch (IOException e) {
            Logger.log("evrizo.http", "" + e);
        }
    }

    /**
     * The count only ever grows here; nothing in this class resets it.
     */
    public void stepRetry() {
        retry++;
    }

    public int getRetry() {
        return retry;
    }

    public void cancel() {
        // With the callback cleared, getCallback returns null after cancellation.
        requestCallback = null;
        httpRequest.abort();
    }

    public enum Priority {
        LOW, HIGH
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }
}
