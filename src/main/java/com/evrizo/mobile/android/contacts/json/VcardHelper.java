/*
 * Contract for storing one contact's vcard text; implementations cast the callback themselves.
 */
package com.evrizo.mobile.android.contacts.json;

public interface VcardHelper {
	public void addVcard(String content, String contactId, Object vcardParserCallback);
}
