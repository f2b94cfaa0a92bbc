/*
 * Moves instant messages between the event channel and the IM tables of the content provider.
 * start() binds to the channel for a subscription and opens a cursor over sessions. sendMessage
 * finds the contact's active session, sends a MESSAGE request and stores an outgoing row.
 * receivedRequest drops repeated message ids, rejects unknown conversation tags, creates or
 * updates the session row, makes sure a contact row exists, stores the message and may notify. A
 * receiver keeps the id of the open chat so it gets no notification, and destroy() clears the
 * context reference, so it must be the last call.
 */
package com.evrizo.mobile.android;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.evrizo.mobile.android.eventchannel.EventChannelListener;
import com.evrizo.mobile.android.eventchannel.EventChannelManager;
import com.evrizo.mobile.android.eventchannel.EventFilter;
import com.evrizo.mobile.android.eventchannel.EventMessage;
import com.evrizo.mobile.android.eventchannel.EventSubscription;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ChatsManager implements EventChannelListener {

    public enum MessageType {
        INCOMING_MESSAGE, OUTGOING_MESSAGE, INFORMATION_MESSAGE
    }

    /**
     * A broadcast without the extra sets currentlyActiveChatId to null, so every session then
     * counts as not open.
     */
    private BroadcastReceiver activeChatObserver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            currentlyActiveChatId = intent.getStringExtra(Broadcast.ACTIVE_CHAT_ID);
        }
    };

    public final static String TAG = "ChatsManager";
    public final static String INTENT_SEND_IM_MESSAGE = "com.evrizo.mobile.android.immanager.send_message";
    public final static String INTENT_EXTRA_CONTACT_ID = "contact_id";
    public final static String INTENT_EXTRA_MESSAGE_DATA = "message_data";

    private ContentResolver imDb;

    private EventChannelManager eventChannel;
    private EventSubscription sub;
    private String currentlyActiveChatId;
    /**
     * Opened once in start() and requeried before each use; sendMessage and receivedRequest share
     * it and move its position.
     */
    private Cursor sessions;
    /**
     * Held weakly so the manager does not keep the context alive; after destroy() or collection,
     * get() returns null.
     */
    private WeakReference<Context> contextRef;

    public ChatsManager(Context ctx) {
        imDb = ctx.getContentResolver();
        contextRef = new WeakReference<Context>(ctx);  
        // Only senders holding the app broadcast permission reach this receiver; a null handler
        // means delivery on the main thread.
        ctx.registerReceiver(activeChatObserver, new IntentFilter(
                Broadcast.BROADCAST_ACTIVE_CHAT), "com.evrizo.mobile.android.permission.APP_BROADCAST", null);
    }

    public void start(EventSubscription subscription) {
        if (subscription != null) {
            // The same ticket on an existing channel only reconnects it; sub is set only in the
            // else branch, which is also the only place eventChannel is set, so sub is non-null
            // here.
            if ((eventChannel != null) && subscription.getTicket() == sub.getTicket()) {
                eventChannel.reconnect();
            } else {
                this.sub = subscription;
                eventChannel = EventChannelManager.get(subscription);
                // Registered as a lasting listener (isOneShot is false), so one registration
                // serves every later message.
                eventChannel.addListener(this);
                sessions = imDb.query(ContactsProvider.IM_SESSIONS_URI, null,
                        null, null, null);
            }
        }
    }
    
    public EventChannelManager getEventChannel() {
        return eventChannel;
    }

    /**
     * Deletes every message row, then every session row, and notifies observers of both URIs.
     */
    public void removeAllData()
    {
        contextRef.get().getContentResolver().delete(ContactsProvider.IM_MESSAGES_URI, null, null);
        contextRef.get().getContentResolver().delete(ContactsProvider.IM_SESSIONS_URI, null, null);
        contextRef.get().getContentResolver().notifyChange(ContactsProvider.IM_MESSAGES_URI, null);
        contextRef.get().getContentResolver().notifyChange(ContactsProvider.IM_SESSIONS_URI, null);
    }

    /**
     * Drops the listener and the channel reference, so the next start() builds a new channel even
     * for the same ticket.
     */
    public void disconnect(EventSubscription subscription) {
        if (eventChannel != null) {
            eventChannel.removeListener(this);
            eventChannel.disconnect(subscription);
            eventChannel = null;
        }
    }

    /**
     * Only marks the channel disconnected and keeps the reference, so a later start() with the
     * same ticket reconnects it.
     */
    public void disconnect() {
        if (eventChannel != null)
            eventChannel.setDisconnected();
    }

    public void destroy() {
        if (eventChannel != null) {
            disconnect();
            eventChannel.removeListener(this);
        }
        if (sessions != null)
            sessions.close();
        // Needs the context still alive; after this and clear(), any method that calls
        // contextRef.get() has no context.
        contextRef.get().unregisterReceiver(activeChatObserver);
        activeChatObserver = null;
        contextRef.clear();
    }

    public void sendMessage(String contactId, String message) {
        if (eventChannel != null) {
            // The loop stops on the first row whose cid equals contactId with active 1; otherwise
            // moveToNext() fails on the last row and leaves the cursor past the end. Example: rows
            // (A,0),(B,1): for B it stops on row 2, for A it ends after the last row.
            sessions.requery();
            if (sessions.moveToFirst()) {
                while ( !((sessions.getString(sessions.getColumnIndex("cid")).equals(contactId))
                        && sessions.getInt(sessions.getColumnIndex("active")) == 1)
                        && sessions.moveToNext());
            }

            // An empty cursor also reports isAfterLast, so no sessions at all means no send.
            if (sessions.isAfterLast()) {
                Logger.log("evrizo.debug", TAG + " active session not found (" + contactId
                        + "). Message not sent");
                onError("no active session");
            } else {
                // Uses the session's stored replyTo address, or "sip:" plus the contact id when
                // none was stored.
                String destination;
                if (sessions.getString(
                        sessions.getColumnIndex("replyTo")) == null)
                    destination = "sip:" + contactId;
                else
                    destination = sessions.getString(
                            sessions.getColumnIndex("replyTo"));
                EventMessage msg = EventMessage.createRequest("MESSAGE",
                        destination);
                msg.addHeader("From",
                        "\"" + MobileConfig.get().getValue(MobileConfig.Keys.UserDisplayName, "") + "\" <sip:"
                                + MobileConfig.get().getUserId() + ">");
                // Carries this connection's id as gr and the session's localCpt as
                // conversation-party-tag, e.g. <sip:me;gr=abc>;conversation-party-tag=uuid; the
                // peer echoes the tag back, and receivedRequest matches it against localCpt.
                msg.addHeader("Reply-To",
                        "<sip:" + MobileConfig.get().getUserId() + ";gr="
                                + eventChannel.getConnectionId() + ">;"
                                + "conversation-party-tag" + "="
                                + sessions.getString(sessions.getColumnIndex("localCpt")));

                if (sessions.getString(sessions.getColumnIndex("remoteCpt")) != null)
                    msg.addHeader("Conversation-Party-Tag",
                            sessions.getString(sessions.getColumnIndex("remoteCpt")));
                msg.setContent(message);

                eventChannel.sendEvent(msg);

                // The outgoing row is stored right after sending, without waiting for a response,
                // with the own user id as cid and the session's localCpt as session.
                ContentValues cv = new ContentValues();
                cv.put("cid", MobileConfig.get().getUserId());
                cv.put("mType", MessageType.OUTGOING_MESSAGE.name());
                cv.put("mData", message);
                cv.put("session", sessions.getString(
                        sessions.getColumnIndex("localCpt")));
                cv.put("time", System.currentTimeMillis());
                cv.put("isRead", false);
                Uri mUri = imDb.insert(ContactsProvider.IM_MESSAGES_URI, cv);
                imDb.notifyChange(mUri, null);
                // The test broadcast goes out only when the running package is the autotest one.
                if ("com.evrizo.mobile.android.autotest"
                        .equals(contextRef.get().getPackageName())) {
                    Intent evenChannelBroadcast = new Intent(Broadcast.BROADCAST_CHAT_MESSAGE);
                    evenChannelBroadcast.setPackage("com.evrizo.mobile.android.autotest");
                    evenChannelBroadcast.putExtra(Broadcast.CURRENT_STATE, "MESSAGE_SENT");
                    evenChannelBroadcast.putExtra("message", cv);
                    contextRef.get().sendBroadcast(evenChannelBroadcast);
                }
            }
        }
    }

    public void receivedRequest(EventMessage request,
            EventMessage response) {
        sessions.requery();
        // Duplicate check: LIKE with % on both sides matches any stored mId that contains this
        // request id; on a match nothing is stored and the response is left unchanged.
        Cursor ct_messages = imDb.query(ContactsProvider.IM_MESSAGES_URI,
                null, "mId LIKE ? ",
                new String[] { "%" + request.getId() + "%" }, null);
        if (ct_messages.getCount() > 0)
            ct_messages.close();
        else {
            ct_messages.close();

            String contactId = request
                    .getHeaderAddressValue("From").getAor();
            String destinationConversationPartyId = request.getHeaderValue(
                    "Conversation-Party-Tag");
            boolean respondClose = false, createNewSession = true;
            String sessionId = "";
            // A non-empty tag starts as "close"; the loop clears this only if some active session
            // has that localCpt after trimming, so a tag for an unknown or inactive session gets
            // 440.
            if (destinationConversationPartyId != null
                    && !destinationConversationPartyId.equals(""))
                respondClose = true;
            // Scans every row without stopping, so with several active sessions for the contact
            // the last one supplies sessionId.
            if (sessions.moveToFirst()) {
                do {
                    if (destinationConversationPartyId != null
                            && !destinationConversationPartyId.equals("")) {
                        if ((sessions.getString(
                                sessions.getColumnIndex("localCpt")))
                                .trim()
                                .equals(destinationConversationPartyId.trim())
                                && sessions.getInt(
                                        sessions.getColumnIndex("active")) == 1)
                            respondClose = false;
                    }
                    if ((sessions.getString(
                            sessions.getColumnIndex("cid"))
                            .equals(contactId))
                            && sessions.getInt(
                                    sessions.getColumnIndex("active")) == 1) {
                        createNewSession = false;
                        sessionId = sessions.getString(sessions.getColumnIndex(
                                "localCpt"));
                    }
                } while (sessions.moveToNext());
            }

            // 440 "Conversation closed" ends handling: no session, contact or message row is
            // written.
            if (respondClose)
                response.setResponseStatus(440, "Conversation closed");
            else {

                if (createNewSession) {

                    // A new session's localCpt is a random UUID, which later goes out as our
                    // conversation-party-tag.
                    sessionId = UUID.randomUUID().toString();
                    ContentValues cv1 = new ContentValues();
                    cv1.put("time",
                            System.currentTimeMillis());
                    cv1.put("cid", contactId);
                    if (request.getHeaderAddressValue(
                            "Reply-To") != null) {
                        cv1.put("replyTo",
                                request.getHeaderAddressValue(
                                        "Reply-To")
                                        .getUri());
                        cv1.put("remoteCpt", request
                                .getHeaderAddressValue("Reply-To")
                                .getParameterValue("conversation-party-tag"));
                    }
                    cv1.put("dispName", request
                            .getHeaderAddressValue("From")
                            .getDisplayName());
                    cv1.put("localCpt", sessionId);
                    cv1.put("active", true);
                    imDb.insert(ContactsProvider.IM_SESSIONS_URI, cv1);
                } else {
                    ContentValues cv1 = new ContentValues();
                    if (request.getHeaderAddressValue(
                            "Reply-To") != null) {
                        cv1.put("replyTo",
                                request.getHeaderAddressValue(
                                        "Reply-To")
                                        .getUri());
                        cv1.put("remoteCpt", request
                                .getHeaderAddressValue("Reply-To")
                                .getParameterValue("conversation-party-tag"));
                    }
                    cv1.put("dispName", request
                            .getHeaderAddressValue("From")
                            .getDisplayName());
                    imDb.update(ContactsProvider.IM_SESSIONS_URI, cv1,
                            "cid" + " = ?",
                            new String[] { contactId });
                }

                // Check if we have the contact in the database
                Cursor contact = imDb.query(ContactsProvider.RAW_CONTACT_URI, new String[] { "id" },
                        "id" + " = ?",
                        new String[] {contactId},
                        null);
                // An unknown sender gets a placeholder contact row with versions "1" and both sync
                // states UPDATING.
                if (contact.getCount() < 1) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", contactId);
                    cv.put("imgver", "1");
                    cv.put("vcaver", "1");
                    cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
                    cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
                    imDb.insert(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), cv);
                }
                contact.close();
                ContentValues cv = new ContentValues();
                cv.put("cid", contactId);
                MessageType mt = MessageType.INCOMING_MESSAGE;
                // Content containing "Could not be delivered:" is stored as an information message
                // instead of an incoming one.
                if (request.getContentString().contains("Could not be delivered:")) {
                    mt = MessageType.INFORMATION_MESSAGE;
                }
                cv.put("mType", mt.name());
                cv.put("mData", request.getContentString());
                cv.put("mId", request.getId());
                cv.put("session", sessionId);
                cv.put("time", System.currentTimeMillis());
                cv.put("isRead", true);
                imDb.notifyChange(ContactsProvider.IM_SESSIONS_URI, null);
                Uri mUri = imDb.insert(ContactsProvider.IM_MESSAGES_URI, cv);
                imDb.notifyChange(mUri, null);
                // Notifies for a new session, or for an existing one that is not the chat
                // currently open.
                if (createNewSession || (!sessionId.equals(currentlyActiveChatId))) {
                    
                    displayIMNotification(sessionId,
                            request.getHeaderAddressValue("From")
                                    .getDisplayName());
                }
                if ("com.evrizo.mobile.android.autotest".equals(contextRef.get().getPackageName())) {
                    Intent evenChannelBroadcast = new Intent(Broadcast.BROADCAST_CHAT_MESSAGE);
                    evenChannelBroadcast.setPackage("com.evrizo.mobile.android.autotest");
                    evenChannelBroadcast.putExtra(Broadcast.CURRENT_STATE, "MESSAGE_RECEIVED");
                    evenChannelBroadcast.putExtra("message", cv);
                    contextRef.get().sendBroadcast(evenChannelBroadcast);
                }
            }
        }
    }

    public void receivedResponse(EventMessage response) {
        Logger.log("evrizo.eventchannel", "receivedResponse: " + response.getContentString());
    }

    public void receivedEvent(EventMessage event) {
        Logger.log("evrizo.eventchannel", "receivedEvent: " + event.getContentString());
    }

    public EventFilter getEventFilter() {
        return EventFilter.MESSAGE;
    }

    public boolean isOneShot() {
        return false;
    }

    public void onDisconnected() {
        if ("com.evrizo.mobile.android.autotest".equals(contextRef.get().getPackageName())) {
            Intent evenChannelBroadcast = new Intent(Broadcast.BROADCAST_EVENTCHANNEL_STATE);
            evenChannelBroadcast.setPackage("com.evrizo.mobile.android.autotest");
            evenChannelBroadcast.putExtra(Broadcast.CURRENT_STATE, "DISCONNECTED");
            contextRef.get().sendBroadcast(evenChannelBroadcast);
        }
    }

    public void onConnected() {
        if ("com.evrizo.mobile.android.autotest".equals(contextRef.get().getPackageName())) {
          Intent evenChannelBroadcast = new Intent(Broadcast.BROADCAST_EVENTCHANNEL_STATE);
          evenChannelBroadcast.setPackage("com.evrizo.mobile.android.autotest");
          evenChannelBroadcast.putExtra(Broadcast.CURRENT_STATE, "CONNECTED");
          contextRef.get().sendBroadcast(evenChannelBroadcast);
        }
    }

    public void onError(String reason) {
        Logger.log("evrizo.eventchannel", "onError: " + reason);
    }


    /**
     * Builds the IM notification from the session's newest message and its time. With more than one
     * unread row, the text lists their dispName values joined with ", " under the generic title.
     */
    public void displayIMNotification(String sessionId, String nameOfTheUser) {
      CharSequence contentTitle = "";
      String contentText = "";
      long when = System.currentTimeMillis();

      Cursor cur;
      // The sort argument "time DESC LIMIT 1" picks only the session's newest message.
      cur = imDb.query(ContactsProvider.IM_MESSAGES_URI, null,
              "session" + " = ? ",
              new String[] { sessionId },
              "time" + " DESC LIMIT 1");
      contentTitle = contextRef.get().getString(R.string.notification_im, nameOfTheUser);
      if (cur.getCount() > 0 && cur.moveToFirst()) {
        String lastm =  cur.getString(cur.getColumnIndex("mData"));
        // Keeps the text after the last newline: "Hi\nThere" becomes "\nThere" from substring,
        // then "There" after trim.
        if (lastm.contains("\n"))
          lastm = lastm.substring(lastm.lastIndexOf("\n")).trim();
        contentText = lastm;
        when = cur.getLong(cur.getColumnIndex("time"));
      }
      cur.close();
      // Queries unread messages across all sessions, so the count above one can include other
      // contacts' messages.
      cur = contextRef.get().getContentResolver().query( ContactsProvider.IM_MESSAGES_UNREAD,  null, null, null, null);
      if (cur.getCount() > 1) {
          contentText = "";
          if (cur.moveToFirst()) {
              contentText = cur.getString(cur.getColumnIndex("dispName"));
              while (cur.moveToNext()) {
                  contentText = contentText + ", " + cur.getString(cur.getColumnIndex("dispName"));
              }
          }
          contentTitle = contextRef.get().getString(R.string.notification_new_messages);
      }
      cur.close();

      // The ticker always names this sender, while the title and text may have been replaced by
      // the multi-message summary above.
      NotificationHandler.get(contextRef.get()).addNotification(NotificationHandler.NOTIFICATION_TYPE_IM,
              contextRef.get().getString(R.string.notification_im, nameOfTheUser), 
              contentTitle, 
              contentText, when,
              sessionId);

  }

}
