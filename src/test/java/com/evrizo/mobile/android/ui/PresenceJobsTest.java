/*
 * Robolectric tests for the personal presence tab of the logged-in account, Ann. Each test
 * provisions the app, opens the presence tab through openPresence, and drives its rows by finding
 * the laid-out child whose text1 matches a string resource title. After each click or dialog
 * choice, the tests check both the row's value text and icon and the presence stored on the
 * server. The public static helpers (openPresence, row, items, endTomorrowAtTen, activity,
 * annPhoto, madeFrom) are also used from other test classes; ContactsJobsTest uses madeFrom for
 * contact photos. Timed behaviour relies on idling the main looper for simulated seconds while
 * host.pump lets the app's work run.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.text.InputType;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.Host;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PresenceJobsTest extends AppTest {
    /**
     * Ann's presence endpoint; its request count shows whether a cancelled dialog sent anything.
     */
    private static final String PRESENCE_PATH = "/api/contacts/info/example.org/ann@example.org/presence";

    @Test
    public void presenceTabShowsOwnPresence() {
        TabHostActivity tabs = provision();
        // The presence that provisioning fetched goes stale after the update timeout (60 s), so
        // the tab fetches it again.
        assertTrue(host.waitFor(() -> {
            // The presence stored by provisioning must exist before the clock is moved past the
            // update timeout; otherwise the later fetch would not be a refresh.
            try (android.database.Cursor stored = host.app.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI_, null, "type = 5", null, null)) {
                return stored.getCount() > 0;
            }
        }, 10000));
        host.pump(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Holding the presence answer keeps the fetch in flight, so the "updating" info bar and
        // the vCard rows can be checked before the presence arrives.
        server.holdPresence(true);
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
        PersonalPresenceActivity presence = tab(tabs, TabHostActivity.TAB_PRESENCE);
        View bar = presence.findViewById(R.id.infobar);
        assertTrue("updating bar", host.waitFor(() -> bar.getVisibility() == View.VISIBLE, 5000));
        assertEquals(host.app.getString(R.string.info_updating), ((TextView) presence.findViewById(R.id.infobar_message)).getText().toString());

        // The own vCard's field shows once the vCard is stored, while the presence is still held.
        String field1 = presence.getString(R.string.detail_field_title) + "1";
        ListView list = (ListView) presence.findViewById(android.R.id.list);
        assertTrue("vCard field", host.waitFor(() -> {
            layout(list);
            return row(presence, field1) != null;
        }, 10000));
        assertEquals("Badge 4471", text(row(presence, field1)));

        // Once the held answer is released, the activity row appears and the info bar goes to
        // GONE; the test waits for both.
        server.holdPresence(false);
        assertTrue(host.waitFor(() -> row(presence, R.string.detail_activity_title) != null && bar.getVisibility() == View.GONE, 10000));
        assertEquals("Available", text(row(presence, R.string.detail_activity_title)));
        assertEquals(R.drawable.ic_menu_presence_green, icon(row(presence, R.string.detail_activity_title)));
        assertEquals("Sales", text(row(presence, R.string.detail_role_title)));
        // An unset note shows as an empty string, not as a missing row.
        assertEquals("", text(row(presence, R.string.detail_note_tile)));

        // Child 0 of the list is the header with the own name, the vCard fields and the photo.
        View header = list.getChildAt(0);
        assertEquals("Ann Example", ((TextView) header.findViewById(R.id.detail_header_name)).getText().toString());
        assertEquals("Example Ltd", ((TextView) header.findViewById(R.id.detail_header_field1)).getText().toString());
        assertEquals("Sales", ((TextView) header.findViewById(R.id.detail_header_field2)).getText().toString());
        ImageView photo = (ImageView) header.findViewById(R.id.detail_header_photo);
        byte[] own = annPhoto(server);
        assertTrue("own photo", host.waitFor(() -> madeFrom(photo, own), 10000));
    }

    @Test
    public void setActivityWithAndWithoutEnd() throws Exception {
        PersonalPresenceActivity presence = openPresence(host, provision());

        // Meeting until tomorrow 10:00.
        clickRow(presence, R.string.detail_activity_title);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The '*' marks the checked entry, so Available is the current activity; choosing Meeting
        // (item 1) opens the end-time dialog.
        assertEquals("Available* Meeting Lunch", items(choice));
        shadowOf(choice).clickOnItem(1);
        host.pump(200);
        AlertDialog timed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(presence.getString(R.string.dialog_set_end_time_message, "Meeting"),
                ((TextView) timed.findViewById(R.id.TextView01)).getText().toString());
        Calendar end = endTomorrowAtTen(timed);
        timed.findViewById(R.id.OkButton).performClick();
        // Cut to 16 characters so it matches activity(), which keeps only the date and time to the
        // minute.
        String until = Util.dateToUtcString(end.getTime()).substring(0, 16);
        // The result of waitFor is not checked here; the assertEquals below fails with both values
        // if the server never got the update.
        host.waitFor(() -> activity(server).equals("a2 " + until), 10000);
        assertEquals("a2 " + until, activity(server));
        // Built the same way the row shows a timed activity: the "ends" text, a space and the
        // localized end time.
        String endText = presence.getString(R.string.presence_activity_ends) + " " + Util.dateToLocalizedString(end.getTime(), presence);
        host.waitFor(() -> text(row(presence, R.string.detail_activity_title)).equals("Meeting " + endText), 10000);
        assertEquals("Meeting " + endText, text(row(presence, R.string.detail_activity_title)));
        // An activity with an end time uses the red clock icon; Lunch without an end below uses
        // the red presence icon.
        assertEquals(R.drawable.ic_menu_clock_red, icon(row(presence, R.string.detail_activity_title)));

        // Lunch with no end.
        clickRow(presence, R.string.detail_activity_title);
        choice = ShadowAlertDialog.getLatestAlertDialog();
        // Meeting is now the checked entry. Choosing Lunch (item 2) and pressing OK without
        // setting an end sends the expiration "never", which activity() returns whole because it
        // is shorter than 16 characters.
        assertEquals("Available Meeting* Lunch", items(choice));
        shadowOf(choice).clickOnItem(2);
        host.pump(200);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.OkButton).performClick();
        host.waitFor(() -> activity(server).equals("a3 never"), 10000);
        assertEquals("a3 never", activity(server));
        host.waitFor(() -> text(row(presence, R.string.detail_activity_title)).equals("Lunch"), 10000);
        assertEquals("Lunch", text(row(presence, R.string.detail_activity_title)));
        assertEquals(R.drawable.ic_menu_presence_red, icon(row(presence, R.string.detail_activity_title)));
    }

    @Test
    public void setRoleAndNote() throws Exception {
        PersonalPresenceActivity presence = openPresence(host, provision());

        clickRow(presence, R.string.detail_role_title);
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sales* Support", items(roles));
        // Choosing Support (item 1) must store the role id "r2" on the server.
        shadowOf(roles).clickOnItem(1);
        host.waitFor(() -> text(row(presence, R.string.detail_role_title)).equals("Support"), 10000);
        assertEquals("Support", text(row(presence, R.string.detail_role_title)));
        assertEquals("r2", server.presence().getString("role"));

        clickRow(presence, R.string.detail_note_tile);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        // The note field must start empty and accept plain text input.
        EditText edit = (EditText) note.findViewById(R.id.NoteEditText);
        assertEquals("", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        edit.setText("At the dentist");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> text(row(presence, R.string.detail_note_tile)).equals("At the dentist"), 10000);
        assertEquals("At the dentist", text(row(presence, R.string.detail_note_tile)));
        assertEquals("At the dentist", server.presence().getString("note"));

        // Cancel, and Back on the role list, change nothing.
        int requests = server.requestCount(PRESENCE_PATH);
        clickRow(presence, R.string.detail_note_tile);
        assertEquals("At the dentist", edit.getText().toString());
        note.findViewById(R.id.clearButtonImageView).performClick();
        assertEquals("", edit.getText().toString());
        note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        clickRow(presence, R.string.detail_role_title);
        assertEquals("Sales Support*", items(roles));
        roles.cancel();
        host.pump(1000);
        assertEquals(requests, server.requestCount(PRESENCE_PATH));
        assertEquals("At the dentist", text(row(presence, R.string.detail_note_tile)));

        // Clearing the note.
        clickRow(presence, R.string.detail_note_tile);
        assertEquals("At the dentist", edit.getText().toString());
        note.findViewById(R.id.clearButtonImageView).performClick();
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> text(row(presence, R.string.detail_note_tile)).isEmpty(), 10000);
        assertEquals("", text(row(presence, R.string.detail_note_tile)));
        assertEquals("", server.presence().getString("note"));
        assertEquals("r2", server.presence().getString("role"));
    }

    @Test
    public void longPressCopiesRow() {
        PersonalPresenceActivity presence = openPresence(host, provision());
        // A long press opens a menu with a single entry, copy with the row's value; choosing it
        // puts "Sales" on the clipboard as its first clip item.
        View role = row(presence, R.string.detail_role_title);
        assertTrue(role.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(presence.getString(R.string.context_menu_copy_string, "Sales"), String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu).clickOnItem(0);
        host.pump(200);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sales", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void endedActivityRaisesNotification() throws Exception {
        TabHostActivity tabs = provision();
        // Another client of the account sets Meeting until a minute from now.
        long end = System.currentTimeMillis() + 60000;
        server.setActivity("a2", Util.dateToUtcString(new Date(end)));
        PersonalPresenceActivity presence = openPresence(host, tabs);
        assertTrue(text(row(presence, R.string.detail_activity_title)).startsWith("Meeting "));
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CONTACTS);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Until 5 s before the end, nothing; then, within half a minute, the notification.
        for (long left = end - System.currentTimeMillis(); left > 5000; left -= 1000) {
            passSecond();
        }
        assertNull("not before the end", shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE));
        // At most 30 more simulated seconds, ending early as soon as the notification appears.
        for (int s = 0; s < 30 && shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE) == null; s++) {
            passSecond();
        }
        Notification notification = shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE);
        assertNotNull("presence notification", notification);
        assertEquals(host.app.getString(R.string.notification_presence_expired), shadowOf(notification).getContentTitle().toString());
        assertEquals("Meeting", shadowOf(notification).getContentText().toString());

        // Opening it shows the presence tab, which removes it.
        assertEquals(tabs, host.open(shadowOf(notification.contentIntent).getSavedIntent()));
        assertEquals(TabHostActivity.TAB_PRESENCE, tabs.getTabHost().getCurrentTabTag());
        assertNull(shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE));
    }

    /** The presence screen, once closed, no longer watches the photos. */
    @Test
    public void closedPresenceTabStopsWatchingPhotos() {
        // Closing the tab host must unregister every observer on the image URI that is an inner
        // class of PersonalPresenceActivity.
        TabHostActivity tabs = provision();
        openPresence(host, tabs);
        host.close(tabs);
        for (ContentObserver observer : shadowOf(host.app.getContentResolver()).getContentObservers(ContactsProvider.IMAGE_URI)) {
            assertNotEquals(PersonalPresenceActivity.class, observer.getClass().getEnclosingClass());
        }
    }

    /** A second passes on the device's clock; the app's timers run. */
    private void passSecond() {
        // The looper is idled 900 ms and the app is pumped 100 ms, about one second in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        host.pump(100);
    }

    /** The server's activity of Ann: id and expiration (to the minute). */
    public static String activity(StandInServer server) {
        try {
            // Returns the id and the expiration cut to 16 characters, so seconds and time zone
            // don't matter; a JSONException becomes unchecked so the method can be used inside
            // waitFor lambdas.
            JSONObject a = server.presence().getJSONObject("activity");
            String exp = a.getString("expiration");
            return a.getString("id") + " " + (exp.length() > 16 ? exp.substring(0, 16) : exp);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the presence tab as a user does and waits for its rows. */
    public static PersonalPresenceActivity openPresence(Host host, TabHostActivity tabs) {
        // The note row is the last thing this helper waits for; its presence is taken to mean the
        // list has been filled.
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
        PersonalPresenceActivity presence = tab(tabs, TabHostActivity.TAB_PRESENCE);
        assertTrue(host.waitFor(() -> row(presence, R.string.detail_note_tile) != null, 10000));
        return presence;
    }

    /**
     * Goes through performItemClick with the row's real position and item id, so the list's
     * item-click listener handles the tap as it would a user's.
     */
    private static void clickRow(PersonalPresenceActivity presence, int title) {
        ListView list = (ListView) presence.findViewById(android.R.id.list);
        View row = row(presence, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** In the end-time dialog, chooses "set end" and tomorrow 10:00 as a user does; returns that time. */
    public static Calendar endTomorrowAtTen(AlertDialog timed) {
        // Only the day, hour and minute are changed; seconds and milliseconds stay from the
        // current time, which is harmless because the checks compare to the minute.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 0);
        // The radio button turns on the end time before the pickers are set. Calendar's month is
        // 0-based, as DatePicker.updateDate expects.
        timed.findViewById(R.id.RadioButton01).performClick();
        ((DatePicker) timed.findViewById(R.id.DatePicker01)).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) timed.findViewById(R.id.TimePicker01)).setHour(10);
        ((TimePicker) timed.findViewById(R.id.TimePicker01)).setMinute(0);
        return end;
    }

    /** A list dialog's entries as shown; the checked one is marked with '*'. */
    public static String items(AlertDialog dialog) {
        // Each entry view comes from the adapter with no recycled view, and entries are joined
        // with single spaces; for example, when the first of three entries is checked the result
        // is "Available* Meeting Lunch".
        ListView list = dialog.getListView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView item = (TextView) list.getAdapter().getView(i, null, list);
            // Index 2 of the compound drawables is the right-hand drawable, the check mark the
            // dialog shows on the chosen entry.
            b.append(i == 0 ? "" : " ").append(item.getText()).append(item.getCompoundDrawables()[2] != null ? "*" : "");
        }
        return b.toString();
    }

    /** The row with this title in the presence list, or null. */
    public static View row(PersonalPresenceActivity presence, int title) {
        // Only laid-out children are searched, so a row that is not yet added or lies off screen
        // gives null.
        return row(presence, presence.getString(title));
    }

    static View row(PersonalPresenceActivity presence, String wanted) {
        ListView list = (ListView) presence.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t1 = (TextView) list.getChildAt(i).findViewById(R.id.text1);
            if (t1 != null && wanted.equals(t1.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row's value text (text2, whose id the list changes to the row type). */
    static String text(View row) {
        // text2's id is changed per row type, so the value is found as the second child of text1's
        // parent instead.
        return ((TextView) ((ViewGroup) row.findViewById(R.id.text1).getParent()).getChildAt(1)).getText().toString();
    }

    static int icon(View row) {
        // Robolectric records which resource a drawable was created from; the tests compare that
        // id with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.presence_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Ann's photo as the server serves it. */
    public static byte[] annPhoto(StandInServer server) {
        // Fetches the image with the session ticket, the same request the tests use for Bob's
        // photo; an IOException is wrapped so callers need no throws clause.
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "/api/contacts/info/example.org/ann@example.org/image?t=" + server.ticket()).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the view shows a bitmap made from these image bytes (Robolectric's bitmaps record their source). */
    public static boolean madeFrom(ImageView view, byte[] image) {
        // Robolectric's bitmap description records the size of the decoded input: for a 1234-byte
        // image it contains "Bitmap for 1234 bytes". The comparison therefore matches on the byte
        // count only.
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription().contains("Bitmap for " + image.length + " bytes");
    }
}
