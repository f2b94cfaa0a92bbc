/*
 * Receives the outcome of vCard parsing: the resulting content provider operations, or the
 * JSONException that stopped it.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import org.json.JSONException;

public interface VcardParserCallback
{
	public void parsedVcard(ArrayList<ContentProviderOperation> ops);

	public void onParseError(JSONException e);
}
