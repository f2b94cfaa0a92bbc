/*
 * Tracks whether the user's mobile number is set to receive calls by sending MOBILE-ACTIVE
 * requests over the event channel and acting on the answers. update() is meant to be called
 * repeatedly and polls at most once per delay window, and only while a number is set. activate()
 * and swap() send the same request with an Action header added, at any time. Each request
 * re-registers this one-shot listener, so receivedResponse gets the reply, stores receivingCalls,
 * broadcasts the result under BROADCAST_ID and shows or clears the inactive-SIM notification.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.Intent;

import com.evrizo.mobile.android.eventchannel.EventChannelListener;
import com.evrizo.mobile.android.eventchannel.EventChannelManager;
import com.evrizo.mobile.android.eventchannel.EventFilter;
import com.evrizo.mobile.android.eventchannel.EventMessage;

public class ActiveSIMManager implements EventChannelListener {
	
	/**
	 * The broadcast action is the fully qualified class name, so receivers filter on that exact
	 * string.
	 */
	public static final String BROADCAST_ID = ActiveSIMManager.class.getName();
	public static final String EVENT_MOBILE_ACTIVE = "MOBILE-ACTIVE";
	private static final String ACTION = "Action";
	private static final String ACTION_ACTIVATE = "activate";
	private static final String ACTION_SIM_SWAP = "sim-swap";
	private static final String RECEIVE_CALLS_HEADER = "Receive-Calls";

	private String number;
	/**
	 * Poll interval in milliseconds: 30 * 1000 = 30000 ms.
	 */
	private long delay = 30 *1000;
	/**
	 * Starts at 0, so the first update() with a number polls at once, since 0 + 30000 is below any
	 * current clock value.
	 */
	private long timestamp;
	private boolean receivingCalls;
	private Context context;
	private EventChannelManager eventChannel;
	
	public ActiveSIMManager(Context context, String mobileNumber, EventChannelManager eventChannel) {
		this.context = context;
		this.number = mobileNumber;
		this.eventChannel = eventChannel;
	}

	public boolean isReceivingCalls() {
		return receivingCalls;
	}

	public void update() {
		// A null or empty number disables polling entirely.
		if (number != null && !number.equals("")) {
			if ( (timestamp + delay) < System.currentTimeMillis()) {
				pollActivated();
				// The timestamp is taken when the request is sent, not when it is answered, so the
				// next poll comes 30 s later even if no reply arrived.
				timestamp = System.currentTimeMillis();
			}
		}
	}

	public void activate() {
		EventMessage message = EventMessage.createRequest(EVENT_MOBILE_ACTIVE, number);
		message.addHeader(ACTION, ACTION_ACTIVATE);
		send(message);
	}

	public void swap() {
		EventMessage message = EventMessage.createRequest(EVENT_MOBILE_ACTIVE, number);
		message.addHeader(ACTION, ACTION_SIM_SWAP);
		send(message);
	}

	private void pollActivated() {
		EventMessage message = EventMessage.createRequest(EVENT_MOBILE_ACTIVE, number);
		send(message);
	}

	/**
	 * This listener is one-shot, so it is added again for the response to each request.
	 */
	private void send(EventMessage message) {
		eventChannel.addListener(this);
		eventChannel.sendEvent(message);
	}

	public void receivedRequest(EventMessage req,
			EventMessage resp) {
	}

	public void receivedResponse(EventMessage response) {
		Intent i = new Intent(BROADCAST_ID);
		if (response.getStatus() == 200) {
			String rc = response.getHeaderValue(RECEIVE_CALLS_HEADER);
			// Only the exact text "true" counts as receiving calls; "TRUE", "false" or any other
			// value sets it false.
			receivingCalls = rc.equals("true");
			// On success the extra holds "true" or "false"; on failure it holds the reason text
			// instead, under the same key.
			i.putExtra(EVENT_MOBILE_ACTIVE, receivingCalls+"");
			NotificationHandler.get(context).removeNotification(NotificationHandler.NOTIFICATION_TYPE_ACTIVE_SIM);
		} else {
	        i.putExtra(EVENT_MOBILE_ACTIVE, response.getReason());
		}
		
		context.sendBroadcast(i);
		// On a non-200 response receivingCalls keeps its last value. The notification is the one
		// removed above, so a 200 answer with calls off removes it and then adds it again.
		if (!receivingCalls) {
            NotificationHandler.get(context).addNotification(NotificationHandler.NOTIFICATION_TYPE_ACTIVE_SIM, context.getString(R.string.notification_sim_inactive_title), context.getString(R.string.notification_sim_inactive_title), context.getString(R.string.notification_sim_inactive_content), System.currentTimeMillis(), null);			
		}
	}

	public void receivedEvent(EventMessage event) {
	}

	public EventFilter getEventFilter() {
		return EventFilter.MOBILE_ACTIVE;
	}

	public boolean isOneShot() {
		return true;
	}

	public void onDisconnected() {
	}

	public void onConnected() {
	}

	public void onError(String reason) {
	}

}
