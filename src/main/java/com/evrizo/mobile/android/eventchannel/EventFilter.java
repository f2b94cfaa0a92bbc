/*
 * Predicate deciding which messages reach an EventChannelListener. The constants accept every
 * message, or only those whose method is MESSAGE, EVENT or MOBILE-ACTIVE.
 */
package com.evrizo.mobile.android.eventchannel;

public interface EventFilter {
	/**
	 * Matches all messages, whatever their method.
	 */
	public static final EventFilter ANY = new EventFilter() {

		public boolean match(EventMessage message) {
			return true;
		}
	};
	public static final EventFilter MESSAGE = new EventFilter() {

		public boolean match(EventMessage message) {
			return "MESSAGE".equals(message.getMethod());
		}
	};
	public static final EventFilter EVENT = new EventFilter() {

		public boolean match(EventMessage message) {
			return "EVENT".equals(message.getMethod());
		}
	};
	public static final EventFilter MOBILE_ACTIVE = new EventFilter() {

		public boolean match(EventMessage message) {
			return "MOBILE-ACTIVE".equals(message.getMethod());
		}
	};

	boolean match(EventMessage message);

}
