/*
 * Fetches contact lists, single vCards and avatar images from the server and writes them through
 * the app's ContentResolver. onPerformSync builds a GET URL from the extras, runs it through
 * SyncHttpRequest, then reads the status and routes the body by content type. JPEG bodies go to
 * addImageToDatabase and JSON goes to parseResponse. parseResponse and its listener read the
 * searchString field, which onPerformSync sets before the request and resets to "" afterwards, so
 * a call outside a sync counts as a full sync. onAddContact sends a PUT for one contact and
 * reports the outcome as a broadcast.
 */
package com.evrizo.mobile.android.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evrizo.mobile.android.Broadcast;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.contacts.json.ContactParser;
import com.evrizo.mobile.android.contacts.json.JsonParserListener;
import com.evrizo.mobile.android.contacts.json.VcardHelperAPI3;
import com.evrizo.mobile.android.contacts.json.VcardParserCallbackAPI3;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sync.SyncCallback;
import com.evrizo.mobile.android.sync.SyncHttpRequest;
import com.evrizo.mobile.android.sync.SyncRequestBuilder;
import com.evrizo.mobile.android.sync.SyncResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches contacts from the server over HTTP and writes them through the app's ContentResolver.
 * Progress is broadcast as "CONTACT_SYNC_STATE" or "CONTACT_ADD_STATE", with the Broadcast.STATE_
 * codes.
 */
public class ContactSyncAdapterAPI3 {

	private static final String TAG = ContactSyncAdapterAPI3.class.getName();
	/**
	 * The list path takes domain and user after it; the info path takes domain and a contact id,
	 * followed by VCARD_PATH or IMAGE_PATH.
	 */
	private static final String BASE_CONTACT_URI = "/api/contacts/list/";
	private static final String BASE_INFO_URI = "/api/contacts/info/";
	private static final String VCARD_PATH = "/vcard?ver=";
	private static final String IMAGE_PATH = "/image?ver=";
	public static final String BROADCAST_EXTRA_STATE = "SYNC_STATE";
	/**
	 * Non-empty means a search sync, and parseResponse treats empty as a full sync. It is reset to
	 * "" after each sync, failed or not.
	 */
	private String searchString = "";
	private final Context context;
	/**
	 * Stored version columns that checkImageAndVcadVersion compares with incoming values to decide
	 * whether the image or vCard must be fetched again.
	 */
	private static final String[] versionProjection = { 
		"imgver",
		"vcaver" 
	};
	private ContentResolver provider;

	public ContactSyncAdapterAPI3(Context context) {
		this.context = context;
		provider = context.getContentResolver();
	}

