/*
 * Keeps a long-polling event channel to a server over HTTP PUT. Each poll body carries queued
 * messages, and the messages each reply carries are dispatched to registered listeners. get builds
 * an instance, and the constructor starts the first poll through reconnect. Replies and some
 * errors handled by requestCallback set off the next poll, so caller and HTTP threads share
 * sendQueue, requestQueue and triggerLongPoll. connectionId stays null until a CONNECTED message
 * arrives; until then polls carry the device and publish caps instead of queued messages.
 */
package com.evrizo.mobile.android.eventchannel;

import android.util.Log;

import com.evrizo.mobile.android.VoidAsyncCallback;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.net.HttpPutRequest;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;

public class EventChannelManager {
	/**
	 * Milliseconds. It is both the age after which an unanswered REQUEST or RELIABLE_RESPONSE is
	 * put into a poll again and the wait before retrying after an SSL or rejected-execution error.
	 */
	private static final long REQUEST_RESEND_TIMEOUT = 15000;
	public static final boolean USE_PUSH_SUBSCRPTION = true;
	
	private final String url;
	private final String ticket;
	private final String device;
	// Both are changed by the caller's thread and by the http threads whose replies come in
	// together, so they are concurrent.
	private final ConcurrentLinkedDeque<EventMessage> sendQueue = new ConcurrentLinkedDeque<EventMessage>();
	private final ConcurrentLinkedDeque<Request> requestQueue = new ConcurrentLinkedDeque<Request>();
	/**
	 * Null until a CONNECTED message sets it. While null, polls carry the device and publish caps.
	 * A 410 reply whose query holds this id clears it.
	 */
	private String connectionId = null;
	/**
	 * While true, triggerLongPoll sends nothing, so polling stops until reconnect clears it.
	 */
	private boolean disconnected = false;
	/**
	 * Seconds, taken from the CONNECTED message's Expires header; it times each poll once
	 * connected, e.g. 1560 gives 1,560,000 ms.
	 */
	private int connectionExpires = 1560;
	private Set<String> capabilities;
	private Set<String> subscriptions;
	private final Set<EventChannelListener> listeners = new CopyOnWriteArraySet<EventChannelListener>();
	private ServerVerifier verifier = null;
	/**
	 * Multiplier for the poll timeout while no connection id is held. It grows by one per such
	 * poll, so the third waits 30,000 ms, and it resets to 1 on CONNECTED.
	 */
	private int publishRetries = 1;
	
