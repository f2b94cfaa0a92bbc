package com.evrizo.mobile.android.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.sql.ContactRecord;
import com.evrizo.mobile.android.sql.ContactsSqlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ContactsProvider is published under the authority
 * <code>com.evrizo.mobile.contact</code>. This provider gives content provider
 * access to the locally persisted contacts in the sql database, and starts the
 * sync service to keep local contacts up to date with the server.
 * <p>
 * <code>ContactsProvider</code> supplies those Uri but is not limited to these
 * examples:
 * <ul>
 * <li>{@link ContactsProvider#CONTACT_URI}, a uri for contacts.
 * <li>{@link ContactsProvider#VCARD_URI}, a uri for requesting vcards (of the
 * provided cid).
 * <li>{@link ContactsProvider#IMAGE_URI}, a uri for requesting image (of the
 * provided cid).
 * <li>{@link ContactsProvider#PERSONAL_PRESENCE_URI}, a uri for personal
 * presence.
 * <li>{@link ContactsProvider#PERSONAL_DETAILS_URI}, a uri for personal
 * details.
 * <li>{@link ContactsProvider#DELETE_ALL}, a uri for deleting all local data.
 * </ul>
 */
public class ContactsProvider extends ContentProvider {
    /**
     * State of the contact sync operations, used to indicate the current
     * contact sync state.
     */
    public enum SyncState {
        /**
         * The contact's local data (vcard or image) needs to be updated from
         * the server.
         */
        UPDATING,
        /**
         * The contact's local data has been changed but is not yet
         * acknowledged by the server.
         */
        POSTING,
        /**
         * The contact has been deleted locally.
         */
        DELETING
    }

    /**
     * State code for a successful contact delete.
     */
    public static final int STATE_CONTACT_DELETE_SUCCESS = 0x80;
    /**
     * State code for a failed contact delete.
     */
    public static final int STATE_CONTACT_DELETE_FAILED = 0x81;

    /**
     * Intent name for a new contact added to local database.
     */
    public static final String INTENT_CONTACT_ADD = "com.evrizo.mobile.android.provider.contactsprovider.add";
    /**
     * Intent name for deleting a contact, sent to the sync service.
     */
    public static final String INTENT_CONTACT_DELETE = "com.evrizo.mobile.android.provider.contactsprovider.delete";
    /**
     * Intent name for requesting a vcard sync for a contact.
     */
    public static final String INTENT_SYNC_VCARD = "com.evrizo.mobile.android.provider.contactsprovider.sync_vcard";
    /**
     * Intent name for requesting an image sync for a contact.
     */
    public static final String INTENT_SYNC_IMAGE = "com.evrizo.mobile.android.provider.contactsprovider.sync_image";
    /**
     * Intent name for syncing the general details of local contact(s).
     */
    public static final String INTENT_SYNC_NOW = "com.evrizo.mobile.android.provider.contactsprovider.sync_now";
    /**
     * Intent name for updating user personal presence details.
     */
    public static final String INTENT_UPDATE_PRESENCE = "com.evrizo.mobile.android.provider.contactsprovider.update_presence";

    /**
     * Extra of intent {@link ContactsProvider#INTENT_SYNC_IMAGE} holding the
     * image version.
     */
    public static final String EXTRA_IMAGE_VERSION = "image";
    /**
     * Extra of intent {@link ContactsProvider#INTENT_SYNC_VCARD} holding the
     * vcard version.
     */
    public static final String EXTRA_VCARD_VERSION = "vcard";
    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE}, used
     * with {@link ContactsProvider#EXTRA_SYNC_SPECIAL_PRESENCE} as extra value
     * to get users personal presence details.
     */
    public static final String EXTRA_SYNC_SPECIAL = "sync_me";
    /**
     * Value for {@link ContactsProvider#EXTRA_SYNC_SPECIAL} requesting
     * presence details.
     */
    public static final String EXTRA_SYNC_SPECIAL_PRESENCE = "presence";
    /**
     * CID extra key for intents.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    /**
     * Extra key of intent {@link ContactsProvider#INTENT_SYNC_NOW} holding the
     * search keyword.
     */
    public static final String EXTRA_SYNC_QUERY = "";

    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE} special
     * for use of Test Framework.
     */
    public static final String EXTRA_FROM_TEST_FRAMEWORK = "fromTestFrameWork";

    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE} to set
     * user's activity.
     */
    public static final String EXTRA_SET_PRESENCE_ACTIVITY = "set_act";
    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE} to set
     * user's note.
     */
    public static final String EXTRA_SET_PRESENCE_NOTE = "set_note";
    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE} to set
     * user's timed presence.
     */
    public static final String EXTRA_SET_PRESENCE_TIMED = "set_timed";
    /**
     * Extra of intent {@link ContactsProvider#INTENT_UPDATE_PRESENCE} to set
     * user's roles.
     */
    public static final String EXTRA_SET_PRESENCE_ROLE = "set_role";

    /**
     * Authority that is used to form a base {@link Uri}.
     */
    public static final String AUTHORITY = "com.evrizo.mobile.contact";

    /**
     * Uri for accessing the contacts table from local store.
     * 
     * @see #AUTHORITY
     */
    public static final Uri CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
    /**
     * Uri for accessing view_contact_details view, used to get more details for
     * cid provided.
     * 
     * @see #AUTHORITY
     */
    public static final Uri VCARD_URI = Uri.parse("content://" + AUTHORITY + "/vcard");
    /**
     * Uri for accessing the images table for specific cid.
     * 
     * @see #AUTHORITY
     */
    public static final Uri IMAGE_URI = Uri.parse("content://" + AUTHORITY + "/image");

    /**
     * Uri for accessing pers_pres table, used to mainly perform updates of user
     * personal presence details (activity, note, timed presence, etc...).
     * 
     * @see #AUTHORITY
     */
    public static final Uri PERSONAL_PRESENCE_URI = Uri.parse("content://" + AUTHORITY + "/personal_presence");
    public static final Uri PERSONAL_PRESENCE_URI_ = Uri.parse("content://" + AUTHORITY + "/personal_presence_");
    /**
     * Uri for accessing view_personal_details view, used to view personal
     * details of the user.
     * 
     * @see #AUTHORITY
     */
    public static final Uri PERSONAL_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/personal_details");

    /**
     * URI for the contacts table without sync operations.
     */
    public static final Uri RAW_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/raw_contacts");
    /**
     * URI for the data table without sync operations.
     */
    public static final Uri RAW_DATA_URI = Uri.parse("content://" + AUTHORITY + "/raw_data");

    /**
     * URI used to request all saved sessions.
     * 
     * @see #AUTHORITY
     */
    public static final Uri IM_SESSIONS_URI = Uri.parse("content://" + AUTHORITY + "/imsessions");

    /**
     * URI used to request messages.
     * 
     * @see #AUTHORITY
     */
    public static final Uri IM_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/immessages");

    /**
     * URI used to request sessions with unread messages.
     */
    public static final Uri IM_MESSAGES_UNREAD = Uri.parse("content://" + AUTHORITY + "/unread");

    /**
     * URI option for the contacts list.
     */
    private static final int CONTACTS = 2;
    /**
     * URI options for vcard requests, to retrieve vcard of the contact provided
     * it's cid.
     */
    private static final int VCARD = 3;
    /**
     * URI options for search suggestions
     */
    private static final int SEARCH_SUGGEST = 4;
    /**
     * URI option for search shortcut suggestions.
     */
    private static final int SEARCH_SHORTCUT_SUGGEST = 5;
    /**
     * URI option for a single contact by its id.
     */
    private static final int CONTACT_ID = 1;
    /**
     * URI options for image request of contact id provided.
     */
    private static final int CONTACT_IMAGE = 6;
    /**
     * URI option for the contacts table without sync operations.
     */
    private static final int RAW_CONTACTS = 7;
    /**
     * URI option for the data table without sync operations.
     */
    private static final int RAW_DATA = 8;
    /**
     * URI options for requests relative to personal presence details table.
     */
    private static final int PERSONAL_PRESENCE = 9;
    /**
     * URI options for requests relative to personal details table.
     */
    private static final int PERSONAL_DETAILS = 10;
    /**
     * URI option for DIST_GROUPS details.
     */
    private static final int DIST_GROUPS = 11;
    /**
     * Delete all URI option.
     */
    private static final int DELETE_ALL_ = 12;
    private static final int PERSONAL_PRESENCE_ = 13;
    private static final int SESSIONS = 14;
    private static final int MESSAGES = 15;
    private static final int SESSION_ID = 16; // sessions for particular contact id
    private static final int MESSAGES_ID = 17;
    private static final int UNREAD = 18;
    private static final int IMAGES = 19;
    /**
     * Uri for distribution groups.
     */
    public static final Uri DISTGROUPS_URI = Uri.parse("content://" + AUTHORITY + "/dirtribution_groups");

    /**
     * Uri for deleting all local data, clears all tables.
     * 
     * @see #AUTHORITY
     */
    public static final Uri DELETE_ALL = Uri.parse("content://" + AUTHORITY + "/delete");

    private ContactsSqlHelper mobileSqlHelper;
    private SQLiteDatabase mobileplusDb;

    private static final UriMatcher uriMatcher;

    /**
     * URI Matcher for the supplied content Uri's.
     */
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "dirtribution_groups", DIST_GROUPS);
        uriMatcher.addURI(AUTHORITY, "image/*", CONTACT_IMAGE);
        uriMatcher.addURI(AUTHORITY, "image", IMAGES);
        /**
         * used for requesting contacts list.
         */
        uriMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        /**
         * used for requesting single contact by its ID.
         */
        uriMatcher.addURI(AUTHORITY, "contacts/*", CONTACT_ID);
        /**
         * used for requesting vcard of a single contact by its ID.
         */
        uriMatcher.addURI(AUTHORITY, "vcard/*", VCARD);

        /**
         * Uri for the contacts and data tables without sync operations.
         */
        uriMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uriMatcher.addURI(AUTHORITY, "raw_data", RAW_DATA);

        /**
         * UI Uri for personal presence details.
         */
        uriMatcher.addURI(AUTHORITY, "personal_presence", PERSONAL_PRESENCE);
        uriMatcher.addURI(AUTHORITY, "personal_presence_", PERSONAL_PRESENCE_);
        /**
         * UI Uri for personal details.
         */
        uriMatcher.addURI(AUTHORITY, "personal_details", PERSONAL_DETAILS);
        /**
         * UI Uri for deleting all existing local data.
         */
        uriMatcher.addURI(AUTHORITY, "delete", DELETE_ALL_);
        /**
         * UI Uri for searching contacts for specific keyword.
         */
        uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);

        uriMatcher.addURI(AUTHORITY, "imsessions", SESSIONS);
        uriMatcher.addURI(AUTHORITY, "imsessions/*", SESSION_ID);
        uriMatcher.addURI(AUTHORITY, "immessages", MESSAGES);
        uriMatcher.addURI(AUTHORITY, "immessages/*", MESSAGES_ID);
        uriMatcher.addURI(AUTHORITY, "unread", UNREAD);

    }

    /**
     * Columns read from the last message of a session.
     */
    private static final String[] lastMessageProjection = {
                                                                "session",
                                                                "cid",
                                                                "mType",
                                                                "time",
                                                                "mData",
                                                                "mId" };

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            type = "vnd.android.cursor.dir/vnd.android.search.suggest";
            break;
        case CONTACT_ID:
            type = "vnd.android.cursor.item/vnd.evrizo.contacts";
            break;
        case CONTACTS:
            type = "vnd.android.cursor.dir/vnd.evrizo.contacts";
            break;
        case VCARD:
            type = "vnd.android.cursor.dir/vnd.evrizo.contacts";
            break;
        case MESSAGES:
            type = "vnd.android.cursor.dir/vnd.evrizo.immessages";
            break;
        case SESSIONS:
            type = "vnd.android.cursor.dir/vnd.evrizo.imsessions";
            break;
        }
        return type;
    }

    @Override
    public boolean onCreate() {
        mobileSqlHelper = new ContactsSqlHelper(getContext());
        mobileplusDb = mobileSqlHelper.getWritableDatabase();

        return mobileplusDb != null;
    }

    /**
     * Start contacts service.
     * 
     * @param intent
     */
    private void startSyncService(Intent intent) {
        intent.setPackage(getContext().getPackageName());
        getContext().startService(intent);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case IMAGES:
            count = mobileplusDb.delete("images", selection, selectionArgs);
            break;
        case CONTACT_IMAGE:
            count = mobileplusDb.delete("images", "cid = ?", new String[] { uri.getPathSegments().get(1) });
            break;
        case RAW_CONTACTS:
            count = mobileplusDb.delete("contacts", selection, selectionArgs);
            break;
        case RAW_DATA:
            count = mobileplusDb.delete("data", selection, selectionArgs);
            break;
        case DELETE_ALL_:
            mobileplusDb.execSQL("DELETE FROM contacts");
            mobileplusDb.execSQL("DELETE FROM data");
            mobileplusDb.execSQL("DELETE FROM images");
            mobileplusDb.execSQL("DELETE FROM pers_pres");
            mobileplusDb.execSQL("DELETE FROM immessages");
            mobileplusDb.execSQL("DELETE FROM imsessions");
            mobileplusDb.execSQL("DELETE FROM managers");
            break;
        case UNREAD:
        case SESSION_ID:
        case MESSAGES:
        case SESSIONS:
            count = deleteIm(uri, selection, selectionArgs);
            break;
        default:
            Intent intent = new Intent(INTENT_CONTACT_DELETE);
            switch (uriMatcher.match(uri)) {
            case CONTACT_ID:
                intent.putExtra(EXTRA_CONTACT_ID, uri.getLastPathSegment().toLowerCase());
                ContentValues cv = new ContentValues();
                cv.put("contactSync", SyncState.DELETING.name());
                update(uri, cv, "", new String[] {});
                break;
            case VCARD:
                // details of the CID
                count = mobileplusDb.delete("data", "cid = ?", new String[] { uri.getPathSegments().get(1) });
                break;
            case PERSONAL_PRESENCE:
                count = mobileplusDb.delete("pers_pres", selection, selectionArgs);
                break;
            case DIST_GROUPS:
                count = mobileplusDb.delete("distributiongroups", selection, selectionArgs);
                break;
            }
            startSyncService(intent);
            break;
        }
        return count;
    }

    public int deleteIm(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case UNREAD:
            break;
        case MESSAGES:
            count = mobileplusDb.delete("immessages", selection, selectionArgs);
            break;
        case SESSION_ID:
            break;
        case SESSIONS:
            count = mobileplusDb.delete("imsessions", selection, selectionArgs);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
        case CONTACTS:
        case CONTACT_ID: {
            /* INSERT INTO contacts */
            long id = mobileplusDb.insert("contacts", "null", values);
            if (id > 0) {
                return ContentUris.withAppendedId(CONTACT_URI, id);
            }
            break;
        }
        case VCARD: {
            /* INSERT INTO data */
            long id = mobileplusDb.insert("data", "null", values);
            if (id > 0) {
                return ContentUris.withAppendedId(VCARD_URI, id);
            }
            break;
        }
        case CONTACT_IMAGE: {
            /* INSERT INTO images */
            long id = mobileplusDb.insert("images", "null", values);
            if (id > 0) {
                ContentValues cv = new ContentValues();
                cv.put("imgSync", System.currentTimeMillis());
                mobileplusDb.update("contacts", cv, "id = ?", new String[] { uri.getPathSegments().get(1) });
                return ContentUris.withAppendedId(CONTACT_URI, id);
            }
            break;
        }
        case PERSONAL_PRESENCE: {
            /* INSERT INTO pers_pres */
            long id = mobileplusDb.insert("pers_pres", "null", values);
            if (id > 0) {
                return ContentUris.withAppendedId(PERSONAL_PRESENCE_URI, id);
            }
            break;
        }
        case DIST_GROUPS: {
            long id = mobileplusDb.insert("distributiongroups", "null", values);
            if (id > 0) {
                return ContentUris.withAppendedId(DISTGROUPS_URI, id);
            }
            break;
        }
        case SESSIONS:
        case SESSION_ID:
        case UNREAD:
        case MESSAGES: {
            return insertIm(uri, values);
        }
        }
        return null;
    }

    /** insert values into sessions or messages table **/
    public Uri insertIm(Uri uri, ContentValues values) {
        Uri returnUri = null;
        switch (uriMatcher.match(uri)) {
        case SESSIONS: {
            long id = mobileplusDb.insert("imsessions", "", values);
            if (id > 0) {
                returnUri = ContentUris.withAppendedId(IM_SESSIONS_URI, id);
            }
            break;
        }
        case MESSAGES: {
            returnUri = insertOrUpdateMessage(uri, values);
            break;
        }
        }
        return returnUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        switch (uriMatcher.match(uri)) {
        case CONTACTS:
            c = queryContacts(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CONTACT_ID:
            c = queryContactId(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case VCARD:
            c = queryVcard(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case SEARCH_SUGGEST:
            c = querySuggestion(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CONTACT_IMAGE:
            c = queryImage(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case RAW_CONTACTS:
            // contacts table without sync operations
            SQLiteQueryBuilder sqlBuilderR = new SQLiteQueryBuilder();
            sqlBuilderR.setTables("contacts");
            c = sqlBuilderR.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case DIST_GROUPS:
            // requesting distribution groups UI uri
            SQLiteQueryBuilder sqlBuilderD = new SQLiteQueryBuilder();
            sqlBuilderD.setTables("distributiongroups");
            c = sqlBuilderD.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case PERSONAL_PRESENCE:
            c = queryPersonalPresence(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case PERSONAL_PRESENCE_:
            // personal presence table without sync operations
            SQLiteQueryBuilder sqlBuilderPerPres = new SQLiteQueryBuilder();
            sqlBuilderPerPres.setTables("pers_pres");
            c = sqlBuilderPerPres.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case PERSONAL_DETAILS:
            c = queryPersonalDetails(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case RAW_DATA:
            // requesting detail table UI uri
        default:
            SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
            sqlBuilder.setTables("data");
            c = sqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case SESSION_ID:
        case SESSIONS:
        case MESSAGES:
        case UNREAD:
            return queryIm(uri, projection, selection, selectionArgs, sortOrder);
        }

        return c;
    }

    /**
     * queries im information from sessions/messages tables
     * 
     * @see #IM_SESSIONS_URI
     * @see #IM_MESSAGES_URI
     * @see #IM_MESSAGES_UNREAD
     */
    public Cursor queryIm(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case SESSIONS:
            sqlBuilder.setTables("imsessions");
            break;
        case SESSION_ID:
            sqlBuilder.setTables("imsessions");
            selection = "cid = ? ";
            selectionArgs = new String[] { uri.getLastPathSegment() };
            break;
        case MESSAGES:
            sqlBuilder.setTables("immessages");
            break;
        case UNREAD:
            c = mobileplusDb.rawQuery("SELECT dispName FROM imsessions WHERE localCpt IN ( SELECT session FROM "
                    + "immessages WHERE isRead = 1 ) AND active = 1", null);
            return c;
        }
        c = sqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case CONTACT_ID:
            // update contact cid
            count = mobileplusDb
                    .update("contacts", values, "id = ?",
                            new String[] { uri.getPathSegments().get(1) });
            break;
        case CONTACTS:
            // update contacts
            count = mobileplusDb.update("contacts", values, selection, selectionArgs);
            break;
        case VCARD:
            // update vcard for cid
            count = mobileplusDb.update("data", values, "cid = ?",
                    new String[] { uri.getPathSegments().get(1) });
            break;
        case CONTACT_IMAGE:
            // update image for cid
            count = mobileplusDb
                    .update("images", values, "cid = ?",
                            new String[] { uri.getPathSegments().get(1) });
            ContentValues cv = new ContentValues();
            cv.put("imgSync", System.currentTimeMillis());
            mobileplusDb.update("contacts", cv, "id = ?",
                    new String[] { uri.getPathSegments().get(1) });
            break;
        case PERSONAL_PRESENCE:
            // update personal presence for specific type
            count = mobileplusDb.update("pers_pres", values, selection, selectionArgs);
            break;
        case DIST_GROUPS:
            count = mobileplusDb.update("distributiongroups", values, selection, selectionArgs);
            break;
        case SESSIONS:
        case SESSION_ID:
        case MESSAGES:
        case UNREAD:
            return updateIm(uri, values, selection, selectionArgs);
        }
        return count;
    }

    /**
     * updates im information from sessions/messages tables
     * 
     * @see #IM_SESSIONS_URI
     * @see #IM_MESSAGES_URI
     */
    public int updateIm(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
        case SESSIONS:
            count = mobileplusDb.update("imsessions", values, selection, selectionArgs);
            break;
        case UNREAD:
            count = 0;
            break;
        case MESSAGES:
            count = mobileplusDb.update("immessages", values, selection, selectionArgs);
            break;
        default:
            count = 0;
        }
        return count;
    }

    /**
     * Contact search request by UI for the keyword in the last path segment.
     * Starts a sync for the keyword and returns the matching local contacts.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryContactId(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Intent intent = new Intent(INTENT_SYNC_NOW);
        intent.putExtra(EXTRA_SYNC_QUERY, uri.getLastPathSegment().toLowerCase());
        startSyncService(intent);
        String lastMatch = "";
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables("contacts");
        lastMatch = uri.getLastPathSegment().toLowerCase() + '%';
        String tables = "contacts LEFT JOIN data ON contacts.id = data.cid";
        sqlBuilder.setTables(tables);

        sqlBuilder.setDistinct(true);

        String part1 = "(lastMatch LIKE ? )";
        String part2 = "(fname LIKE ? )";
        String part3 = "( lname LIKE ? )";
        String part4 = "( data.type IN (8,9,10,11,12,13,100,3) AND data1 LIKE ? )";
        selection = part1 + " OR " + part2 + " OR " + part3 + " OR " + part4;

        selectionArgs = new String[] { lastMatch, lastMatch, lastMatch, lastMatch };
        projection = new String[] { "contacts._id AS _id", "id", "fname", "lname", "pnumber", "incall",
                "contacts.type AS type", "inlist", "act_id", "act_exp", "note", "avail", "idle", "caps", "imgver",
                "vcaver", "role", "vcardSync", "imgSync" };
        Cursor cs = sqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
        cs.setNotificationUri(getContext().getContentResolver(), uri);
        return cs;
    }

    /**
     * returns contact image, if the image is not found within database, we
     * return default 'no images' image from apk resources.
     * 
     * @param uri
     * @param mode
     * @return ParcelFileDescriptor
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        Cursor c = this.queryImage(uri, null, null, null, null);
        byte[] data = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            data = c.getBlob(c.getColumnIndex("data"));
            c.close();
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.contact_detail_photo_big);
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, outStr);
            data = outStr.toByteArray();

        }
        FileOutputStream outputStream;
        try {
            final String fileName = uri.getPathSegments().get(1) + ".jpg";
            outputStream = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            File imageFile = getContext().getFileStreamPath(fileName);
            return ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            c.close();
            return null;
        }

    }

    /**
     * Contacts List request by UI.
     * <p>
     * There's no specific URI requirements, simply request {@link #CONTACT_URI}
     * and provide specific projections of contacts you want to load.
     * </p>
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryContacts(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Intent intent = new Intent(INTENT_SYNC_NOW);
        intent.putExtra(EXTRA_SYNC_QUERY, "");
        startSyncService(intent);
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables("contacts");
        if (sortOrder == null || sortOrder.isEmpty()) {
            sortOrder = "fname";
        }
        Cursor c = sqlBuilder.query(mobileplusDb, projection, "inlist = 1", selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Contact vcard details request by UI. If the contact's vcard state is
     * SyncState.UPDATING, start the sync service to sync the vcard with the
     * server.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryVcard(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        Cursor c1 = mobileplusDb.query("contacts", new String[] { "vcardSync", "vcaver" }, "id = ?",
                new String[] { uri.getPathSegments().get(1) }, null, null, null);
        if (c1 != null && c1.getCount() > 0) {
            c1.moveToFirst();
            // request a vcard sync only when the vcard state is UPDATING
            String vcardSyncState = c1.getString(c1.getColumnIndex("vcardSync"));
            if (SyncState.UPDATING.name().equals(vcardSyncState)) {
                Intent intent = new Intent(INTENT_SYNC_VCARD);
                intent.putExtra(EXTRA_CONTACT_ID, uri.getLastPathSegment().toLowerCase());
                intent.putExtra(EXTRA_VCARD_VERSION, c1.getString(c1.getColumnIndex("vcaver")));
                startSyncService(intent);
            }
        }
        c1.close();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables("view_contact_details");
        sqlBuilder.appendWhere("cid = ");
        sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
        sqlBuilder.appendWhere(" AND type IN (1,2,3,4,5,6,7,8,9,10,11,12,13,14,15)");
        c = sqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null,
                "type");

        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Contact image request by UI. If the contact's image state is
     * SyncState.UPDATING, start the sync service to sync the image with the
     * server.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryImage(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        Cursor c1 = mobileplusDb.query("contacts", new String[] { "imgSync", "imgver" },
                "id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
        if (c1 != null && c1.getCount() > 0) {
            c1.moveToFirst();
            // request an image sync only when the image state is UPDATING
            String imagesSyncState = c1.getString(c1.getColumnIndex("imgSync"));
            if (SyncState.UPDATING.name().equals(imagesSyncState)) {
                Intent intent = new Intent(INTENT_SYNC_IMAGE);
                intent.putExtra(EXTRA_CONTACT_ID, uri.getLastPathSegment().toLowerCase());
                if (!c1.isNull(c1.getColumnIndex("imgver"))
                        && !"null".equals(c1.getString(c1.getColumnIndex("imgver")))
                        && c1.getString(c1.getColumnIndex("imgver")) != null) {
                    intent.putExtra(EXTRA_IMAGE_VERSION,
                            c1.getString(c1.getColumnIndex("imgver")));
                }
                startSyncService(intent);
            }
        }
        c1.close();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables("images");
        sqlBuilder.appendWhere("cid = ");
        sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
        c = sqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Used to search for suggested keywords through our local database for
     * matched contacts, shown under search suggestions.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor querySuggestion(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor c;
        // turn the last path segment into a LIKE prefix pattern
        String lastMatch = uri.getLastPathSegment().toLowerCase() + '%';
        String[] projections = new String[] { "fname || ' ' || lname AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                "pnumber AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                "id" };
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        String tables = "contacts LEFT JOIN data ON contacts.id = data.cid";
        sqlBuilder.setTables(tables);
        sqlBuilder.setDistinct(true);
        selection = "((fname LIKE ? ) OR ( lname LIKE ? ))";
        selectionArgs = new String[] { lastMatch, lastMatch };
        c = sqlBuilder.query(mobileplusDb, projections, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        MatrixCursor result = new MatrixCursor(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1 });
        int id = 0;
        try {
            while (c.moveToNext()) {

                result.addRow(new Object[] {
                        id,
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                        Uri.withAppendedPath(ContactsProvider.IMAGE_URI,
                                c.getString(c.getColumnIndex("id")))
                        });
                id++;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Request for the user's personal presence details (status, availability,
     * roles, etc...). Starts a presence sync and returns the pers_pres rows.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryPersonalPresence(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Intent intent = new Intent(INTENT_UPDATE_PRESENCE);
        intent.putExtra(EXTRA_SYNC_SPECIAL, EXTRA_SYNC_SPECIAL_PRESENCE);
        startSyncService(intent);

        SQLiteQueryBuilder presenceSqlBuilder = new SQLiteQueryBuilder();
        presenceSqlBuilder.setTables("pers_pres");
        Cursor pp = presenceSqlBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
        pp.setNotificationUri(getContext().getContentResolver(), uri);
        return pp;
    }

    /**
     * Personal logged in user details request. used personal presence table for
     * details substitutes.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryPersonalDetails(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Intent intent = new Intent(INTENT_UPDATE_PRESENCE);
        intent.putExtra(EXTRA_SYNC_SPECIAL, EXTRA_SYNC_SPECIAL_PRESENCE);
        startSyncService(intent);

        Cursor c1 = mobileplusDb.query("pers_pres", null,
                "type = ?", new String[] { Integer.toString(ContactRecord.DATA_TYPE_PERSONAL_DATA_SYNC_STATUS) }, null, null,
                null);
        if (c1 != null && c1.getCount() > 0) {
            c1.moveToFirst();
            String profileSyncState = c1.getString(c1.getColumnIndex("data1"));
            if (SyncState.UPDATING.name().equals(profileSyncState)) {
                // start the sync service to refresh user image and vcard
                Intent intentSyncImage = new Intent(INTENT_SYNC_IMAGE);
                intentSyncImage.putExtra(EXTRA_CONTACT_ID, MobileConfig.get().getUserId());
                intentSyncImage.putExtra(EXTRA_IMAGE_VERSION,
                        MobileConfig.get().getValue(MobileConfig.Keys.UserPhotoVersion, "1"));
                startSyncService(intentSyncImage);
                Intent intentSyncVcard = new Intent(INTENT_SYNC_VCARD);
                intentSyncVcard.putExtra(EXTRA_CONTACT_ID, MobileConfig.get().getUserId());
                intentSyncVcard.putExtra(EXTRA_VCARD_VERSION,
                        MobileConfig.get().getValue(MobileConfig.Keys.UserVcardVersion, "1"));
                startSyncService(intentSyncVcard);
                // replace the UPDATING state, to avoid re-starting of the sync
                ContentValues cv = new ContentValues();
                cv.put("data1", System.currentTimeMillis());
                mobileplusDb.update("pers_pres", cv, "type = ?", new String[] { "999" });
            }
        }
        c1.close();
        SQLiteQueryBuilder personalDetailsBuilder = new SQLiteQueryBuilder();
        personalDetailsBuilder.setTables("view_personal_details");
        Cursor pd = personalDetailsBuilder.query(mobileplusDb, projection, selection, selectionArgs, null, null, sortOrder);
        pd.setNotificationUri(getContext().getContentResolver(), uri);
        return pd;
    }

    private Uri insertOrUpdateMessage(Uri uri, ContentValues values) {

        Cursor last = mobileplusDb.query("immessages", lastMessageProjection, "session = ? ",
                new String[] { values.getAsString("session") }, null, null, "time DESC LIMIT 1");
        if (last != null && last.getCount() == 1) {
            last.moveToFirst();
            // merge into the last message when the same sender sent the same
            // type within 30 seconds
            if (values.getAsString("mType").equals(
                    last.getString(last.getColumnIndex("mType")))
                    && values.getAsString("cid").equals(
                            last.getString(last.getColumnIndex("cid")))
                    && values.getAsLong("time") < last.getLong(last.getColumnIndex("time"))
                            + 30 * 1000) {
                values.put("mData", last.getString(last.getColumnIndex("mData"))
                        + "\n" + values.getAsString("mData"));
                values.put("mId", last.getString(last.getColumnIndex("mId")) + ","
                        + values.getAsString("mId"));
                mobileplusDb.update("immessages", values, "session = ? AND time = ?",
                        new String[] { values.getAsString("session"),
                                last.getString(last.getColumnIndex("time")) });
                last.close();
                return uri;
            }
        }
        last.close();
        long id = mobileplusDb.insert("immessages", "", values);
        if (id > 0) {
            return ContentUris.withAppendedId(IM_MESSAGES_URI, id);
        }
        return uri;
    }

}
