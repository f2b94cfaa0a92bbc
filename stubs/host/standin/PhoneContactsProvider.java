/*
 * Stands in for Android's own contacts provider (the phone book, authority com.android.contacts),
 * which Robolectric lacks. It holds just what the app reads and writes: raw contacts with their
 * data rows (names, phones, e-mails, organizations, photos, group memberships), groups and the
 * per-account settings, in an in-memory SQLite database. There is no aggregation: every raw
 * contact is its own contact, with contact _id = raw contact _id and lookup key = that id as text.
 * Reads go through SQL views, so selections and sort orders over their columns work as they would
 * on a phone; " COLLATE LOCALIZED" (an Android-only collation) is run as " COLLATE NOCASE".
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;

public class PhoneContactsProvider extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHOTO = 3, CONTACTS_LOOKUP_ID = 4,
            RAW_CONTACTS = 10, RAW_CONTACTS_ID = 11, DATA = 20, DATA_ID = 21,
            PHONES = 22, PHONES_ID = 23, PHONE_LOOKUP = 30, GROUPS = 40, GROUPS_ID = 41, SETTINGS = 50;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
        // Only lookup URIs that end in an id are matched, and the key segment is never read:
        // pathId takes segment 3, so contacts/lookup/KEY/7 gives contact 7 whatever KEY is. The
        // real provider also accepts contacts/lookup/KEY alone and can resolve a contact by its
        // key.
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
    }

    /** The display name a name row gives: data1 if set, else prefix given middle family suffix. */
    private static final String NAME_EXPR = "COALESCE(NULLIF(data1, ''), NULLIF(trim("
            + "COALESCE(NULLIF(data4, '') || ' ', '') || COALESCE(NULLIF(data2, '') || ' ', '') || "
            + "COALESCE(NULLIF(data5, '') || ' ', '') || COALESCE(NULLIF(data3, '') || ' ', '') || "
            + "COALESCE(data6, '')), ''))";

    private Helper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = builder(target(uri)).query(db(), projection, fix(selection), selectionArgs, null, null, fix(sortOrder));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        String table;
        Uri base;
        switch (MATCHER.match(uri)) {
        case RAW_CONTACTS:
            table = "raw_contacts";
            base = ContactsContract.RawContacts.CONTENT_URI;
            break;
        case DATA:
            if (TextUtils.isEmpty(v.getAsString("mimetype"))) {
                throw new IllegalArgumentException("mimetype is required");
            }
            if (v.getAsLong("raw_contact_id") == null) {
                throw new IllegalArgumentException("raw_contact_id is required");
            }
            table = "data";
            base = ContactsContract.Data.CONTENT_URI;
            break;
        case GROUPS:
            table = "contact_groups";
            base = ContactsContract.Groups.CONTENT_URI;
            break;
        case SETTINGS:
            return insertSettings(uri, v);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insertOrThrow(table, null, v);
        notifyChange(uri, table);
        return ContentUris.withAppendedId(base, id);
    }

    /** One settings row per account: a second insert for the same account replaces its values. */
    private Uri insertSettings(Uri uri, ContentValues v) {
        String where = isOrNull("account_name", v.getAsString(ContactsContract.Settings.ACCOUNT_NAME))
                + " AND " + isOrNull("account_type", v.getAsString(ContactsContract.Settings.ACCOUNT_TYPE));
        long id = DatabaseUtils.longForQuery(db(), "SELECT COALESCE(MAX(_id), -1) FROM settings WHERE " + where, null);
        if (id == -1) {
            id = db().insertOrThrow("settings", null, v);
        } else {
            db().update("settings", v, "_id = " + id, null);
        }
        notifyChange(uri, "settings");
        return ContentUris.withAppendedId(ContactsContract.Settings.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = writeTarget(uri);
        int count = db().update(t[1], values, "_id IN (" + ids(t, selection, selectionArgs) + ")", null);
        if (count > 0) {
            notifyChange(uri, t[1]);
        }
        return count;
    }

    /**
     * Raw contacts (and contacts, which are the same rows here) are removed with their data rows
     * when a sync adapter deletes them; any other caller only marks them deleted, as on a phone.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = writeTarget(uri);
        String in = "(" + ids(t, selection, selectionArgs) + ")";
        int count;
        // Only raw contacts are soft-deleted. A group deleted by a caller that is not a sync
        // adapter loses its row at once here, where the real provider marks it deleted until its
        // sync adapter removes it.
        if (t[1].equals("raw_contacts") && !isSyncAdapter(uri)) {
            ContentValues v = new ContentValues();
            v.put("deleted", 1);
            count = db().update("raw_contacts", v, "_id IN " + in, null);
        } else {
            if (t[1].equals("raw_contacts")) {
                db().delete("data", "raw_contact_id IN " + in, null);
            }
            count = db().delete(t[1], "_id IN " + in, null);
        }
        if (count > 0) {
            notifyChange(uri, t[1]);
        }
        return count;
    }

    /** Runs a batch as one transaction, like the real provider; back references work as usual. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only contacts, raw contacts and phone URIs get a type. Data, group, settings, photo and
        // phone lookup URIs give null here, where the real provider returns a type for group URIs
        // and data rows too.
        switch (MATCHER.match(uri)) {
        case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
        case CONTACTS_ID: case CONTACTS_LOOKUP_ID: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
        case RAW_CONTACTS_ID: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
        case PHONES: return Phone.CONTENT_TYPE;
        default: return null;
        }
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    /**
     * For a URI: {view read from, table written to (null: read only), fixed WHERE part or null}.
     */
    private String[] target(Uri uri) {
        switch (MATCHER.match(uri)) {
        case CONTACTS: return new String[] { "view_contacts", "raw_contacts", null };
        case CONTACTS_ID: return new String[] { "view_contacts", "raw_contacts", "_id = " + pathId(uri, 1) };
        case CONTACTS_LOOKUP_ID: return new String[] { "view_contacts", null, "_id = " + pathId(uri, 3) };
        case CONTACTS_PHOTO: return new String[] { "view_data", null,
                "_id = (SELECT photo_id FROM view_contacts WHERE _id = " + pathId(uri, 1) + ")" };
        case RAW_CONTACTS: return new String[] { "view_raw_contacts", "raw_contacts", null };
        case RAW_CONTACTS_ID: return new String[] { "view_raw_contacts", "raw_contacts", "_id = " + pathId(uri, 1) };
        case DATA: return new String[] { "view_data", "data", null };
        case DATA_ID: return new String[] { "view_data", "data", "_id = " + pathId(uri, 1) };
        case PHONES: return new String[] { "view_data", "data", mimetype(Phone.CONTENT_ITEM_TYPE) };
        case PHONES_ID: return new String[] { "view_data", "data",
                mimetype(Phone.CONTENT_ITEM_TYPE) + " AND _id = " + pathId(uri, 2) };
        case PHONE_LOOKUP: return new String[] { "view_phone_lookup", null,
                "data_id IN (" + matchingPhones(uri.getLastPathSegment()) + ")" };
        case GROUPS: return new String[] { "contact_groups", "contact_groups", null };
        case GROUPS_ID: return new String[] { "contact_groups", "contact_groups", "_id = " + pathId(uri, 1) };
        case SETTINGS: return new String[] { "settings", "settings", settingsAccount(uri) };
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String[] writeTarget(Uri uri) {
        String[] t = target(uri);
        if (t[1] == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    /** The _ids, comma separated, of the rows of the target's view the selection picks. */
    private String ids(String[] t, String selection, String[] selectionArgs) {
        StringBuilder ids = new StringBuilder();
        Cursor c = builder(t).query(db(), new String[] { "_id" }, fix(selection), selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids.toString();
    }

    private static SQLiteQueryBuilder builder(String[] t) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        if (t[2] != null) {
            qb.appendWhere(t[2]);
        }
        return qb;
    }

    /** Data ids of the phone rows whose number matches, loosely as a phone does it. */
    private String matchingPhones(String number) {
        StringBuilder ids = new StringBuilder();
        Cursor c = db().rawQuery("SELECT _id, data1 FROM data WHERE " + mimetype(Phone.CONTENT_ITEM_TYPE), null);
        try {
            while (c.moveToNext()) {
                if (number != null && c.getString(1) != null && PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids.toString();
    }

    /** Settings URIs may name an account with query parameters; then only its row counts. */
    private static String settingsAccount(Uri uri) {
        String name = uri.getQueryParameter(ContactsContract.Settings.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.Settings.ACCOUNT_TYPE);
        if (name == null && type == null) {
            return null;
        }
        if (name == null || type == null) {
            throw new IllegalArgumentException("Must specify both or neither of account_name and account_type");
        }
        return "account_name = " + DatabaseUtils.sqlEscapeString(name)
                + " AND account_type = " + DatabaseUtils.sqlEscapeString(type);
    }

    private void notifyChange(Uri uri, String table) {
        ContentResolver resolver = getContext().getContentResolver();
        boolean syncToNetwork = !isSyncAdapter(uri);
        resolver.notifyChange(uri.buildUpon().clearQuery().build(), null, syncToNetwork);
        if (table.equals("raw_contacts") || table.equals("data")) {
            resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, syncToNetwork);
        }
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    private static long pathId(Uri uri, int segment) {
        return Long.parseLong(uri.getPathSegments().get(segment));
    }

    private static String mimetype(String type) {
        return "mimetype = '" + type + "'";
    }

    private static String isOrNull(String column, String value) {
        return value == null ? column + " IS NULL" : column + " = " + DatabaseUtils.sqlEscapeString(value);
    }

    private static String fix(String sql) {
        // COLLATE UNICODE is rewritten as well. SQLite's NOCASE folds only ASCII letters, so
        // non-ASCII names compare case-sensitively here, unlike the locale-aware collations on a
        // phone.
        return sql == null ? null : sql.replaceAll("(?i)\\s+COLLATE\\s+(LOCALIZED|UNICODE)\\b", " COLLATE NOCASE");
    }

    /** First non-empty value of expr among a raw contact's (alias r) data rows of one mimetype. */
    private static String first(String expr, String type) {
        return "(SELECT " + expr + " FROM data WHERE raw_contact_id = r._id AND " + mimetype(type)
                + " AND " + expr + " IS NOT NULL ORDER BY _id LIMIT 1)";
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // A null database name gives an in-memory database. Every row is lost once shutdown
            // closes the helper, unlike the phone book, which persists.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder dataColumns = new StringBuilder();
            StringBuilder dataSelect = new StringBuilder();
            for (int i = 1; i <= 14; i++) {
                dataColumns.append(", data").append(i).append(" TEXT");
                if (i > 1) {
                    dataSelect.append(", d.data").append(i).append(" AS data").append(i);
                }
            }
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " starred INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ", data15 BLOB)");
            db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, sourceid TEXT, title TEXT, notes TEXT, system_id TEXT,"
                    + " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1)");
            // A raw contact's display name: its name row, else nickname, company, number, e-mail.
            db.execSQL("CREATE VIEW view_names AS SELECT r._id AS raw_contact_id, COALESCE("
                    + first(NAME_EXPR, StructuredName.CONTENT_ITEM_TYPE) + ", "
                    + first("NULLIF(data1, '')", Nickname.CONTENT_ITEM_TYPE) + ", "
                    + first("NULLIF(data1, '')", Organization.CONTENT_ITEM_TYPE) + ", "
                    + first("NULLIF(data1, '')", Phone.CONTENT_ITEM_TYPE) + ", "
                    + first("NULLIF(data1, '')", Email.CONTENT_ITEM_TYPE) + ") AS display_name FROM raw_contacts r");
            db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, r._id AS contact_id, n.display_name AS display_name"
                    + " FROM raw_contacts r JOIN view_names n ON n.raw_contact_id = r._id");
            // This view carries only _id, name_raw_contact_id, display_name, lookup,
            // has_phone_number, photo_id and starred. A projection, selection or sort order naming
            // any other Contacts column fails here, while the real provider has many more.
            db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id,"
                    + " n.display_name AS display_name, CAST(r._id AS TEXT) AS lookup,"
                    + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND " + mimetype(Phone.CONTENT_ITEM_TYPE)
                    + ") AS has_phone_number, (SELECT _id FROM data WHERE raw_contact_id = r._id AND "
                    + mimetype(Photo.CONTENT_ITEM_TYPE) + " AND data15 IS NOT NULL ORDER BY _id LIMIT 1) AS photo_id,"
                    + " r.starred AS starred FROM raw_contacts r JOIN view_names n ON n.raw_contact_id = r._id"
                    + " WHERE r.deleted = 0");
            // A name row with an empty data1 shows, on each read, a value built from its parts,
            // while the stored data1 stays as inserted. The real provider writes the built display
            // name into the stored row on insert, so a raw update that reads data1 back from the
            // table sees different values here.
            db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                    + " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                    + " d.is_super_primary AS is_super_primary, CASE WHEN d." + mimetype(StructuredName.CONTENT_ITEM_TYPE)
                    + " THEN " + NAME_EXPR + " ELSE d.data1 END AS data1" + dataSelect + ", d.data15 AS data15,"
                    + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
                    + " r.starred AS starred, n.display_name AS display_name, CAST(r._id AS TEXT) AS lookup"
                    + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " JOIN view_names n ON n.raw_contact_id = r._id WHERE r.deleted = 0");
            db.execSQL("CREATE VIEW view_phone_lookup AS SELECT d._id AS data_id, c._id AS _id, c._id AS contact_id,"
                    + " c.display_name AS display_name, c.lookup AS lookup, c.has_phone_number AS has_phone_number,"
                    + " c.photo_id AS photo_id, c.starred AS starred, d.data1 AS number, d.data2 AS type,"
                    + " d.data3 AS label, d.data4 AS normalized_number"
                    + " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id WHERE d."
                    + mimetype(Phone.CONTENT_ITEM_TYPE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
