/*
 * Mirrors a provider's contact rows into system raw contacts in one pass per sync. getAllContacts
 * first snapshots the raw contacts of the account type into accountContacts. Each provider row is
 * then matched by source id through lookupRawContact: a matched row is struck from the snapshot,
 * deleted and added again, and an unmatched row is only added. Whatever stays in the snapshot has
 * no source row and is deleted. All inserts and deletes are queued in one BatchOperation, which is
 * flushed after rows once it holds 50 or more operations and once at the end.
 */
package com.evrizo.mobile.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;
import com.evrizo.mobile.android.sync.BatchOperation;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Mirrors the rows of ContactsProvider into system raw contacts of account type
 * 'com.evrizo.mobile'. Each sync rebuilds every matched contact and removes raw contacts that no
 * longer have a source row.
 */
public class LocalSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "LocalSyncAdapter";

    /**
     * Lowercase tokens searched for as substrings of a phone row's data2 type string, so each one
     * also matches inside a longer word.
     */
    private static final String TEL_PREF = "pref";
    private static final String TEL_WORK = "work";
    private static final String TEL_HOME = "home";
    private static final String TEL_CELL = "cell";
    private static final String TEL_FAX = "fax";
    private static final String TEL_PAGER = "pager";
    private static final String TEL_VOICE = "voice";

    private Context context;

    private AccountManager accountManager;
    private ContentResolver contentResolver;
    /**
     * Snapshot mapping raw contact id to source id, filled by getAllContacts and consumed by
     * onPerformSync; the entries left after the provider loop are the raw contacts to delete.
     */
    private final Hashtable<Long, String> accountContacts;

    public LocalSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        this.context = context;
        accountManager = AccountManager.get(context);
        contentResolver = context.getContentResolver();
        accountContacts = new Hashtable<Long, String>();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        BatchOperation batchOperation = new BatchOperation(context, contentResolver);
        try {
            // The snapshot must be taken before the loop, because the loop removes each matched
            // raw id from it.
            getAllContacts();
            if(Log.isLoggable("mobileplus", Log.DEBUG))
                Log.d(TAG, "onPerformSync");
            Cursor c = provider.query(ContactsProvider.RAW_CONTACT_URI, null, null, null, null);
            while(c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("id"));
                if(id != null) {
                    // 0 means no raw contact of this account type has this source id.
                    long rawId = lookupRawContact(id);
                    // If contact does not exist, insert it
                    if(rawId == 0) {
                        addContact(account, id, c, batchOperation);
                        syncResult.stats.numInserts++;
                    } else { // else we already know this contact, delete and insert
                        // Removing the id keeps the leftover pass below from queuing a second
                        // delete for a contact that was just re-added.
                        accountContacts.remove(new Long(rawId));
                        deleteContact(context, rawId, batchOperation);
                        addContact(account, id, c, batchOperation);
                        syncResult.stats.numUpdates++;
                    }
                }
                // Checked once per row, after all of that row's operations are queued, so a flush
                // can hold more than 50 operations.
                if(batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }

            // Delete the remaining contacts
            if(accountContacts.size() > 0) {
                for (Map.Entry<Long, String> entry : accountContacts.entrySet()) {
                    deleteContact(context, entry.getKey(), batchOperation);
                }
                accountContacts.clear();
            }
            batchOperation.execute();
        } catch (RemoteException e) {
            if (Log.isLoggable("mobileplus", Log.ERROR)) {
                Log.e(TAG, ""+e);
            }
            syncResult.stats.numParseExceptions++;
        }
    }

    /**
     * Queues the inserts for one contact: a new raw contact built from contactId and account.name,
     * optional group membership, the name, the row's main number, each e-mail and phone detail row
     * and an optional photo. The cursor must already be positioned on the contact's row.
     */
    private void addContact(Account account, String contactId, Cursor cursor, BatchOperation batchOperation) {
        ContactOperations contactOp = ContactOperations.createNewContact(context, contactId, account.name, batchOperation);
        String first = cursor.getString(cursor.getColumnIndex("fname"));
        String last = cursor.getString(cursor.getColumnIndex("lname"));
        String prefPhone = cursor.getString(cursor.getColumnIndex("pnumber"));

        if(Log.isLoggable("mobileplus", Log.DEBUG))
            Log.d(TAG, "Adding contact: " + first + " " + last);
        // Only rows whose inlist column is the string "1" join the account's group; null or any
        // other value skips it.
        if("1".equals(cursor.getString(cursor.getColumnIndex("inlist")))) {
            // The raw contact is new and has no id until the batch runs; 0 stands for it.
            contactOp.addToGroup(0, account.name);
        }
        // The row's pnumber is stored as the main number; phone detail rows below add further
        // numbers.
        contactOp.addName(first, last)
        .addPhone(prefPhone, Phone.TYPE_MAIN);

        Cursor c = null;
        try {
            c = contentResolver.query(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), null, null, null, null);
            while(c.moveToNext()) {
                // VCard data is not used
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        try {
            // Detail rows are selected by cid equal to this contact's id; c is reused after the
            // VCard cursor was closed.
            c = contentResolver.query(ContactsProvider.RAW_DATA_URI, null, "cid=?", new String[]{ contactId }, null);
            while(c.moveToNext()) {
                int ct = c.getInt(c.getColumnIndex("type"));
                // Detail types other than e-mail and phone number are skipped.
                switch(ct) {
                case ContactRecord.DATA_TYPE_EMAIL: // e-mail entry
                    String email = c.getString(c.getColumnIndex("data1"));
                    contactOp.addEmail(email, Email.TYPE_WORK);
                    break;
                case ContactRecord.DATA_TYPE_PHONENUMBER: // phone number entry
                    String num = c.getString(c.getColumnIndex("data1"));
                    String type = c.getString(c.getColumnIndex("data2"));
                    // A phone row with a null data2 type is skipped entirely.
                    if(type != null) {
                        type = type.toLowerCase();
                        // For voice numbers the work combinations are tested before plain work,
                        // and cell before pref before home. Example: "VOICE,WORK,CELL" lowers to
                        // "voice,work,cell" and becomes TYPE_WORK_MOBILE; "voice,cell,pref"
                        // becomes TYPE_MOBILE because cell is tested first; "voice" alone becomes
                        // TYPE_OTHER.
                        if(type.contains(TEL_VOICE)) {
                            if(Log.isLoggable("mobileplus", Log.DEBUG))
                                Log.d(TAG, "Phonenumber type: " + type);
                            if(type.contains(TEL_WORK) && type.contains(TEL_CELL)) {
                                contactOp.addPhone(num, Phone.TYPE_WORK_MOBILE);
                            } else if(type.contains(TEL_WORK) && type.contains(TEL_PAGER)) {
                                contactOp.addPhone(num, Phone.TYPE_WORK_PAGER);
                            } else if(type.contains(TEL_WORK) && type.contains(TEL_PREF)) {
                                contactOp.addPhone(num, Phone.TYPE_COMPANY_MAIN);
                            } else if(type.contains(TEL_WORK)) {
                                contactOp.addPhone(num, Phone.TYPE_WORK);
                            } else if(type.contains(TEL_CELL)) {
                                contactOp.addPhone(num, Phone.TYPE_MOBILE);
                            } else if(type.contains(TEL_PREF)) {
                                contactOp.addPhone(num, Phone.TYPE_MAIN);
                            } else if(type.contains(TEL_HOME)) {
                                contactOp.addPhone(num, Phone.TYPE_HOME);
                            } else {
                                contactOp.addPhone(num, Phone.TYPE_OTHER);
                            }
                        } else if(type.contains(TEL_WORK) && type.contains(TEL_FAX)) {
                            contactOp.addPhone(num, Phone.TYPE_FAX_WORK);
                        } else {
                            if(Log.isLoggable("mobileplus", Log.ERROR)) {
                                Log.e(TAG, "Phonenumber type not handled: " + type);
                            }
                        }
                    }
                    break;
                }
            }

            // The image row's data blob is decoded and re-encoded as PNG, so the stored photo is
            // PNG whatever format the blob had; a blob that BitmapFactory cannot decode yields
            // null and no photo is set. PNG is lossless, so the quality value 100 does not change
            // the output.
            Cursor cphoto = contentResolver.query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, contactId), null, null, null, null);
            if(cphoto.moveToFirst()) {
                byte[] blob = cphoto.getBlob(cphoto.getColumnIndex("data"));
                if(blob != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    if(bmp != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] data = bos.toByteArray();
                        contactOp.setPhoto(data);
                    }
                }
            }
            if(cphoto != null) {
                cphoto.close();
            }
        } finally {            
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Only queues the delete into the batch; the raw contact stays until the batch executes.
     */
    private static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                true).build());
    }

    /**
     * Adds each raw contact of account type 'com.evrizo.mobile' to accountContacts without
     * clearing it first, so ids already present are overwritten, not duplicated.
     */
    private void getAllContacts() {        
        Cursor c = contentResolver.query(RawContacts.CONTENT_URI, RawUserIdQuery.PROJECTION_ALL, RawUserIdQuery.SELECTION_ALL, null, null);
        try {
            while(c.moveToNext()) {
                long rawId = c.getLong(RawUserIdQuery.COLUMN_ID);
                String s = c.getString(RawUserIdQuery.COLUMN_SOURCE_ID);
                // A null source id is stored as "unknown"; the stored value is not read when
                // leftovers are deleted, only the key is.
                s = s == null ? "unknown" : c.getString(RawUserIdQuery.COLUMN_SOURCE_ID);
                accountContacts.put(new Long(rawId), s);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the _ID of the first raw contact of this account type whose source id equals id, or
     * 0 when none matches; if several match, only the first row the query returns is used.
     */
    private long lookupRawContact(String id) {
        long rawId = 0;
        Cursor c = contentResolver.query(RawContacts.CONTENT_URI, RawUserIdQuery.PROJECTION, RawUserIdQuery.SELECTION, new String[]{ id }, null);
        try {
            if(c.moveToFirst()) {
                rawId = c.getLong(RawUserIdQuery.COLUMN_ID);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return rawId;
    }

    /** Contact query, carries ids we're trying to resolve to raw ids */
    private interface RawUserIdQuery {
        String SELECTION = RawContacts.ACCOUNT_TYPE + "='com.evrizo.mobile' AND " + RawContacts.SOURCE_ID + "=?";
        String SELECTION_ALL = RawContacts.ACCOUNT_TYPE + "='com.evrizo.mobile'";
        String[] PROJECTION = new String[] {RawContacts._ID};        
        String[] PROJECTION_ALL = new String[] {RawContacts._ID, RawContacts.SOURCE_ID};        
        /**
         * Column positions in the projections; COLUMN_SOURCE_ID is valid only with PROJECTION_ALL.
         */
        int COLUMN_ID = 0;
        int COLUMN_SOURCE_ID = 1;
    }
}