	/**
	 * Any exception thrown here or in the helpers, including a non-200 status, is caught once,
	 * counted as an IO exception and reported as a failed-state broadcast.
	 */
	public void onPerformSync(final SyncResult syncResult, Bundle extras) {
		String domain = extras.getString(MobileConfig.Keys.UserDomain.name());
		String addr = extras.getString(MobileConfig.Keys.ServerAddress.name());
		String ticket = extras.getString(MobileConfig.Keys.Ticket.name());
		String user = extras.getString(MobileConfig.Keys.UserName.name());

		try {
			// The in-progress broadcast goes out before any network work, and carries QUERY only
			// for a search.
			Intent startSync = new Intent("CONTACT_SYNC_STATE");
			startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
			if(extras.containsKey("")) {
				searchString = extras.getString("");
				startSync.putExtra("QUERY", searchString);
			}
			context.sendBroadcast(startSync);

			// Example: with addr H, domain d, user u, search "a b" and ticket T, the URL becomes
			// H/api/contacts/list/d/u?query=a%20b&t=T; with no search it is
			// H/api/contacts/list/d/u?t=T.
			String url = addr + BASE_CONTACT_URI + domain + "/" + user;
			if (searchString.length() > 0)
				url += "?query=" + Uri.encode(searchString);

			if (url.indexOf("?") == -1)
				url += "?t=" + ticket;
			else
				url += "&t=" + ticket;

			// This list request is replaced when a sync_me branch applies.
			SyncHttpRequest req = SyncRequestBuilder.getTopicsRequestBuilderWithBaseURL(null).createGetRequestWithPath(URI.create(url));
			if (extras.containsKey("sync_me")) {
				Log.e(TAG, extras.getString("sync_me"));
				if (extras.getString("sync_me").equals("")) {
					// Info requests put the contact id held in searchString into the path and
					// leave ver= empty, so the ticket follows as &t=, e.g.
					// H/api/contacts/info/d/42/vcard?ver=&t=T.
					url = addr + BASE_INFO_URI + domain + "/" + Uri.encode(searchString) +  VCARD_PATH;
					url += "&t=" + ticket;
					req = SyncRequestBuilder.getTopicsRequestBuilderWithBaseURL(null).createGetRequestWithPath(URI.create(url));
				} else if (extras.getString("sync_me").equals("")) {
					url = addr + BASE_INFO_URI + domain + "/" + Uri.encode(searchString) +  IMAGE_PATH;
					url += "&t=" + ticket;
					req = SyncRequestBuilder.getTopicsRequestBuilderWithBaseURL(null).createGetRequestWithPath(URI.create(url));
					req.setContentType("image/jpeg");
				}
			}

			if (Log.isLoggable("mobileplus", Log.DEBUG)) {
				Log.d(TAG, "HTTP Request URI: " + req.getRequest().getURI());
			}

			// The callback only logs; status, headers and body are read from req afterwards.
			req.loadForDelegate(new SyncCallback() {

				@Override
				public void doStuff(HttpResponse res) {
					Log.d(TAG, "done");

				}
			});
			// The message carries the status code into the catch block's log line.
			if (req.getResponseStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("" + req.getResponseStatusCode());
			}

			// A JPEG body is stored as the avatar of contact searchString. A JSON body is parsed.
			// Any other type is only logged, and the sync still reports success.
			Header contentType = req.getResponse().getFirstHeader("content-type");
			if (contentType != null && "image/jpeg".equals(contentType.getValue())) {
				addImageToDatabase(searchString, req.getResponse(), provider, syncResult);
				context.getContentResolver().notifyChange(ContactsProvider.CONTACT_URI, null);
			} else if (contentType != null && contentType.getValue().contains("application/json")) {
				parseResponse(req.getresponseBody(), provider, syncResult);
			} else {
				Log.e(TAG, "unhandled content type " + "\"" + contentType.getValue() + "\"");
			}

			Log.d(TAG, "SYNC i:" + syncResult.stats.numInserts + " u:" + syncResult.stats.numUpdates + " d:" + syncResult.stats.numDeletes);
			syncResult.clear();
			Intent stopSync = new Intent("CONTACT_SYNC_STATE");
			stopSync.putExtra("state", Broadcast.STATE_SUCCEEDED);
			if (!TextUtils.isEmpty(searchString)) {
				stopSync.putExtra("QUERY", searchString);
			} 
			context.sendBroadcast(stopSync);
			// Resetting here and in the catch block makes the next sync without a query a full
			// sync in parseResponse.
			searchString = "";
		} catch (Exception e) {
			Log.d(TAG, "RemoteException " + e.getMessage());
			syncResult.stats.numIoExceptions++;
			Intent stopSync = new Intent("CONTACT_SYNC_STATE");
			stopSync.putExtra("state", Broadcast.STATE_FAILED);
			if (!TextUtils.isEmpty(searchString)) {
				stopSync.putExtra("QUERY", searchString);
			}
			context.sendBroadcast(stopSync);
			searchString = "";
		} finally {
			// Once more than two exceptions are counted on this SyncResult, tooManyRetries is set,
			// which happens on the third.
			if (syncResult.stats.numIoExceptions > 2) {
				syncResult.tooManyRetries = true;
			}
		}
	}

	/**
	 * Reads the whole entity body, gunzipped when Content-Encoding is gzip, and upserts it as the
	 * avatar row for contactId. It tries an update first and inserts when no row matched.
	 */
	private void addImageToDatabase(String contactId, HttpResponse response, ContentResolver provider, SyncResult syncResult) throws IOException, RemoteException {

		InputStream instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}

