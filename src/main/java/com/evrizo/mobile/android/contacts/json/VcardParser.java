/*
 * Converts pieces of a JSON-encoded vCard into ContentValues rows for local contact storage, one
 * row per call. Every row carries the contact id under "cid" and a ContactRecord data type under
 * "type". The parsed parts go into the generic columns data1 to data6, so what each column means
 * depends on the type. The email, org and name parsers take the whole contact object and return
 * null when their key is absent. The tel, address and field parsers take an already extracted
 * sub-object and always return a row. No method keeps state between calls.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentValues;

import com.evrizo.mobile.android.sql.ContactRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VcardParser
{
	public static String VCARD_FN = "FN";
	public static String VCARD_N = "N";


	public static String VCARD_GIVEN_NAME = "Given";
	public static String VCARD_FAMILIY_NAME = "Family";

	public static String VCARD_FAMILIY_OTHER = "Other";
	public static String VCARD_FAMILIY_PREFIX = "Prefix";
	public static String VCARD_FAMILIY_SUFFIX = "Suffix";

	public static String VCARD_TEL = "TEL";
	public static String VCARD_TEL_TYPE_WORK = "http://www.w3.org/2001/vcard-rdf/3.0#work";
	public static String VCARD_TEL_TYPE_HOME = "http://www.w3.org/2001/vcard-rdf/3.0#home";
	public static String VCARD_TEL_TYPE_PREF = "http://www.w3.org/2001/vcard-rdf/3.0#pref";
	public static String VCARD_TEL_TYPE_VOICE = "http://www.w3.org/2001/vcard-rdf/3.0#voice";
	public static String VCARD_TEL_TYPE_CELL = "http://www.w3.org/2001/vcard-rdf/3.0#cell";
	public static String VCARD_TEL_TYPE_FAX = "http://www.w3.org/2001/vcard-rdf/3.0#fax";

	public static String VCARD_EMAIL = "EMAIL";
	public static String VCARD_EMAIL_TYPE_INTERNET = "http://www.w3.org/2001/vcard-rdf/3.0#internet";

	public static String VCARD_ORG = "ORG";
	public static String VCARD_ORG_UNIT = "Orgunit";
	public static String VCARD_ORG_NAME = "Orgname";

	public static String VCARD_ADR = "ADR";
	/**
	 * These "vCard:"-prefixed address keys are not the ones parseAddress looks up; it reads the
	 * unprefixed private keys declared further down.
	 */
	public static String VCARD_ADR_POBOX = "vCard:Pobox";
	public static String VCARD_ADR_EXTADD = "vCard:Extadd";
	public static String VCARD_ADR_STREET = "vCard:Street";
	public static String VCARD_ADR_LOCALITY = "vCard:Locality";
	public static String VCARD_ADR_REGION = "vCard:Region";
	public static String VCARD_ADR_PCODE = "vCard:Pcode";
	public static String VCARD_ADR_COUNTRY = "vCard:Country";
	public static String VCARD_ADR_TYPE_WORK = "http://www.w3.org/2001/vcard-rdf/3.0#work";
	public static String VCARD_ADR_TYPE_HOME = "http://www.w3.org/2001/vcard-rdf/3.0#home";
	
	public static String VCARD_PHOTO = "PHOTO";
	public static String VCARD_TYPE = "TYPE";
	public static String EVRIZO_SIP = "evrizo:sip";

	/**
	 * Keys read from phone and email objects: the plain text sits under VALUE, and TYPE holds
	 * either the type text itself or one or more objects carrying a RESOURCE URI.
	 */
	public static String TYPE = "type";
	public static String VALUE = "value";
	public static String RESOURCE = "@resource";

	/**
	 * Key of the text content of a custom field object, read by parseField together with ID, which
	 * names the field.
	 */
	private static final String DOLLAR = "$";
	private static final String FIELD1 = "field1";
	private static final String FIELD2 = "field2";
	private static final String FIELD3 = "field3";
	private static final String FIELD4 = "field4";
	private static final String FIELD5 = "field5";
	private static final String FIELD6 = "field6";
	private static final String ID = "@id";
	public static String EVRIZO_FIELD = "field";
	

	private static final String STREET = "Street";
	private static final String COUNTRY = "Country";
	private static final String LOCALITY = "Locality";
	private static final String EXTADD = "Extadd";
	private static final String REGION = "Region";
	private static final String PCODE = "Pcode";
	private static final String POBOX = "Pobox";


	/**
	 * Maps the EMAIL object's value to data1 and its type to data2, each only when present, so a
	 * row may carry just cid and type.
	 */
	public static ContentValues parseEmail(JSONObject contact, String cid) throws JSONException
	{
		if (contact.has(VCARD_EMAIL))
		{
			JSONObject email = contact.optJSONObject(VCARD_EMAIL);
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			values.put("type", ContactRecord.DATA_TYPE_EMAIL);
			if (email.has(VALUE))
			{
				values.put("data1", email.getString(VALUE));
			}
			if (email.has(TYPE))
			{
				values.put("data2", email.getString(TYPE));
			}
			return values;
		}
		return null;
	}

	// ORG -> data2 Orgname data1 Orgunit
	public static ContentValues parseOrg(JSONObject contact, String cid) throws JSONException
	{
		// Organization name goes to data2 and unit to data1, the reverse of their order in the
		// JSON lookups below.
		if (contact.has(VCARD_ORG))
		{
			JSONObject org = contact.optJSONObject(VCARD_ORG);
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			values.put("type", ContactRecord.DATA_TYPE_ORG);
			if (org.has(VCARD_ORG_NAME))
			{
				values.put("data2", org.getString(VCARD_ORG_NAME));
			}
			if (org.has(VCARD_ORG_UNIT))
			{
				values.put("data1", org.getString(VCARD_ORG_UNIT));
			}
			return values;
		}
		return null;
	}

	/**
	 * Unlike the email, org and name parsers, this accepts a null object and then returns a row
	 * holding only cid and type.
	 */
	public static ContentValues parseTel(JSONObject jObject, String cid) throws JSONException
	{
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		values.put("type", ContactRecord.DATA_TYPE_PHONENUMBER);
		if (jObject != null && jObject.has(VALUE))
		{
			values.put("data1", jObject.getString(VALUE));
		}

		if (jObject != null && jObject.has(TYPE))
		{
			// the type may be a list of resources or a single resource
			Object typeObj = jObject.get(TYPE);
			// Each resource contributes only the text after its '#'. For example, two resources
			// ending in "#work" and "#voice" give data2 "[work,voice]". A resource without '#' is
			// kept whole, because indexOf returns -1 and substring then starts at 0.
			if (typeObj instanceof JSONArray)
			{
				JSONArray arr = (JSONArray) typeObj;
				String data = "[";
				for (int i = 0; i < arr.length(); i++)
				{
					if (i != 0)
					{
						data += ",";
					}
					JSONObject tmp = arr.getJSONObject(i);
					String attrVal = tmp.getString(RESOURCE);
					int pos = attrVal.indexOf("#");
					data += attrVal.substring(pos + 1);
				}
				data += "]";
				values.put("data2", data);
			}
			else if (typeObj instanceof JSONObject)
			{
				JSONObject obj = (JSONObject) typeObj;
				// A single resource is stored without brackets, so a URI ending in "#cell" becomes
				// "cell".
				values.put("data2", obj.getString(RESOURCE).substring(obj.getString(RESOURCE).indexOf("#") + 1));
			}
		}
		return values;
	}

	/**
	 * Maps Street to data1, Locality to data2, Pcode to data3, Country to data4 and Extadd to
	 * data5; absent keys leave their column unset.
	 */
	public static ContentValues parseAddress(JSONObject adr, String cid) throws JSONException
	{
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		values.put("type", ContactRecord.DATA_TYPE_ADDRESS);
		if (adr.has(COUNTRY))
		{
			values.put("data4", adr.getString(COUNTRY));
		}
		if (adr.has(EXTADD))
		{
			values.put("data5", adr.getString(EXTADD));
		}
		if (adr.has(LOCALITY))
		{
			values.put("data2", adr.getString(LOCALITY));
		}
		if (adr.has(PCODE))
		{
			values.put("data3", adr.getString(PCODE));
		}
		if (adr.has(POBOX))
		{
			values.put("data6", adr.getString(POBOX));
		}
		// Pobox above and Region here both write data6, and Region is written second, so when both
		// keys exist data6 ends up holding the Region text.
		if (adr.has(REGION))
		{
			values.put("data6", adr.getString(REGION));
		}
		if (adr.has(STREET))
		{
			values.put("data1", adr.getString(STREET));
		}

		return values;

	}

	/**
	 * Maps Given to data1, Family to data2, Other to data3, Prefix to data4 and Suffix to data5,
	 * each only when present.
	 */
	public static ContentValues parseName(JSONObject contact, String cid) throws JSONException
	{
		if (contact.has(VCARD_N))
		{
			// Uses getJSONObject rather than optJSONObject, so an N value that is not an object
			// throws JSONException to the caller instead of yielding a row.
			JSONObject name = contact.getJSONObject(VCARD_N);
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			values.put("type", ContactRecord.DATA_TYPE_NAME);

			if (name.has(VCARD_GIVEN_NAME))
			{
				values.put("data1", name.getString(VCARD_GIVEN_NAME));
			}
			if (name.has(VCARD_FAMILIY_NAME))
			{
				values.put("data2", name.getString(VCARD_FAMILIY_NAME));
			}
			if (name.has(VCARD_FAMILIY_OTHER))
			{
				values.put("data3", name.getString(VCARD_FAMILIY_OTHER));
			}
			if (name.has(VCARD_FAMILIY_PREFIX))
			{
				values.put("data4", name.getString(VCARD_FAMILIY_PREFIX));
			}
			if (name.has(VCARD_FAMILIY_SUFFIX))
			{
				values.put("data5", name.getString(VCARD_FAMILIY_SUFFIX));
			}

			return values;
		}
		return null;
	}

	// field1..field6 map to types 8..13
	public static ContentValues parseField(JSONObject field, String cid) throws JSONException
	{
		// The row starts with only cid. It gets a type and data1 only when the object has both @id
		// and $ and @id exactly equals one of "field1" to "field6"; otherwise the returned row has
		// no type.
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		if (field.has(ID) && field.has(DOLLAR))
		{
			// For example, {"@id":"field3","$":"abc"} reaches the third branch and gives type
			// DATA_TYPE_EVRIZO_FIELD_3 with data1 "abc"; the match is case-sensitive because it
			// uses equals.
			if (field.getString(ID).equals(FIELD1))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_1);
				values.put("data1", field.getString(DOLLAR));
			}
			else if (field.getString(ID).equals(FIELD2))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_2);
				values.put("data1", field.getString(DOLLAR));
			}
			else if (field.getString(ID).equals(FIELD3))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_3);
				values.put("data1", field.getString(DOLLAR));
			}
			else if (field.getString(ID).equals(FIELD4))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_4);
				values.put("data1", field.getString(DOLLAR));
			}
			else if (field.getString(ID).equals(FIELD5))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_5);
				values.put("data1", field.getString(DOLLAR));
			}
			else if (field.getString(ID).equals(FIELD6))
			{
				values.put("type", ContactRecord.DATA_TYPE_EVRIZO_FIELD_6);
				values.put("data1", field.getString(DOLLAR));
			}

		}

		return values;
	}

}
