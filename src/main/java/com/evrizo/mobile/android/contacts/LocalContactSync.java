/*
 * Queues changes to device raw contacts in a BatchOperation, and nothing is written until
 * execute() runs the batch. Raw contacts are found by source id under the account type
 * "com.evrizo.mobile". Lookups query the resolver directly, so a contact queued but not yet
 * executed is not found. addOrUpdateContact creates a contact only when none exists, addPhoto
 * touches only an existing one, and deleteContact queues deletion by raw id.
 */
package com.evrizo.mobile.android.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.evrizo.mobile.android.sync.BatchOperation;

public class LocalContactSync {
	
	private final static String TAG = LocalContactSync.class.getName();
	private final BatchOperation batchOperation;
	private final Account account;
	private final Context context;
	private final ContentResolver resolver;

	public LocalContactSync(Account account, Context context) {
		this.account = account;
		this.context = context;
		resolver = context.getContentResolver();
		batchOperation = new BatchOperation(context, resolver);
	}
	
	public void execute() {
		batchOperation.execute();
	}
	
	/**
	 * Existing contacts are left unchanged; only a missing one is queued for creation.
	 */
	public void addOrUpdateContact(ContentValues cv) {
		// Look for existing contacts
		if (lookupRawContact(cv.getAsString("id")) == 0) {
			// not found, add the contact
			addContact(cv);
		}
	}
	
    private interface UserIdQuery {
        public final static String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID};
        public final static int COLUMN_ID = 0;
        /**
         * The account type is fixed inside the selection string, and only the source id is bound
         * as an argument.
         */
        public static final String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE
            + "='" + "com.evrizo.mobile" + "'" + " AND "
            + ContactsContract.RawContacts.SOURCE_ID + "=?";
    }
	
	/**
	 * Returns the _ID of the first matching raw contact, or 0 when none matches, so 0 means "not
	 * found" to the callers.
	 */
	private long lookupRawContact(String userId) {
        long authorId = 0;
        final Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
            UserIdQuery.PROJECTION,
            UserIdQuery.SELECTION,
            new String[] {String.valueOf(userId)},
            null);
        try {
            if (c.moveToFirst()) {
                authorId = c.getLong(UserIdQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return authorId;
    }

	private void addContact(ContentValues cv) {
		String userId = cv.getAsString("id");
    	ContactOperations.createNewContact(context, userId, account.name, batchOperation);
	}
	
	
	public void deleteContact(long rawId) {
		 batchOperation.add(ContactOperations
                 .newDeleteCpo(ContentUris.withAppendedId(
                         ContactsContract.RawContacts.CONTENT_URI, rawId), true).build());
	}

	public void addPhoto(String userId, byte[] data) {
		long rawId = lookupRawContact(userId);
		// No photo is queued when the lookup returns 0, which includes a contact that is queued
		// but not yet executed.
		if (rawId != 0) {
			ContactOperations.updateExistingContact(context, rawId, batchOperation).setPhoto(data);
		}
		
	}
}
