/*
 * Keeps the local contacts provider in step with a server contact list over HTTP, and sends add,
 * remove and search requests for single contacts. sync and search only post messages to
 * messageHandler, which routes each one by the current State (IDLE, SYNC_NEXT, SYNC_IN_PROGRESS)
 * to a handler that may call doSearch. doSearch sends a GET whose listener passes the JSON to
 * parseResponse to write provider rows, then changes the state and arms the invalidate timer.
 * addContact and removeContact send a PUT or DELETE for one contact and report the result through
 * broadcasts and toastResult. The Context is held weakly, so many steps end in a caught
 * NullPointerException and do nothing once it has been collected.
 */
package com.evrizo.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrizo.mobile.android.contacts.json.ContactParser;
import com.evrizo.mobile.android.contacts.json.JsonParserListener;
import com.evrizo.mobile.android.net.HttpDeleteRequest;
import com.evrizo.mobile.android.net.HttpGetRequest;
import com.evrizo.mobile.android.net.HttpPutRequest;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;
import com.evrizo.mobile.android.sync.SyncHelper;
import com.evrizo.mobile.android.sync.SyncResult;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactsManager {

	/**
	 * Log tag; every log call is also gated on the "mobileplus" tag being loggable at the given
	 * level.
	 */
	private final static String TAG = "ContactsManager";
	
	/**
	 * Path placed between the server address and "domain/user", e.g. address A, domain d and user
	 * u give A/api/contacts/list/d/u.
	 */
	private final static String BASE_CONTACT_URI = "/api/contacts/list/";
	
	/**
	 * Columns read from RAW_CONTACT_URI, both to compare stored image and vcard versions with
	 * newly parsed ones and to pick the vcard version after an add.
	 */
	private static final String[] versionProjection = 
		{"imgver", "vcaver"};
	
	/**
	 * Each event code goes in both Message.arg1, which the state handlers switch on, and
	 * Message.what, which removeMessages matches.
	 */
	private final static int EVENT_SYNC = 0;
	
	private final static int EVENT_SEARCH = 1;
	
	private final static int EVENT_INVALIDATE_LIST = 2;

	/**
	 * The Context is held weakly, so every context.get() may return null once its owner is gone;
	 * that is why so many calls are wrapped in NullPointerException catches.
	 */
	public ContactsManager(Context c){
		context = new WeakReference<Context>(c);
	}
	
	public void removeAllData(){
		
		// Deleting everything and returning to SYNC_NEXT makes the next sync() fetch the full list
		// again; if the Context is gone, the whole block, state change included, is skipped.
		try{
			context.get().getContentResolver().delete(ContactsProvider.DELETE_ALL, null, null);
			context.get().getContentResolver().notifyChange(ContactsProvider.CONTACT_URI, null);
			
			changeState(State.SYNC_NEXT);
		}catch(NullPointerException e){
			
		}
		
	}
	
	/**
	 * Clears the presence columns on every contact row and marks each image as UPDATING, then
	 * rewrites caps in two passes.
	 */
	public void removeAllPresenceData(){
		ContentValues cv = new ContentValues();
		cv.put("incall",false);
		cv.put("idle",false);
		cv.put("avail","-1");
		cv.put("role","null");
		cv.put("act_exp","never");
		cv.put("act_id","null");
		cv.put("note","");
		cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
		context.get().getContentResolver().update(ContactsProvider.CONTACT_URI, cv,null, null);
		
		// Order matters: a caps value holding both SMS and MESSAGE first becomes exactly "SMS", so
		// the MESSAGE pass no longer matches it and SMS survives; a value with only MESSAGE
		// becomes empty.
		ContentValues cv1 = new ContentValues();
		cv1.put("caps","SMS");
		context.get().getContentResolver().update(ContactsProvider.CONTACT_URI, cv1,
				"caps like '%SMS%'", null);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("caps","");
		context.get().getContentResolver().update(ContactsProvider.CONTACT_URI, cv2,
				"caps like '%MESSAGE%'", null);
		
		try{
			context.get().getContentResolver().notifyChange(ContactsProvider.CONTACT_URI, null);
		}catch(NullPointerException npe){
			
		}
	}
	
	/**
	 * Starts in SYNC_NEXT so that the first EVENT_SYNC fetches the full list.
	 */
	private State currentState = State.SYNC_NEXT;
	
	private enum State{
		IDLE,
		SYNC_NEXT,
		SYNC_IN_PROGRESS
	}
	
	
	
	/**
	 * Any change asked for while in SYNC_NEXT, even to SYNC_NEXT itself, writes the personal-data
	 * sync status UPDATING, updating the row matched by the type filter or inserting one when no
	 * row was updated. From SYNC_NEXT a move to IDLE is refused and the state stays put; other
	 * targets fall through to default and are applied.
	 */
	private void changeState(State newState){
		if(Log.isLoggable("mobileplus", Log.INFO))
			Log.i(TAG, "Change state from " + currentState.name() + " to: " + newState.name());
		switch(currentState){
		case SYNC_NEXT:
			/* when switching out of SYNC_NEXT we should indicate that this phones contacts
			 * in the cloud are being updated
			 */
			ContentValues cv = new ContentValues();
			cv.put("type", ContactRecord.DATA_TYPE_PERSONAL_DATA_SYNC_STATUS);
			cv.put("data1", ContactsProvider.SyncState.UPDATING.name());
			int updated = context.get().getContentResolver().
					update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[]{"999"});
			if(updated <= 0){				
				context.get().getContentResolver().insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
			}
			if(newState == State.IDLE){
				/* can't go to idle that way we will never get contacts from the cloud side.. */
				if(Log.isLoggable("mobileplus", Log.WARN))
					Log.w(TAG, "Can't switch to state " + newState.name() + " while in state " + currentState.name());
				
				break;
			}
		// Reached from IDLE and SYNC_IN_PROGRESS, and by fall-through from SYNC_NEXT when the
		// target is not IDLE.
		default:
			currentState = newState;
			switch(currentState){
			case SYNC_NEXT:
				break;
			}
			break;
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs ContactsManager, and messages and posted toasts run there. Dispatch uses
	 * currentState at the time a message is handled, not when it was posted.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(Log.isLoggable("mobileplus", Log.DEBUG))
				Log.d(TAG, "got event: " + msg.arg2);
			switch(currentState){
			case IDLE:
				handleEventStateIdle(msg);
				break;
			case SYNC_NEXT:
				handleEventStateSyncNext(msg);
				break;
			case SYNC_IN_PROGRESS:
				handleEventStateSyncInProgress(msg);
				break;
			}
		};
	};
	
	private WeakReference<Context> 	context;
	
	/**
	 * In IDLE a plain sync is ignored because the list counts as fresh. Only a forced sync (arg2
	 * == 1) moves to SYNC_NEXT and reposts a non-forced sync after 100 ms, which then starts the
	 * fetch from SYNC_NEXT. Searches always run, and the invalidate timeout returns the state to
	 * SYNC_NEXT.
	 */
	private void handleEventStateIdle(Message msg){
		switch(msg.arg1){
		case EVENT_SYNC:
			if(msg.arg2 == 1){
				/* force resync */
				changeState(State.SYNC_NEXT);			
				Message msg2 = Message.obtain();
				msg2.arg1 = EVENT_SYNC;
				msg2.what = EVENT_SYNC;
				messageHandler.sendMessageDelayed(msg2, 100);
			}
			break;
		case EVENT_SEARCH:
			String query = (String) msg.obj;
			doSearch(query);
			break;
		case EVENT_INVALIDATE_LIST:
			/* invalidate list */
			changeState(State.SYNC_NEXT);
			break;
		}
	}
	
	/**
	 * A sync here moves to SYNC_IN_PROGRESS before the full fetch, so later sync messages are
	 * dropped until the response sets the state. EVENT_INVALIDATE_LIST needs no case because the
	 * state is already SYNC_NEXT.
	 */
	private void handleEventStateSyncNext(Message msg){
		switch(msg.arg1){
		case EVENT_SYNC:
			changeState(State.SYNC_IN_PROGRESS);
			doSearch(null);
			break;
		case EVENT_SEARCH:
			String query = (String) msg.obj;
			doSearch(query);
			break;
		}
	}
	
	/**
	 * Sync requests are dropped while a full fetch is pending; searches still go out alongside it.
	 */
	private void handleEventStateSyncInProgress(Message msg){
		switch(msg.arg1){
		case EVENT_SYNC:
			break;
		case EVENT_SEARCH:
			String query = (String) msg.obj;
			doSearch(query);
			break;
		case EVENT_INVALIDATE_LIST:
			changeState(State.SYNC_NEXT);
			break;
		}
	}
	
	/**
	 * Only one invalidation is ever pending, because earlier ones are removed before posting.
	 * After TimeoutUpdateFromServer milliseconds (default 30000) the message moves IDLE or
	 * SYNC_IN_PROGRESS back to SYNC_NEXT, so the next sync fetches again.
	 */
	private void setInvalidateTimeout(){
		messageHandler.removeMessages(EVENT_INVALIDATE_LIST);
		Message msg = Message.obtain();
		msg.arg1 = EVENT_INVALIDATE_LIST;
		msg.what = EVENT_INVALIDATE_LIST;
		msg.obj = "list too old";
		
		int timeout = Integer.parseInt(MobileConfig.get().
				getValue(MobileConfig.Keys.TimeoutUpdateFromServer, "30000"));
		messageHandler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * Posts EVENT_SYNC after 100 ms; force travels in arg2 and matters only in IDLE.
	 */
	public void sync(boolean force){
		Message msg = Message.obtain();
		msg.arg1 = EVENT_SYNC;
		msg.what = EVENT_SYNC;
		msg.arg2 = (force) ? 1 : 0;
		messageHandler.sendMessageDelayed(msg, 100);
	}
	
	
	/**
	 * Null or empty queries are dropped here, so a search message never turns into a full sync.
	 */
	public void search(String query){
		if(!TextUtils.isEmpty(query)){
			Message msg = Message.obtain();
			msg.arg1 = EVENT_SEARCH;
			msg.what = EVENT_SEARCH;
			msg.obj = query;
			messageHandler.sendMessageDelayed(msg, 100);
		}
	}
	
	/**
	 * A null or empty query means a full list sync; anything else is a search. Both use the same
	 * endpoint and listener, but only a full sync changes state on the result.
	 */
	private void doSearch(final String query){
			
			String domain = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, "");
			String addr = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, "");
			String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");
			String user = MobileConfig.get().getValue(MobileConfig.Keys.UserName, "");
			
			// With no server address or user name, no request is made and no broadcast is sent.
			// The state is set to SYNC_NEXT directly, which skips changeState and its status
			// write, so a later sync tries again.
			if(addr == null || "".equals(addr) || "".equals(user)){
				currentState = State.SYNC_NEXT;
			}else{
				
				broadcastInProgress(query);
				
			
				// E.g. address A, domain d, user u, query "a b" and ticket T give
				// A/api/contacts/list/d/u?query=a%20b&t=T; with no query the URL ends in ?t=T.
				String url = addr + BASE_CONTACT_URI + domain + "/" + user;
				
				if(!TextUtils.isEmpty(query)){
					url += "?query="+Uri.encode(query);
					url += "&t=" + ticket;
				}else{
					url += "?t=" + ticket;
				}
				
				/* the ticket is kept out of the log */
				if(Log.isLoggable("mobileplus", Log.DEBUG))
					Log.d(TAG, "Search url: " + (TextUtils.isEmpty(ticket) ? url : url.replace(ticket, "***")));
				
				HttpGetRequest request = IRequestManager.get().createGetRequest(
						url, new RequestListener() {
							
							@Override
							public void onResponse(Request request) {
								if (request instanceof HttpRequest) {

									HttpRequest r = (HttpRequest) request;
									
									if(Log.isLoggable("mobileplus", Log.DEBUG))
										Log.d(TAG, "Response: " + r.getStatusLine().getStatusCode() + " " + r.getStatusLine().getReasonPhrase());
									
									// Success needs status 200 and a content-type containing
									// application/json; any other response is reported as a
									// failure.
									if(r.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
										
										Header contentType = r.getResponse().getFirstHeader("content-type");
										if(contentType != null && contentType.getValue().contains("application/json")){
											try {
												// Only a full sync moves to IDLE, but a search
												// result also rearms the invalidate timer, so the
												// list is treated as stale again once the timeout
												// expires.
												SyncResult sr = parseResponse(r.getResponseBody(), query);
												broadcastSuccess(query, sr);
												if(TextUtils.isEmpty(query)){
													changeState(State.IDLE);
												}
												setInvalidateTimeout();
											} catch (JSONException e) {
												// A failed full sync returns to SYNC_NEXT so that
												// the next sync retries; a failed search leaves the
												// state as it is.
												broadcastFailure(query);
												if(TextUtils.isEmpty(query)){
													changeState(State.SYNC_NEXT);
												}
											} catch (IOException e) {
												broadcastFailure(query);
												if(TextUtils.isEmpty(query)){
													changeState(State.SYNC_NEXT);
												}
											}
										}else{
											broadcastFailure(query);
											if(TextUtils.isEmpty(query)){
												changeState(State.SYNC_NEXT);
											}
										}
									}else{
										if(Log.isLoggable("mobileplus", Log.ERROR))
											Log.e(TAG, "Error status code: " + r.getStatusLine().getStatusCode() + ": " + r.getStatusLine().getReasonPhrase());
										
										broadcastFailure(query);
										if(TextUtils.isEmpty(query)){
											changeState(State.SYNC_NEXT);
										}
									}
								}
							}
							
							// Transport errors are handled the same way as a failed response.
							@Override
							public void onError(Request request, Throwable exception) {
								
								broadcastFailure(query);
								if(TextUtils.isEmpty(query)){
									changeState(State.SYNC_NEXT);
								}
							}
						});
				
				// send returns without waiting; the listener runs when the request completes.
				request.setHeader("Accept", "application/json");
				request.send(IRequestManager.Priority.HIGH);
			}
	}

	/**
	 * QUERY is present only for searches, so receivers can tell a search from a full sync.
	 */
	private void broadcastInProgress(String query) {
		Intent startSync = 
			new Intent("CONTACT_SYNC_STATE");
		startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
		if(!TextUtils.isEmpty(query)){
			startSync.putExtra("QUERY", query);
		}
		try{
			context.get().sendBroadcast(startSync);
		}catch(NullPointerException npe){
			
		}
	}
	
	/**
	 * Uses the same CONTACT_SYNC_STATE action and QUERY rule as broadcastInProgress, with state
	 * STATE_FAILED.
	 */
	private void broadcastFailure(String query){
		Intent intent = new Intent("CONTACT_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_FAILED);
		if(!TextUtils.isEmpty(query)){
			intent.putExtra("QUERY", query);
		}
		try{
			context.get().sendBroadcast(intent);
		}catch(NullPointerException npe){
			
		}
	}
	
	private void broadcastSuccess(String query, SyncResult syncr){
		Intent intent = new Intent("CONTACT_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
		
		// contact_count is rows inserted plus rows updated, e.g. 3 inserts and 5 updates give 8;
		// deletions are not counted.
		intent.putExtra("contact_count", syncr.stats.numInserts + syncr.stats.numUpdates);
		
		if(!TextUtils.isEmpty(query)){
			intent.putExtra("QUERY", query);
		}
		try{
			context.get().sendBroadcast(intent);
		}catch(NullPointerException npe){
			
		}
	}
	
	/**
	 * For a full sync, every listed row is first unmarked. Each contact in the response is then
	 * updated by id or inserted, and rows flagged DELETING are removed at the end. A search only
	 * upserts the returned contacts.
	 */
	public SyncResult parseResponse(String response, final String query) throws JSONException{
		
		if(TextUtils.isEmpty(query)){
			/* mark all entries as no longer in the list */
			ContentValues cv = new ContentValues();
			cv.put("inlist", "0");
			try{
				context.get().getContentResolver().update(ContactsProvider.CONTACT_URI, cv, "inlist = ?", new String[]{"1"});
			}catch(NullPointerException npe){}
		}
		
		final SyncResult syncResult = new SyncResult();
		
		JSONTokener tokener = new JSONTokener(response);
		// The top-level value is read only to test for a contacts key, and ContactParser parses
		// the whole response text again. With no such key nothing is saved, and on a full sync
		// every row is left unmarked.
		JSONObject result = (JSONObject) tokener.nextValue();
		
		if(result.has("contacts")){
			ContactParser.parser(response, new JsonParserListener() {
				
				@Override
				public void parsedValues(ContentValues contentValues) {
					try{
						/* save this contact */
						contentValues.put("lastMatch", query);
						
						String contactId = contentValues.getAsString("id");
						// Runs before the update so that imgSync and vcardSync are already set to
						// UPDATING in the values when the versions have changed.
						checkImageAndVcadVersion(contactId, contentValues);
						
						// An update count of zero means no row with this id exists, so the row is
						// inserted instead; each contact adds one to either numInserts or
						// numUpdates.
						if(context.get().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactId), 
								contentValues, null, null) <= 0){
							/* first update "was not applied" -> insert into database */
							if(contentValues.containsKey("imgver")){
								contentValues.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
							}
							if(contentValues.containsKey("vcaver")){
								contentValues.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
							}
							context.get().getContentResolver().insert(ContactsProvider.CONTACT_URI, contentValues);
							// The cursor from the image URI query is closed without being read.
							context.get().getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, contactId), null, null, null, null).close();
							syncResult.stats.numInserts += 1;
						}else{
							syncResult.stats.numUpdates += 1;
						}
					}catch(RemoteException re){
						// Counted as an I/O problem; the listener returns normally, and other
						// contacts are saved when their own callbacks arrive.
						syncResult.stats.numIoExceptions += 1;
					}catch(NullPointerException npe){
						
					}
							
				}
				
				@Override
				public void onParseError(JSONException e) {
					// Only counted in numParseExceptions; the callback does not throw, so
					// parseResponse goes on to the delete and notify steps.
					syncResult.stats.numParseExceptions += 1;
				}
			});
			
		}
		
		if(TextUtils.isEmpty(query)){
			/* remove all contacts that should be deleted from DB */
			try{
				// Deletions happen only on a full sync; a search never removes rows.
				syncResult.stats.numDeletes = context.get().getContentResolver().delete(ContactsProvider.CONTACT_URI,
						"contactSync = ?", new String[]{ContactsProvider.SyncState.DELETING.name()});
			}catch(NullPointerException npe){
				
			}
		}
		
		// Observers are notified only when rows were inserted or updated; a sync that only deleted
		// rows sends no change notification.
		if(syncResult.stats.numInserts > 0
				|| syncResult.stats.numUpdates > 0){
			/* notify everybody that there is fresh data */
			try{
			Log.e("SyncStats", syncResult.stats.numInserts + " " + syncResult.stats.numUpdates);
			context.get().getContentResolver().notifyChange(ContactsProvider.CONTACT_URI, null);
			}catch(NullPointerException npe){
				
			}
		}
		
		return syncResult;
	}
	
	/**
	 * Sets imgSync or vcardSync to UPDATING when the parsed version differs from the stored one,
	 * or when no stored row exists; an equal version leaves the flag untouched. E.g. stored imgver
	 * "4" and parsed "5" sets imgSync, while parsed "4" does not.
	 */
	private void checkImageAndVcadVersion(String contactId, ContentValues contentValues) throws RemoteException {
		try{
			
			Cursor c = context.get().getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, 
					versionProjection, "id = ?",
					new String[]{contactId},
					null);
			if(c.getCount() > 0){
				
				c.moveToFirst();
				if(contentValues.containsKey("imgver")){
					/* check version */
					if(!contentValues.getAsString("imgver")
							.equals(c.getString(c.getColumnIndex("imgver")))){
						contentValues.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
					}
				}
				if(contentValues.containsKey("vcaver")){
					/* check version */
					if(!contentValues.getAsString("vcaver")
							.equals(c.getString(c.getColumnIndex("vcaver")))){
						contentValues.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
					}
				}
			}else{
				/* nothing in database */
				if(contentValues.containsKey("imgver")){
					contentValues.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
				}
				if(contentValues.containsKey("vcaver")){
					contentValues.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
				}
			}
			c.close();
		}catch(NullPointerException npe){
			
		}
	}
	
	/**
	 * Broadcasts CONTACT_ADD_STATE with STATE_IN_PROGRESS before the PUT, then STATE_SUCCEEDED or
	 * STATE_FAILED when it ends. A 4xx answer sends only an HTTP_ERROR broadcast, with no
	 * STATE_FAILED and no toast.
	 */
	public void addContact(final String contactId){
		if(Log.isLoggable("mobileplus", Log.DEBUG))
			Log.d(TAG, "Adding contact: " + contactId);
		
		String domain = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, "");
		String addr = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, "");
		String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");
		String user = MobileConfig.get().getValue(MobileConfig.Keys.UserName, "");
		
		Intent intent = new Intent("CONTACT_ADD_STATE");
		intent.putExtra("contact_id", contactId);
		intent.putExtra("state", Broadcast.STATE_IN_PROGRESS);
		try{
			context.get().sendBroadcast(intent);
		}catch(NullPointerException npe){
			
		}
		
		// E.g. address A, domain d, user u, contact 42 and ticket T give
		// A/api/contacts/list/d/u/42?t=T.
		String url = addr + BASE_CONTACT_URI + domain + "/" + user + "/" + contactId +"?t=" + ticket;
		HttpPutRequest request = IRequestManager.get().createPutRequest(url, new RequestListener() {
			
			@Override
			public void onResponse(Request request) {
				try{
				if(request instanceof HttpRequest){
					HttpRequest r = (HttpRequest) request;
					
					if(Log.isLoggable("mobileplus", Log.DEBUG))
						Log.d(TAG, "Add response: " + r.getStatusLine().getStatusCode() + " " + r.getStatusLine().getReasonPhrase());
					
					// Only 200 counts as success; other 2xx and 3xx codes fall through to the
					// failure branch, along with 5xx.
					if(r.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						ContentValues cv = new ContentValues();
						cv.put("inlist", 1);
						context.get().getContentResolver().update(Uri.withAppendedPath(
								ContactsProvider.CONTACT_URI, contactId), cv, null, null);
						context.get().getContentResolver().
							notifyChange(Uri.withAppendedPath(
									ContactsProvider.CONTACT_URI, contactId), null);
						
						Intent intent = new Intent("CONTACT_ADD_STATE");
						intent.putExtra("contact_id", contactId);
						intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
						context.get().sendBroadcast(intent);
						
						toastResult(Broadcast.STATE_SUCCEEDED, contactId, false);
						
						// vcver stays "1" when no row exists or the stored vcard version is empty;
						// otherwise the stored version is passed to the vcard sync.
						String vcver = "1";
						Cursor c = context.get().getContentResolver().query(
								ContactsProvider.RAW_CONTACT_URI, versionProjection, "id = ?",
								new String[]{contactId}, null);
						if(c.moveToFirst()){
							/* a vcard sync is started in any case, with the stored vcard version if there is one */
							if(!TextUtils.isEmpty(
									c.getString(c.getColumnIndex("vcaver")))){
								vcver = c.getString(c.getColumnIndex("vcaver"));
							}
						}
						c.close();
						
						// The vcard sync service is addressed by action and limited to this app's
						// package.
						Intent vcardIntent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.sync_vcard");
						vcardIntent.putExtra("contact_id", contactId);
						vcardIntent.putExtra("vcard", vcver);
						vcardIntent.setPackage(context.get().getPackageName());
						context.get().startService(vcardIntent);
					}else if(r.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST && r.getStatusLine().getStatusCode() < HttpStatus.SC_INTERNAL_SERVER_ERROR){
						/* bad request; unauthorized; access to resource not allowed; not found; 
							not acceptable and so on, i.e error in the client
						*/
						Intent broadcast = new Intent("HTTP_ERROR");
						broadcast.putExtra("HTTP_ERROR", getClass().getName());
						broadcast.putExtra("HTTP_ERROR_CODE", r.getStatusLine().getStatusCode());
						context.get().sendBroadcast(broadcast);
					}else{
						Intent intent2 = new Intent("CONTACT_ADD_STATE");
						intent2.putExtra("contact_id", contactId);
						intent2.putExtra("state", Broadcast.STATE_FAILED);
						context.get().sendBroadcast(intent2);
						
						toastResult(Broadcast.STATE_FAILED, contactId, false);
						
					}
					
					
					
				}
				}catch(NullPointerException npe){
					
				}
			}
			
			@Override
			public void onError(Request request, Throwable exception) {
				try{
				Intent intent2 = new Intent("CONTACT_ADD_STATE");
				intent2.putExtra("contact_id", contactId);
				intent2.putExtra("state", Broadcast.STATE_FAILED);
				context.get().sendBroadcast(intent2);
				
				toastResult(Broadcast.STATE_FAILED, contactId, false);
				
				}catch(NullPointerException npe){
					
				}
			}
		});
		request.send(IRequestManager.Priority.HIGH);
	}
	
	
	/**
	 * Mirrors addContact with a DELETE: CONTACT_DELETE_STATE goes out as in progress, then as
	 * succeeded or failed, while a 4xx sends only HTTP_ERROR, with no failure broadcast and no
	 * toast.
	 */
	public void removeContact(final String contactId){
		if(Log.isLoggable("mobileplus", Log.DEBUG))
			Log.d(TAG, "Removing contact: " + contactId);
		
		String domain = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, "");
		String addr = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, "");
		String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");
		String user = MobileConfig.get().getValue(MobileConfig.Keys.UserName, "");
		
		Intent intent = new Intent("CONTACT_DELETE_STATE");
		intent.putExtra("contact_id", contactId);
		intent.putExtra("state", Broadcast.STATE_IN_PROGRESS);
		try{
			context.get().sendBroadcast(intent);
		}catch(NullPointerException npe){
			
		}
		
		String url = addr + BASE_CONTACT_URI + domain + "/" + user + "/" + contactId +"?t=" + ticket;
		
		/* the ticket is kept out of the log */
		if(Log.isLoggable("mobileplus", Log.DEBUG))
			Log.d(TAG, "Delete url: " + (TextUtils.isEmpty(ticket) ? url : url.replace(ticket, "***")));
		
		HttpDeleteRequest request = IRequestManager.get().createDeleteRequest(url, new RequestListener() {
			
			@Override
			public void onResponse(Request request) {
				try{
				if(request instanceof HttpRequest){
					HttpRequest r = (HttpRequest) request;
					
					if(Log.isLoggable("mobileplus", Log.DEBUG))
						Log.d(TAG, "Delete response: " + r.getStatusLine().getStatusCode() + " " + r.getStatusLine().getReasonPhrase());
					
					// Only 200 counts as success. The row leaves the list and its contactSync is
					// cleared before the broadcast, the toast and the forced local sync.
					if(r.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						ContentValues cv = new ContentValues();
						cv.put("inlist", 0);
						cv.put("contactSync", "");
						context.get().getContentResolver().update(Uri.withAppendedPath(
								ContactsProvider.CONTACT_URI, contactId), cv, null, null);
						/* notify the uri of the removed contact */
						context.get().getContentResolver().
							notifyChange(Uri.withAppendedPath(
									ContactsProvider.CONTACT_URI, contactId), null);
						
						Intent intent = new Intent("CONTACT_DELETE_STATE");
						intent.putExtra("contact_id", contactId);
						intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
						context.get().sendBroadcast(intent);
						
						toastResult(Broadcast.STATE_SUCCEEDED, contactId, true);
						
						/* trigger a local sync */
						SyncHelper.getAPI().forceLocalSync(context.get());
					}else if(r.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST && r.getStatusLine().getStatusCode() < HttpStatus.SC_INTERNAL_SERVER_ERROR){
						/* bad request; unauthorized; access to resource not allowed; not found; 
						not acceptable and so on, i.e error in the client
						*/
						Intent broadcast = new Intent("HTTP_ERROR");
						broadcast.putExtra("HTTP_ERROR", getClass().getName());
						broadcast.putExtra("HTTP_ERROR_CODE", r.getStatusLine().getStatusCode());
						context.get().sendBroadcast(broadcast);
					}else{
						Intent intent2 = new Intent("CONTACT_DELETE_STATE");
						intent2.putExtra("contact_id", contactId);
						intent2.putExtra("state", Broadcast.STATE_FAILED);
						context.get().sendBroadcast(intent2);
						
						toastResult(Broadcast.STATE_FAILED, contactId, true);
					}
					
				}
				}catch(NullPointerException npe){
					
				}
			}
			
			// Network errors get the same STATE_FAILED broadcast and removal-failed toast as a
			// non-200 answer outside 4xx.
			@Override
			public void onError(Request request, Throwable exception) {
				try{
				Intent intent2 = new Intent("CONTACT_DELETE_STATE");
				intent2.putExtra("contact_id", contactId);
				intent2.putExtra("state", Broadcast.STATE_FAILED);
				context.get().sendBroadcast(intent2);
				
				toastResult(Broadcast.STATE_FAILED, contactId, true);
				}catch(NullPointerException npe){
					
				}
			}
		});
		request.send(IRequestManager.Priority.HIGH);
	}
	
	/**
	 * Posted through messageHandler so the toast shows on the handler's thread even when called
	 * from a request callback. The name is "fname lname", or empty if no row exists; a null part
	 * prints as "null". Any state other than STATE_SUCCEEDED uses the toast_warning
	 * layout.
	 */
	private void toastResult(final int state, final String contactId, final boolean delete){
		
		messageHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
				// With a null id or no matching row the name stays empty, and the message is still
				// formatted with it.
				String contactName = "";
				
				if(contactId != null){
					/* look up first name and last name of the contact */
					Cursor c = context.get().getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, 
							new String[]{"fname", "lname"}, 
							"id = ?", new String[]{contactId}, null);
					if(c.moveToFirst()){
						contactName = c.getString(c.getColumnIndex("fname")) + " " +
							c.getString(c.getColumnIndex("lname"));
					}
					c.close();
				}
				
				String text = "";
				// The success text is chosen first and replaced by the failure text for any other
				// state, so only STATE_SUCCEEDED gives the success wording.
				if(delete){
					text = context.get().getString(R.string.toast_contact_removed, contactName);
					if(state != Broadcast.STATE_SUCCEEDED){
						text = context.get().getString(R.string.toast_contact_remove_failed, contactName);
					}
				}else{
					text = context.get().getString(R.string.toast_contact_added, contactName);
					if(state != Broadcast.STATE_SUCCEEDED){
						text = context.get().getString(R.string.toast_contact_add_failed, contactName);
					}
				}
				
				if(state != Broadcast.STATE_SUCCEEDED){
					// inflate error message
					LayoutInflater inflater = (LayoutInflater) context.get()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.toast_warning, null);

					// set the text in the layout
					TextView text1 = (TextView) layout.findViewById(R.id.warningText);
					text1.setText(text);

					// display the error message
					Toast toast = new Toast(context.get());
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();
				}else{
					Toast.makeText(context.get(), text, Toast.LENGTH_LONG).show();
				}
				}catch(NullPointerException npe){
					// context or cursor no longer available
				}
			}
		});
		
	}
	
	
}
