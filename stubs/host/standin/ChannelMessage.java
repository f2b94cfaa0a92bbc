package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One message of the event-channel text format:
 *
 * <pre>
 * METHOD SP LENGTH [SP CONTEXT] CRLF
 * [Request: id | Response: id status reason | R-Response: id status reason | Ack: id] CRLF
 * *(Name: value CRLF)
 * CRLF
 * content of LENGTH units
 * </pre>
 *
 * LENGTH counts every char up to U+007F as 1 and every other char as 2, the way the app counts.
 */
final class ChannelMessage {
    static final String CRLF = "\r\n";

    /** The type header's name ("Request", "Response", "R-Response", "Ack"), or null for an event. */
    String kind;
    String method;
    String context = "";
    String id;
    int status;
    String reason;
    final Map<String, String> headers = new LinkedHashMap<>();
    String content = "";

    /** A response to a client request; its context is empty, so the first line ends in "0 ". */
    static ChannelMessage response(ChannelMessage request, int status, String reason) {
        ChannelMessage m = new ChannelMessage();
        m.kind = "Response";
        m.method = request.method;
        m.id = request.id;
        m.status = status;
        m.reason = reason;
        return m;
    }

    static int units(char c) {
        return c <= 0x7F ? 1 : 2;
    }

    /** Parses zero or more concatenated messages; throws IllegalArgumentException on bad input. */
    static List<ChannelMessage> parseAll(String text) {
        List<ChannelMessage> list = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            ChannelMessage m = new ChannelMessage();
            int lf = text.indexOf('\n', pos);
            if (lf < 0) {
                throw new IllegalArgumentException("incomplete first line");
            }
            String first = text.substring(pos, lf).replaceFirst("\r$", "");
            pos = lf + 1;
            String[] parts = first.split(" ", 3);
            if (parts.length < 2) {
                throw new IllegalArgumentException("bad first line: " + first);
            }
            m.method = parts[0];
            int length = Integer.parseInt(parts[1].trim());
            m.context = parts.length > 2 ? parts[2].trim() : "";

            // Header lines up to the blank line.
            while (true) {
                lf = text.indexOf('\n', pos);
                if (lf < 0) {
                    throw new IllegalArgumentException("headers not terminated");
                }
                String line = text.substring(pos, lf).replaceFirst("\r$", "");
                pos = lf + 1;
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon < 0) {
                    throw new IllegalArgumentException("bad header line: " + line);
                }
                m.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }

            // Content: take chars until LENGTH units are used up.
            int start = pos;
            for (int used = 0; used < length; pos++) {
                if (pos >= text.length()) {
                    throw new IllegalArgumentException("content shorter than " + length);
                }
                used += units(text.charAt(pos));
            }
            m.content = text.substring(start, pos);
            list.add(m);
        }
        return list;
    }

    private void setHeader(String name, String value) {
        if (name.equals("Request") || name.equals("Ack")) {
            kind = name;
            id = value;
        } else if (name.equals("Response") || name.equals("R-Response")) {
            String[] parts = value.split(" ", 3);
            if (parts.length < 2) {
                throw new IllegalArgumentException("bad response header: " + value);
            }
            kind = name;
            id = parts[0];
            status = Integer.parseInt(parts[1]);
            reason = parts.length > 2 ? parts[2] : "";
        } else {
            headers.put(name, value);
        }
    }

    /** The wire form: every header line and the blank line end in CRLF, nothing follows the content. */
    @Override
    public String toString() {
        int length = 0;
        for (int i = 0; i < content.length(); i++) {
            length += units(content.charAt(i));
        }
        StringBuilder b = new StringBuilder();
        b.append(method).append(' ').append(length).append(' ').append(context).append(CRLF);
        if (kind != null) {
            b.append(kind).append(": ").append(id);
            if (kind.endsWith("Response")) {
                b.append(' ').append(status).append(' ').append(reason);
            }
            b.append(CRLF);
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.append(h.getKey()).append(": ").append(h.getValue()).append(CRLF);
        }
        return b.append(CRLF).append(content).toString();
    }
}