		// The body is read one byte at a time into a ByteArrayBuffer that grows past its initial
		// 128 bytes as needed.
		BufferedInputStream bis = new BufferedInputStream(instream, 128);
		ByteArrayBuffer baf = new ByteArrayBuffer(128);

		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}

		ContentValues cv = new ContentValues();
		cv.put("cid", contactId);
		cv.put("data", baf.toByteArray());
		cv.put("type", "avatar");

		int count = provider.update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, contactId), cv, null, null);

		// Zero updated rows means no image row exists yet, so it is inserted and the personal
		// details URI is notified. Only the insert path sends that notification.
		if (count <= 0) {
			provider.insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, contactId), cv);
			provider.notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
			syncResult.stats.numInserts++;
		} else {
			syncResult.stats.numUpdates++;
		}
	}

	/**
	 * On a full sync it first clears inlist on every listed contact, then upserts each parsed
	 * contact, then deletes rows whose contactSync is DELETING. A search sync skips both the
	 * clearing and the deletion.
	 */
	public void parseResponse(String response, final ContentResolver provider, final SyncResult syncResult) throws JSONException, RemoteException {
		//if search string length is 0 it means full sync, set the in list attribute to 0
		if (searchString.length() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("inlist", "0");
			provider.update(ContactsProvider.CONTACT_URI, cv, "inlist" + " = ?", new String[] { "1" });
		}

		// A top-level value that is not a JSON object throws ClassCastException, which reaches
		// onPerformSync's catch block.
		JSONObject root = (JSONObject) (new JSONTokener(response)).nextValue();
		// A body with neither key writes nothing, but the full-sync delete below still runs.
		if (root.has("contacts")) {

			ContactParser.parser(response, new JsonParserListener() {

				@Override
				public void parsedValues(ContentValues cv) {
					try {
						// Records which query returned this contact; on a full sync this is "".
						cv.put("lastMatch", searchString);
						String contactId = cv.getAsString("id");
						//mark the image and vcard for update when their versions differ
						checkImageAndVcadVersion(contactId, cv, provider);
						
						// The contact is updated by id and inserted when no row matched. On
						// insert, any version present marks its image or vCard sync state as
						// UPDATING.
						int count = provider.update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), cv, null, null);
						if (count <= 0L) {
							if (cv.containsKey("imgver"))
								cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
							if (cv.containsKey("vcaver"))
								cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
							
							provider.insert(ContactsProvider.CONTACT_URI, cv);
							syncResult.stats.numInserts++;
						} else {
							syncResult.stats.numUpdates++;
						}
					} catch (RemoteException e) {
						// A failure on one contact is counted and parsing continues with the next.
						syncResult.stats.numIoExceptions++;
					}
				}

				@Override
				public void onParseError(JSONException e) {
					// Parse errors are only counted, so onPerformSync still reports success.
					syncResult.stats.numParseExceptions++;
				}
			});
		} else if (root.has("RDF")) {
			// The RDF body is stored as the vCard of contact searchString, and VCARD_URI is
			// notified after parsing. Errors are only printed.
			VcardHelperAPI3.addVcard(response, searchString, new VcardParserCallbackAPI3() {
				
				public void parsedVcard() {
					context.getContentResolver().notifyChange(ContactsProvider.VCARD_URI, null);
				}
				
				@Override
				public void onParseError(JSONException e) {
					e.printStackTrace();
				}
			}, provider);
		}

		// if search string length is 0 it means a full sync is in progress, delete contacts marked for delete
		if (searchString.length() == 0) {
			int count = provider.delete(ContactsProvider.CONTACT_URI, "contactSync" + " = ?", new String[] { ContactsProvider.SyncState.DELETING.name() });
			// This assigns rather than adds, so any earlier delete count on this SyncResult is
			// replaced.
			syncResult.stats.numDeletes = count;
		}

		// A single change notification covers the whole batch, and is sent only when something was
		// inserted or updated.
		if (syncResult.stats.numInserts > 0 || syncResult.stats.numUpdates > 0) {
			context.getContentResolver().notifyChange(ContactsProvider.CONTACT_URI, null);
		}
	}

	/**
	 * Sets imgSync or vcardSync to UPDATING in cv, before it is written, when that version must be
	 * fetched. For an existing row this happens only when the incoming version differs, e.g.
	 * stored imgver "3" and incoming "4" marks it, while "3" and "3" do not. For an unknown id,
	 * every version present is marked.
	 */
	private void checkImageAndVcadVersion(String contactId, ContentValues cv, ContentResolver provider) throws RemoteException {
		Cursor c = provider.query(ContactsProvider.RAW_CONTACT_URI, versionProjection, 
				"id = ?", 
				new String[] { contactId }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			if (cv.containsKey("imgver") && !cv.getAsString("imgver").equals(c.getString(c.getColumnIndex("imgver")))) {
				cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
			}
			if (cv.containsKey("vcaver") &&!cv.getAsString("vcaver").equals(c.getString(c.getColumnIndex("vcaver")))) {
				cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
			}
		} else {
			if (cv.containsKey("imgver")) {
				cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
			}
			if (cv.containsKey("vcaver")) {
				cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
			}
		}
		c.close();
	}

	/**
	 * Sends a PUT to H/api/contacts/list/d/u/<contact_id>?t=T. It broadcasts in-progress first,
	 * then a result that carries contact_id, except for 4xx responses, which send an HTTP_ERROR
	 * broadcast instead.
	 */
	public void onAddContact(Bundle data) {
		String domain = data.getString(MobileConfig.Keys.UserDomain.name());
		String addr = data.getString(MobileConfig.Keys.ServerAddress.name());
		String ticket = data.getString(MobileConfig.Keys.Ticket.name());
		String user = data.getString(MobileConfig.Keys.UserName.name());
		String id = data.getString("contact_id");

		Intent intent = new Intent("CONTACT_ADD_STATE");
		intent.putExtra("state", Broadcast.STATE_IN_PROGRESS);
        context.sendBroadcast(intent);

		String url = addr + BASE_CONTACT_URI + domain + "/" + user + "/" + id + "?t=" + ticket;
		SyncHttpRequest req = SyncRequestBuilder.getTopicsRequestBuilderWithBaseURL(null).createPutRequestWithPath(URI.create(url), null);
		final Intent i = new Intent("CONTACT_ADD_STATE");
		i.putExtra("contact_id", id);
		boolean send = true;
		try {
			req.loadForDelegate(new SyncCallback() {
				@Override
				public void doStuff(HttpResponse res) {
					Log.d(TAG, "done");
				}
			});
			// RESPONSE_CODE is set only when the request returns. After an exception, the
			// broadcast has a state but no code.
			i.putExtra("RESPONSE_CODE", req.getResponseStatusCode());
			if (req.getResponseStatusCode() == HttpStatus.SC_OK) {
				i.putExtra("state", Broadcast.STATE_SUCCEEDED);
			} else if (req.getResponseStatusCode() >= HttpStatus.SC_BAD_REQUEST && req.getResponseStatusCode() < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				Intent error = new Intent("HTTP_ERROR");
				error.putExtra("HTTP_ERROR", this.getClass().getName());
				error.putExtra("HTTP_ERROR_CODE", req.getResponseStatusCode());
				context.sendBroadcast(error);
				send = false;
			} else {
				// This covers 5xx and any other non-200 status, such as 3xx.
				i.putExtra("state", Broadcast.STATE_FAILED);
			}
		} catch (IllegalStateException e) {
			i.putExtra("state", Broadcast.STATE_FAILED);
		} catch (ClientProtocolException e) {
			i.putExtra("state", Broadcast.STATE_FAILED);
		} catch (IllegalArgumentException e) {
			i.putExtra("state", Broadcast.STATE_FAILED);
		} catch (IOException e) {
			i.putExtra("state", Broadcast.STATE_FAILED);
		} 
		// send is false only after the HTTP_ERROR broadcast, so exactly one result broadcast goes
		// out per call.
		if (send) {
			context.sendBroadcast(i);
		}
	}
}
