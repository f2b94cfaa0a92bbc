/*
 * Builds the same vcard replacement as VcardHelperAPI3, but as a batch of ContentProviderOperation
 * values instead of immediate writes. The batch holds a delete of the contact's vcard rows, then
 * one insert per value set VcardParser returns from RDF.Description, then an update stamping
 * vcardSync on the contact row. Nothing is applied or notified here; the finished list goes to the
 * callback's parsedVcard, which decides how to run it.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VcardHelperAPI5 implements VcardHelper {

	@Override
	public void addVcard(String content, String contactId, Object vcardParserCallback) {
		// VcardHelper passes the callback as Object, so a value of any other type fails this cast
		// with ClassCastException before any operation is built.
		VcardParserCallback callback = (VcardParserCallback) vcardParserCallback;
		// Clean old vcard
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Queued first so that, when the batch is applied in order, the contact's old vcard rows
		// are gone before the inserts below.
		operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).build());
		
		// Add vcard
		JSONObject json;
		try {
			json = (JSONObject)new JSONTokener(content).nextValue();
			JSONObject rdf = json.getJSONObject("RDF"); //$NON-NLS-1$
			JSONObject desc = rdf.getJSONObject("Description"); //$NON-NLS-1$
			
			// Parse emails
			ContentValues cv = VcardParser.parseEmail(desc, contactId);	
			if (cv != null){
				// Each section adds an insert only when its parser returns non-null values.
				operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());				
			}
			
			// Parse organization
			cv = VcardParser.parseOrg(desc, contactId);	
			if (cv != null){
				operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());				
			}
			
			// Parse phone numbers
			if (desc.has(VcardParser.VCARD_TEL)){
				Object info = desc.get(VcardParser.VCARD_TEL);				
				if (info instanceof JSONArray){
					JSONArray array = (JSONArray)info;
					for (int i = 0; i < array.length(); i++){
						// A non-object array element throws here; operations queued so far stay in
						// the list, and all later sections, such as addresses, name and custom
						// fields, are skipped.
						JSONObject jsobj = array.getJSONObject(i);
						cv = VcardParser.parseTel(jsobj, contactId);
						if (cv != null){
							operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
						}
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					cv = VcardParser.parseTel(jsobj, contactId);
					if (cv != null){
						operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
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
							operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
						}
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					cv = VcardParser.parseAddress(jsobj, contactId);
					if (cv != null){
						operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
					}						
					
				}
			}
			
			cv = VcardParser.parseName(desc, contactId);
			if (cv != null){
				operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
			}
			
			// Custom fields take the same single-object-or-array form as phones and addresses.
			if (desc.has(VcardParser.EVRIZO_FIELD)){
				Object info = desc.get(VcardParser.EVRIZO_FIELD);				
				if (info instanceof JSONArray){
					JSONArray array = (JSONArray)info;
					for (int i = 0; i < array.length(); i++){
						JSONObject jsobj = array.getJSONObject(i);
						if (jsobj != null){						
							cv = VcardParser.parseField(jsobj, contactId);
							if (cv != null){							
								operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
							}
						}						
					}
				} else if (info instanceof JSONObject){
					JSONObject jsobj = (JSONObject)info;
					if (jsobj != null){	
						cv = VcardParser.parseField(jsobj, contactId);
						if (cv != null){
							operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactId)).withValues(cv).build());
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
		cv.put("vcardSync", Long.valueOf(System.currentTimeMillis())); //$NON-NLS-1$
		// Added after the catch, so the vcardSync update is always the last operation even when
		// parsing stopped early; for example, a failed TEL entry still yields the delete, the
		// email and organization inserts, then this update.
		operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId)).withValues(cv).build());
		// The caller owns the list from here; this method neither applies it nor sends change
		// notifications.
		callback.parsedVcard(operations);
	}

}
