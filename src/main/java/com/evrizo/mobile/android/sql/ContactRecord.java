/*
 * Holds the SQLite schema as constants: CREATE statements for the tables and views, column names,
 * and integer codes stored in the type column of data and pers_pres. The contacts table has one
 * row per contact, keyed by a unique text id. Other tables point to that id through cid. Rows in
 * data and pers_pres keep typed values in the generic data1 to data6 columns, and the many column
 * aliases give each slot its meaning for a given type. The views and SUGGESTION_QUERY repeat
 * several type codes as literals inside SQL strings, so a renumbered code must also change there.
 */
package com.evrizo.mobile.android.sql;

public class ContactRecord {
	/**
	 * _id is the column name that Android's cursor adapters expect as a row key. Every table here
	 * declares it as its autoincrement primary key.
	 */
	public static final String COL_ROW_ID = "_id";

	public final static int DATA_TYPE_PERSONAL_DATA_SYNC_STATUS = 999;

	public final static int DATA_TYPE_NAME = 101;

	public final static int DATA_TYPE_ORG = 100;

	/**
	 * view_contact_details uses codes 1, 2, 4, 5 and 6 as SQL literals for rows it builds from
	 * contacts columns: pnumber, caps, note, act_id and role in that order.
	 */
	public final static int DATA_TYPE_PREFERRED_NUMBER = 1;

	public final static int DATA_TYPE_CHAT = 2;

	public final static int DATA_TYPE_EMAIL = 3;

	public final static int DATA_TYPE_PRESENCE_NOTE = 4;

	public final static int DATA_TYPE_PRESENCE_ACTIVITY = 5;

	public final static int DATA_TYPE_PRESENCE_ROLE = 6;

	public final static int DATA_TYPE_PHONENUMBER = 7;

	/**
	 * Codes 8 to 13 appear as literal lists in both view_personal_details and SUGGESTION_QUERY.
	 */
	public final static int DATA_TYPE_EVRIZO_FIELD_1 = 8;

	public final static int DATA_TYPE_EVRIZO_FIELD_2 = 9;

	public final static int DATA_TYPE_EVRIZO_FIELD_3 = 10;

	public final static int DATA_TYPE_EVRIZO_FIELD_4 = 11;

	public final static int DATA_TYPE_EVRIZO_FIELD_5 = 12;

	public final static int DATA_TYPE_EVRIZO_FIELD_6 = 13;

	public final static int DATA_TYPE_EVRIZO_FIELD_X = 14;

	/**
	 * DATA_TYPE_EVRIZO_FIELD_X (14) is not among the 8 to 13 range that the views and suggestion
	 * query select.
	 */
	public final static int DATA_TYPE_ADDRESS = 15;

	public static final String FIRST_NAME = "fname";

	public static final String LAST_NAME = "lname";

	/**
	 * contacts.id is TEXT UNIQUE NOT NULL, so inserting a second contact with the same id fails.
	 * It is the value that cid columns elsewhere refer to.
	 */
	public static final String SQL_CREATE_TABLE_CONTACT = "CREATE TABLE contacts" + " ("
			+ COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "id TEXT UNIQUE NOT NULL,"
			+ "fname TEXT," + "lname TEXT," + "pnumber TEXT," + "incall BOOLEAN,"
			+ "imgver TEXT," + "vcaver TEXT," + "type TEXT," + "inlist BOOLEAN,"
			+ "act_id TEXT," + "act_exp TEXT," + "role TEXT," + "note TEXT,"
			+ "avail INTEGER," + "idle INTEGER," + "caps TEXT," + "contactSync TEXT,"
			+ "lastMatch TEXT," + "vcardSync TEXT," + "imgSync TEXT" + ");";
	// vcardSync => vCard sync status, imgSync => Image sync status

	public static final String IMAGE_SYNC_STATUS = "imgSync";

	public static final String VCARD_SYNC_STATUS = "vcardSync";

	public static final String IMAGE_VERSION = "imgver";

	public static final String VCARD_VERSION = "vcaver";

	public static final String SQL_CREATE_TABLE_IMAGES = "CREATE TABLE images"
			+ " (" + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "cid TEXT," + "type TEXT," + "data BLOB" + ");";

