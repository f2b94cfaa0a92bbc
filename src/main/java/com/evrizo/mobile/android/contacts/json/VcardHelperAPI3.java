/*
 * Replaces one contact's stored vcard by deleting every row under its vcard URI and then inserting
 * a row for each email, organization, phone, address, name and custom field that VcardParser turns
 * into values from RDF.Description. Each write goes straight through the ContentResolver, so a
 * JSON error partway leaves the delete and earlier inserts in place. Whatever the parse outcome,
 * it stamps vcardSync on the contact row, sends change notifications and finally calls
 * parsedVcard.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.evrizo.mobile.android.providers.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VcardHelperAPI3{

	/**
	 * contactId is appended as a path segment to every URI, so it scopes the delete, each insert
	 * and the final update to one contact.
	 */
	public static void addVcard(String content, String contactId, VcardParserCallbackAPI3 callback, ContentResolver resolver){
		// Clean old vcard
		resolver.delete(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId),null,null);
		
		// Add vcard
		JSONObject json;
		try {
			json = (JSONObject)new JSONTokener(content).nextValue();
			JSONObject rdf = json.getJSONObject("RDF"); //$NON-NLS-1$
			JSONObject desc = rdf.getJSONObject("Description"); //$NON-NLS-1$
			
			// Parse emails
			ContentValues cv = VcardParser.parseEmail(desc, contactId);	
			// A null result means the section gave nothing to store, and no insert is made.
			if (cv != null){
				resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);	
			}
			
			// Parse organization
			cv = VcardParser.parseOrg(desc, contactId);	
			if (cv != null){
				resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);	
			}
			
			// Parse phone numbers
			if (desc.has(VcardParser.VCARD_TEL)){
				// TEL may hold one object or an array; a non-object array element makes
				// getJSONObject throw, which skips the remaining phones and every later section,
				// for example addresses and name.
				Object info = desc.get(VcardParser.VCARD_TEL);				
				if (info instanceof JSONArray){
					JSONArray array = (JSONArray)info;
					for (int i = 0; i < array.length(); i++){
						JSONObject jsobj = array.getJSONObject(i);
						cv = VcardParser.parseTel(jsobj, contactId);
						if (cv != null){
							resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
						}
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					cv = VcardParser.parseTel(jsobj, contactId);
					if (cv != null){
						resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
					}						
					
				}
			}
			
			if (desc.has(VcardParser.VCARD_ADR)){
				Object info = desc.get(VcardParser.VCARD_ADR);				
				if (info instanceof JSONArray){
					JSONArray array = (JSONArray)info;
					for (int i = 0; i < array.length(); i++){
						JSONObject jsobj = array.getJSONObject(i);
						cv = VcardParser.parseAddress(jsobj, contactId);
						if (cv != null){
							resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
						}
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					cv = VcardParser.parseAddress(jsobj, contactId);
					if (cv != null){
						resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
					}						
					
				}
			}
			
			cv = VcardParser.parseName(desc, contactId);
			if (cv != null){
				resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
			}
			
			// Custom fields follow the same one-or-many rule as phones and addresses and are
			// handled last.
			if (desc.has(VcardParser.EVRIZO_FIELD)){
				Object info = desc.get(VcardParser.EVRIZO_FIELD);				
				if (info instanceof JSONArray){
					JSONArray array = (JSONArray)info;
					for (int i = 0; i < array.length(); i++){
						JSONObject jsobj = array.getJSONObject(i);
						if (jsobj != null){						
							cv = VcardParser.parseField(jsobj, contactId);
							if (cv != null){							
								resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
							}
						}						
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					if (jsobj != null){	
						cv = VcardParser.parseField(jsobj, contactId);
						if (cv != null){
							resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId), cv);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			if  (Log.isLoggable("mobileplus", Log.ERROR)){ //$NON-NLS-1$
				callback.onParseError(e);
			}
			e.printStackTrace();
		}
		
		// Re-update lastUpdated field !
		ContentValues cv = new ContentValues();
		// The timestamp, in milliseconds since the epoch, is written even when parsing failed, so
		// it records the attempt rather than a successful import.
		cv.put("vcardSync", Long.valueOf(System.currentTimeMillis())); //$NON-NLS-1$
		resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), cv, null, null);
		// Finally, notify !
		resolver.notifyChange(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), null);
		resolver.notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
		// parsedVcard runs after both notifications, whether or not the JSON parse succeeded.
		callback.parsedVcard();
	}
	
}
