/*
 * Builds ContentProviderOperations for one raw contact and appends them to a shared BatchOperation
 * without applying them. createNewContact queues the raw-contact insert and remembers its index in
 * the batch, so later data rows of the new contact point at it by back reference.
 * updateExistingContact writes the known raw id into each row instead. Inserts carry the
 * caller-is-sync-adapter parameter. getGroupId is the one step that touches the provider directly:
 * it queries or inserts the account's group at once, not in the batch.
 */
package com.evrizo.mobile.android.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.sync.BatchOperation;

/**
 * Queues the phone-book rows of one raw contact of the app's account into a batch.
 */
public class ContactOperations {
	private static final String ACCOUNT_TYPE = "com.evrizo.mobile";

	private final Context context;
	private final BatchOperation batchOperation;
	/**
	 * Batch size when this object was made, which is the index that createNewContact's raw-contact
	 * insert takes. Example: a batch already holding 5 operations gives 5, and the insert appended
	 * next sits at index 5.
	 */
	private final int backReference;
	/** 0 for a new raw contact, which has no id until the batch runs. */
	private final long rawContactId;

	private ContactOperations(Context context, BatchOperation batchOperation, long rawContactId) {
		this.context = context;
		this.batchOperation = batchOperation;
		// Read before createNewContact appends its insert, so the value is that insert's own
		// index. The reference only holds while the batch is applied as one list with nothing
		// removed ahead of it.
		this.backReference = batchOperation.size();
		this.rawContactId = rawContactId;
	}

	/** Starts a new raw contact whose source id is the server's contact id. */
	public static ContactOperations createNewContact(Context context, String sourceId, String accountName, BatchOperation batchOperation) {
		// Built first so that size() is read before the insert is added; swapping the two steps
		// would point rows one past the raw contact.
		ContactOperations op = new ContactOperations(context, batchOperation, 0);
		batchOperation.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
				.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.withValue(RawContacts.SOURCE_ID, sourceId)
				.build());
		return op;
	}

	/** Adds rows to a raw contact that exists already. */
	public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
		return new ContactOperations(context, batchOperation, rawContactId);
	}

	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean isSyncOperation) {
		// With isSyncOperation the delete is flagged as coming from the sync adapter; otherwise
		// the plain URI is used.
		return ContentProviderOperation.newDelete(isSyncOperation ? addCallerIsSyncAdapterParameter(uri) : uri);
	}

	public ContactOperations addName(String firstName, String lastName) {
		// No row is added only when both parts are empty; if just one part is empty, it is still
		// written as given.
		if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
			return this;
		}
		ContentValues values = new ContentValues();
		values.put(StructuredName.GIVEN_NAME, firstName);
		values.put(StructuredName.FAMILY_NAME, lastName);
		addData(StructuredName.CONTENT_ITEM_TYPE, values);
		return this;
	}

	public ContactOperations addPhone(String number, int phoneType) {
		if (TextUtils.isEmpty(number)) {
			return this;
		}
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, phoneType);
		addData(Phone.CONTENT_ITEM_TYPE, values);
		return this;
	}

	public ContactOperations addEmail(String email, int emailType) {
		if (TextUtils.isEmpty(email)) {
			return this;
		}
		ContentValues values = new ContentValues();
		values.put(Email.DATA, email);
		values.put(Email.TYPE, emailType);
		addData(Email.CONTENT_ITEM_TYPE, values);
		return this;
	}

	public ContactOperations setPhoto(byte[] photo) {
		// Unlike the other adders, this has no empty check, so a null photo still queues a photo
		// row.
		ContentValues values = new ContentValues();
		values.put(Photo.PHOTO, photo);
		addData(Photo.CONTENT_ITEM_TYPE, values);
		return this;
	}

	/**
	 * Makes rawContactId a member of the account's group, which is created visible when missing.
	 * 0 stands for the new raw contact that this builds.
	 */
	public ContactOperations addToGroup(long rawContactId, String accountName) {
		ContentValues values = new ContentValues();
		// The group is looked up or created now, while queueing, so the group row exists even if
		// the batch later fails.
		values.put(GroupMembership.GROUP_ROW_ID, getGroupId(accountName));
		addData(GroupMembership.CONTENT_ITEM_TYPE, values, rawContactId);
		return this;
	}

	private long getGroupId(String accountName) {
		Cursor c = context.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID },
				Groups.ACCOUNT_TYPE + "=? AND " + Groups.ACCOUNT_NAME + "=?", new String[] { ACCOUNT_TYPE, accountName }, null);
		try {
			// When several groups match the account, the first row returned wins.
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// No group yet: one is inserted right away, visible and titled with the app name.
		ContentValues values = new ContentValues();
		values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.TITLE, context.getString(R.string.app_name));
		values.put(Groups.GROUP_VISIBLE, 1);
		Uri uri = context.getContentResolver().insert(addCallerIsSyncAdapterParameter(Groups.CONTENT_URI), values);
		// parseId reads the new row's id from the end of the URI that insert returned.
		return ContentUris.parseId(uri);
	}

	private void addData(String mimeType, ContentValues values) {
		addData(mimeType, values, rawContactId);
	}

	/** Queues a data row of raw contact rawId; 0 is the new raw contact this builds. */
	private void addData(String mimeType, ContentValues values, long rawId) {
		// values is changed in place, so the caller's ContentValues also gain the mime type and,
		// for an existing contact, the raw id.
		values.put(Data.MIMETYPE, mimeType);
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
		// 0 means the contact being built here, whose id exists only after applyBatch. The row
		// therefore takes its raw contact id from the result of the operation at index
		// backReference.
		if (rawId == 0) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
		} else {
			values.put(Data.RAW_CONTACT_ID, rawId);
		}
		batchOperation.add(builder.withValues(values).build());
	}

	private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		// The parameter makes the provider treat these changes as coming from the sync adapter,
		// not from the user.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}
}