	/**
	 * view_personal_details joins pers_pres and data with SELECT * and UNION. pers_pres must
	 * therefore keep data's nine columns in the same order: _id, cid, type, then data1 to data6.
	 */
	public static final String SQL_CREATE_TABLE_PERSONAL_PRESENCE = "CREATE TABLE pers_pres" + " ("
			+ COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "cid TEXT," + "type TEXT,"
			+ "data1 TEXT," + "data2 TEXT," + "data3 TEXT," + "data4 TEXT," + "data5 TEXT,"
			+ "data6 TEXT" + " );";

	public static final String ID = "id";

	public static final String CONTACT_SYNC_STATUS = "contactSync";

	public static final String INLIST = "inlist";

	public static final String INCALL = "incall";

	public static final String TYPE = "type";

	public static final String PRESENCE_ACT_ID = "act_id";

	public static final String PRESENCE_NOTE = "note";

	public static final String PRESENCE_EXPIRY = "act_exp";

	public static final String PRESENCE_ROLE = "role";

	public static final String PRESENCE_AVAILABLE = "avail";

	public static final String PRESENCE_IDLE = "idle";

	public static final String PRESENCE_CAPS = "caps";

	public static final String PREFERRED_NUMBER = "pnumber";

	public static final String IMAGE = "image";

	public static final String LAST_SEARCH_MATCH = "lastMatch";

	/**
	 * DATA_TYPE and TYPE both name the column "type". The data table uses it for integer codes,
	 * while contacts has its own TEXT type column.
	 */
	public static final String DATA_TYPE = "type";

	public static final String CONTACT_ID = "cid";

	public static final String DATA = "data";

	/**
	 * Many aliases map onto the same dataN column, and what a slot means depends on the row's
	 * type. For example, data1 is a first name, an org unit, a street, a number or an email
	 * address, so read a slot only after checking the type.
	 */
	public static final String _FIRST_NAME = "data1";

	public static final String _LAST_NAME = "data2";

	public static final String ORG_NAME = "data2";

	public static final String ORG_UNIT = "data1";

	public static final String ADDRESS_STREET = "data1";

	public static final String ADDRESS_LOCALITY = "data2";

	public static final String ADDRESS_PCODE = "data3";

	public static final String ADDRESS_COUNTRY = "data4";

	public static final String PHONENUMBER_NUMBER = "data1";

	public static final String PHONENUMBER_TYPE = "data2";

	public static final String EMAIL_ADDRESS = "data1";

	public static final String EMAIL_TYPE = "data2";

	public static final String LAST_NAME_PREFIX = "data4";

	public static final String LAST_NAME_SUFFIX = "data5";

	public static final String LAST_NAME_OTHER = "data3";

	public static final String EVRIZO_FIELD = "data1";

	public static final String DATA1 = "data1";

	public static final String DATA2 = "data2";

	public static final String DATA3 = "data3";

	public static final String DATA4 = "data4";

	public static final String DATA5 = "data5";

	public static final String DATA6 = "data6";

	public static final String SQL_CREATE_TABLE_IM_SESSIONS = "CREATE TABLE imsessions"
			+ " (" + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "cid TEXT," + "dispName TEXT," + "time TIMESTAMP," + "remoteCpt TEXT,"
			+ "localCpt TEXT," + "replyTo TEXT," + "active BOOLEAN" + " )" + ";";

	public static final String SQL_CREATE_TABLE_IM_MESSAGES = "CREATE TABLE immessages"
			+ " (" + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "cid TEXT," + "mType TEXT," + "mData TEXT," + "mId TEXT,"
			+ "session TEXT," + "time TIMESTAMP," + "isRead INTEGER" + " )" + ";";

	public static final String MESSAGE_TYPE = "mType";

	public static final String MESSAGE_DATA = "mData";

	public static final String MESSAGE_ID = "mId";

	public static final String MESSAGE_DISPLAY_NAME = "dispName";

	public static final String SESSION_ID = "session";

	public static final String MESSAGE_UNREAD = "isRead";

	/**
	 * Both timestamp aliases are "time", but they belong to different tables: immessages and
	 * imsessions.
	 */
	public static final String MESSAGE_TIMESTAMP = "time";

	public static final String SESSION_TIMESTAMP = "time";

