/*
 * Downloads contact avatar images over HTTP, stores them through the contacts content provider,
 * and reports progress with IMAGE_SYNC_STATE broadcasts. updateImage starts a request keyed by
 * contact id and records it in ongoingdownloads. The request manager then calls back onResponse or
 * onError, which clear that entry, store the result and broadcast. After either outcome a delayed
 * Handler task sets the contact's imgSync to UPDATING so the image is fetched again later. init
 * schedules the same kind of task for images already stored when the manager is built.
 */
package com.evrizo.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.net.HttpGetRequest;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sync.SyncHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.util.ByteArrayBuffer;

public class ImageManager implements RequestListener {
	
	private static final long IMAGE_INVALID_TIME_MS = 3600000; // 1 hour to retry after error on download image.
	private static final long IMAGE_VALID_TIME_MS = 172800000; // 2 days to keep image not updated if we have old one available.
	
	private static final String IMAGE_PATH = "/image?ver=";  
	private static final String BASE_INFO_URI = "/api/contacts/info/";
	
	/**
	 * Requests in flight, keyed by contact id, which is also each request's id; an entry is added
	 * before sending and removed in onResponse or onError, and while it exists updateImage ignores
	 * repeat calls for that contact.
	 */
	Hashtable<String, HttpRequest> ongoingdownloads = new Hashtable<String, HttpRequest>();
	
	private Context context;
	/**
	 * Created with the no-argument constructor, so timers run on the looper of the thread that
	 * constructs this manager; that thread must have a Looper or construction fails.
	 */
	private Handler invalidateHandler = new Handler();
	
	public ImageManager(Context context) {
		this.context = context;
		// init queries the provider and posts timers right away, so the context must already be
		// able to reach ContactsProvider.
		init();
	}

