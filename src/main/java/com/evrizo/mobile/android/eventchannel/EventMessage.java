package com.evrizo.mobile.android.eventchannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A class representing a event message, represented by the {@link EventMessage.Type}
 * <p/>
 * A message starts with a line of the form METHOD SP LENGTH [SP CONTEXT], followed by optional headers, an empty
 * line and LENGTH bytes of content.
 */
public class EventMessage {
	/**
	 * The parser searches for CRLF.charAt(1), the LF, and trims each line, so the CR before it is
	 * dropped.
	 */
	private static final String CRLF = "\r\n";
	private static final String SP = " ";
	private static final Object COLON_SP = ": ";

	/**
	 * Variables for tracking the last time this event message was sent out
	 */
	private Date lastSent;

	/**
	 * Event message type
	 */
	public enum Type {
		EVENT, REQUEST, RESPONSE, RELIABLE_RESPONSE, ACK
	}

	/**
	 * Static tags used for header indicators
	 */
	private static final Object REQUEST_HEADER = "Request";
	private static final Object RESPONSE_HEADER = "Response";
	private static final Object RELIABLE_RESPONSE_HEADER = "R-Response";
	private static final Object ACK_HEADER = "Ack";

	/**
	 * This is the method name
	 */
	private String method;

	/**
	 * Context if available for the method.
	 *
	 * This is optional, if a context will be appended to the method
	 */
	private String context;

	/**
	 * The message type
	 */
	private Type type;

	/**
	 * The id of the request, or the id the message is in response to.
	 */
	private String id = null;

	/**
	 * If the message is a response, the status code of the response
	 */
	private int status = 0;

	/**
	 * If the response has a status, this is the message reason
	 */
	private String reason = null;

	/**
	 * A key-value based headers. For a standard {@link com.evrizo.mobile.android.eventchannel.EventMessage.Type#EVENT}
	 * this will be dumped at the header, as is.
	 */
	private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * Contains the content of the message
	 */
	private String content;

	/**
	 * Private constructor
	 */
	private EventMessage() {
	}

	/**
	 * @return the lastSent
	 */
	public Date getLastSent() {
		return lastSent;
	}

