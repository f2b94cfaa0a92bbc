package com.evrizo.mobile.android.contacts.json;

import android.content.ContentValues;

import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.sql.ContactRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which parse personal presence and handle data.
 *
 */
public class PersonalPresenceParser {

	/**
	 * Parser data concerning activity.
	 * @param presence Root json object
	 * @return the activity values
	 * @throws JSONException
	 */
	public static ContentValues parseActivity(JSONObject presence) throws JSONException {
		// A missing activity, id or expiration throws, and the caller then writes no activity row.
		JSONObject jsObject = presence.getJSONObject("activity"); //$NON-NLS-1$
		ContentValues cv = new ContentValues();

		cv.put("type", ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY); //$NON-NLS-1$
		cv.put("data1", jsObject.getString("id")); //$NON-NLS-1$ //$NON-NLS-2$
		cv.put("data3", jsObject.getString("expiration")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// available and idle are read from the root object, not from the activity, and are stored
		// as 1 or 0.
		if (presence.has("available")){ //$NON-NLS-1$
			cv.put("data2", Integer.valueOf(presence.getBoolean("available") ? 1 : 0)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (presence.has("idle")){ //$NON-NLS-1$
			cv.put("data4", Integer.valueOf(presence.getBoolean("idle") ? 1 : 0)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return cv;
	}
		
	/**
	 * Parser data concerning role.
	 * @param presence Root json object
	 * @return the role values
	 * @throws JSONException
	 */
	public static ContentValues parseRole(JSONObject presence) throws JSONException {
		ContentValues cv = new ContentValues();
		cv.put("type", ContactRecord.DATA_TYPE_PRESENCE_ROLE); //$NON-NLS-1$
		cv.put("data1", presence.getString("role")); //$NON-NLS-1$ //$NON-NLS-2$
		return cv;
	}
	
	/**
	 * Parser data concerning note.
	 * @param presence Root json object
	 * @return the note values
	 * @throws JSONException
	 */
	public static ContentValues parseNote(JSONObject presence) throws JSONException {
		ContentValues cv = new ContentValues();
		cv.put("type", ContactRecord.DATA_TYPE_PRESENCE_NOTE); //$NON-NLS-1$
		cv.put("data1", presence.getString("note")); //$NON-NLS-1$ //$NON-NLS-2$
		return cv;
	}
	
	/**
	 * An exception on any element ends the loop, so later elements never reach addCaps.
	 */
	public static void setCapabilities(JSONArray jsArray) {
		if (jsArray != null){
			try {
				for (int i = 0; i < jsArray.length(); i++){
					String cap =jsArray.getString(i);					
					addCaps(cap);
				}
			} catch (JSONException e) {
				Logger.log("evrizo.debug", e.toString());
			}
		}
	}
	
	/**
	 * A missing capability is ignored without logging.
	 */
	public static void setCapabilities(JSONObject jsObject) {
		if (jsObject != null){
			try {
				String cap = jsObject.getString("capability"); //$NON-NLS-1$
				addCaps(cap);				
			} catch (JSONException e) {
				
			}
		}
	}
	
	// Capabilities are recognised but not handled.
	public static void addCaps(String caps){		
		if ("MESSAGE".equals(caps)){ //$NON-NLS-1$
		} else if ("SMS".equals(caps)){ //$NON-NLS-1$
		}
		
	}

}