	public void updateImage(final String contactId, String imageVer) {
		// A null version is reported as a failure broadcast with a reason, and nothing is
		// downloaded.
		if(imageVer == null) {
			broadcastFailure(contactId, "no image version");
			return;
		}
		// Only one download per contact: a second call while one is pending returns silently with
		// no broadcast.
		if(ongoingdownloads.containsKey(contactId))
			return;
		
		String userdomain = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, "");
		String serveradress = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, "");
		String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");

		// Example: server S, domain d, contact 42, version 7 give
		// S/api/contacts/info/d/42/image?ver=7, then &t= and the ticket are appended; missing
		// config values become empty strings.
		String url = serveradress + BASE_INFO_URI + userdomain + "/" + contactId + IMAGE_PATH + imageVer;
	
		url += "&t=" + ticket;

		HttpGetRequest request = IRequestManager.get().createGetRequest(url, this);
		request.setHeader("Accept", "image/jpeg");

		Logger.log("evrizo.debug", "ImageManager: " + BASE_INFO_URI + " " + contactId + " version: " + imageVer);

		// Registered before send so that a callback for this id finds and removes the entry.
		ongoingdownloads.put(contactId, request);
		broadcastInProgress(contactId);
				
		// The contact id is passed as the request id; the callbacks use getRequestId to find the
		// map entry, the provider row and the broadcast target.
		request.send(IRequestManager.Priority.LOW, contactId);
	}


	@Override
	public void onResponse(Request request) {
	    // Requests that are not HttpRequest skip storage but still take the success path below.
	    if(request instanceof HttpRequest) {
			// Any status other than 200 is handled as a failure with no exception.
			if(((HttpRequest)request).getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	onError(request, null);
			    return;
			}
			try {
				InputStream instream = ((HttpRequest)request).getResponse().getEntity().getContent();
				
			    Header contentEncoding = ((HttpRequest)request).getResponse().getFirstHeader("Content-Encoding");
			    // The body is unzipped only when the server declares gzip encoding.
			    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                instream = new GZIPInputStream(instream);
	            }
			    
				BufferedInputStream bis = new BufferedInputStream(instream, 128);
				ByteArrayBuffer baf = new ByteArrayBuffer(128);
				int current;
				// Reads one byte at a time into a growing buffer until end of stream, so the whole
				// image is held in memory before it is written.
				while((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				
				ContentValues cv = new ContentValues();
				cv.put("cid", request.getRequestId());
				cv.put("data", baf.toByteArray());
				cv.put("type", "avatar");
				// Upsert: update the image row for this contact, and insert one only if no row was
				// updated.
				if(context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, request.getRequestId()), cv, null, null) <= 0) {
					context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, request.getRequestId()), cv);
				}
				// Observers of this image URI are told to reload.
				context.getContentResolver().notifyChange(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, request.getRequestId()), null);
			} catch (IOException ioe) {
				// A read or gzip failure is handled like an HTTP error, and return skips the
				// success broadcast and sync.
				onError(request, ioe);
				return;
			}
	    }
		ongoingdownloads.remove(request.getRequestId());
		broadcastSuccess(request.getRequestId());

		// Each successful download forces a local sync through SyncHelper.
		SyncHelper.getAPI().forceLocalSync(context);
	}

	@Override
	public void onError(Request request, Throwable exception) {
		// Clearing the entry lets a later updateImage for this contact start a new download.
		ongoingdownloads.remove(request.getRequestId());
		
		// The row is upserted with only cid and type, without image data.
		ContentValues cv = new ContentValues();
		cv.put("cid", request.getRequestId());
		cv.put("type", "avatar");
		if(context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, request.getRequestId()), cv, null, null) <= 0) {
			context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, request.getRequestId()), cv);
		}

		// Retry is scheduled after IMAGE_INVALID_TIME_MS rather than the longer valid period.
		addTimer(request.getRequestId(), IMAGE_INVALID_TIME_MS);
		
		// The reason is empty, so no reason extra is added to the intent.
		broadcastFailure(request.getRequestId(), "");
	}
	
	private void broadcastInProgress(String contactId) {
		// Receivers of IMAGE_SYNC_STATE read the state extra and, when a contact id is given, the
		// id under QUERY.
		Intent startSync = new Intent("IMAGE_SYNC_STATE");
		startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
		if (!TextUtils.isEmpty(contactId)) {
			startSync.putExtra("QUERY", contactId);
		}
		context.sendBroadcast(startSync);
	}
	
	private void broadcastFailure(String contactId, String reson) {
		Intent intent = new Intent("IMAGE_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_FAILED);
		if (!TextUtils.isEmpty(contactId)) {
			intent.putExtra("QUERY", contactId);
		}
		if (!TextUtils.isEmpty(reson)) {
			intent.putExtra("reson", reson);
		}
		context.sendBroadcast(intent);
	}

	private void broadcastSuccess(String contactId) {
		Logger.log("ImageManager", "success - " + contactId);
		Intent intent = new Intent("IMAGE_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
		if (!TextUtils.isEmpty(contactId)) {
			intent.putExtra("QUERY", contactId);
		}
		context.sendBroadcast(intent);
		
		// A successful download is queued for refresh after IMAGE_VALID_TIME_MS.
		addTimer(contactId, IMAGE_VALID_TIME_MS);
	}
	
	/**
	 * Posted runnables are not kept, so each call adds another pending task and none can be
	 * cancelled here.
	 */
	private void addTimer(final String contactId, long time) {
		Logger.log("ImageManager", "Adding timer for " + contactId);
		invalidateHandler.postDelayed(new Runnable() { // mark the image for re-sync after the given delay.
			
			@Override
			public void run() {
				try {
					ContentValues cv = new ContentValues();
					// Setting imgSync to UPDATING on the contact row flags the image for another
					// download; a SQLException is swallowed so the handler task just ends.
					cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
					context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), cv, null, null);
				} catch (SQLException e) {}
			}
		}, time);
	}
	
	private void init() {
		// add timers for current images.
		String[] projection = new String[] { "id", "imgver", "imgSync" };
		// Rows already UPDATING are skipped; for the rest imgSync is read as a millisecond
		// timestamp of the last image sync.
		Cursor c = context.getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, projection, "imgSync != ?", new String[]{ContactsProvider.SyncState.UPDATING.name()}, null);
		c.moveToFirst();
		while(!c.isAfterLast()) {
			try {
				long timestamp = c.getLong(c.getColumnIndex("imgSync"));
				// Example: a timestamp one day old plus two days is still in the future, so a
				// timer is posted; a timestamp of 0 or three days old fails the test and the row
				// is marked UPDATING at once.
				if(timestamp + IMAGE_VALID_TIME_MS > System.currentTimeMillis()) {
					addTimer(c.getString(c.getColumnIndex("id")), IMAGE_VALID_TIME_MS);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
					context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, c.getString(c.getColumnIndex("id"))), cv, null, null);
				}
			} catch (NumberFormatException e) {
				ContentValues cv = new ContentValues();
				cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
				context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, c.getString(c.getColumnIndex("id"))), cv, null, null);
			}
			c.moveToNext();
		}
		c.close();
	}
}
