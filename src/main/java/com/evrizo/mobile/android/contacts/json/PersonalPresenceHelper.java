package com.evrizo.mobile.android.contacts.json;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPresenceHelper {
		
	/**
	 * Parse the personal presence and store it in the personal presence table.
	 * @param json : the presence object
	 * @param callback : notified on parse errors and when done
	 * @param resolver : the resolver used to store the values
	 */
	public static void parse(JSONObject json, VcardParserCallbackAPI3 callback, ContentResolver resolver){
		// Returns without calling the callback, unlike every other path, which ends in
		// parsedVcard.
		if (json == null || json.length() == 0){
			return;
		}
		
		try {			
						
			if (json != null){
				// read the activity
				if (json.has("activity")){ //$NON-NLS-1$
					ContentValues cv = PersonalPresenceParser.parseActivity(json);
					// Update the row of this type and insert only when no row matched. The type in
					// the where clause must equal the type that PersonalPresenceParser puts into
					// cv.
					long res = resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[] {Integer.toString(ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY)}); //$NON-NLS-1$
					if (res <= 0){
						resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
					}
				}
				
				// read the role
				if (json.has("role")){ //$NON-NLS-1$
					ContentValues cv = PersonalPresenceParser.parseRole(json);
					long res = resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[] {Integer.toString(ContactRecord.DATA_TYPE_PRESENCE_ROLE)}); //$NON-NLS-1$
					if (res <= 0){
						resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
					}
				}
				
				// read the note
				if (json.has("note")){ //$NON-NLS-1$
					ContentValues cv = PersonalPresenceParser.parseNote(json);
					long res = resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[] {Integer.toString(ContactRecord.DATA_TYPE_PRESENCE_NOTE)}); //$NON-NLS-1$
					if (res <= 0){
						resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
					}
				} else {
					// Without a note, a type 4 row is still written, so a previous note is
					// overwritten.
					ContentValues cv = new ContentValues();
					cv.put("type", ContactRecord.DATA_TYPE_PRESENCE_NOTE); //$NON-NLS-1$
					cv.put("data1", ""); //$NON-NLS-1$ //$NON-NLS-2$
					long res = resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[] {Integer.toString(ContactRecord.DATA_TYPE_PRESENCE_NOTE)}); //$NON-NLS-1$
					if (res <= 0){
						resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
					}
				}
				
				// Only reached when no step threw. After a JSONException the earlier writes
				// remain, no change is notified, and parsedVcard still follows onParseError.
				resolver.notifyChange(ContactsProvider.PERSONAL_PRESENCE_URI, null);
				resolver.notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
			}		
		} catch (JSONException e){
			e.printStackTrace();
			callback.onParseError(e);
		}
		
		callback.parsedVcard();
	}
}
