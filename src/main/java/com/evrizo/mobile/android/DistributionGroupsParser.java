/*
 * Turns a server JSON answer into one ContentValues per distribution group and hands each to the
 * listener. The answer must be an object holding distributionGroups.group, which is either an
 * array of groups or a single group object. Missing structure or an unusable element is reported
 * through onParseError. In an array, a bad element does not stop the rest.
 */
package com.evrizo.mobile.android;

import android.content.ContentValues;

import com.evrizo.mobile.android.contacts.json.JsonParserListener;
import com.evrizo.mobile.android.log.Logger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DistributionGroupsParser {
	private final static String DistributionGroupsRoot = "distributionGroups";
	private final static String Group = "group";

	/**
	 * Does nothing when the listener is null; the raw body is logged before parsing.
	 */
	public static void parser(String string, JsonParserListener listener) {
		if (listener != null) {
			try {
				Logger.log("evrizo.http", string);
				
				final JSONObject root = (JSONObject) new JSONTokener(string)
						.nextValue();
				JSONObject distributionGroups = null;
				if (root.has(DistributionGroupsRoot)) {
					distributionGroups = root
							.getJSONObject(DistributionGroupsRoot);
				}
				Object groups = null;
				if (distributionGroups != null && distributionGroups.has(Group)) {
					groups = distributionGroups.get(Group);
				}
				if (groups instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) groups).length(); ++i) {
						try {
							final JSONObject group = ((JSONArray) groups)
									.getJSONObject(i);
							listener.parsedValues(parseGroup(group));
						} catch (JSONException e) {
							listener.onParseError(e);
						}
					}
				} else if (groups instanceof JSONObject) {
					try {
						final JSONObject group = (JSONObject) groups;
						listener.parsedValues(parseGroup(group));
					} catch (JSONException e) {
						listener.onParseError(e);
					}
				} else {
					listener.onParseError(new JSONException("crazy"));
				}

			} catch (JSONException e) {
				listener.onParseError(e);
			}
		}
	}

	/**
	 * Copies every key of the group as a string value, so column names come straight from the
	 * server's field names.
	 */
	private static ContentValues parseGroup(JSONObject group)
			throws JSONException {
		
		final ContentValues cv = new ContentValues();
		final Iterator<String> keys = group.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			cv.put(key, group.getString(key));
		}
		return cv;
	}

}
