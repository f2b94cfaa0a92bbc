/*
 * Marks a request as event-channel, which RequestBuilder queues at high priority.
 */
package com.evrizo.mobile.android.http;

public class EventChannelRequestBuilder extends RequestBuilder {

    public EventChannelRequestBuilder(Method method, String requestUrl) {
        super(method, requestUrl);
    }

}
