/*
 * Queues built requests, with a separate entry for event-channel ones, and resets or tears down
 * the queues.
 */
package com.evrizo.mobile.android.http;

public interface IRequestManager {

    public abstract void add(RequestBuilder requestBuilder);
    public abstract void addEventChannel(EventChannelRequestBuilder builder);

    public abstract void resetQueues();
    public abstract void destroy();

}