	/**
	 * The first branch passes through data rows that have a non-null data1. Each later branch
	 * turns one contacts column into a synthetic row with a fixed type and contacts.id as cid. For
	 * example, a contact with pnumber '123' and incall 1 gives (_id, 1, id, '123', 1, '', '', '',
	 * ''). UNION drops exact duplicates, and _id values from both tables share one column.
	 */
	public static final String SQL_CREATE_VIEW_CONTACT_DETAILS = "CREATE VIEW view_contact_details AS "
			+ "SELECT _id,type,cid,data1,data2,data3,data4,data5,data6 FROM data WHERE data1 IS NOT NULL UNION "
			+ "SELECT _id,5,id,act_id,avail,act_exp,'','','' FROM contacts WHERE act_id IS NOT NULL UNION "
			+ "SELECT _id,6,id,role,'','','','','' FROM contacts WHERE role IS NOT NULL UNION "
			+ "SELECT _id,4,id,note,'','','','','' FROM contacts WHERE note IS NOT NULL UNION "
			+ "SELECT _id,1,id,pnumber,incall,'','','','' FROM contacts WHERE pnumber IS NOT NULL UNION "
			+ "SELECT _id,2,id,caps,idle,'','','','' FROM contacts WHERE caps LIKE '%MESSAGE%'";

	/**
	 * Mixes pers_pres rows of types 5, 4 and 6 with data rows of types 8 to 13.
	 */
	public static final String SQL_CREATE_VIEW_PERSONAL_DETAILS = "CREATE VIEW view_personal_details AS "
			+ "SELECT * FROM pers_pres WHERE type = 5 UNION "
			+ "SELECT * FROM pers_pres WHERE type = 4 UNION "
			+ "SELECT * FROM pers_pres WHERE type = 6 UNION "
			+ "SELECT * FROM data WHERE type IN (8,9,10,11,12,13);";

	/**
	 * Takes three ? arguments, bound in order to patterns for fname, lname and data1, and the
	 * caller supplies any % wildcards. The LEFT JOIN keeps contacts without data rows, so a name
	 * can still match. DISTINCT folds the repeated rows that the join yields for each data row. In
	 * SQLite, fname || ' ' || lname is NULL when either part is NULL. suggest_text_1 and
	 * suggest_text_2 are the column names Android search suggestions read.
	 */
	public static final String SUGGESTION_QUERY = "SELECT DISTINCT contacts."
			+ ContactRecord.COL_ROW_ID + " , " + ContactRecord.FIRST_NAME + " || ' ' || "
			+ ContactRecord.LAST_NAME + " AS suggest_text_1, "
			+ ContactRecord.PREFERRED_NUMBER + " AS suggest_text_2"
			+ " FROM contacts LEFT JOIN data ON contacts." + ContactRecord.ID + " = data."
			+ ContactRecord.CONTACT_ID + " where (" + ContactRecord.FIRST_NAME + " LIKE ? ) OR " + "( "
			+ ContactRecord.LAST_NAME + " LIKE ? )" + " OR ( data." + ContactRecord.DATA_TYPE
			+ " IN (8,9,10,11,12,13,100,3) AND " + "data1 LIKE ? )";

	public static final String TABLE_CONTACTS = "contacts";

	public static final String TABLE_DATA = "data";

	public static final String TABLE_IMAGES = "images";

	public static final String VIEW_CONTACT_DETAILS = "view_contact_details";

	public static final String TABLE_PERSONAL_PRESENCE = "pers_pres";

	public static final String VIEW_PERSONAL_DETAILS = "view_personal_details";

	public static final String TABLE_MANAGER_STATE = "managers";

	public static final String TABLE_IM_SESSIONS = "imsessions";

	public static final String TABLE_IM_MESSAGES = "immessages";
	
	public static final String MESSAGE_LOCAL_CONVERSATION_PARTY_TAG = "localCpt";

	public static final String MESSAGE_REMOTE_CONVERSATION_PARTY_TAG = "remoteCpt";

	public static final String MESSAGE_REPLY_TO = "replyTo";

	public static final String SESSION_ACTIVE = "active";


	/**
	 * name is not unique here. ContactsSqlHelper.setManagerState keeps it as one row per key by
	 * updating first and inserting only when no row matched.
	 */
	public static final String	SQL_CREATE_TABLE_MANAGER_STATE = "CREATE TABLE managers"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT,"
			+ "state TEXT"
			+ ");";
}