	/**
	 * Handles HTTP replies and failures for polls and caps publishes, dropping each from
	 * requestQueue and deciding whether to poll again.
	 */
	private RequestListener requestCallback = new RequestListener() {

		public void onError(Request request, Throwable error) {
			Logger.log("evrizo.eventchannel", "onError :" + error);
			requestQueue.remove(request);
			// A timed-out long poll is routine, so it polls again at once. SSL or
			// rejected-execution errors first wait REQUEST_RESEND_TIMEOUT on a new Timer. A
			// refused host connection marks the channel disconnected, and any other error starts
			// no poll.
			if (error instanceof TimeoutException) {
				triggerLongPoll(false);
			} else if ((error instanceof RejectedExecutionException) || ((error instanceof SSLException) || ((error.getMessage() != null) && error.getMessage().contains("SSL")))) {
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						triggerLongPoll(false);
					}
				}, REQUEST_RESEND_TIMEOUT);
			} else if (error instanceof HttpHostConnectException) {
				setDisconnected(true);
			}
		}
		
		public void onResponse(Request abstractRequest) {
			requestQueue.remove(abstractRequest);
			if (abstractRequest instanceof HttpRequest) {
				HttpRequest request = (HttpRequest) abstractRequest;
				// 410 Gone only resets the channel when the request carried the current connection
				// id, so a late answer to a poll from an older connection is ignored.
				if (request.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_GONE) { // Gone = reconnect
					if ((connectionId != null) && request.getUri().getQuery().contains(connectionId)) {
						connectionId = null;
						reconnect();
					}
				} else if (request.getResponse().getStatusLine().getStatusCode() / 100 > 2) {
					Logger.log("evrizo.eventchannel", "Failed to connect: " + request.getResponse().getStatusLine().getStatusCode() + " " + request.getResponse().getStatusLine().getReasonPhrase());
				} else {
					try {
						String body = EntityUtils.toString(request.getResponse().getEntity(), "UTF-8");
						// One body can hold several messages, each dispatched in order before the
						// next poll, so a CONNECTED message sets the id that poll uses.
						for (EventMessage message : EventMessage.parseMultiple(body)) {
							dispatch(message);
						}
					} catch (IOException ioe) {}
					// in any case, set off another poll
					triggerLongPoll(false);
				}
			}
		}
	};
	
	/**
	 * Subscriptions are copied so later merges leave the caller's set alone, while capabilities is
	 * kept as the same reference and later has caps added to it. A null capabilities set starts no
	 * poll here.
	 */
	private EventChannelManager(String url, String device, String ticket, Set<String> capabilities, Set<String> subscriptions, ServerVerifier verifier) {
		this.url = url;
		this.device = device;
		this.ticket = ticket;
		this.capabilities = capabilities;
		this.subscriptions = (subscriptions == null) ? null : new HashSet<String>(subscriptions);
		this.verifier = verifier;
		
		if (capabilities != null) {
			connectionId = null;
			reconnect();
		}
	}
	
	public void addListener(EventChannelListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(EventChannelListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns null when subscriptions is null or the argument list is empty, as in
	 * triggerLongPoll's no-argument call. Null arguments clear the stored set and also return
	 * null. Otherwise the arguments are merged only when the stored set is already non-empty, and
	 * the header lists the whole set comma-joined, e.g. {a} plus b gives "a,b" in the set's order.
	 */
	private EventMessage createCollabSubscriptionRequest(String... subscriptionCaps) {
		EventMessage result = null;
		if (subscriptions != null) {
			if (subscriptionCaps == null) {
				subscriptions.clear();
			} else {
				StringBuilder subscriptionsBuffer = new StringBuilder();
				
				if (!subscriptions.isEmpty()) {
					if (subscriptionCaps.length > 0) {
						for (String s : subscriptionCaps) {
							subscriptions.add(s);
						}
					}
				
					for (Iterator<String> i = subscriptions.iterator(); i.hasNext();) {
						subscriptionsBuffer.append(i.next());
						if (i.hasNext()) {
							subscriptionsBuffer.append(",");
						}
					}
				}
				
				if (subscriptionCaps.length != 0) {
					result = EventMessage.createRequest("SUBSCRIBE", "");
					result.addHeader("Subscriptions", subscriptionsBuffer.toString());
					result.addHeader("Subscription-Type", "Push");
				}
			}
		}
		return result;
	}

	/**
	 * Only caps[0] is added, e.g. {a} with ("b","c") publishes a and b in the set's order. Returns
	 * null when there are no stored capabilities or the set is empty.
	 */
	private EventMessage createPublishRequest(String... caps) {
		EventMessage result = null;
		if ((capabilities != null) && !capabilities.isEmpty()) {
			if (caps.length > 0) {
				capabilities.add(caps[0]);
			}
			StringBuilder capabilitiesBuffer = new StringBuilder();
			for (Iterator<String> i = capabilities.iterator(); i.hasNext();) {
				capabilitiesBuffer.append(i.next());
				if (i.hasNext()) {
					capabilitiesBuffer.append(",");
				}
			}
			result = EventMessage.createRequest("PUBLISH-CAPS", "");
			result.addHeader("Caps", capabilitiesBuffer.toString());
		}
		return result;
	}

	public void setDisconnected() {
		setDisconnected(true);
	}
	
	/**
	 * Listeners are told on every call, even when the state doesn't change.
	 */
	private void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
		for (EventChannelListener listener : listeners) {
			if (this.disconnected) {
				listener.onDisconnected();
			} else {
				listener.onConnected();
			}
		}
	}

	/**
	 * Aborts every tracked request, then forces a poll past the non-empty check. connectionId is
	 * left as is, so callers clear it first to publish caps again.
	 */
	public void reconnect() {
		Logger.log("evrizo.eventchannel", "reconnect");
		// Another thread can empty the deque between the check and removeFirst, hence the caught
		// NoSuchElementException.
		while (!requestQueue.isEmpty()) {
			try {
				requestQueue.removeFirst().abort();
			} catch (NoSuchElementException e){}
		}
		setDisconnected(false);
		triggerLongPoll(true);
	}

	public String getConnectionId() {
		return connectionId;
	}
	
	public void disconnect(EventSubscription subscription) {
		if (!disconnected) {
			disconnect();
		}
	}
	
	private void disconnect() {
		verifier = null;
		setDisconnected(true);
	}
	
	private static native void disconnect(String ticket, String endpoint);
	private native void doAddUnloadHandler(String url, String body);
	native void redirect(String path);

	private void triggerLongPoll(boolean force) {
		// Without force, a poll is sent only when nothing is in flight, so replies arriving
		// together don't stack polls. reconnect and sendEvent pass force to push messages out now.
		if (!disconnected && (requestQueue.isEmpty() || force)) {
			// Don't allow the request queue to get too big.
			while (requestQueue.size() > 20) {
				try {
					requestQueue.removeFirst().abort();
				} catch (NoSuchElementException e){}
			}
			String requestUrl = url + "?t=" + ticket;
			if (connectionId != null) {
				requestUrl += "&id=" + connectionId;
			} else if (device != null) {
				requestUrl += "&device=" + device;
			}
			final HttpPutRequest request = IRequestManager.get().createPutRequest(requestUrl, requestCallback);
			if (connectionId == null) {
				request.setTimeout(10000 * publishRetries);
				publishRetries++;
			} else {
				request.setTimeout(connectionExpires * 1000);
			}
			final StringBuilder requestBuffer = new StringBuilder();
			String reqId = "unknown";
			if (connectionId != null) {
				// Existing connection: send queued messages, resending unanswered ones older than 15s
				Date now = new Date();
				for (Iterator<EventMessage> i = sendQueue.iterator(); i.hasNext();) {
					EventMessage message = i.next();
					reqId = message.getId();
					switch (message.getType()) {
					case REQUEST:
					case RELIABLE_RESPONSE:
						// A message never sent, or last sent over 15,000 ms ago, goes in. For
						// example, one sent at t=0 is skipped at t=10,000 and resent at t=16,000.
						// It stays queued until dispatch removes it on a matching reply or ACK.
						if ((message.getLastSent() == null) || (now.getTime() - message.getLastSent().getTime() > REQUEST_RESEND_TIMEOUT)) {
							message.setLastSent(now);
							requestBuffer.append(message.toString());
						}
						break;

					case EVENT:
					case RESPONSE:
					case ACK:
						requestBuffer.append(message.toString());
						i.remove();
						break;

					default:
						break;
					}
				}
			} else {
				// New connection request caps and subscriptions
				EventMessage message = createPublishRequest();
				if (message != null) {
					// Kept in sendQueue as well as sent now; later polls treat it by its message
					// type.
					sendQueue.addFirst(message);
					requestBuffer.append(message.toString());
					reqId = message.getId();
				}
				message = createCollabSubscriptionRequest();
				if (message != null) {
					sendQueue.addFirst(message);
					requestBuffer.append(message.toString());
					reqId = message.getId();
				}
			}
			if (requestBuffer.length() > 0) {
				request.setHeader("Content-Type", "application/x-evrizo-data-channel");
			}
			
			try {
				// With a verifier and a connection id, the body is sent only after the verifier
				// confirms the server connection. A failure disconnects and redirects to /login if
				// the channel was still connected.
				if ((connectionId != null) && (verifier != null)) {
					Logger.log("evrizo.eventchannel", "CONFIRMING server connection");
					verifier.verifyConnection(new ServerVerifier.VerifyCallback() {
						@Override
						public void onSuccess() {
							String req = requestBuffer.toString();
							Logger.log("evrizo.eventchannel", "CONFIRMED - SENDING:\r\n" + req);
							try {
								request.setRequestBody(req.getBytes());
								// Tracked before it is sent, as its answer may come at once; a
								// send that throws is not tracked.
								requestQueue.addLast(request);
								request.send(IRequestManager.Priority.HIGH);
							} catch (Exception e) {
								requestQueue.remove(request);
							}
						}
						
						@Override
						public void onFailure(Throwable e) {
							Logger.log("evrizo.eventchannel", "CONNECTION DOWN: " + e.toString());
							if (!disconnected) {
								disconnect(verifier.getSubscription());
								redirect("/login");
							} else {
								disconnect(verifier.getSubscription());
							}
						}
					});
				} else {
					String req = requestBuffer.toString();
					Logger.log("evrizo.eventchannel", "SENDING:\r\n" + req);
					request.setRequestBody(req.getBytes());
					requestQueue.addLast(request);
					// reqId is the id of the last message walked or added, or "unknown" when there
					// was none.
					request.send(IRequestManager.Priority.HIGH, reqId);
				}
			} catch (Exception re) {
				requestQueue.remove(request);
				Logger.log("evrizo.eventchannel", "triggerLongPoll exception: " + re.getMessage());
			}
		}
	}
	
	public void sendEvent(EventMessage event) {
		sendEvent(event, true);
	}
	
	/**
	 * The message joins the end of sendQueue. With force false, it waits for the next poll if one
	 * is in flight.
	 */
	public void sendEvent(EventMessage event, boolean force) {
		addToQueue(event);
		triggerLongPoll(force);
	}
	
	private void addToQueue(EventMessage event) {
		Logger.log("evrizo.eventchannel", "PLACED IN SEND QUEUE:\r\n" + event);
		sendQueue.addLast(event);
	}
	
	/**
	 * Removes every queued message of this type and id once a reply answers it; id must not be
	 * null.
	 */
	private void removeFromQueue(EventMessage.Type type, String id) {
		for (Iterator<EventMessage> i = sendQueue.iterator(); i.hasNext();) {
			EventMessage message = i.next();
			if ((message.getType() == type) && id.equals(message.getId())) {
				i.remove();
			}
		}
	}
	
	/**
	 * Builds a DISCONNECT event for the given connection and passes it, with the current time in
	 * milliseconds in the URL, to the native doAddUnloadHandler.
	 */
	private void addUnloadHandler(String connectionId, String ticket) {
		String ms = "" + System.currentTimeMillis();
		String content = EventMessage.createEvent("DISCONNECT").toString();
		doAddUnloadHandler("/mcc/eventchannel?t=" + ticket + "&id=" + connectionId + "&ms=" + ms, content);
	}
	
	private void dispatch(EventMessage event) {
		Logger.log("evrizo.eventchannel", "RECEIVED:\r\n" + event);
		// CONNECTED starts the connection: its context becomes the connection id, the retry
		// multiplier resets, and Expires sets the poll timeout in seconds.
		if ("CONNECTED".equals(event.getMethod())) {
			setDisconnected(false);
			connectionId = event.getContext();
			publishRetries = 1;
			connectionExpires = event.getHeaderIntValue("Expires");
		} else {
			switch (event.getType()) {
			case REQUEST:
				// Listeners get the 200 response before it is queued, so they can change it before
				// it goes back.
				EventMessage response = EventMessage.createResponse(event, 200, "Ok");
				fireRequest(event, response);
				addToQueue(response);
				break;

			case RELIABLE_RESPONSE:
				// A reliable response settles our pending REQUEST and needs an ACK back. A server
				// ACK settles our own queued RELIABLE_RESPONSE.
				removeFromQueue(EventMessage.Type.REQUEST, event.getId());
				addToQueue(EventMessage.createAck(event));
				fireResponse(event);
				break;
				
			case EVENT:
				fireEvent(event);
				break;
				
			case RESPONSE:
				removeFromQueue(EventMessage.Type.REQUEST, event.getId());
				fireResponse(event);
				break;
				
			case ACK:
				removeFromQueue(EventMessage.Type.RELIABLE_RESPONSE, event.getId());
				break;
			}
		}
	}
	
	/**
	 * Allocates the removal list only when the first one-shot listener matches, then returns it
	 * for the next call.
	 */
	private Collection<EventChannelListener> checkOneShot(EventChannelListener listener, Collection<EventChannelListener> toRemove) {
		if (listener.isOneShot()) {
			if (toRemove == null) {
				toRemove = new ArrayList<EventChannelListener>(1);
			}
			toRemove.add(listener);
		}
		return toRemove;
	}
	
	/**
	 * Removal happens after the loop. The set is copy-on-write because replies are dispatched on
	 * several threads while one-shot listeners are added and removed.
	 */
	private void removeOneShots(Collection<EventChannelListener> toRemove) {
		if (toRemove != null) {
			for (EventChannelListener listener : toRemove) {
				removeListener(listener);
			}
		}
	}
	
	/**
	 * Each matching listener is called, and one-shot ones are removed after the loop.
	 */
	private void fireResponse(EventMessage response) {
		Collection<EventChannelListener> toRemove = null;
		for (EventChannelListener listener : listeners) {
			if (listener.getEventFilter().match(response)) {
				listener.receivedResponse(response);
				toRemove = checkOneShot(listener, toRemove);
			}
		}
		removeOneShots(toRemove);
	}
	
	private void fireRequest(EventMessage request, EventMessage response) {
		Collection<EventChannelListener> toRemove = null;
		for (EventChannelListener listener : listeners) {
			if (listener.getEventFilter().match(request)) {
				listener.receivedRequest(request, response);
				toRemove = checkOneShot(listener, toRemove);
			}
		}
		removeOneShots(toRemove);
	}
	
	private void fireEvent(EventMessage event) {
		Collection<EventChannelListener> toRemove = null;
		for (EventChannelListener listener : listeners) {
			if (listener.getEventFilter().match(event)) {
				listener.receivedEvent(event);
				toRemove = checkOneShot(listener, toRemove);
			}
		}
		removeOneShots(toRemove);
	}
	
	/**
	 * Sends a one-off PUT publishing the subscription's caps, or its subscriptions when it has no
	 * caps. Returns the message id, or null when there was nothing to publish or sending threw.
	 * The message also goes to the front of sendQueue, and the request is tracked only when no
	 * other is outstanding.
	 */
	private String publishCaps(final EventSubscription subscription) {
		String result = null;
		String requestUrl = url + "?t=" + ticket + 
		((connectionId != null) ? ("&id=" + connectionId) : "") + 
		((device != null) ? ("&device=" + device) : "");
		final HttpPutRequest request = IRequestManager.get().createPutRequest(requestUrl, requestCallback);
		request.setTimeout(10000);
		EventMessage message;
		if (subscription.getCaps() != null) {
			message = createPublishRequest(subscription.getCaps().toArray(new String[subscription.getCaps().size()]));
		} else {
			message = createCollabSubscriptionRequest((subscription.getSubscriptions() != null) ? subscription.getSubscriptions().toArray(new String[subscription.getSubscriptions().size()]) : null);
		}
		if (message == null) {
			// There are no caps or subscriptions to publish
			disconnect(subscription);
		} else {
			sendQueue.addFirst(message);
			final StringBuilder requestBuffer = new StringBuilder(message.toString());
			request.setHeader("Content-Type", "application/x-evrizo-data-channel");
			try {
				Logger.log("evrizo.eventchannel", "SENDING:\r\n" + requestBuffer.toString());
				request.setRequestBody(requestBuffer.toString().getBytes());
				request.send(IRequestManager.Priority.HIGH);
				if (requestQueue.isEmpty()) {
					requestQueue.addLast(request);
				}
				result = message.getId();
			} catch (Exception e) {}
		}
		return result;
	}
	
	public static EventChannelManager get(final EventSubscription subscription) {
		return get(subscription, null);
	}
	
	/**
	 * Builds a new instance on each call. Caps are published when some are not in the stored set;
	 * otherwise subscriptions are replaced and published when their count differs from the stored
	 * set's.
	 */
	public static EventChannelManager get(final EventSubscription subscription, final VoidAsyncCallback callback) {
		EventChannelManager instance = new EventChannelManager(subscription.getUrl(), subscription.getDeviceId(), subscription.getTicket(), subscription.getCaps(), subscription.getSubscriptions(), subscription.getVerifier());
		boolean capsPublishNeeded = false;
		if (subscription.getCaps() != null && (!instance.capabilities.containsAll(subscription.getCaps()))) {
			capsPublishNeeded = true;
		} else if (subscription.getSubscriptions() != null && (subscription.getSubscriptions().size() != instance.subscriptions.size())) {
			instance.setSubscriptions(subscription.getSubscriptions());
			capsPublishNeeded = true;
		}
		if (capsPublishNeeded) {
			instance.publishCaps(subscription, callback);
		}
		return instance;
	}

	/**
	 * On success, registers a one-shot listener for the sent message's id, so the first reply with
	 * that id calls callback.onSuccess and removes the listener. If nothing was sent, the callback
	 * fails at once.
	 */
	private void publishCaps(final EventSubscription subscription, final VoidAsyncCallback callback) {
		final String reqId = publishCaps(subscription);
		if (reqId != null) {
			addListener(new EventChannelListener() {
				
				@Override
				public void onError(String reason) {
					Log.e("evrizo.eventchannel", "publishCaps onError :" + reason);
				}
				
				@Override
				public EventFilter getEventFilter() {
					return new EventFilter() {
						
						@Override
						public boolean match(EventMessage message) {
							return reqId.equals(message.getId());
						}
					};
				}
				
				@Override
				public void receivedEvent(EventMessage event) {}
				
				@Override
				public void receivedRequest(EventMessage request, EventMessage response) {}
				
				@Override
				public void receivedResponse(EventMessage response) {
					callback.onSuccess(null);
				}
				
				@Override
				public boolean isOneShot() {
					return true;
				}

				@Override
				public void onDisconnected() {}

				@Override
				public void onConnected() {}
				
			});
		} else {
			callback.onFailure(new Exception("Failed to publish caps or setup subscriptions"));
		}
	}

	private void setSubscriptions(Collection<String> subscriptions) {
		this.subscriptions = new HashSet<String>(subscriptions);
	}

	/**
	 * True until disconnected, including before any CONNECTED message arrives.
	 */
	public boolean isConnected() {
		return !disconnected;
	}
}
