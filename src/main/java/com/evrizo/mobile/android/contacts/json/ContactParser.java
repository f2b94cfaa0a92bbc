/*
 * Turns a contacts JSON document into one ContentValues row per contact and pushes each row to a
 * JsonParserListener. parser tokenizes the text, finds contacts.contact, which may be one object
 * or an array of objects, and runs parseContact on each one. parseContact copies the keys that are
 * present into named columns and flattens the nested presence block into the same row. Every
 * JSONException is reported through onParseError; in the array case a bad entry is reported and
 * later entries are still parsed.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactParser {
	private static final String JSON_CONTACTS = "contacts";  //$NON-NLS-1$
	private static final String JSON_CONTACT = "contact";  //$NON-NLS-1$
	private static final String JSON_CONTACT_ID = "@id";  //$NON-NLS-1$
	private static final String JSON_INCALL = "incall";  //$NON-NLS-1$
	private static final String JSON_INLIST = "inlist";  //$NON-NLS-1$
	private static final String JSON_PRESENCE = "presence";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_ACTIVITY = "activity";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_ACTIVITY_ID = "id";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_ACTIVITY_EXPIRATION = "expiration";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_NOTE = "note";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_ROLE = "role";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_CAPABILITIES = "capabilities";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_CAPABILITY = "capability";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_IDLE = "idle";  //$NON-NLS-1$
	private static final String JSON_PRESENCE_AVAILABLE = "available";  //$NON-NLS-1$
	private static final String JSON_FIRSTNAME = "firstname";  //$NON-NLS-1$
	private static final String JSON_LASTNAME = "lastname";  //$NON-NLS-1$
	private static final String JSON_PREFERREDNUMBER = "preferredNumber";  //$NON-NLS-1$	
	private static final String JSON_IMAGE = "image";  //$NON-NLS-1$	
	private static final String JSON_TYPE = "type";  //$NON-NLS-1$	
	private static final String JSON_VCARD = "vcard";  //$NON-NLS-1$	
	
	/**
	 * Reports nothing at all, neither a row nor an error, when the contacts object is missing or
	 * has no contact key; for example {"contacts":{}} ends with no callback.
	 */
	public static void parser(String jsonString, JsonParserListener listener){
		JSONObject json;		
		try {
			json = (JSONObject)new JSONTokener(jsonString).nextValue();
			JSONObject jsonContacts = null;
			if (json.has(JSON_CONTACTS)) {
				jsonContacts = json.getJSONObject(JSON_CONTACTS);
			}
			if (jsonContacts != null && jsonContacts.has(JSON_CONTACT)) {
				Object contact = jsonContacts.get(JSON_CONTACT);
				// The contact node can be a bare object for a single contact or an array for
				// several; any other value type, such as a string, is ignored without an error.
				if (contact instanceof JSONArray) {
					JSONArray array = (JSONArray)contact;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsobj;
						// The per-entry try keeps one bad entry from stopping the loop: for
						// [{"inlist":"x"},{"@id":"7"}] getBoolean throws on the first,
						// onParseError fires, and the second still reaches parsedValues.
						try {
							jsobj = array.getJSONObject(i);
							ContentValues cv = parseContact(jsobj);
							listener.parsedValues(cv);							
						} catch (JSONException e) {							
							listener.onParseError(e);
						}						
					}
				} else if (contact instanceof JSONObject) {
					JSONObject jsobj = (JSONObject)contact;
					try {						
						ContentValues cv = parseContact(jsobj);						
						listener.parsedValues(cv);
					} catch (JSONException e) {
						listener.onParseError(e);
					}					
				}
			}			
		} catch (JSONException e) {
			listener.onParseError(e);
		}		
	}
		
	/**
	 * Only keys present in the input are put, so absent fields stay out of the row rather than
	 * being set to null. Any getter that meets the wrong type, for instance a non-numeric image,
	 * throws and drops the whole contact.
	 */
	private static ContentValues parseContact(JSONObject jsObj) throws JSONException {
		ContentValues cv = new ContentValues();
		// Every row carries contactSync as an empty string, whatever else the contact holds.
		cv.put("contactSync", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (jsObj.has(JSON_CONTACT_ID)) {			
			cv.put("id", jsObj.getString(JSON_CONTACT_ID)); //$NON-NLS-1$
		}
		if (jsObj.has(JSON_FIRSTNAME)) {
			cv.put("fname", jsObj.getString(JSON_FIRSTNAME)); //$NON-NLS-1$
		}
		if (jsObj.has(JSON_LASTNAME)) {
			cv.put("lname", jsObj.getString(JSON_LASTNAME)); //$NON-NLS-1$
		}
		if (jsObj.has(JSON_PREFERREDNUMBER)) {
			cv.put("pnumber", jsObj.getString(JSON_PREFERREDNUMBER)); //$NON-NLS-1$
		}
		if (jsObj.has(JSON_INLIST)) {
			// inlist and incall are stored as Boolean values, whereas idle and avail below are
			// stored as 1 or 0.
			cv.put("inlist", jsObj.getBoolean(JSON_INLIST)); //$NON-NLS-1$
		}
		if (jsObj.has(JSON_INCALL)) {
			cv.put("incall", jsObj.getBoolean(JSON_INCALL)); //$NON-NLS-1$
		}
		
		if (jsObj.has(JSON_IMAGE)) {
			cv.put("imgver", jsObj.getInt(JSON_IMAGE)); //$NON-NLS-1$
		}
		
		if (jsObj.has(JSON_VCARD)) {
			cv.put("vcaver", jsObj.getInt(JSON_VCARD)); //$NON-NLS-1$
		}
		
		if (jsObj.has(JSON_TYPE)) {
			cv.put("type", jsObj.getString(JSON_TYPE)); //$NON-NLS-1$
		}
		
		if (jsObj.has(JSON_PRESENCE)) {
			// optJSONObject yields null when presence is not an object, so such a presence is
			// skipped quietly, while a non-object activity or capabilities value below makes
			// getJSONObject throw.
			JSONObject jsPresence = jsObj.optJSONObject(JSON_PRESENCE);
			if (jsPresence != null){
				if (jsPresence.has(JSON_PRESENCE_ACTIVITY)) {
					JSONObject jsActivity = jsPresence.getJSONObject(JSON_PRESENCE_ACTIVITY);					
					if (jsActivity.has(JSON_PRESENCE_ACTIVITY_ID)) {
						cv.put("act_id", jsActivity.getString(JSON_PRESENCE_ACTIVITY_ID)); //$NON-NLS-1$
					}
					if (jsActivity.has(JSON_PRESENCE_ACTIVITY_EXPIRATION)) {
						cv.put("act_exp", jsActivity.getString(JSON_PRESENCE_ACTIVITY_EXPIRATION)); //$NON-NLS-1$
					}				
				}
				if (jsPresence.has(JSON_PRESENCE_ROLE)) {
					cv.put("role", jsPresence.getString(JSON_PRESENCE_ROLE)); //$NON-NLS-1$
				}
				// Whenever a presence object exists the row gets a note column, set to the empty
				// string when the key is absent.
				if (jsPresence.has(JSON_PRESENCE_NOTE)) {
					cv.put("note", jsPresence.getString(JSON_PRESENCE_NOTE)); //$NON-NLS-1$
				} else {
					cv.put("note", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (jsPresence.has(JSON_PRESENCE_IDLE)) {
					cv.put("idle", jsPresence.getBoolean(JSON_PRESENCE_IDLE) ? 1 : 0); //$NON-NLS-1$
				}
				if (jsPresence.has(JSON_PRESENCE_AVAILABLE)) {
					cv.put("avail", jsPresence.getBoolean(JSON_PRESENCE_AVAILABLE) ? 1 : 0); //$NON-NLS-1$
				}
				
				if (jsPresence.has(JSON_PRESENCE_CAPABILITIES)) {
					JSONObject caps = jsPresence.getJSONObject(JSON_PRESENCE_CAPABILITIES);
					if (caps.has(JSON_PRESENCE_CAPABILITY)) {
						String capabilities = caps.getString(JSON_PRESENCE_CAPABILITY);						
						cv.put("caps", capabilities); //$NON-NLS-1$
					}
					
				}
				
			}
		}
		
		return cv;
	}
}
