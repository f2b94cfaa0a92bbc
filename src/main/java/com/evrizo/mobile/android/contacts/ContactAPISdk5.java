/*
 * Serves the same contact search, lookup, photo and phone-number queries as the legacy variant,
 * but from the ContactsContract provider. getCursor and getPhoneNumbers use the resolver set
 * through setContentResolver; the by-number and by-id lookups use the Context's resolver.
 * getCursor keeps only contacts that have a phone number and a raw contact outside the excluded
 * account type, matched by name, company or phone prefix and sorted by name. Lookup results are
 * copied into MatrixCursors that add a "cid" column holding the lookup key.
 */
package com.evrizo.mobile.android.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public class ContactAPISdk5 extends ContactAPI {
	
	private ContentResolver   			  contentResolver; 

	/**
	 * Columns of the search cursor that getCursor returns.
	 */
	private String[]         PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.HAS_PHONE_NUMBER,
		ContactsContract.Contacts.PHOTO_ID
	};

	@SuppressLint("InlinedApi")
	private String[]            IDS = new String[] {
		ContactsContract.RawContacts.CONTACT_ID
	};
	
	public ContactAPISdk5() {
		super();
	}

	@Override
	public Cursor getCursor(String constraint) {
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY +" COLLATE LOCALIZED ASC";
		// Data rows whose company name or phone number starts with the constraint contribute their
		// contact id to an extra OR clause.
		Cursor orgCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
				"( mimetype = ? OR mimetype = ? ) AND data1 LIKE ?", 
				new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, constraint + "%"}, null);
		String orgString = "";
		boolean first = true;
		if (orgCur != null) {
			while (orgCur.moveToNext()) {
				// For contact ids 4 and 9 this yields " OR ((_id NOTNULL )) AND ((_id LIKE '4' )
				// OR (_id LIKE '9' ))" once the closing parenthesis below is added. Because AND
				// binds tighter than OR, it becomes an alternative to the name match. A null
				// cursor or no hits leaves it empty.
				if (first) {
					orgString += " OR ((_id NOTNULL )" +
							orgString;
					orgString += ") AND ((_id LIKE '" + orgCur.getInt(orgCur.getColumnIndex(ContactsContract.Data.CONTACT_ID)) + "' )";
					first = false;
				} else {
					orgString += " OR (_id LIKE '" + orgCur.getInt(orgCur.getColumnIndex(ContactsContract.Data.CONTACT_ID)) + "' )";
				}
			}
			orgCur.close();
		}
		if (orgString.length()>0)
			orgString += ")";
		// Only contacts that have raw contacts outside the app's own account type
		Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
				IDS,ContactsContract.RawContacts.ACCOUNT_TYPE+ " NOT LIKE 'com.evrizo.mobile'",null, null);
		String isIn = "(";
		// Builds an IN list such as "(3,4,9)"; the isLast check keeps a comma off the end. A
		// contact with several raw contacts appears more than once, which IN tolerates.
		while(cursor.moveToNext()) {
			isIn += cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			if(!cursor.isLast())
				isIn += ",";
		}
		isIn += ")";
		cursor.close();
		// All three conditions must hold: the id is in the list, the contact has a phone number,
		// and the name or company/phone clause matches. There is no phone-filter fallback here; an
		// empty result is returned as is, and the caller closes the cursor.
		cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
	            PROJECTION,
	            "(_id IN " + isIn + ") AND (has_phone_number = 1) AND ((display_name LIKE ?) OR (display_name LIKE ?)" + orgString + ")",
	            new String[] { constraint + "%", "% " + constraint + "%" }, sortOrder);
		return cursor;
	}
	
	@Override
	public void setCursor(Cursor cur) {
	}
	
	@Override
	public ContentResolver getContentResolver() {
		return contentResolver;
	}
	
	@Override
	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	@SuppressLint("InlinedApi")
	@Override
	public Bitmap getContactPhoto(Context context, String id) {
		Uri uri;
		Bitmap photoBitmap = null;
		try {
			uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
	                Long.parseLong(id));
			// The stream is null when the contact has no photo, giving a null bitmap, as does a
			// non-numeric id.
			InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),	                uri);
			if(stream != null)
				photoBitmap = BitmapFactory.decodeStream(stream);
		} catch (NumberFormatException e) {}
		return photoBitmap;
	}
	
	@Override
	public Intent getDetailsIntent(String id, String lookup) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		try {
			// The lookup URI combines the id with the lookup key; a non-numeric id leaves the
			// intent without data.
			uri = ContactsContract.Contacts.getLookupUri(Long.parseLong(id), lookup);
			intent.setData(uri);
		} catch (NumberFormatException e) {}
		return intent;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public Cursor getContactByNumber (Context context, String number, String id) {
		String [] projection = new String[] {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.LOOKUP_KEY
		};
		// PhoneLookup matches the number against stored numbers. Rows are copied into "id",
		// "fname" and "cid" (the lookup key) so the provider cursor can be closed.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
		MatrixCursor matrix = new MatrixCursor(new String[] { "id", "fname", "cid" });
		try {
			while (cur.moveToNext()) {
				matrix.addRow(new Object[] { 
						cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup._ID)), 
						cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)), 
						cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)) });
			}
		} finally {
			cur.close();
		}
		return matrix;
	}

	@SuppressLint("InlinedApi")
	@Override
	public Cursor getContactById(Context context, String id, String nill) {
		String[]               NAME_PROJECTION = new String[] {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.LOOKUP_KEY
		        }; 
		// A non-numeric id throws NumberFormatException here.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(id));
		Cursor cur = context.getContentResolver().query(uri, NAME_PROJECTION, null, null, null);
		MatrixCursor matrix = new MatrixCursor(new String[] { "id", "fname", "cid" });
		try {
			while (cur.moveToNext()) {
				matrix.addRow(new Object[] { 
						cur.getString(cur.getColumnIndex(NAME_PROJECTION[0])), 
						cur.getString(cur.getColumnIndex(NAME_PROJECTION[1])), 
						cur.getString(cur.getColumnIndex(NAME_PROJECTION[2])) });
			}
		} finally {
			cur.close();
		}
		return matrix;
	}

	@SuppressLint("InlinedApi")
	@Override
	public Cursor getPhoneNumbers(String id) {
		Cursor cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                new String[] { id },
                null);
		// Rows carry a running index as _id, the number as data1 and a label as data2, the same
		// shape as in the legacy variant.
		MatrixCursor matrix = new MatrixCursor(new String[] { "_id", "data1", "data2" });
		try {
		    int index = 0;
			while (cur.moveToNext()) {
		        String label = "";
		    	int type = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		    	// Main numbers are labelled "[pref]" and work mobiles "[work,cell]"; types not
		    	// listed, such as custom ones, get an empty label.
		    	switch (type) {
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		    		label = "[home]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		    		 label = "[home,cell]";
		    		 break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		    		label = "[work]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		    		label = "[work,fax]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		    		label = "[home,fax]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		    		label = "[other]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
		    		label = "[pref]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: 
		    		label = "[work,cell]";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
		    		label = "[pager]";
		    		break;
		    	}
		        matrix.addRow(new Object[] { index, cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), label });
		    	index++;
		    }
		} finally {
		    cur.close();
		}
		return matrix;
	}
}
