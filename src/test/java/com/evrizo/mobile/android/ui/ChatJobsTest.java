/*
 * Robolectric tests for the chat and active-SIM jobs, run against the test server the app polls
 * for events. Incoming messages are injected with server.pushMessage, whose returned id lets a
 * test read the status the app answered with; messages the app sends show up in
 * server.receivedMessages(). The tests cover notifications, the chats tab, the chat screen, chats
 * started from contacts, ended sessions, the SIM activation dialog, and lower-level
 * EventChannelManager and EventMessage behaviour. The helpers at the end look up notifications,
 * show tabs, open rows and read row texts, and most checks poll with host.waitFor because the
 * event channel works off the main thread.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.eventchannel.EventChannelManager;
import com.evrizo.mobile.android.eventchannel.EventMessage;
import com.evrizo.mobile.android.eventchannel.EventSubscription;
import com.evrizo.mobile.android.eventchannel.ServerVerifier;

import standin.StandInServer.ChatMessage;

/** The chat and active-SIM jobs, each from its start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTest {
    /**
     * Short aliases for the two notification ids these tests check.
     */
    private static final int NOTIFICATION_ID_IM = NotificationHandler.NOTIFICATION_ID_IM;
    private static final int NOTIFICATION_ID_ACTIVE_SIM = NotificationHandler.NOTIFICATION_ID_ACTIVE_SIM;

    @Test
    public void configDownloadConnectsEventChannel() {
        provision();
        // The app sends its answer with its next poll. A reconnect aborts the open poll, and the
        // stand-in gives queued messages only to the newest poll of a connection.
        String id = server.pushMessage("bob", "are you there?", null);
        // The app's answer is polled for up to 40 s; a 200 answer shows that the channel connected
        // after provisioning and accepted the message.
        assertTrue("answered", host.waitFor(() -> server.pushResponses().containsKey(id), 40000));
        assertEquals(Integer.valueOf(200), server.pushResponses().get(id));
    }

    @Test
    public void incomingMessageRaisesNotificationUnlessItsChatIsShown() {
        TabHostActivity tabs = provision();
        server.pushMessage("bob", "hello Ann", null);
        Notification n = waitForNotification(NOTIFICATION_ID_IM);
        // The notification's title names the sender and its text is the message body.
        assertTrue(shadowOf(n).getContentTitle().toString().contains("Bob Berg"));
        assertEquals("hello Ann", shadowOf(n).getContentText().toString());

        ListView sessions = chatsList(tabs);
        // The row's unread count is "1", and showing the chats tab has removed the IM
        // notification.
        assertEquals("Bob Berg", text(sessions.getChildAt(0), R.id.contact_row_name));
        assertEquals("1", text(sessions.getChildAt(0), R.id.NumberOfMessages));
        assertNull(notification(NOTIFICATION_ID_IM));

        ChatActivity chat = openRow(sessions, 0);
        ListView messages = (ListView) chat.findViewById(R.id.im_list);
        // Messages that arrive before the chat screen's broadcast is handled would still raise a
        // notification, so the pump comes before the push.
        host.pump(200); // the screen's "active chat" broadcast is delivered
        server.pushMessage("bob", "you are reading this", null);
        // The new message has to be the last list row and end with the pushed text; the sender
        // prefix comes before it.
        assertTrue(host.waitFor(() -> messages.getChildCount() > 0
                && text(messages.getChildAt(messages.getChildCount() - 1), R.id.message).endsWith("you are reading this"), 20000));
        host.pump(500);
        assertNull("no notification while the chat is on screen", notification(NOTIFICATION_ID_IM));
        // The message goes into the existing session with Bob; no second session is listed.
        assertEquals(1, sessions.getCount());
    }

    @Test
    public void chatsTabListsSessionsAndEndsThem() {
        TabHostActivity tabs = provision();
        server.pushMessage("bob", "first from Bob", null);
        // Waiting for Bob's notification before pushing Carl's message fixes their order, so
        // Carl's session is the newer one, at row 0.
        waitForNotification(NOTIFICATION_ID_IM);
        server.pushMessage("carl", "line one\nthen Carl", null);
        ListView sessions = chatsList(tabs);
        assertTrue(host.waitFor(() -> sessions.getChildCount() == 2, 20000));

        View newest = sessions.getChildAt(0);
        assertEquals("Carl Clark", text(newest, R.id.contact_row_name));
        assertEquals("1", text(newest, R.id.NumberOfMessages));
        // The unread preview shows only the last line of a message with several lines.
        assertEquals("then Carl", text(newest, R.id.imsession_rom_unread));
        assertFalse(text(newest, R.id.imsession_row_last_message).isEmpty());
        assertEquals("Bob Berg", text(sessions.getChildAt(1), R.id.contact_row_name));
        // Carl's photo, decoded from the bytes the server sent, replaces the placeholder resource.
        ImageView photo = (ImageView) newest.findViewById(R.id.contact_row_photo);
        assertTrue("photo", host.waitFor(() -> decodedFromBytes(photo), 10000));

        // Ending Carl's session from its context menu leaves only Bob's.
        chooseFromContextMenu(newest, host.app.getString(R.string.context_menu_end_session));
        assertTrue(host.waitFor(() -> sessions.getCount() == 1, 5000));
        assertEquals("Bob Berg", text(sessions.getChildAt(0), R.id.contact_row_name));

        ChatsActivity chats = tab(tabs, TabHostActivity.TAB_CHATS);
        // Menu item 6 ends every session; item 4 opens the settings screen.
        shadowOf(chats).clickMenuItem(6);
        assertTrue(host.waitFor(() -> sessions.getCount() == 0, 5000));
        shadowOf(chats).clickMenuItem(4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatScreenSendsLinksCopiesAndGoesBackToChats() {
        TabHostActivity tabs = provision();
        server.pushMessage("bob", "see http://example.org/menu", null);
        waitForNotification(NOTIFICATION_ID_IM);
        ChatActivity chat = openRow(chatsList(tabs), 0);
        assertEquals(host.app.getString(R.string.chat_with, "Bob Berg"), text(chat.getWindow().getDecorView(), R.id.IMTitle));
        ListView messages = (ListView) chat.findViewById(R.id.im_list);
        TextView first = (TextView) messages.getChildAt(0).findViewById(R.id.message);
        // An incoming message is shown as "<name>: <text>", and the URL in it becomes exactly one
        // link span.
        assertEquals("Bob Berg: see http://example.org/menu", first.getText().toString());
        URLSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.org/menu", links[0].getURL());

        EditText field = (EditText) chat.findViewById(R.id.EditText01);
        // A message of blanks is not sent, but the field is still cleared; the final count check
        // confirms nothing went out.
        field.setText("   ");
        chat.findViewById(R.id.send_im_button).performClick();
        assertEquals("", field.getText().toString());
        field.setText("  hi Bob  ");
        // Surrounding spaces are trimmed before sending, so the server receives "hi Bob".
        chat.findViewById(R.id.send_im_button).performClick();
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 1, 20000));
        field.setText("lunch?");
        // Enter, pressed down and released in the field, sends just as the button does.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 2, 20000));
        List<ChatMessage> sent = server.receivedMessages();
        assertEquals("hi Bob", sent.get(0).text);
        assertEquals("lunch?", sent.get(1).text);
        assertEquals("bob@example.org", sent.get(1).to);
        assertEquals("ann@example.org", sent.get(1).from);
        // The sent message carries Bob's address, Ann's as sender, and the party tag the server
        // gave Bob.
        assertEquals("cpt-bob", sent.get(1).partyTag);
        assertEquals("", field.getText().toString());
        String me = host.app.getString(R.string.im_message_me);
        assertTrue(host.waitFor(() -> text(messages.getChildAt(messages.getChildCount() - 1), R.id.message).endsWith("lunch?"), 5000));
        // Row 1 is Ann's first message, prefixed with the app's own label for "me".
        assertTrue(text(messages.getChildAt(1), R.id.message).startsWith(me + ": hi Bob"));
        assertEquals("the blank line was not sent", 2, server.receivedMessages().size());

        chooseFromContextMenu(messages.getChildAt(0),
                host.app.getString(R.string.context_menu_copy_string, "Bob Berg: see http://example.org/menu"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bob Berg: see http://example.org/menu", clipboard.getText().toString());

        // Menu item 2 finishes the chat and starts the tab host with "ntype" 1.
        shadowOf(chat).clickMenuItem(2);
        assertTrue(chat.isFinishing());
        Intent back = shadowOf(host.app).getNextStartedActivity();
        assertEquals(TabHostActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("ntype", -1));
    }

    @Test
    public void chatFromContactDetailsKeepsNameAndRefusesReplyAfterEnd() {
        // With no last name, the contacts list shows "Carl " with a trailing space, while the
        // details header and chat title show "Carl".
        server.setLastName("carl", null);
        TabHostActivity tabs = provision();
        ListView contacts = contactsList(tabs);
        View carl = rowNamed(contacts, R.id.contact_row_name, "Carl ");
        contacts.performItemClick(carl, contacts.indexOfChild(carl), 0);
        Activity details = host.openStartedActivity();
        assertEquals("Carl", text(details.getWindow().getDecorView(), R.id.detail_header_name));
        rowNamed((ListView) details.findViewById(android.R.id.list), R.id.text1,
                host.app.getString(R.string.detail_start_chat_title)).performClick();
        ChatActivity chat = (ChatActivity) host.openStartedActivity();
        assertEquals(host.app.getString(R.string.chat_with, "Carl"), text(chat.getWindow().getDecorView(), R.id.IMTitle));

        ((EditText) chat.findViewById(R.id.EditText01)).setText("call me");
        chat.findViewById(R.id.send_im_button).performClick();
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 1, 20000));
        assertEquals("carl@example.org", server.receivedMessages().get(0).to);
        // The reply tag of the app's message is kept so a later push can address this session
        // after it has ended.
        String ourTag = server.receivedMessages().get(0).replyTag;
        host.close(chat);
        ListView sessions = chatsList(tabs);
        assertEquals("Carl", text(sessions.getChildAt(0), R.id.contact_row_name));

        chat = openRow(sessions, 0);
        // Menu item 1 ends the session and finishes the chat screen.
        shadowOf(chat).clickMenuItem(1);
        assertTrue(chat.isFinishing());
        host.close(chat);
        assertTrue(host.waitFor(() -> sessions.getCount() == 0, 5000));
        String late = server.pushMessage("carl", "sure, calling", ourTag);
        assertTrue(host.waitFor(() -> server.pushResponses().containsKey(late), 40000));
        // A reply to the ended session gets status 440, and no session or notification is created
        // for it.
        assertEquals(Integer.valueOf(440), server.pushResponses().get(late));
        host.pump(500);
        assertEquals(0, sessions.getCount());
        assertNull(notification(NOTIFICATION_ID_IM));
    }

    @Test
    public void messageWithoutReplyToStartsASessionThatCanBeAnswered() throws Exception {
        TabHostActivity tabs = provision();
        // The event channel hands the service's chats manager a MESSAGE that has no Reply-To.
        java.lang.reflect.Field field = EvrizoService.class.getDeclaredField("chatManager");
        field.setAccessible(true);
        // The request has only a From header; the session it starts must still answer to that
        // address.
        EventMessage request = EventMessage.createRequest("MESSAGE", "sip:ann@example.org");
        request.addHeader("From", "\"Bob Berg\" <sip:bob@example.org>");
        request.setContent("no reply address");
        ((ChatsManager) field.get(host.service())).receivedRequest(request, EventMessage.createResponse(request, 200, "Ok"));
        assertEquals("no reply address", shadowOf(waitForNotification(NOTIFICATION_ID_IM)).getContentText().toString());

        ChatActivity chat = openRow(chatsList(tabs), 0);
        ((EditText) chat.findViewById(R.id.EditText01)).setText("got it");
        chat.findViewById(R.id.send_im_button).performClick();
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 1, 20000));
        // With no Reply-To, the reply goes to the From address.
        assertEquals("bob@example.org", server.receivedMessages().get(0).to);
    }

    @Test
    public void emptyIncomingMessageIsShown() {
        TabHostActivity tabs = provision();
        server.pushMessage("bob", "", null);
        waitForNotification(NOTIFICATION_ID_IM);
        ChatActivity chat = openRow(chatsList(tabs), 0);
        ListView messages = (ListView) chat.findViewById(R.id.im_list);
        // An empty body still gets a row, shown as the sender prefix alone.
        assertEquals("Bob Berg: ", text(messages.getChildAt(0), R.id.message));
    }

    @Test
    public void chatFromContactsContextMenu() {
        TabHostActivity tabs = provision();
        ListView contacts = contactsList(tabs);
        // The context menu's IM item opens a chat with that contact straight away.
        chooseFromContextMenu(rowNamed(contacts, R.id.contact_row_name, "Carl Clark"), host.app.getString(R.string.context_menu_im));
        ChatActivity chat = (ChatActivity) host.openStartedActivity();
        assertEquals(host.app.getString(R.string.chat_with, "Carl Clark"), text(chat.getWindow().getDecorView(), R.id.IMTitle));
        ((EditText) chat.findViewById(R.id.EditText01)).setText("hello Carl");
        chat.findViewById(R.id.send_im_button).performClick();
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 1, 20000));
        assertEquals("carl@example.org", server.receivedMessages().get(0).to);
    }

    @Test
    public void inactiveSimNotificationOpensDialogAndActivates() {
        // The SIM is marked as not receiving calls before provisioning, so the inactive-SIM
        // notification follows.
        server.setReceivesCalls("+46700000001", false);
        TabHostActivity tabs = provision();
        Notification n = waitForNotification(NOTIFICATION_ID_ACTIVE_SIM);
        assertEquals(host.app.getString(R.string.notification_sim_inactive_content), shadowOf(n).getContentText().toString());

        // The tab host is closed first, and the notification's content intent is then opened on
        // its own, as a tap on the notification would do.
        host.close(tabs);
        host.open(shadowOf(n.contentIntent).getSavedIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.dialog_acrtivate_sim), shadowOf(dialog).getTitle().toString());
        // Confirming the dialog activates the SIM; success shows the toast and removes the
        // notification.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String active = host.app.getString(R.string.toast_activate_sim_active);
        assertTrue(host.waitFor(() -> active.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(notification(NOTIFICATION_ID_ACTIVE_SIM));
    }

    @Test
    public void verifiedChannelSendsQueuedMessages() {
        provision();
        // The verifier has no subscription of its own and reports success at once.
        ServerVerifier verifier = new ServerVerifier() {
            public EventSubscription getSubscription() {
                return null;
            }

            public void verifyConnection(VerifyCallback callback) {
                callback.onSuccess();
            }
        };
        // The manager is fetched for a subscription with device id "device2", which uses the
        // verifier above; once it has a connection id, a queued event must reach the server.
        EventChannelManager channel = EventChannelManager.get(
                new EventSubscription.Normal(server.ticket(), server.baseUrl(), "device2") {
                    @Override
                    public ServerVerifier getVerifier() {
                        return verifier;
                    }
                });
        assertTrue(host.waitFor(() -> channel.getConnectionId() != null, 20000));
        EventMessage message = EventMessage.createRequest("MESSAGE", "sip:bob@example.org");
        message.setContent("checked first");
        channel.sendEvent(message);
        assertTrue(host.waitFor(() -> server.receivedMessages().size() == 1, 20000));
        assertEquals("checked first", server.receivedMessages().get(0).text);
    }

    @Test
    public void reconnectAbortsTheOpenPoll() throws Exception {
        MobileConfig.get().setContext(host.app);
        // The listener is bound to loopback with port 0; accept times out after 10 s, so a channel
        // that never polls fails the test.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(10000);
            EventChannelManager channel = EventChannelManager.get(
                    new EventSubscription.Normal("T1", "http://127.0.0.1:" + listener.getLocalPort(), "device"));
            Socket poll = listener.accept();
            // The 5 s read timeout makes the drain loop throw rather than hang if the old poll's
            // connection stays open.
            poll.setSoTimeout(5000);
            InputStream in = poll.getInputStream();
            // Reading one byte proves the poll request has started before reconnecting.
            in.read();
            channel.reconnect();
            // the first poll's connection is closed: reading it comes to its end
            while (in.read() != -1) {
            }
        }
    }

    @Test
    public void responseWithoutReasonReadsBack() {
        // The request is parsed from its wire form with Request id r1.
        EventMessage request = EventMessage
                .parseMultiple("MESSAGE 2 sip:ann@example.org\r\nRequest: r1\r\n\r\nhi").iterator().next();
        // An empty reason has to survive a write and a read: id, status and empty reason all come
        // back unchanged.
        String sent = EventMessage.createResponse(request, 200, "").toString();
        EventMessage read = EventMessage.parseMultiple(sent).iterator().next();
        assertEquals("r1", read.getId());
        assertEquals(200, read.getStatus());
        assertEquals("", read.getReason());
    }

    // ------------------------------------------------------------------ helpers

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private Notification waitForNotification(int id) {
        // Waits up to 20 s, naming the id in the failure message.
        assertTrue("notification " + id, host.waitFor(() -> notification(id) != null, 20000));
        return notification(id);
    }

    /** Shows the chats tab and returns its list once it shows a row. */
    private ListView chatsList(TabHostActivity tabs) {
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CHATS);
        ChatsActivity chats = tab(tabs, TabHostActivity.TAB_CHATS);
        ListView list = (ListView) chats.findViewById(android.R.id.list);
        // The wait is not asserted: after 5 s the list is returned even if it shows no rows.
        host.waitFor(() -> list.getChildCount() > 0, 5000);
        return list;
    }

    private ListView contactsList(TabHostActivity tabs) {
        ContactsActivity contacts = tab(tabs, TabHostActivity.TAB_CONTACTS);
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        // The contacts list must show exactly two rows.
        assertTrue("contacts listed", host.waitFor(() -> list.getChildCount() == 2, 20000));
        return list;
    }

    private ChatActivity openRow(ListView list, int position) {
        // Clicks the row's own view with its item id, like a tap on it.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return (ChatActivity) host.openStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's row whose view with this id shows the text. */
    private static View rowNamed(ListView list, int id, String shown) {
        // Only rows the list currently shows as children are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && shown.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the null return is never reached.
        fail("no row showing " + shown);
        return null;
    }

    /** Under Robolectric's legacy graphics a bitmap tells what it was decoded from. */
    private static boolean decodedFromBytes(ImageView view) {
        // The description has the form "Bitmap for N bytes ..." only when the bitmap came from a
        // byte array, not from a resource.
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription().matches("Bitmap for \\d+ bytes .*");
    }
}
