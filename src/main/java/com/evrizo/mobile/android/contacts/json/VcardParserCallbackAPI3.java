/*
 * Variant of the vCard parse callback whose success notification carries no operations list.
 */
package com.evrizo.mobile.android.contacts.json;

import org.json.JSONException;

public interface VcardParserCallbackAPI3
{
	public void parsedVcard();

	public void onParseError(JSONException e);
}
