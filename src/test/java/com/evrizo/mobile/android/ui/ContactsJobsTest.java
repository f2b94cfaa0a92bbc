/*
 * Robolectric tests for the contacts tab: each test first calls openContacts, which provisions the
 * app through AppTest, keeps the contacts activity and its ListView in the two fields, and lays
 * the list out so its rows exist as child views. The other helpers (rowOf, search, openDetails)
 * read those fields. They find rows by the text of their name view, type into the search field, or
 * click a row into the details screen. The tests then change the server's state or failure mode
 * and wait on the list, the started intents, the dialogs, the clipboard or the suggestion provider
 * for the expected result.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Util;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends AppTest {

    /**
     * Null until openContacts runs, so every helper below needs that call first; contacts is also
     * how the tests reach the hosting TabHostActivity through getParent.
     */
    private ContactsActivity contacts;
    private ListView list;

    /**
     * Order matters: provision must finish before the tab is fetched, and the final layout creates
     * the child views that getChildAt and findViewById read.
     */
    private void openContacts() {
        TabHostActivity tabs = provision();
        contacts = tab(tabs, TabHostActivity.TAB_CONTACTS);
        list = listedContacts(tabs);
        layout(list);
    }

    /**
     * Lays the list out again because the adapter may have changed since the last layout. Children
     * without a name view (the section headers of a search result) are skipped. The index returned
     * is both the adapter position and the child index, which only match while every row is laid
     * out. An AssertionError naming the missing row fails the test clearly instead of with a null
     * pointer.
     */
    private int rowOf(String name) {
        layout(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.contact_row_name) != null && name.equals(rowText(list, i, R.id.contact_row_name))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A contact of the phone's own book, as the phone's contacts app stores it. */
    private void addPhoneContact(String given, String family, String number) {
        // Builds a raw contact first, then two data rows (structured name and mobile phone) that
        // point back to it through RAW_CONTACT_ID, which is how the contacts provider joins them
        // into one contact.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "ann@gmail.com");
        // The raw contact id is the last path segment of the URI that insert returns; the two data
        // rows below need it.
        long id = Long.parseLong(host.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /**
     * Setting the text starts the search. The adapter becomes a MergeAdapter once the search
     * result replaces the plain list, and the pumps before and after that switch let both of its
     * sections fill before the list is laid out.
     */
    private void search(String text) {
        ((android.widget.EditText) contacts.findViewById(R.id.search_field)).setText(text);
        host.pump(2000);
        assertTrue(host.waitFor(() -> list.getAdapter() instanceof MergeAdapter, 5000));
        host.pump(1000);
        layout(list);
    }

    @Test
    public void listShowsContactsAndFollowsTheServer() {
        openContacts();
        int bob = rowOf("Bob Berg");
        assertEquals("In the office", rowText(list, bob, R.id.contact_row_note));

        // After these two changes the server lists Carl and Dora but not Bob, so a sync must drop
        // one row and add another.
        server.setInList("bob", false);
        server.setInList("dora", true);
        // The list is older than TimeoutUpdateFromServer: the next time the tab shows, it is synced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The contacts activity runs inside the tab host, so its parent is the TabHostActivity
        // whose tabs are switched below.
        TabHostActivity tabs = (TabHostActivity) contacts.getParent();
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CONTACTS);
        // Leaving the tab and coming back is what triggers the sync. The expected result is two
        // rows: Carl at position 0 and Dora at position 1.
        assertTrue(host.waitFor(() -> {
            layout(list);
            return list.getAdapter().getCount() == 2 && "Dora Dahl".equals(rowText(list, 1, R.id.contact_row_name));
        }, 20000));
        assertEquals("Carl Clark", rowText(list, 0, R.id.contact_row_name));
    }

    @Test
    public void photosLoadFromTheServer() throws Exception {
        openContacts();
        byte[] bob;
        // Reads Bob's image bytes straight from the server with the session ticket, so the check
        // compares the row's bitmap with exactly the bytes the app was served.
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "/api/contacts/info/example.org/bob@example.org/image?t=" + server.ticket()).openStream()) {
            bob = in.readAllBytes();
        }
        assertTrue(host.waitFor(() -> {
            layout(list);
            return PresenceJobsTest.madeFrom((ImageView) list.getChildAt(rowOf("Bob Berg")).findViewById(R.id.contact_row_photo), bob);
        }, 20000));
        // A photo already as wide as asked (the server's are 16 pixels) is shown as decoded.
        assertFalse(((BitmapDrawable) Util.scaleContactImage(bob, 16, 160)).getBitmap().isRecycled());
    }

    @Test
    public void listSyncGoesOnAfterAnAnswerThatIsNotJson() {
        openContacts();
        TabHostActivity tabs = (TabHostActivity) contacts.getParent();
        // failWith(200) makes the server's answers fail while keeping status 200; the request
        // count taken before the sync shows that a new list request was really sent.
        server.failWith(200);
        int before = server.requestCount("/api/contacts/list/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CONTACTS);
        assertTrue(host.waitFor(() -> server.requestCount("/api/contacts/list/") > before, 20000));
        // failWith(0) ends the failure before the next sync.
        server.failWith(0);
        host.pump(1000);

        // No further 61 s idle comes before this tab switch, yet three rows (Bob, Carl, Dora) are
        // expected. So the test requires that the failed answer did not count as a finished sync.
        server.setInList("dora", true);
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_PRESENCE);
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CONTACTS);
        assertTrue(host.waitFor(() -> {
            layout(list);
            return list.getAdapter().getCount() == 3;
        }, 20000));
    }

    @Test
    public void searchShowsServerAndPhoneContacts() {
        // Added before openContacts, so the phone section of the search finds it.
        addPhoneContact("Dolly", "Phone", "+46705550000");
        openContacts();
        search("d");
        // server header, Dora, phone header, Dolly
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Dora Dahl", rowText(list, 1, R.id.contact_row_name));
        assertEquals("Dolly Phone", rowText(list, 3, R.id.contact_row_name));

        // A search that matches nothing still shows the two section headers, hence a count of 2.
        search("zz");
        assertEquals(2, list.getAdapter().getCount());
        // A slash is searched for, not taken as a path, also when vCard rows are stored.
        contacts.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Opening and closing Bob's details stores his vCard rows, which the search "a/b" below
        // must then not match.
        host.waitFor(() -> !(list.getAdapter() instanceof MergeAdapter), 5000);
        host.close(openDetails("Bob Berg"));
        search("a/b");
        assertEquals(2, list.getAdapter().getCount());

        // A full Back press (key down, then key up) leaves search mode; the plain list then shows
        // its two contacts again.
        contacts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        contacts.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.waitFor(() -> !(list.getAdapter() instanceof MergeAdapter) && list.getAdapter().getCount() == 2, 5000));
    }

    @Test
    public void failedVcardDownloadIsFetchedAgain() {
        openContacts();
        // With the server answering 500, the first vCard download fails. Reopening the details
        // after failWith(0) must still reach more than 6 rows inside openDetails, which shows that
        // the failed download was fetched again rather than kept.
        server.failWith(500);
        list.performItemClick(list.getChildAt(rowOf("Bob Berg")), rowOf("Bob Berg"), 0);
        ContactDetailsActivity details = (ContactDetailsActivity) host.openStartedActivity();
        assertTrue(host.waitFor(() -> server.requestCount("/api/contacts/info/example.org/bob@example.org/vcard") > 0, 20000));
        host.pump(500);
        server.failWith(0);
        host.close(details);
        host.close(openDetails("Bob Berg"));
    }

    /**
     * rowOf is called twice, and each call lays the list out again. More than 6 rows means the
     * header plus the vCard rows have arrived. The decor view is laid out so that the header and
     * row views can be found by id.
     */
    private ContactDetailsActivity openDetails(String name) {
        list.performItemClick(list.getChildAt(rowOf(name)), rowOf(name), 0);
        ContactDetailsActivity details = (ContactDetailsActivity) host.openStartedActivity();
        ListView rows = (ListView) details.findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> rows.getAdapter().getCount() > 6, 20000));
        layout(details.getWindow().getDecorView());
        return details;
    }

    @Test
    public void detailsShowTheVcardAndActOnRows() {
        openContacts();
        // The first look downloads the vCard; the header shows what is stored when it opens.
        host.close(openDetails("Bob Berg"));
        ContactDetailsActivity details = openDetails("Bob Berg");
        assertEquals("Bob Berg", String.valueOf(((TextView) details.findViewById(R.id.detail_header_name)).getText()));
        assertEquals("Example Ltd", String.valueOf(((TextView) details.findViewById(R.id.detail_header_field1)).getText()));

        ListView rows = (ListView) details.findViewById(android.R.id.list);
        int email = -1;
        // Starts at 1 to skip the header at position 0, and keeps the last row whose title is the
        // e-mail title.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (host.app.getString(R.string.detail_email_title).equals(rowText(rows, i, R.id.text1))) {
                email = i;
            }
        }
        assertTrue(email > 0);
        // Tapping the e-mail row must start an ACTION_SENDTO intent whose mailto part is Bob's
        // address.
        rows.getChildAt(email).performClick();
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("bob@example.org", mail.getData().getSchemeSpecificPart());

        chooseFromContextMenu(rows.getChildAt(email), host.app.getString(R.string.context_menu_copy_string, "bob@example.org"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob@example.org", String.valueOf(clipboard.getText()));
    }

    @Test
    public void addAndRemoveAContact() {
        openContacts();
        search("dora");
        // After the search "dora", position 0 is the server header and position 1 is Dora, the row
        // that the add command targets.
        chooseFromContextMenu(list.getChildAt(1), host.app.getString(R.string.context_menu_add));
        assertTrue(host.waitFor(() -> server.isInList("dora"), 10000));
        // The added contact's vCard must be fetched exactly once, with a ver=1 query, after the
        // add.
        assertTrue(host.waitFor(() -> server.requestCount("/api/contacts/info/example.org/dora@example.org/vcard?ver=1&") == 1, 10000));
        assertEquals(host.app.getString(R.string.toast_contact_added, "Dora Dahl"), ShadowToast.getTextOfLatestToast());

        contacts.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // After Back the plain list holds three contacts. Removing Bob needs the confirmation
        // dialog's positive button before the server drops him and the list shrinks to two.
        assertTrue(host.waitFor(() -> !(list.getAdapter() instanceof MergeAdapter) && list.getAdapter().getCount() == 3, 10000));
        chooseFromContextMenu(list.getChildAt(rowOf("Bob Berg")), host.app.getString(R.string.context_menu_remove));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> !server.isInList("bob"), 10000));
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
    }

    @Test
    public void callAndSmsDialogsListTheNumbers() {
        openContacts();
        chooseFromContextMenu(list.getChildAt(rowOf("Bob Berg")), host.app.getString(R.string.context_menu_call));
        // The call dialog's list fills asynchronously, so the test waits for its adapter as well
        // as for the count.
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list);
        // Bob's vCard has a work number and a mobile.
        assertTrue(host.waitFor(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == 2, 10000));

        chooseFromContextMenu(list.getChildAt(rowOf("Bob Berg")), host.app.getString(R.string.context_menu_sms));
        ListView mobiles = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> mobiles.getAdapter() != null && mobiles.getAdapter().getCount() == 1, 10000));
        // Each SMS entry is a Cursor row; its "data2" column must mention "cell" for the only
        // number offered.
        Cursor row = (Cursor) mobiles.getAdapter().getItem(0);
        assertTrue(row.getString(row.getColumnIndex("data2")).contains("cell"));
    }

    @Test
    public void quickSearchSuggestsContacts() {
        openContacts();
        // The last path segment, "car", is the query text of the search-suggestion URI. The
        // expected result is exactly one row with Carl's name, his number and an icon; the final
        // moveToNext proves that no second row follows.
        Cursor c = host.app.getContentResolver().query(Uri.parse("content://com.evrizo.mobile.contact/search_suggest_query/car"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Carl Clark", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("+4686000003", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertNotNull(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        assertFalse(c.moveToNext());
    }
}
