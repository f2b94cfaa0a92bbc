/*
 * Robolectric tests for the About screen, its hidden debug menu, crash reports offered by mail at
 * the next start, and quitting from the contacts menu. openAbout provisions the app, shows the
 * contacts tab, clicks menu item 5 and takes the activity that starts. drawDebugGesture draws the
 * first stored gesture on that screen's overlay and returns the dialog this opens. count queries
 * the content resolver and closes the cursor, so tests can poll the provider's rows while
 * background work fills or clears them. The tabs and contacts fields are set anew by each test
 * that uses them.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.MobileConfig.Keys;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.providers.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest extends AppTest {
    /**
     * Image row of one contact: the contact id appended to the provider's image URI; tests wait
     * for it to appear and then check that it is gone.
     */
    private static final android.net.Uri BOB_IMAGE = android.net.Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "bob@example.org");
    private TabHostActivity tabs;
    private ContactsActivity contacts;

    private AboutActivity openAbout() {
        tabs = provision();
        contacts = tab(tabs, TabHostActivity.TAB_CONTACTS);
        listedContacts(tabs);
        // Item id 5 of the contacts screen's menu is what opens About here, so every test that
        // calls openAbout depends on that id.
        shadowOf(contacts).clickMenuItem(5);
        return (AboutActivity) host.openStartedActivity();
    }

    /** Draws the debug gesture on the About screen's overlay. */
    private AlertDialog drawDebugGesture(AboutActivity about) {
        // The gesture library is loaded from the app's raw resource; if loading fails, the test
        // stops here rather than later on a null gesture.
        GestureLibrary store = GestureLibraries.fromRawResource(host.app, R.raw.gestures);
        assertTrue(store.load());
        // Takes the first gesture of the first entry the library lists, so the debug gesture has
        // to be reachable that way.
        Gesture gesture = store.getGestures(store.getGestureEntries().iterator().next()).get(0);
        about.onGesturePerformed((GestureOverlayView) about.findViewById(R.id.TestGestureOverlay), gesture);
        // The latest shown dialog is taken, and the title check makes sure it is the debug menu
        // rather than some other dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Debug menu", String.valueOf(shadowOf(menu).getTitle()));
        return menu;
    }

    private int count(android.net.Uri uri) {
        // A full query with no projection or selection counts every row under the URI; the cursor
        // is closed before returning, so repeated polling does not leave cursors open.
        Cursor c = host.app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aboutShowsVersionAndCopyright() {
        AboutActivity about = openAbout();
        // Laying out the decor view gives the list its child rows before rowText reads them.
        layout(about.getWindow().getDecorView());
        ListView rows = (ListView) about.findViewById(android.R.id.list);
        assertEquals("1.0(1)", rowText(rows, 0, R.id.text2));
        assertEquals(host.app.getString(R.string.about_copyright_message), rowText(rows, 1, R.id.text2));
    }

    /** A row view that the list hands on to the other entry shows that entry's texts. */
    @Test
    public void recycledRowShowsItsOwnEntry() {
        // The same check runs for both About activity classes.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(AboutActivity.class, AboutActivityAPI3.class)) {
            ListView rows = (ListView) host.launch(screen, new Intent(host.app, screen)).findViewById(android.R.id.list);
            // The row built fresh for entry 0 is passed back as the convert view for entry 1, so
            // the adapter has to overwrite both texts rather than keep entry 0's.
            View recycled = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
            assertEquals(host.app.getString(R.string.about_copyright_title), String.valueOf(((TextView) recycled.findViewById(R.id.text1)).getText()));
            assertEquals(host.app.getString(R.string.about_copyright_message), String.valueOf(((TextView) recycled.findViewById(R.id.text2)).getText()));
        }
    }

    @Test
    public void debugMenuClearsTheCacheAndTogglesLogging() {
        AboutActivity about = openAbout();
        // Waits up to 10 s until contacts and Bob's image are stored; without rows to remove, the
        // zero counts after clearing would prove nothing.
        assertTrue(host.waitFor(() -> count(ContactsProvider.RAW_CONTACT_URI) > 0 && count(BOB_IMAGE) > 0, 10000));

        AlertDialog menu = drawDebugGesture(about);
        TextView logging = (TextView) menu.findViewById(R.id.debug_menu_enable_logging).findViewById(R.id.text1);
        assertEquals("Enable logging", String.valueOf(logging.getText()));
        // Clicking the logging row stores "true" under the logging key, and the row's label then
        // follows that setting.
        menu.findViewById(R.id.debug_menu_enable_logging).performClick();
        assertEquals("true", MobileConfig.get().getValue(Keys.loggingEnabled, null));
        // The gesture is drawn again to get a fresh menu, whose label now offers to disable
        // logging.
        menu = drawDebugGesture(about);
        logging = (TextView) menu.findViewById(R.id.debug_menu_enable_logging).findViewById(R.id.text1);
        assertEquals("Disable logging", String.valueOf(logging.getText()));

        // Clearing the cache empties raw contacts, raw data and the stored image alike.
        menu.findViewById(R.id.debug_menu_clear_cache).performClick();
        assertEquals(0, count(ContactsProvider.RAW_CONTACT_URI));
        assertEquals(0, count(ContactsProvider.RAW_DATA_URI));
        assertEquals(0, count(BOB_IMAGE));
    }

    @Test
    public void deletingOneContactsRowsKeepsTheOthers() {
        openAbout();
        android.net.Uri carlImage = android.net.Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "carl@example.org");
        assertTrue(host.waitFor(() -> count(BOB_IMAGE) > 0 && count(carlImage) > 0, 10000));
        // Deleting one image URI removes exactly one row and leaves Carl's image in place.
        assertEquals(1, host.app.getContentResolver().delete(BOB_IMAGE, null, null));
        assertEquals(0, count(BOB_IMAGE));
        assertEquals(1, count(carlImage));
        int contacts = count(ContactsProvider.RAW_CONTACT_URI);
        // Deleting with the "id = ?" selection removes one raw contact, so the count drops by
        // exactly one.
        assertEquals(1, host.app.getContentResolver().delete(ContactsProvider.RAW_CONTACT_URI, "id = ?", new String[] { "bob@example.org" }));
        assertEquals(contacts - 1, count(ContactsProvider.RAW_CONTACT_URI));
    }

    @Test
    public void debugMenuMailsTheLog() {
        AboutActivity about = openAbout();
        drawDebugGesture(about).findViewById(R.id.debug_menu_send_log_btn).performClick();
        // The send-log work ends by starting an activity, so the test polls until one is queued.
        assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000));
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Logfile 15:1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void crashIsOfferedByMailAtTheNextStart() throws Exception {
        provision();
        // The exception is left uncaught on a separate thread; join returns only after that thread
        // has died, by which time the trace file has to exist.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the app");
        });
        crashing.start();
        crashing.join();
        // Only files ending in ".tracedroid" in the app's files directory count as crash traces.
        File[] traces = host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".tracedroid"));
        assertTrue(traces.length >= 1);

        // The next start offers to mail the report; Send mails it and removes the file.
        host.launch(TabHostActivity.class, new Intent(host.app, TabHostActivity.class));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping lets the work behind the Send button run before the started activity is read.
        host.pump(200);
        // The started activity is a chooser, which wraps the ACTION_SEND intent that carries the
        // crash text; after sending, the first trace file must be deleted.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom in the app"));
        assertFalse(traces[0].exists());
    }

    @Test
    public void quitStopsTheServiceAndCloses() {
        tabs = provision();
        contacts = tab(tabs, TabHostActivity.TAB_CONTACTS);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the network off, menu item 4 must still stop the service itself, clear every
        // notification and finish the tab host.
        host.setNetwork(false);
        shadowOf(contacts).clickMenuItem(4);
        host.pump(500);
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(tabs.isFinishing());
    }
}
