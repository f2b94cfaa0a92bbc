/*
 * Tests the home-screen presence widget against a provisioned app and a fake server, reading its
 * views through Robolectric's AppWidgetManager shadow. addWidget places a widget as a launcher
 * would, and widget, text and icon read back what the provider last drew for that id, so each
 * check looks the view up again after every step. Clicks on widget views start ActivityDialog or
 * NoteDialog, whose AlertDialogs are driven through ShadowAlertDialog. Results are checked on the
 * widget and on the server through PresenceJobsTest helpers. The last two tests skip provisioning
 * and seed the personal presence provider directly.
 */
package com.evrizo.mobile.android.widgets;

import static com.evrizo.mobile.android.ui.PresenceJobsTest.activity;
import static com.evrizo.mobile.android.ui.PresenceJobsTest.annPhoto;
import static com.evrizo.mobile.android.ui.PresenceJobsTest.endTomorrowAtTen;
import static com.evrizo.mobile.android.ui.PresenceJobsTest.items;
import static com.evrizo.mobile.android.ui.PresenceJobsTest.madeFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.ui.PersonalPresenceActivity;
import com.evrizo.mobile.android.ui.PresenceJobsTest;
import com.evrizo.mobile.android.ui.TabHostActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest extends AppTest {

    @Test
    public void configureSavesStylePerWidget() {
        provision();
        // Clicking preview i picks styles[i], so the three widgets end up blue, black and white in
        // that order.
        int[] previews = {R.id.include1, R.id.include2, R.id.include3};
        int[] styles = {R.layout.widget_presence_blue, R.layout.widget_presence_black, R.layout.widget_presence_white};
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = addWidget();
            // The configure intent names the new widget's id, as a launcher passes it.
            Activity configure = host.open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]));
            configure.findViewById(previews[i]).performClick();
            assertTrue(configure.isFinishing());
            // A launcher keeps a configured widget only when RESULT_OK comes back with the same
            // widget id, so both are checked.
            assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
            assertEquals(ids[i], shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            host.pump(300);
        }
        for (int i = 0; i < 3; i++) {
            // Each widget keeps its own style: ids[i] is drawn with styles[i] and still shows the
            // current activity.
            assertEquals(styles[i], widget(ids[i]).getSourceLayoutResId());
            assertEquals("Available", text(ids[i], R.id.PresenceWidgetActivityButton));
        }
    }

    @Test
    public void widgetShowsOwnPresenceAndOffline() {
        TabHostActivity tabs = provision();
        PersonalPresenceActivity presence = PresenceJobsTest.openPresence(host, tabs);
        byte[] photo = annPhoto(server);
        ImageView header = (ImageView) presence.findViewById(R.id.detail_header_photo);
        // The header photo must load on the presence screen first, so it has been fetched before
        // the widget is added.
        assertTrue(host.waitFor(() -> madeFrom(header, photo), 10000));

        int id = addWidget();
        assertTrue(host.waitFor(() -> "Available".equals(text(id, R.id.PresenceWidgetActivityButton)), 10000));
        // madeFrom compares the widget image with the server's photo bytes. An empty note shows as
        // empty text, and Available comes with the green icon.
        assertTrue("own photo", madeFrom((ImageView) widget(id).findViewById(R.id.PresenceWidgetContactImage), photo));
        assertEquals("", text(id, R.id.PresenceWidgetNoteButton));
        assertEquals("ic_menu_presence_green", icon(id));
        assertEquals(View.GONE, widget(id).findViewById(R.id.PresenceWidgetOfflineText).getVisibility());

        // Offline, the widget shows the offline text and makes both buttons invisible rather than
        // gone, so they keep their space in the layout.
        host.setNetwork(false);
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.PresenceWidgetOfflineText).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.PresenceWidgetActivityButton).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.PresenceWidgetNoteButton).getVisibility());
        // Redrawn while down (the screen turns), it stays offline.
        host.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The pump lets the configuration broadcast be handled before the checks.
        host.pump(300);
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.PresenceWidgetOfflineText).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.PresenceWidgetActivityButton).getVisibility());
    }

    @Test
    public void activityButtonSetsActivity() {
        provision();
        int id = addWidget();
        assertTrue(host.waitFor(() -> "Available".equals(text(id, R.id.PresenceWidgetActivityButton)), 10000));

        // Meeting until tomorrow 10:00: a red clock.
        widget(id).findViewById(R.id.PresenceWidgetActivityButton).performClick();
        Activity dialogs = host.openStartedActivity();
        assertTrue(dialogs instanceof ActivityDialog);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // items lists the choices with a star after the current one, so Available is current here.
        // Item 1 picks Meeting, which opens a second dialog for its end time.
        assertEquals("Available* Meeting Lunch", items(choice));
        shadowOf(choice).clickOnItem(1);
        AlertDialog timed = ShadowAlertDialog.getLatestAlertDialog();
        // The end set through endTomorrowAtTen is cut to the first 16 characters of its UTC
        // string. For a string like 2030-01-02T10:00:00Z that gives 2030-01-02T10:00, and the
        // server record is compared on that part.
        String until = Util.dateToUtcString(endTomorrowAtTen(timed).getTime()).substring(0, 16);
        timed.findViewById(R.id.OkButton).performClick();
        assertTrue(dialogs.isFinishing());
        // The result of this wait is not asserted; the equality checks below fail instead if the
        // widget never changes.
        host.waitFor(() -> "Meeting".equals(text(id, R.id.PresenceWidgetActivityButton)), 10000);
        // The server got id a2 with that end, and a timed activity shows the red clock icon.
        assertEquals("a2 " + until, activity(server));
        assertEquals("Meeting", text(id, R.id.PresenceWidgetActivityButton));
        assertEquals("ic_menu_clock_red", icon(id));

        // Available with no end: green again.
        widget(id).findViewById(R.id.PresenceWidgetActivityButton).performClick();
        dialogs = host.openStartedActivity();
        choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Available Meeting* Lunch", items(choice));
        // Item 0 followed by OK with no end sends a1 with never as its end, and the icon returns
        // to green.
        shadowOf(choice).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.OkButton).performClick();
        host.waitFor(() -> "Available".equals(text(id, R.id.PresenceWidgetActivityButton)), 10000);
        assertEquals("a1 never", activity(server));
        assertEquals("Available", text(id, R.id.PresenceWidgetActivityButton));
        assertEquals("ic_menu_presence_green", icon(id));
    }

    @Test
    public void noteButtonSetsNote() throws Exception {
        provision();
        int id = addWidget();
        assertTrue(host.waitFor(() -> "Available".equals(text(id, R.id.PresenceWidgetActivityButton)), 10000));

        widget(id).findViewById(R.id.PresenceWidgetNoteButton).performClick();
        Activity dialogs = host.openStartedActivity();
        assertTrue(dialogs instanceof NoteDialog);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) note.findViewById(R.id.NoteEditText);
        assertEquals("", edit.getText().toString());
        edit.setText("Out of office");
        // Holding the server's presence answer keeps the update pending, so the in-between
        // throbber layout can be observed.
        server.holdPresence(true);
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the server answers, the widget shows its throbber.
        assertTrue(host.waitFor(() -> widget(id).getSourceLayoutResId() == R.layout.widget_presence_blue_throbber, 10000));
        assertTrue(dialogs.isFinishing());
        server.holdPresence(false);
        // Once the server is released, the note shows as button text and the layout goes back to
        // plain blue.
        assertTrue(host.waitFor(() -> "Out of office".equals(text(id, R.id.PresenceWidgetNoteButton)), 10000));
        assertEquals(R.layout.widget_presence_blue, widget(id).getSourceLayoutResId());
        assertEquals("Out of office", server.presence().getString("note"));

        widget(id).findViewById(R.id.PresenceWidgetNoteButton).performClick();
        host.openStartedActivity();
        note = ShadowAlertDialog.getLatestAlertDialog();
        edit = (EditText) note.findViewById(R.id.NoteEditText);
        // The dialog opens filled with the stored note. The clear button empties it, and OK then
        // sends an empty note, which the server stores as empty text.
        assertEquals("Out of office", edit.getText().toString());
        note.findViewById(R.id.clearButtonImageView).performClick();
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> "".equals(text(id, R.id.PresenceWidgetNoteButton)), 10000));
        assertEquals("", server.presence().getString("note"));
    }

    @Test
    public void logoAndPhotoOpenTheApp() {
        TabHostActivity tabs = provision();
        int id = addWidget();
        for (int view : new int[] {R.id.PresenceWidgetLogo, R.id.PresenceWidgetContactImage}) {
            // The presence tab is selected first so the switch shows: each click must bring back
            // the same tab host, now on the contacts tab.
            tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
            widget(id).findViewById(view).performClick();
            assertEquals(tabs, host.openStartedActivity());
            assertEquals(TabHostActivity.TAB_CONTACTS, tabs.getTabHost().getCurrentTabTag());
        }
    }

    /** The widget reads the stored note and activity (with its end) whatever the number of stored presence rows. */
    @Test
    public void widgetReadsPresenceRowsWhateverTheirCount() {
        // Rows go straight into the personal presence provider without provisioning: the activity
        // row names a2 with an end, and the note row holds the text.
        ContentValues activity = new ContentValues();
        activity.put("type", 5);
        activity.put("data1", "a2");
        activity.put("data2", 0);
        activity.put("data3", "2030-01-02T10:00:00Z");
        host.app.getContentResolver().insert(ContactsProvider.PERSONAL_PRESENCE_URI, activity);
        ContentValues note = new ContentValues();
        note.put("type", 4);
        note.put("data1", "Back at ten");
        host.app.getContentResolver().insert(ContactsProvider.PERSONAL_PRESENCE_URI, note);
        int id = addWidget();

        Intent update = new Intent("USER_CONFIG_UPDATE");
        update.putParcelableArrayListExtra("acts", new ArrayList<UserActivity>(Arrays.asList(
                new UserActivity("a1", "Available", true), new UserActivity("a2", "Meeting", false))));
        host.app.sendBroadcast(update);
        // Idling the main looper delivers the broadcast, which carries the activity list a1 and
        // a2, before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored a2 is matched to Meeting from the broadcast list, and because an end is
        // stored the icon is the red clock.
        assertEquals("Meeting", text(id, R.id.PresenceWidgetActivityButton));
        assertEquals("ic_menu_clock_red", icon(id));
        assertEquals("Back at ten", text(id, R.id.PresenceWidgetNoteButton));
    }

    /** With a stored role but no activity or note row, both dialogs open and the note is sent. */
    @Test
    public void dialogsOpenWithoutTheirPresenceRow() {
        // Only a role row is stored: there is no activity row, no note row and no activity list,
        // since nothing is provisioned.
        ContentValues role = new ContentValues();
        role.put("type", 6);
        role.put("data1", "r1");
        host.app.getContentResolver().insert(ContactsProvider.PERSONAL_PRESENCE_URI, role);
        int id = addWidget();

        widget(id).findViewById(R.id.PresenceWidgetActivityButton).performClick();
        assertTrue(host.openStartedActivity() instanceof ActivityDialog);
        // The activity dialog still opens, with no items.
        assertEquals("", items(ShadowAlertDialog.getLatestAlertDialog()));

        widget(id).findViewById(R.id.PresenceWidgetNoteButton).performClick();
        Activity dialogs = host.openStartedActivity();
        assertTrue(dialogs instanceof NoteDialog);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) note.findViewById(R.id.NoteEditText);
        assertEquals("", edit.getText().toString());
        // Only the class bits are compared, so flags such as capitalisation or multi-line may also
        // be set.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        edit.setText("Back at ten");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogs.isFinishing());
        // OK passes the note to a started service as its set_note extra, which the application
        // shadow records.
        assertEquals("Back at ten", shadowOf(host.app).getNextStartedService().getStringExtra("set_note"));
    }

    /** Places the widget on the home screen, as a launcher does before opening Configure. */
    private int addWidget() {
        // createWidget binds a new id to PresenceWidgetProvider, with the blue layout as its first
        // view, and returns that id.
        return shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(PresenceWidgetProvider.class, R.layout.widget_presence_blue);
    }

    private View widget(int id) {
        // The view is fetched again on each call, so checks see the provider's latest drawing for
        // that id.
        return shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(id);
    }

    private String text(int id, int view) {
        // The view must be a TextView; its text is returned as a plain string.
        return ((TextView) widget(id).findViewById(view)).getText().toString();
    }

    /** The drawable the activity icon was made from (Robolectric's bitmaps record their source). */
    private String icon(int id) {
        ImageView icon = (ImageView) widget(id).findViewById(R.id.PresenceWidgetActivityIcon);
        String description = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
        // Keeps what follows the last slash: a description ending in /ic_menu_presence_green gives
        // ic_menu_presence_green. With no slash, lastIndexOf returns -1 and the whole description
        // is kept.
        return description.substring(description.lastIndexOf('/') + 1);
    }
}