	/**
	 * @param lastSent the lastSent to set
	 */
	public void setLastSent(Date lastSent) {
		this.lastSent = lastSent;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @return the event context if available
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the event context if available as an address
	 */
	public Address getContextAddressValue() {
		// Parsed messages without a context hold an empty string, not null, so this gives an
		// address over empty text, not null.
		return context == null ? null : new NaiveAddress(context);
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Update a message of type {@link com.evrizo.mobile.android.eventchannel.EventMessage.Type#RESPONSE} to be marked as
	 * a {@link com.evrizo.mobile.android.eventchannel.EventMessage.Type#RELIABLE_RESPONSE}.
	 */
	public void setReliable() {
		// Only a RESPONSE may be upgraded. Calling this again on a RELIABLE_RESPONSE does nothing,
		// and any other type throws.
		switch (type) {
		case RESPONSE:
			type = Type.RELIABLE_RESPONSE;
			break;
		case RELIABLE_RESPONSE:
			// Nothing to do
			break;
		default:
			throw new IllegalStateException("Message type is " + type + " cannot be changed to "
					+ Type.RELIABLE_RESPONSE);
		}
	}

	/**
	 * @param status the status to update with the change
	 * @param reason the reason to update with the change
	 */
	public void setResponseStatus(int status, String reason) {
		// Status and reason exist only on responses. Events, requests and acks throw.
		switch (type) {
		case RESPONSE:
		case RELIABLE_RESPONSE:
			this.status = status;
			this.reason = reason;
			break;
		default:
			throw new IllegalStateException("Message type is " + type + " cannot update response status");
		}
	}

	/**
	 * Adds a header to the request
	 *
	 * @param name  the header name
	 * @param value the header value
	 */
	public void addHeader(String name, String value) {
		// A second value with the same name replaces the first. Insertion order is kept and is the
		// order toString writes headers in.
		headers.put(name, value);
	}

	/**
	 * @param name the name of the header to return a int conversion of
	 * @return the integer value of a header, field must exist
	 */
	public int getHeaderIntValue(String name) {
		// A missing header hands null to parseInt, which throws NumberFormatException.
		return Integer.parseInt(getHeaderValue(name));
	}

	/**
	 * @param name the name of the header to return the value of
	 * @return value of the header, or null if it does not exist
	 */
	public String getHeaderValue(String name) {
		return headers.get(name);
	}

	/**
	 * @param name the name of the header to return a as an {@link Address} value
	 * @return value of the header, or null if it does not exist
	 */
	public Address getHeaderAddressValue(String name) {
		String value = headers.get(name);
		return value == null ? null : new NaiveAddress(value);
	}

	/**
	 * Returns the content of a packet
	 *
	 * @return the content string
	 */
	public String getContentString() {
		return content;
	}

	/**
	 * Sets the content of the message
	 *
	 * @param contentString the content
	 */
	public void setContent(String contentString) {
		content = contentString;
	}

	/**
	 * Parse a string containing one or more events
	 *
	 * @param text string of events
	 * @return an array list of events
	 */
	public static Collection<EventMessage> parseMultiple(String text) {
		int cursor = 0;

		Collection<EventMessage> eventMessages = new ArrayList<EventMessage>();

		// Loop each event, if we end up with no more text we are done
		while (text.length() > cursor) {
			EventMessage event = new EventMessage();
			// The method runs up to the first space. With no space left the text ends mid-message,
			// and the whole parse fails rather than returning the events already read.
			int methodEnd = text.indexOf(SP.charAt(0), cursor);
			if (methodEnd == -1) {
				throw new IllegalArgumentException("Message not complete in buffer");
			} else {
				event.method = text.substring(cursor, methodEnd);
			}
			cursor = methodEnd + 1;

			// A space after the size means a context follows
			int sizeSpEnd = text.indexOf(SP.charAt(0), cursor);

			// Find a line break
			int sizeLfEnd = text.indexOf(CRLF.charAt(1), cursor);
			int contentLength;
			// There is a context only when a space comes before the line end. The size is trimmed
			// so the CR before the LF does not break parseInt.
			if (sizeSpEnd == -1 || sizeLfEnd < sizeSpEnd) {
				// There is no context here
				contentLength = Integer.parseInt(text.substring(cursor, sizeLfEnd).trim());

				// Initialize the context to be empty as well
				event.context = "";
			} else {
				contentLength = Integer.parseInt(text.substring(cursor, sizeSpEnd).trim());

				// Now get the remained of the context out
				event.context = text.substring(sizeSpEnd + 1, sizeLfEnd).trim();
			}
			cursor = sizeLfEnd + 1;
			// The type starts as EVENT. A Request, Response, R-Response or Ack header changes it,
			// and if several appear the last one wins.
			event.type = Type.EVENT;
			while (true) {
				// Optional headers are placed here
				int headerColon = text.indexOf(':', cursor);
				int headerLf = text.indexOf(CRLF.charAt(1), cursor);
				if (headerLf == -1) {
					throw new IllegalArgumentException("Malformed event message");
				} else if (headerLf == cursor + 1 || headerLf == cursor + 2) {
					// We are at the end of the header, nothing to do
					cursor = headerLf + 1;
					// A line of one or two characters before the LF, such as the bare CR of the
					// blank line, ends the headers.
					break;
				} else if (headerColon == -1 || headerColon > headerLf) {
					// A non-empty line with no colon before its LF is not a header.
					throw new IllegalArgumentException("Malformed event message");
				}
				String name = text.substring(cursor, headerColon).trim();
				String value = text.substring(headerColon + 1, headerLf).trim();
				// Type headers set fields and are not put in the header map, so toString writes
				// them only once, from type and id.
				if (REQUEST_HEADER.equals(name)) {
					event.type = Type.REQUEST;

					// Set the value of this header, that is request id
					event.id = value;
				} else if (RESPONSE_HEADER.equals(name)) {
					event.type = Type.RESPONSE;

					// Parse the rest, it has 3 parameters
					parseResposneHeaderValue(value, event);
				} else if (RELIABLE_RESPONSE_HEADER.equals(name)) {
					event.type = Type.RELIABLE_RESPONSE;

					// Parse the rest, it has 3 parameters
					parseResposneHeaderValue(value, event);
				} else if (ACK_HEADER.equals(name)) {
					event.type = Type.ACK;

					// Set the value of this header, that is request id
					event.id = value;
				} else {
					// Just store this header
					event.headers.put(name, value);
				}
				cursor = headerLf + 1;
			}

			// Store the content, we have this data available, can be an empty string
			event.content = readBytes(text, cursor, contentLength);

			// Step past the content of this
			cursor += event.content.length();

			// Add this event, continue looking for more
			eventMessages.add(event);
		}
		// Events are returned in the order they appear in the text.
		return eventMessages;
	}

	/**
	 * Parses the value of the response header (when we have one).
	 * <p/>
	 * The header is contructed as <REQUEST_ID> SP <STATUS_CODE> SP <REASON>
	 *
	 * @param value the value of the line
	 * @param event the event we are going to add the response data to
	 */
	private static void parseResposneHeaderValue(String value, EventMessage event) {
		// The value is split at the first two spaces only, so the reason keeps its spaces: "abc
		// 200 OK Fine" gives id abc, status 200 and reason "OK Fine". The value is already
		// trimmed, so an empty reason has lost its space: "abc 200" gives reason "".
		int idEnd = value.indexOf(SP.charAt(0));
		if (idEnd == -1) {
			throw new IllegalArgumentException("Malformed response header value");
		}
		int statusEnd = value.indexOf(SP.charAt(0), idEnd + 1);
		if (statusEnd == -1) {
			value += SP;
			statusEnd = value.length() - 1;
		}
		event.id = value.substring(0, idEnd).trim();
		event.status = Integer.parseInt(value.substring(idEnd + 1, statusEnd).trim());
		event.reason = value.substring(statusEnd + 1).trim();
	}

	/**
	 * Creates a regular event which can be done outright. A regular event has no other requirement
	 *
	 * @param method the method set on the event
	 */
	public static EventMessage createEvent(String method) {
		EventMessage event = new EventMessage();
		event.type = Type.EVENT;
		event.method = method;
		return event;
	}

	/**
	 * Creates a request with a unique id.
	 *
	 * @param method  the method to use when sending the request
	 * @param context the context to supply with the request
	 */
	public static EventMessage createRequest(String method, String context) {
		// The id is a random UUID. createResponse and createAck copy it so replies match this
		// request.
		EventMessage req = new EventMessage();
		req.type = Type.REQUEST;
		req.method = method;
		req.context = context;

		// We need to set an ID for this request (UUID based)
		req.id = UUID.randomUUID().toString();

		return req;
	}

	/**
	 * Creates a response to an event request.
	 *
	 * @param request a request message
	 * @param status  the response status
	 * @param reason  the response reason
	 * @return a response event message
	 */
	public static EventMessage createResponse(EventMessage request, int status, String reason) {
		if (request.getType() != Type.REQUEST) {
			throw new IllegalArgumentException("Response can only be created on a " + Type.REQUEST + ", this is a "
					+ request.getType());
		}
		EventMessage resp = new EventMessage();
		resp.type = Type.RESPONSE;
		resp.method = request.getMethod();
		// An empty context, unlike null, makes toString put a space after the length. The parser
		// reads it back as an empty context.
		resp.context = "";

		// Requests and responses have the same unique ID in the stack
		resp.id = request.id;

		// Set the status of the response
		resp.status = status;
		resp.reason = reason;
		return resp;
	}

	/**
	 * Creates an ack to a reliable response
	 *
	 * @param response a response that is an {@link com.evrizo.mobile.android.eventchannel.EventMessage.Type#RELIABLE_RESPONSE}
	 * @return a ack response
	 */
	public static EventMessage createAck(EventMessage response) {
		if (response.getType() != Type.RELIABLE_RESPONSE) {
			throw new IllegalArgumentException("Ack can only be created on a " + Type.RELIABLE_RESPONSE
					+ ", this is a " + response.getType());
		}
		EventMessage resp = new EventMessage();
		resp.type = Type.ACK;
		resp.method = response.getMethod();
		resp.context = "";

		// Requests and responses have the same unique ID in the stack
		resp.id = response.id;
		return resp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(method);
		buffer.append(SP);
		// The length is in bytes as byteLength counts them, not in characters. Null content is
		// sent as length 0 with no body.
		if (content != null) {
			buffer.append(byteLength(content));
		} else {
			buffer.append('0');
		}
		if (context != null) {
			buffer.append(SP);
			buffer.append(context);
		}
		buffer.append(CRLF);

		// Check the outgoing type of the component
		switch (type) {
		// The type header goes before the other headers; the parser accepts them in any order.
		// EVENT writes no type header.
		case RESPONSE:
			// Response sets it all out
			buffer.append(RESPONSE_HEADER);
			buffer.append(COLON_SP);
			buffer.append(id);
			buffer.append(SP);
			buffer.append(status);
			buffer.append(SP);
			buffer.append(reason);
			buffer.append(CRLF);
			break;
		case RELIABLE_RESPONSE:
			// Reliable response sets it all out
			buffer.append(RELIABLE_RESPONSE_HEADER);
			buffer.append(COLON_SP);
			buffer.append(id);
			buffer.append(SP);
			buffer.append(status);
			buffer.append(SP);
			buffer.append(reason);
			buffer.append(CRLF);
			break;
		case REQUEST:
			// Request will have an ID that we need to set
			buffer.append(REQUEST_HEADER);
			buffer.append(COLON_SP);
			buffer.append(id);
			buffer.append(CRLF);
			break;
		case ACK:
			// Ack will have an ID that we need to set
			buffer.append(ACK_HEADER);
			buffer.append(COLON_SP);
			buffer.append(id);
			buffer.append(CRLF);
			break;
		default:
			// Do nothing
			break;
		}

		// Now run each of the attached headers
		for (Map.Entry<String, String> e : headers.entrySet()) {
			buffer.append(e.getKey());
			buffer.append(COLON_SP);
			buffer.append(e.getValue());
			buffer.append(CRLF);
		}

		// add the final delimiter
		buffer.append(CRLF);

		// Check if we have some content
		if (content != null) {
			// Send of the content
			buffer.append(content);
		}
		return buffer.toString();
	}

	/**
	 * @param content a sting with content
	 * @return the number of bytes this content will be sent with
	 */
	private static int byteLength(String content) {
		int length = 0;
		for (int i = 0; i < content.length(); i++) {
			// Characters above 127 count as two bytes and the rest as one, so "hé" is 3.
			// readSegment relies on no character counting more than two.
			length += (content.charAt(i) > 127) ? 2 : 1;
		}
		return length;
	}

	/**
	 * @param buffer a StringBuilder we are appending to
	 * @param text   the text we are reading from
	 * @param cursor position in the text we are currently at
	 * @param bytes  the bytes we are looking to read
	 */
	private static void readSegment(StringBuilder buffer, String text, int cursor, int bytes) {
		if (bytes == 0) {
			// Nothing to do
			return;
		} else if (bytes == 1) {
			// With one byte left, one character is taken whatever its width.
			buffer.append(text.substring(cursor, cursor + 1));
		} else {
			// A character is at most two bytes, so bytes / 2 characters never overshoot what
			// remains. Example: 6 bytes over "héllo" reads "hél" (4 bytes), then "l" (1), then "o"
			// in the single-byte step. If the text is too short, substring throws
			// StringIndexOutOfBoundsException.
			String segment = text.substring(cursor, bytes / 2 + cursor);
			buffer.append(segment);
			bytes = bytes - byteLength(segment);
			readSegment(buffer, text, cursor + segment.length(), bytes);
		}
	}

	/**
	 * @param text   the text to read from
	 * @param cursor the position to start reading from
	 * @param bytes  the amount of bytes to read
	 * @return the bytes read from the text
	 */
	private static String readBytes(String text, int cursor, int bytes) {
		StringBuilder buffer = new StringBuilder();
		readSegment(buffer, text, cursor, bytes);
		return buffer.toString();
	}

	private static class NaiveAddress implements Address {
		private final String value;

		public NaiveAddress(String value) {
			this.value = value;
		}

		@Override
		public String getDisplayName() {
			// The display name is the text between the first two double quotes. An opening quote
			// with no closing one throws.
			int firstQuote = value.indexOf('"');
			String displayName;
			if (firstQuote == -1) {
				displayName = null;
			} else {
				// Now get the second quote
				int endQuote = value.indexOf('"', firstQuote + 1);
				if (endQuote == -1) {
					// We are in a error state
					throw new IllegalArgumentException("Error in address format: " + value);
				} else {
					displayName = value.substring(firstQuote + 1, endQuote);
				}
			}
			return displayName;
		}

		@Override
		public String getUri() {
			// The uri is enclosed in <>
			int firstBracket = value.indexOf('<');
			String uri;
			if (firstBracket == -1) {
				uri = null;
			} else {
				// The closing bracket is searched for from the opening one, and the URI is the
				// text between them.
				int endBracket = value.indexOf('>', firstBracket);
				uri = value.substring(firstBracket + 1, endBracket);
			}
			return uri;
		}

		@Override
		public String getAor() {
			String aor = getUri();
			// Only sip: URIs give an address of record: "<sip:user@host;transport=tcp>" yields
			// "user@host".
			if (aor != null && aor.startsWith("sip:")) {
				aor = aor.substring(4);
				int paramPos = aor.indexOf(';');
				if (paramPos != -1) {
					aor = aor.substring(0, paramPos);
				}
			} else {
				aor = null;
			}
			return aor;
		}

		@Override
		public String getParameterValue(String name) {
			// Parameters can be found after the >
			String parameterValue = null;

			int endBracket = value.indexOf('>');
			if (endBracket != -1) {
				// Parameters are searched for only after the first '>'. The value runs to the next
				// ';' or to the end, so "<sip:u@h>;tag=12;x=y" gives "12" for tag.
				int paramMatch = value.indexOf(name + "=", endBracket);
				if (paramMatch != -1) {
					int paramEnd = value.indexOf(";", paramMatch);
					if (paramEnd == -1) {
						paramEnd = value.length();
					}
					// Skips past the name and the '='.
					parameterValue = value.substring(name.length() + paramMatch + 1, paramEnd);
				}
			}

			return parameterValue;
		}
	}
}
