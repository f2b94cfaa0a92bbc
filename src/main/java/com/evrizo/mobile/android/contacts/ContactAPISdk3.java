/*
 * Serves contact search, lookup, photo and phone-number queries from the legacy Contacts provider.
 * getCursor and getPhoneNumbers need setContentResolver to have been called first, while the
 * by-number and by-id lookups take their resolver from the Context argument. Those lookups copy
 * provider rows into in-memory MatrixCursors with fixed column names and close the provider cursor
 * before returning. getCursor instead returns a live provider cursor, which the caller must close.
 */
package com.evrizo.mobile.android.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.evrizo.mobile.android.R;

public class ContactAPISdk3 extends ContactAPI {
	
	private ContentResolver   			  contentResolver; 
	/**
	 * Columns returned by the name search in getCursor.
	 */
	private String[]                         PROJECTION = new String[] {
		Contacts.People._ID,
		Contacts.People.DISPLAY_NAME,
};
	
	public ContactAPISdk3() {
		super();
	}

	@Override
	public Cursor getCursor(String constraint) {
		// Finds organizations whose company name starts with the constraint, so that their members
		// match as well as people matched by name.
		Cursor orgCur = contentResolver.query(Contacts.Organizations.CONTENT_URI, null,
				"(company LIKE ?)", new String[] { constraint + "%" }, null);
		String orgString = "";
		boolean first = true;
		while (orgCur.moveToNext()) {
			// For organization ids 4 and 9, the loop plus the closing parenthesis below give " OR
			// ((primary_organization NOTNULL )) AND ((primary_organization LIKE '4' ) OR
			// (primary_organization LIKE '9' ))". Because AND binds tighter than OR, the final
			// filter becomes name match OR organization match. With no organizations the string
			// stays empty and only names are matched.
			if (first) {
				orgString +=	" OR ((primary_organization NOTNULL )" +
				orgString;
				orgString += ") AND ((primary_organization LIKE '" + orgCur.getInt(orgCur.getColumnIndex(Contacts.Organizations._ID)) + "' )";
				first = false;
			} else {
				orgString += " OR (primary_organization LIKE '" + orgCur.getInt(orgCur.getColumnIndex(Contacts.Organizations._ID)) + "' )";
			}
		}
		orgCur.close();
		if (orgString.length()>0)
			orgString +=	")";
		// The two patterns match a name that starts with the constraint or has a later word that
		// does, so "jo" finds both "Jo Ray" and "Ann Jones".
		Cursor cursor = contentResolver.query(Contacts.People.CONTENT_URI,
	            PROJECTION,
	            "((display_name LIKE ?) OR (display_name LIKE ?)" + orgString + 
	            ")",
	            new String[] { constraint + "%", "% " + constraint + "%" }, null);
		// With no name or organization hit, the constraint is treated as a phone number; this
		// cursor has the phones table's columns rather than PROJECTION.
		if (cursor.getCount() == 0) {
			cursor.close();
			Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
	                Uri.encode(constraint));
			cursor = contentResolver.query(contactUri, null, null, null, null);
		}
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
	
	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}
	
	@Override
	public Bitmap getContactPhoto(Context context, String id) {
		Uri uri;
		Bitmap photoBitmap = null;
		// A non-numeric id yields null rather than an exception; the drawable is the placeholder
		// returned when the person has no photo.
		try {
			uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
	                Long.parseLong(id));
			photoBitmap = Contacts.People.loadContactPhoto(context, uri,
	                R.drawable.contact_detail_photo, null);
		} catch (NumberFormatException e) {}
		return photoBitmap;
	}
	
	@Override
	public Intent getDetailsIntent(String id, String lookup) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		// A non-numeric id leaves the intent without data; the lookup key plays no part with this
		// provider.
		try {
			uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
			                Long.parseLong(id));
			intent.setData(uri);
		} catch (NumberFormatException e) {}
		return intent;
	}
	
	@Override
	public Cursor getContactByNumber (Context context, String number, String id)
	{
		String[]               NAME_PROJECTION = new String[] {
				"person",
				"display_name",
		        }; 
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
                Uri.encode(number));
		Cursor cur = context.getContentResolver().query(contactUri, NAME_PROJECTION, null, null, null);
		// Rows are copied so the provider cursor can be closed here; callers read the columns "id"
		// (the person id) and "fname".
		MatrixCursor matrix = new MatrixCursor(new String[] { "id", "fname" });
		try {
		    while (cur.moveToNext()) {
		    	matrix.addRow(new Object[] { 
		    			cur.getString(cur.getColumnIndex(NAME_PROJECTION[0])), 
		    			cur.getString(cur.getColumnIndex(NAME_PROJECTION[1])) });
		    }
		} finally {
		    cur.close();
		}
		
		return matrix;
	}

	@Override
	public Cursor getContactById(Context context, String id, String nill) {
		String[]               NAME_PROJECTION = new String[] {
				"_id",
				"display_name",
		        }; 
		// Unlike the photo and details methods, a non-numeric id throws NumberFormatException
		// here.
		Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
                Long.parseLong(id));
		Cursor cur = context.getContentResolver().query(uri, NAME_PROJECTION, null, null, null);
		MatrixCursor matrix = new MatrixCursor(new String[] { "id", "fname" });
		try {
			while (cur.moveToNext()) {
				matrix.addRow(new Object[] { 
						cur.getString(cur.getColumnIndex(NAME_PROJECTION[0])), 
						cur.getString(cur.getColumnIndex(NAME_PROJECTION[1])) });
			}
		} finally {
			cur.close();
		}
		return matrix;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Cursor getPhoneNumbers(String id) {
		Cursor cur = contentResolver.query(Contacts.Phones.CONTENT_URI,
                null,
                Contacts.Phones.PERSON_ID +" = ?",
                new String[] { id },
                null);
		// Each row gets a running index as _id (0, 1, 2, ...), the number as data1 and a type
		// label as data2.
		MatrixCursor matrix = new MatrixCursor(new String[] { "_id", "data1", "data2" });
		try {
		    int index = 0;
			while (cur.moveToNext()) {
		        String label = "";
		    	int type = cur.getInt(cur.getColumnIndex(Contacts.Phones.TYPE));
		    	// Types not listed here get an empty label; mobile numbers are labelled
		    	// "[home,cell]".
		    	switch (type) {
		    	case Contacts.Phones.TYPE_HOME:
		    		label = "[home]";
		    		break;
		    	case Contacts.Phones.TYPE_MOBILE:
		    		 label = "[home,cell]";
		    		 break;
		    	case Contacts.Phones.TYPE_OTHER:
		    		label = "[other]";
		    		break;
		    	case Contacts.Phones.TYPE_WORK:
		    		label = "[work]";
		    		break;
		    	case Contacts.Phones.TYPE_FAX_WORK: 
		    		label = "[work,fax]";
		    		break;
		    	case Contacts.Phones.TYPE_FAX_HOME:
		    		label = "[home,fax]";
		    		break;
		    	}
		        matrix.addRow(new Object[] { index, cur.getString(cur.getColumnIndex(Contacts.Phones.NUMBER)), label });
		        index++;
		    }
		} finally {
		    cur.close();
		}
		return matrix;
	}

}
