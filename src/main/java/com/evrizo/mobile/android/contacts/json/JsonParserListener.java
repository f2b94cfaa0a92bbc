/*
 * Receives each parsed contact row, or each JSON error, from ContactParser.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentValues;

import org.json.JSONException;

public interface JsonParserListener {
	void parsedValues(ContentValues cv);
	void onParseError(JSONException e);
}
