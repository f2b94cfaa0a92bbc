package com.evrizo.mobile.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.RadioButton;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.contacts.LocalContactSync;
import com.evrizo.mobile.android.ui.SettingsWizardActivity;
import com.evrizo.mobile.android.ui.TabHostActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends AppTest {
    private static final String TYPE = "com.evrizo.mobile";
    private static final String AUTHORITY = "com.evrizo.mobile.contact";

    /**
     * Only accounts of the app's type are listed; configAddsTheAccount compares the whole list, so
     * a leftover old account fails it.
     */
    private List<String> accounts() {
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(host.app).getAccountsByType(TYPE)) {
            names.add(account.name);
        }
        return names;
    }

    private SettingsWizardActivity openSyncPage() {
        return host.launch(SettingsWizardActivity.class, new Intent(host.app, SettingsWizardActivity.class).putExtra("sync", "1"));
    }

    /** Opens the single sync page, as Settings does, and picks a choice by its row. */
    private void chooseSync(int row) {
        SettingsWizardActivity page = openSyncPage();
        page.findViewById(row).performClick();
        page.findViewById(R.id.btn_done).performClick();
        // A finishing page shows that the done button accepted the choice; closing it lets the
        // next call open a new page.
        assertTrue(page.isFinishing());
        host.close(page);
    }

    private boolean isChecked(int radio) {
        // A new page, not the one chooseSync clicked, so the radio state read here comes from what
        // was saved.
        SettingsWizardActivity page = openSyncPage();
        boolean checked = ((RadioButton) page.findViewById(radio)).isChecked();
        host.close(page);
        return checked;
    }

    /**
     * Reads column 0 of the first row as an int; callers ask for one column of a URI that returns
     * at least one row.
     */
    private int query(android.net.Uri uri, String column) {
        Cursor c = host.app.getContentResolver().query(uri, new String[] { column }, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /**
     * The Settings row is picked by account name and type given as query parameters; 1 means
     * contacts outside any group are shown.
     */
    private int ungroupedVisible() {
        return query(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.Settings.ACCOUNT_NAME, "ann@example.org")
                .appendQueryParameter(ContactsContract.Settings.ACCOUNT_TYPE, TYPE).build(), ContactsContract.Settings.UNGROUPED_VISIBLE);
    }

    @Test
    public void configAddsTheAccountAndANewUserReplacesIt() {
        provision();
        assertEquals(List.of("ann@example.org"), accounts());

        // The ticket now belongs to another user; the next daily download tells the app.
        server.renameUser("anna");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertTrue(host.waitFor(() -> accounts().equals(List.of("anna@example.org")), 20000));
    }

    @Test
    public void syncChoicesSetAndReadBack() {
        provision();
        Account ann = new Account("ann@example.org", TYPE);
        // RadioLayout1 turns automatic sync on and shows ungrouped contacts (1).
        chooseSync(R.id.RadioLayout1);
        assertTrue(ContentResolver.getSyncAutomatically(ann, AUTHORITY));
        assertEquals(1, ungroupedVisible());
        assertTrue(isChecked(R.id.radioButtonSync));

        // RadioLayout3 keeps automatic sync on but hides ungrouped contacts, going from 1 to 0.
        chooseSync(R.id.RadioLayout3);
        assertTrue(ContentResolver.getSyncAutomatically(ann, AUTHORITY));
        assertEquals(0, ungroupedVisible());
        assertTrue(isChecked(R.id.radioButtonSyncContacts));

        // RadioLayout2 turns automatic sync off; ungrouped contacts stay hidden.
        chooseSync(R.id.RadioLayout2);
        assertFalse(ContentResolver.getSyncAutomatically(ann, AUTHORITY));
        assertEquals(0, ungroupedVisible());
        assertTrue(isChecked(R.id.radioButtonNoSync));
    }

    /** The raw contacts of the app's account: source id, then its phones, e-mail, photo and group. */
    private List<String> phoneBook() {
        List<String> rows = new ArrayList<String>();
        // Sorting by source id puts Bob's raw contact before Carl's, which the index checks below
        // depend on.
        Cursor raw = host.app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id", "sourceid" },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] { TYPE }, "sourceid");
        while (raw.moveToNext()) {
            StringBuilder row = new StringBuilder(raw.getString(1));
            Cursor data = host.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype", "data1", "data2" },
                    ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { raw.getString(0) }, "_id");
            while (data.moveToNext()) {
                String mime = data.getString(0);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    row.append(" tel:").append(data.getString(1)).append('/').append(data.getString(2));
                } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mime)) {
                    row.append(" group");
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    row.append(" mail:").append(data.getString(1));
                } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                    row.append(" photo");
                }
            }
            data.close();
            rows.add(row.toString());
        }
        raw.close();
        return rows;
    }

    @Test
    public void contactsGoIntoThePhoneBook() {
        TabHostActivity tabs = provision();
        // Leaves automatic sync on with ungrouped contacts hidden, the state
        // syncChoicesSetAndReadBack checks for RadioLayout3.
        chooseSync(R.id.RadioLayout3);
        listedContacts(tabs);
        // Photos and vCards download while the list shows; then the user leaves the app.
        host.pump(3000);
        host.home(tabs);
        // After home, the phone book must hold two raw contacts of the account within 10 s.
        assertTrue(host.waitFor(() -> phoneBook().size() == 2, 10000));
        // That sync asked for the vCards; once they are in, the app syncs again 15 s later.
        assertTrue(host.waitFor(() -> phoneBook().toString().contains("mail:bob@example.org")
                && phoneBook().toString().contains("mail:carl@example.org"), 40000));
        List<String> book = phoneBook();
        // Bob comes first by source id; his raw contact carries the group membership, a main
        // phone, his e-mail and a photo.
        assertTrue(book.get(0), book.get(0).startsWith("bob@example.org"));
        assertTrue(book.get(0), book.get(0).contains(" group"));
        assertTrue(book.get(0), book.get(0).contains(" tel:+4686000002/" + Phone.TYPE_MAIN));
        assertTrue(book.get(0), book.get(0).contains(" mail:bob@example.org"));
        assertTrue(book.get(0), book.get(0).contains(" photo"));
        // Carl's two numbers keep distinct phone types, work pager and work fax.
        assertTrue(book.get(1), book.get(1).contains(" tel:+4686000023/" + Phone.TYPE_WORK_PAGER));
        assertTrue(book.get(1), book.get(1).contains(" tel:+4686000013/" + Phone.TYPE_FAX_WORK));
        // The account's group, read from the first Groups row, is visible.
        assertEquals(1, query(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.GROUP_VISIBLE));

        // Removed from the list, Carl leaves the account's visible group at the next sync.
        host.app.getContentResolver().delete(android.net.Uri.withAppendedPath(com.evrizo.mobile.android.providers.ContactsProvider.CONTACT_URI,
                "carl@example.org"), "", new String[0]);
        assertTrue(host.waitFor(() -> !server.isInList("carl"), 10000));
        // Carl's raw contact stays in the phone book but loses its group membership, while Bob
        // keeps his.
        assertTrue(host.waitFor(() -> phoneBook().get(1).startsWith("carl@example.org") && !phoneBook().get(1).contains(" group"), 30000));
        assertTrue(phoneBook().get(0).contains(" group"));
    }

    @Test
    public void hidingTheListBeforeTheAccountIsLookedUpHidesItsGroup() {
        provision();
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.ACCOUNT_TYPE, TYPE);
        group.put(ContactsContract.Groups.ACCOUNT_NAME, "ann@example.org");
        group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        // A visible group for the account, inserted straight into the provider before the helper
        // runs.
        host.app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
        // A helper of a restarted process has looked up no account yet.
        new SyncHelperApi5().setContactListVisible(host.app, false);
        // A new SyncHelperApi5 hiding the list must still find that group and set it to 0.
        assertEquals(0, query(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.GROUP_VISIBLE));
    }

    @Test
    public void aPhotoAddedToAPhoneBookContactIsStored() {
        LocalContactSync sync = new LocalContactSync(new Account("ann@example.org", TYPE), host.app);
        ContentValues bob = new ContentValues();
        bob.put("id", "bob@example.org");
        // A contact with only an id, so its phone book row gets no phone, mail or group token.
        sync.addOrUpdateContact(bob);
        sync.execute();
        sync.addPhoto("bob@example.org", new byte[] { 1, 2, 3 });
        // The photo goes in a second execute, onto the contact the first one created.
        sync.execute();
        // Exactly one raw contact, whose only listed data row is the photo.
        assertEquals(List.of("bob@example.org photo"), phoneBook());
    }

    @Test
    public void aSyncResultKeepsItsFlagsThroughAParcel() {
        SyncResult result = new SyncResult();
        result.tooManyRetries = true;
        result.syncAlreadyInProgress = true;
        result.stats.numInserts = 3;
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; rewinding to 0 lets createFromParcel
        // read from the start.
        parcel.setDataPosition(0);
        SyncResult read = SyncResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(read.tooManyRetries);
        assertTrue(read.syncAlreadyInProgress);
        // Both flags and the stats counter come back with the values set before writing.
        assertEquals(3, read.stats.numInserts);
    }

    @Test
    public void aBodyCutOffByTheNetworkIsAnError() {
        // Gives the 14 bytes of {"contacts": [ and then fails the next read with "Connection
        // reset", as a dropped connection would.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("{\"contacts\": [".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // A length of -1 leaves the entity's length unknown, so the reader finds the end only by
        // reading up to it.
        response.setEntity(new InputStreamEntity(cut, -1));
        SyncHttpRequest request = new SyncHttpRequest();
        request.setResponse(response);
        try {
            request.getresponseBody();
            // fail throws an AssertionError, which the IOException catch does not take, so a body
            // that comes back is reported.
            org.junit.Assert.fail("a part of the body was returned as the whole");
        } catch (IOException expected) {
        }
    }
}
