package com.evrizo.mobile.android.eventchannel;

import com.evrizo.mobile.android.MobileConfig;

import java.util.Collections;
import java.util.Set;

public interface EventSubscription {

	public static final String EVENTCHANNEL_URL = "/mcc/eventchannel";

	/**
	 * @return the device id
	 */
	public String getDeviceId();

	/**
	 * @return a ticket to use for subscription
	 */
	public String getTicket();

	/**
	 * @return caps to use for subscription
	 */
	public Set<String> getCaps();

	/**
	 * @return the subscriptions to use. If this is null, the setting will not be changed.
	 */
	public Set<String> getSubscriptions();

	/**
	 * @return the url to use when setting up subscription.
	 */
	public String getUrl();

	/**
	 * @return verification mechanism to use if any.
	 */
	public ServerVerifier getVerifier();

	/**
	 * Adapter with default subscription values.
	 * 
	 */
	static abstract class Adapter implements EventSubscription {

		@Override
		public String getUrl() {
			// This is only the path; Normal puts the server URL in front of it.
			return EVENTCHANNEL_URL;
		}

		@Override
		public String getTicket() {
			return null;
		}

		@Override
		public Set<String> getCaps() {
			return null;
		}

		@Override
		public ServerVerifier getVerifier() {
			return null;
		}

		public boolean useJsRequest() {
			return false;
		}

		@Override
		public String getDeviceId() {
			return null;
		}
	}

	/**
	 * Connection Adapter for unsubscribing.
	 * 
	 */
	static class Unsubscribe extends EventSubscription.Adapter {

		@Override
		public Set<String> getSubscriptions() {
			// An empty set, unlike null, asks for every subscription to be removed; null leaves
			// them unchanged.
			return Collections.emptySet();
		}

	}

	/**
	 * Connection Adapter for setting capabilities to empty.
	 * 
	 */
	static class ClearCaps extends EventSubscription.Adapter {

		@Override
		public Set<String> getSubscriptions() {
			// Null leaves subscriptions unchanged, so only the caps are cleared.
			return null;
		}

		@Override
		public Set<String> getCaps() {
			// One empty string, rather than the null the Adapter returns by default.
			return Collections.singleton("");
		}

	}

	static class Normal extends EventSubscription.Adapter {

		String serverUrl;
		String ticket;
		String deviceId;

		public Normal(String ticket, String serverUrl, String deviceId) {
			this.serverUrl = serverUrl;
			this.ticket = ticket;
			this.deviceId = deviceId;
		}

		@Override
		public Set<String> getCaps() {
			// This always asks for the im capability.
			return Collections.singleton("im");
		}

		@Override
		public Set<String> getSubscriptions() {
			return null;
		}

		@Override
		public String getTicket() {
			// Read from MobileConfig on every call, falling back to an empty string.
			return MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");
		}

		@Override
		public String getUrl() {
			// serverUrl is joined to the path as it is, so a trailing slash on it would give a
			// double slash.
			return serverUrl + EVENTCHANNEL_URL;
		}

		public String getDeviceId() {
			return deviceId;
		}

	}

}
