/*
 * Stands in for the communications server the app talks to: user config, contact list and
 * search, photos, vCards, own presence, call-centre groups, callback calls and the long-poll
 * event channel (chat), over plain http on 127.0.0.1. It places no real calls: a callback
 * request is only recorded. All state is in memory, seeded from data.json at start, and every
 * answer is computed from that state and the request. The wire formats follow the
 * app's own request and parser code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** A callback call the app asked for: answer place, decoded number, and the status given. */
    public static final class Call {
        public final String place, number;
        public final int status;

        Call(String place, String number, int status) {
            this.place = place;
            this.number = number;
            this.status = status;
        }

        @Override
        public String toString() {
            return place + " " + number + " -> " + status;
        }
    }

    /**
     * A chat message the app sent; partyTag is its Conversation-Party-Tag header or null, replyTag
     * the conversation-party-tag of its Reply-To (the app's tag for the session) or null.
     */
    public static final class ChatMessage {
        public final String requestId, from, to, text, partyTag, replyTag;

        ChatMessage(String requestId, String from, String to, String text, String partyTag, String replyTag) {
            this.requestId = requestId;
            this.from = from;
            this.to = to;
            this.text = text;
            this.partyTag = partyTag;
            this.replyTag = replyTag;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + text + " (tag " + partyTag + ")";
        }
    }

    /** An HTTP answer; a null body is sent as no body (Content-length 0). */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final String DATA_FILE = "stubs/host/standin/data.json";
    static final int EXPIRES_SECONDS = 30;
    static final long HOLD_MILLIS = 20000;
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String DATE_PATTERN = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ";

    private final HttpServer http;
    private final ExecutorService pool;

    // Seeded state. Users and groups are their data.json objects (groups change in place);
    // users are keyed by lower-case "user@domain", and inList is the app user's list.
    private final String domain;
    private final List<String> tickets = new ArrayList<>();
    private final JSONObject me;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Set<String> inList = new HashSet<>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, Boolean> mobiles = new HashMap<>();

    // What the app did, for tests.
    private final List<Call> calls = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<ChatMessage> received = new ArrayList<>();
    private final Map<String, Integer> pushResponses = new LinkedHashMap<>();

    // Event channel: undelivered server messages per connection id, and those sent before any
    // connection exists.
    private final Map<String, LinkedList<String>> queues = new HashMap<>();
    private final LinkedList<String> pending = new LinkedList<>();
    private String currentConnection;
    private int connectionCount;
    // The newest held poll per connection id: only it is held and takes queued messages.
    private final Map<String, Integer> latestPoll = new HashMap<>();
    private int pollCount;

    private int failStatus;
    private boolean presenceHeld;
    private boolean running = true;

    private StandInServer(JSONObject data) throws IOException, JSONException {
        domain = data.getString("domain").toLowerCase();
        JSONArray t = data.getJSONArray("tickets");
        for (int i = 0; i < t.length(); i++) {
            tickets.add(t.getString(i));
        }
        me = data.getJSONObject("user");
        me.put("@id", fullId(me.getString("userId")));
        me.put("userconfig", data.getJSONObject("userconfig"));
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            u.put("@id", fullId(u.getString("id")));
            users.put(u.getString("@id"), u);
            if (u.optBoolean("inlist")) {
                inList.add(u.getString("@id"));
            }
        }
        JSONArray gs = data.getJSONArray("groups");
        for (int i = 0; i < gs.length(); i++) {
            groups.put(gs.getJSONObject(i).getString("id"), gs.getJSONObject(i));
        }
        JSONObject m = data.getJSONObject("mobiles");
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String number = it.next();
            mobiles.put(number, m.getBoolean(number));
        }

        pool = Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "standin-http");
            th.setDaemon(true);
            return th;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    // ---------------------------------------------------------------- public API

    /** Loads stubs/host/standin/data.json (relative to the working directory) and starts serving. */
    public static StandInServer start() throws IOException {
        Path file = Paths.get(DATA_FILE);
        if (!Files.exists(file)) {
            throw new IOException("seed file not found: " + file.toAbsolutePath());
        }
        try {
            StandInServer s = new StandInServer(new JSONObject(Files.readString(file)));
            s.http.start();
            return s;
        } catch (JSONException e) {
            throw new IOException("bad seed file " + file + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String ticket() {
        return tickets.get(0);
    }

    /** Answers held polls at once and stops the server. */
    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        http.stop(1);
        pool.shutdownNow();
    }

    /** Makes every request fail with this status; 0 resumes normal answers. */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    /** How many requests came whose path and query ("/path?query") start with the prefix. */
    public synchronized int requestCount(String pathPrefix) {
        int n = 0;
        for (String request : requests) {
            if (request.substring(request.indexOf(' ') + 1).startsWith(pathPrefix)) {
                n++;
            }
        }
        return n;
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized List<ChatMessage> receivedMessages() {
        return new ArrayList<>(received);
    }

    /** Request id of each pushed request → the status the app answered it with (0 for an Ack). */
    public synchronized Map<String, Integer> pushResponses() {
        return new LinkedHashMap<>(pushResponses);
    }

    /** A copy of the app user's presence as GET answers it; "available" follows the activity. */
    public synchronized JSONObject presence() {
        try {
            JSONObject p = new JSONObject(me.getJSONObject("presence").toString());
            JSONObject a = configEntry("activities", p.getJSONObject("activity").getString("id"));
            return p.put("available", a != null && a.getBoolean("available"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ticket now belongs to another user name, as when the provider moves the account. */
    public synchronized void renameUser(String userId) {
        try {
            me.put("userId", userId);
            me.put("@id", fullId(userId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the app user's activity from outside, as another client of the account would. */
    public synchronized void setActivity(String activityId, String expiration) throws JSONException {
        me.getJSONObject("presence").put("activity", new JSONObject().put("id", activityId).put("expiration", expiration));
    }

    /** While held, answers to own-presence requests wait (a slow server) until released. */
    public synchronized void holdPresence(boolean hold) {
        presenceHeld = hold;
        notifyAll();
    }

    private synchronized void awaitPresence() {
        while (presenceHeld && running) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a user ("bob" or "bob@example.org") is on the app user's list. */
    public synchronized boolean isInList(String id) {
        return inList.contains(user(id).optString("@id"));
    }

    /** Changes the app user's list from outside, as another client of the account would. */
    public synchronized void setInList(String id, boolean inlist) {
        changeList(user(id).optString("@id"), inlist);
    }

    public synchronized boolean groupLoggedIn(String groupId) {
        JSONObject g = groups.get(groupId);
        if (g == null) {
            throw new IllegalArgumentException("unknown group " + groupId);
        }
        return g.optBoolean("loggedIn");
    }

    /** Changes a user's last name, as the user would; null leaves the user without one. */
    public synchronized void setLastName(String id, String lastName) {
        try {
            user(id).put("lastname", lastName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets whether calls to this mobile number reach it, as a SIM swap elsewhere would. */
    public synchronized void setReceivesCalls(String number, boolean receives) {
        mobiles.put(number, receives);
    }

    /**
     * Queues a chat message from a server user to the app user and wakes a held poll. Returns
     * its request id. An empty text is sent as is.
     */
    public synchronized String pushMessage(String fromUserId, String text, String conversationPartyTag) {
        JSONObject u = user(fromUserId);
        String id = u.optString("@id");
        ChannelMessage m = new ChannelMessage();
        m.kind = "Request";
        m.method = "MESSAGE";
        m.context = "sip:" + me.optString("@id");
        m.id = "push-" + UUID.randomUUID();
        m.headers.put("From", "\"" + u.optString("firstname") + " " + u.optString("lastname") + "\" <sip:" + id + ">");
        m.headers.put("Reply-To", "<sip:" + id + ";gr=standin>;conversation-party-tag=cpt-" + id.substring(0, id.indexOf('@')));
        if (conversationPartyTag != null) {
            m.headers.put("Conversation-Party-Tag", conversationPartyTag);
        }
        m.content = text == null ? "" : text;
        if (currentConnection != null) {
            queues.get(currentConnection).add(m.toString());
        } else {
            pending.add(m.toString());
        }
        notifyAll();
        return m.id;
    }

    /** Runs the stand-in by hand: prints the base URL and ticket, then serves until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println("base URL: " + s.baseUrl());
        System.out.println("ticket:   " + s.ticket());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            int fail;
            synchronized (this) {
                fail = failStatus;
            }
            if (fail != 0) {
                reply = status(fail);
            } else if (!tickets.contains(query.get("t"))) {
                reply = status(403);
            } else {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query,
                        new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            reply = status(500);
        }
        try {
            if (reply.contentType != null) {
                ex.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            if (reply.body == null || reply.body.length == 0) {
                ex.sendResponseHeaders(reply.status, -1); // no body: Content-length 0
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** Finds the resource; a wrong method gives 405, an unknown path or id 404. */
    private Reply route(String method, String path, Map<String, String> q, String body) throws JSONException {
        String[] s = path.substring(1).split("/", -1);
        for (int i = 0; i < s.length; i++) {
            s[i] = percentDecode(s[i]);
        }
        boolean get = method.equals("GET"), put = method.equals("PUT"), post = method.equals("POST");
        if (path.equals("/api/mobile/config")) {
            return get ? config() : status(405);
        }
        if (path.equals("/mcc/eventchannel")) {
            return put ? eventChannel(q.get("id"), body) : status(405);
        }
        boolean mine = s.length >= 5 && (s[4] + "@" + s[3]).equalsIgnoreCase(me.optString("@id"));
        if (path.startsWith("/api/contacts/list/") && mine && s.length == 5) {
            return get ? contactList(q.get("query")) : status(405);
        }
        if (path.startsWith("/api/contacts/list/") && mine && s.length == 6) {
            return put || method.equals("DELETE") ? changeList(s[5], put) : status(405);
        }
        if (path.startsWith("/api/contacts/info/") && s.length == 6 && s[3].equalsIgnoreCase(domain)) {
            String cid = s[4].toLowerCase();
            boolean own = cid.equals(me.optString("@id"));
            if (s[5].equals("image") || s[5].equals("vcard")) {
                return !get ? status(405) : s[5].equals("image") ? image(cid) : vcard(cid);
            }
            if (s[5].equals("presence") && own) {
                awaitPresence();
                return get ? presenceReply() : put ? setPresence(body) : status(405);
            }
        }
        if (path.startsWith("/api/user/distgroup/") && mine && s.length == 5) {
            return get ? groupList(groups.values()) : status(405);
        }
        if (path.startsWith("/api/user/distgroup/") && mine && s.length == 7
                && (s[6].equals("login") || s[6].equals("logout"))) {
            return post ? groupLogin(s[5], s[6].equals("login")) : status(405);
        }
        if (path.startsWith("/api/calls/current/") && mine && s.length == 7) {
            // The segment was decoded once above, as any web server does.
            return post ? call(s[5], s[6]) : status(405);
        }
        return status(404);
    }

    // ---------------------------------------------------------------- REST answers

    private synchronized Reply config() throws JSONException {
        JSONObject c = new JSONObject();
        c.put("displayName", me.getString("displayName"));
        c.put("domain", domain);
        c.put("userId", me.getString("userId"));
        c.put("phoneNumber", me.getString("phoneNumber"));
        c.put("userconfig", me.getJSONObject("userconfig"));
        return json(200, new JSONObject().put("mobileconfig", c));
    }

    /** Without a query: the users on the list. With one: every user it matches, listed or not. */
    private synchronized Reply contactList(String query) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) {
            String text = u.optString("firstname") + "\n" + u.optString("lastname") + "\n"
                    + u.optString("@id") + "\n" + u.optString("preferredNumber");
            boolean listed = inList.contains(u.getString("@id"));
            if (query == null ? listed : text.toLowerCase().contains(query.toLowerCase())) {
                JSONObject c = new JSONObject();
                for (String key : new String[] {"@id", "firstname", "lastname", "preferredNumber", "type"}) {
                    c.putOpt(key, u.opt(key)); // a user without a last name is sent without one
                }
                c.put("inlist", listed);
                c.put("incall", u.optBoolean("incall"));
                c.put("image", u.optInt("imageVersion", 1));
                c.put("vcard", u.optInt("vcardVersion", 1));
                c.put("presence", u.getJSONObject("presence"));
                list.put(c);
            }
        }
        return json(200, new JSONObject().put("contacts", new JSONObject().put("contact", list)));
    }

    private synchronized Reply changeList(String cid, boolean add) {
        cid = cid.toLowerCase();
        if (!users.containsKey(cid)) {
            return status(404);
        }
        if (add) {
            inList.add(cid);
        } else {
            inList.remove(cid);
        }
        return status(200);
    }

    private synchronized Reply image(String cid) {
        JSONObject u = person(cid);
        if (u == null) {
            return status(404);
        }
        return new Reply(200, "image/png", png(Integer.parseInt(u.optString("color", "#808080").substring(1), 16)));
    }

    /** The app does not check this status, so an unknown id still gets a JSON object. */
    private synchronized Reply vcard(String cid) throws JSONException {
        JSONObject u = person(cid);
        if (u == null) {
            return json(404, new JSONObject());
        }
        JSONObject rdf = new JSONObject().put("Description", u.getJSONObject("vcard"));
        return json(200, new JSONObject().put("RDF", rdf));
    }

    private synchronized Reply presenceReply() throws JSONException {
        return json(200, new JSONObject().put("presence", presence()));
    }

    /** PUT body: the presence XML. */
    private synchronized Reply setPresence(String xml) throws JSONException {
        // Take the note out first, so text inside it cannot look like another element.
        String note = "";
        int ns = xml.indexOf("<note>");
        int ne = xml.lastIndexOf("</note>");
        if (ns >= 0 && ne > ns) {
            note = noteText(xml.substring(ns + 6, ne));
            xml = xml.substring(0, ns) + xml.substring(ne + 7);
        }
        String activity = element(xml, "activity");
        String actId = activity == null ? null : unescape(element(activity, "id"));
        String expiration = activity == null ? null : unescape(element(activity, "expiration"));
        String role = unescape(element(xml, "role"));
        String idle = element(xml, "idle");
        String bad = configEntry("activities", actId) == null ? "unknown activity " + actId
                : configEntry("roles", role) == null ? "unknown role " + role
                : expiration == null || !expiration.matches("never|" + DATE_PATTERN) ? "bad expiration " + expiration
                : null;
        if (bad != null) {
            return text(400, bad);
        }
        JSONObject p = new JSONObject();
        p.put("activity", new JSONObject().put("id", actId).put("expiration", expiration));
        p.put("role", role);
        p.put("note", note);
        p.put("idle", idle != null && idle.trim().equals("true"));
        me.put("presence", p);
        return presenceReply();
    }

    private synchronized Reply groupList(Iterable<JSONObject> which) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject g : which) {
            list.put(groupJson(g));
        }
        return json(200, new JSONObject().put("distributionGroups", new JSONObject().put("group", list)));
    }

    /** Logging in adds the user to the logged-in and free agents; logging out takes it away. */
    private synchronized Reply groupLogin(String gid, boolean login) throws JSONException {
        JSONObject g = groups.get(gid);
        if (g == null) {
            return status(404);
        }
        if (login != g.getBoolean("loggedIn")) {
            int step = login ? 1 : -1;
            g.put("loggedIn", login);
            g.put("loggedInAgents", Math.max(0, g.getInt("loggedInAgents") + step));
            g.put("freeAgents", Math.max(0, g.getInt("freeAgents") + step));
        }
        return groupList(List.of(g));
    }

    /** Exactly the eight keys the app stores, every value a string. */
    private static JSONObject groupJson(JSONObject g) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"id", "name", "type", "loggedIn", "nightMode", "loggedInAgents",
                "freeAgents", "callsWaiting"}) {
            out.put(key, String.valueOf(g.get(key)));
        }
        return out;
    }

    /** Records the call; 200 when the number (spaces, dashes, brackets ignored) can be dialled. */
    private synchronized Reply call(String place, String number) {
        String digits = number.replaceAll("[ ()\\-]", "");
        int status = digits.matches("\\+?\\d{3,}") ? 200 : 400;
        calls.add(new Call(place, number, status));
        return status(status);
    }

    // ---------------------------------------------------------------- event channel

    /**
     * A PUT without id opens a connection (CONNECTED comes first in the reply). Client requests
     * in the body are answered in this reply. A poll with nothing to answer is held until a
     * server message is queued or HOLD_MILLIS pass; the reply then carries the queued messages,
     * or nothing at all.
     */
    private Reply eventChannel(String id, String body) {
        List<ChannelMessage> incoming;
        try {
            incoming = ChannelMessage.parseAll(body);
        } catch (IllegalArgumentException e) {
            return text(400, "malformed: " + e.getMessage());
        }
        StringBuilder out = new StringBuilder();
        synchronized (this) {
            LinkedList<String> queue;
            if (id == null) {
                id = "conn-" + (++connectionCount);
                queue = new LinkedList<>(pending);
                pending.clear();
                // Messages not yet delivered on older connections move to the new one.
                for (LinkedList<String> old : queues.values()) {
                    queue.addAll(old);
                    old.clear();
                }
                queues.put(id, queue);
                currentConnection = id;
                out.append("CONNECTED 0 " + id + "\r\nExpires: " + EXPIRES_SECONDS + "\r\n\r\n");
            } else {
                queue = queues.get(id);
                if (queue == null) {
                    return status(410);
                }
                // The app polls the connection whose CONNECTED it read last, which after a
                // reconnect may be an older one: messages go out on the connection it polls.
                currentConnection = id;
                for (LinkedList<String> other : queues.values()) {
                    if (other != queue) {
                        queue.addAll(other);
                        other.clear();
                    }
                }
            }
            for (ChannelMessage m : incoming) {
                ChannelMessage answer = fromClient(m);
                if (answer != null) {
                    out.append(answer);
                }
            }
            // A poll with nothing to answer is held. A newer held poll on the connection takes
            // over from an older one, which its client may have given up (the app aborts its open
            // poll when it reconnects): the older poll ends at once, empty. A poll that is
            // answered at once takes the queued messages too.
            int poll = ++pollCount;
            boolean held = out.length() == 0;
            if (held) {
                latestPoll.put(id, poll);
                notifyAll();
            }
            long deadline = System.currentTimeMillis() + HOLD_MILLIS;
            while (out.length() == 0 && queue.isEmpty() && latestPoll.get(id) == poll && running) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            while (!queue.isEmpty() && (!held || latestPoll.get(id) == poll)) {
                out.append(queue.removeFirst());
            }
        }
        return new Reply(200, "application/x-evrizo-data-channel", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Handles one client message; returns the answer to send back, or null. */
    private ChannelMessage fromClient(ChannelMessage m) {
        if (m.kind == null) {
            return null; // events such as DISCONNECT need no answer
        }
        if (!m.kind.equals("Request")) {
            pushResponses.put(m.id, m.kind.equals("Ack") ? 0 : m.status);
            return null;
        }
        if (m.method.equals("MESSAGE")) {
            String to = sipId(m.context);
            if (!users.containsKey(to)) {
                return ChannelMessage.response(m, 404, "Not Found");
            }
            for (ChatMessage c : received) {
                if (c.requestId.equals(m.id)) {
                    return ChannelMessage.response(m, 200, "OK"); // a resend: answer, keep one copy
                }
            }
            String from = m.headers.containsKey("From") ? sipId(m.headers.get("From")) : me.optString("@id");
            String replyTo = m.headers.get("Reply-To");
            int tag = replyTo == null ? -1 : replyTo.indexOf("conversation-party-tag=");
            received.add(new ChatMessage(m.id, from, to, m.content, m.headers.get("Conversation-Party-Tag"),
                    tag < 0 ? null : replyTo.substring(tag + "conversation-party-tag=".length()).trim()));
            return ChannelMessage.response(m, 200, "OK");
        }
        if (m.method.equals("MOBILE-ACTIVE")) {
            String action = m.headers.get("Action");
            if ("activate".equals(action) || "sim-swap".equals(action)) {
                mobiles.put(m.context, true);
            }
            ChannelMessage r = ChannelMessage.response(m, 200, "OK");
            r.headers.put("Receive-Calls", String.valueOf(mobiles.getOrDefault(m.context, false)));
            return r;
        }
        return ChannelMessage.response(m, 200, "OK");
    }

    // ---------------------------------------------------------------- helpers

    private static Reply status(int status) {
        return new Reply(status, null, null);
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, JSONObject json) {
        return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String fullId(String id) {
        String s = id.toLowerCase();
        return s.contains("@") ? s : s + "@" + domain;
    }

    /** The app user or a server user by lower-case id, or null. */
    private JSONObject person(String cid) {
        return cid.equals(me.optString("@id")) ? me : users.get(cid);
    }

    private JSONObject user(String id) {
        JSONObject u = users.get(fullId(id));
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + id);
        }
        return u;
    }

    /** The activity or role with this id in the user config, or null. */
    private JSONObject configEntry(String list, String id) throws JSONException {
        JSONArray a = me.getJSONObject("userconfig").getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("id").equals(id)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    /** "sip:bob@example.org;gr=x" or "\"Bob\" <sip:bob@example.org>" → "bob@example.org". */
    private static String sipId(String value) {
        String s = value;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
        }
        s = s.trim();
        if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        int semi = s.indexOf(';');
        return (semi >= 0 ? s.substring(0, semi) : s).toLowerCase();
    }

    /** The text between the first <name> and the following </name>, or null. */
    private static String element(String xml, String name) {
        int s = xml.indexOf("<" + name + ">");
        int e = s < 0 ? -1 : xml.indexOf("</" + name + ">", s);
        return e < 0 ? null : xml.substring(s + name.length() + 2, e);
    }

    /** Joins the CDATA sections of the note (the app splits "]]>" across two); else unescapes. */
    private static String noteText(String raw) {
        if (!raw.contains("<![CDATA[")) {
            return unescape(raw);
        }
        StringBuilder b = new StringBuilder();
        int pos = 0;
        while ((pos = raw.indexOf("<![CDATA[", pos)) >= 0) {
            int end = raw.indexOf("]]>", pos + 9);
            end = end < 0 ? raw.length() : end;
            b.append(raw, pos + 9, end);
            pos = end;
        }
        return b.toString();
    }

    private static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Query values are percent-decoded; '+' stays '+' (the app never encodes a space as '+'). */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(percentDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : percentDecode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    /** Decodes %XX (UTF-8); a '+' stays a '+'. Text with a stray '%' is returned unchanged. */
    static String percentDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A 16x16 PNG of one colour (8-bit RGB). */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0); // row filter: none
                    for (int x = 0; x < 16; x++) {
                        z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(d, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0}); // 16x16, depth 8, RGB
            chunk(d, "IDAT", pixels.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
