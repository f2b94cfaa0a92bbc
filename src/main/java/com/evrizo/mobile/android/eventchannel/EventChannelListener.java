/*
 * Receives an event channel's requests, events and responses plus connection changes, and supplies
 * the event filter and a one-shot flag.
 */
package com.evrizo.mobile.android.eventchannel;

public interface EventChannelListener
{
	public void receivedRequest(EventMessage requestEvent, EventMessage qualifyEvent);

	public void receivedEvent(EventMessage event);

	public void receivedResponse(EventMessage responseEvent);

	public void onConnected();

	public void onError(String message);

	public void onDisconnected();
	
	public EventFilter getEventFilter();

	public boolean isOneShot();
}
