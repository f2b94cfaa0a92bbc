/*
 * Hands out one shared builder that creates ready SyncHttpRequest objects. Each request carries
 * the builder's current content type in its Accept header and, for POST and PUT, the given body.
 */
package com.evrizo.mobile.android.sync;

import java.net.URI;

public class SyncRequestBuilder {

    public enum Method {GET, POST, PUT, DELETE}

    /**
     * Created on the first call to getTopicsRequestBuilderWithBaseURL. setPreferredContentType on
     * it affects every request created afterwards, but not requests already made.
     */
    private static SyncRequestBuilder sharedInstance = null;
    private String contentType = "application/json";

    public static SyncRequestBuilder getTopicsRequestBuilderWithBaseURL(String aBaseURLString) {
        if (sharedInstance == null)
            sharedInstance = new SyncRequestBuilder();
        return sharedInstance;
    }

    public void setPreferredContentType(String aType) {
        contentType = aType;
    }

    public SyncHttpRequest createGetRequestWithPath(URI path) {
        SyncHttpRequest req = new SyncHttpRequest();
        req.initWithPath(path, Method.GET.name());
        req.setContentType(contentType);
        return req;
    }

    public SyncHttpRequest createDeleteRequestWithPath(URI path) {
        SyncHttpRequest req = new SyncHttpRequest();
        req.initWithPath(path, Method.DELETE.name());
        req.setContentType(contentType);
        return req;
    }

    public SyncHttpRequest createPostRequestWithPath(URI path, byte[] body) {
        SyncHttpRequest req = new SyncHttpRequest();
        // initWithPath must run first, since setContentType and setRequestBody use the request and
        // method it sets.
        req.initWithPath(path, Method.POST.name());
        req.setContentType(contentType);
        req.setRequestBody(body);
        return req;
    }

    public SyncHttpRequest createPutRequestWithPath(URI path, byte[] body) {
        SyncHttpRequest req = new SyncHttpRequest();
        req.initWithPath(path, Method.PUT.name());
        req.setContentType(contentType);
        req.setRequestBody(body);
        return req;
    }

    public void cancelAll() {
    }

}
