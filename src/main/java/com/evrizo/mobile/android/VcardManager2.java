/*
 * Fetches a contact's vCard as JSON from the server and writes it into the contacts provider,
 * broadcasting a VCARD_SYNC_STATE intent for each state change. updateVcard builds the request URL
 * and sends it with this object as listener. onResponse parses the body and applies it through the
 * content resolver, then broadcasts success, while onError broadcasts failure; both clear the
 * contact's entry in ongoingdownloads, which keeps a contact from being fetched twice at once.
 * Each success schedules a timer that, after VCARD_VALID_TIME_MS, marks the stored vCard as
 * UPDATING. init runs from the constructor and does the same for rows already stored: it marks
 * expired ones now and schedules timers for the rest.
 */
package com.evrizo.mobile.android;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evrizo.mobile.android.contacts.json.VcardHelperAPI3;
import com.evrizo.mobile.android.contacts.json.VcardParserBuilder;
import com.evrizo.mobile.android.contacts.json.VcardParserCallback;
import com.evrizo.mobile.android.contacts.json.VcardParserCallbackAPI3;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.net.HttpGetRequest;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sync.SyncHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * Helper class for fetching vCards from server in the background, with the
 * RequestManager provided utilities.
 */
public class VcardManager2 implements RequestListener {

    /**
     * 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which fits in an int before widening to long.
     */
    private static final long VCARD_VALID_TIME_MS =   (2 * 24 * 60 * 60 * 1000); // 2 days in ms
    private static final String VCARD_PATH = "/vcard?ver=";
    
    private static final String BASE_INFO_URI = "/api/contacts/info/";

    /**
     * In-flight requests keyed by contact id; entries are removed by getRequestId(), so an entry
     * is cleared only when that equals the contactId passed to send.
     */
    Hashtable<String, HttpRequest> ongoingdownloads = new Hashtable<String, HttpRequest>();
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the
     * constructor must run on a thread that has one, and the timers run there.
     */
    private Handler invalidateHandler = new Handler();
    private Context context;
    
    public VcardManager2(Context context) {
        super();
        this.context = context;
        init();
    }

    public void updateVcard(final String contactId, String vcardVer) {

        if (ongoingdownloads.containsKey(contactId)) {
        	// already ongoing request, do nothing
        	return;
        }
        final String localUserDomain = MobileConfig.get().getValue(
				MobileConfig.Keys.UserDomain, "");
        String serverAddress = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, "");
        String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, "");
        // Builds server + /api/contacts/info/ + domain + / + contactId + /vcard?ver= + vcardVer,
        // with the ticket appended as the t parameter; missing config values become empty strings.
        String url = serverAddress + BASE_INFO_URI + localUserDomain +"/" +contactId + VCARD_PATH + vcardVer;
		url += "&t="+ticket;
        HttpGetRequest request = IRequestManager.get().createGetRequest(url, this);
        request.setHeader("Accept", "application/json");
        Logger.log("evrizo.debug","VcardManager2: "+BASE_INFO_URI+" "+contactId+" version: "+vcardVer);
        // The entry is stored before sending, so a repeat call during the fetch returns early, and
        // listeners hear in-progress before any result can arrive.
        ongoingdownloads.put(contactId, request);
        broadcastInProgress(contactId);
        request.send(IRequestManager.Priority.HIGH, contactId);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onResponse(Request request) {
        // if this is a vcard request, process it
    	if (request instanceof HttpRequest){
    		// An error answer is a failed fetch; its body must not replace the stored vCard.
    		if (((HttpRequest) request).getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    			onError(request, null);
    			return;
    		}
    		try{
    		// The SDK string is parsed as a number: Eclair and later build
    		// ContentProviderOperations for one applyBatch call, and older releases use
    		// VcardHelperAPI3, which writes directly through the resolver.
    		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
    		VcardParserBuilder.getParser().addVcard(((HttpRequest) request).getResponseBody(),request.getRequestId(), new VcardParserCallback() {
				
				@Override
				public void parsedVcard(ArrayList<ContentProviderOperation> ops) {
					try {
						context.getContentResolver().applyBatch("com.evrizo.mobile.contact", ops);
						// Listeners on VCARD_URI and the personal details are told after the batch has been applied.
						context.getContentResolver().notifyChange(ContactsProvider.VCARD_URI, null);
						context.getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onParseError(JSONException ex) {
					// Parse errors are only printed; the callbacks never touch ongoingdownloads,
					// so the success path below runs regardless.
					ex.printStackTrace();
				}
			});
    		}else{
    			VcardHelperAPI3.addVcard(((HttpRequest) request).getResponseBody(),request.getRequestId(), new VcardParserCallbackAPI3() {
					
					//Called when model is updated
					@Override
					public void parsedVcard() {
						context.getContentResolver().notifyChange(ContactsProvider.VCARD_URI, null);
					}

					@Override
					public void onParseError(JSONException ex) {
						ex.printStackTrace();
					}
				}, context.getContentResolver());
    		}
    		} catch (IOException ioe){
    			// Failing to read the body is handled like a failed request, so no success is
    			// broadcast.
    			onError(request, ioe);
    			return;
    		}
    	}
    	// Responses that are not HttpRequests also reach here and count as success.
    	ongoingdownloads.remove(request.getRequestId());
    	broadcastSuccess(request.getRequestId());
    	// After success a local sync is forced, so other data picks up the new vCard.
    	SyncHelper.getAPI().forceLocalSync(context);
    }

	@Override
	public void onError(Request request, Throwable exception) {
        // exception may be null when onResponse reports a non-200 status.
        ongoingdownloads.remove(request.getRequestId());
        broadcastFailure(request.getRequestId());
	}
    
    /**
     * Issues a broadcast that the synchronization has started.
     * 
     * @param contactId
     *            The contact whose vCard is being fetched.
     */
    private void broadcastInProgress(String contactId) {
        // The contactId extra is left out when empty.
        Intent startSync = new Intent("VCARD_SYNC_STATE");
        startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
        if (!TextUtils.isEmpty(contactId)){
        	startSync.putExtra("contactId", contactId);
        }
        context.sendBroadcast(startSync);
    }

    /**
     * Issues a broadcast that the synchronization has failed.
     * 
     * @param contactId
     *            The contact whose vCard was being fetched.
     */
    private void broadcastFailure(String contactId) {
        Intent failed = new Intent("VCARD_SYNC_STATE");
        failed.putExtra("state", Broadcast.STATE_FAILED);
        if (!TextUtils.isEmpty(contactId)){
        	failed.putExtra("contactId", contactId);
        }
        context.sendBroadcast(failed);
    }

    /**
     * Issues a broadcast that the synchronization has succeeded.
     * 
     * @param contactId
     *            The contact whose vCard was fetched.
     */
    private void broadcastSuccess(String contactId) {
        Intent stop = new Intent("VCARD_SYNC_STATE");
        stop.putExtra("state", Broadcast.STATE_SUCCEEDED);
        if (!TextUtils.isEmpty(contactId)){
        	stop.putExtra("contactId", contactId);
        }
        context.sendBroadcast(stop);
        // Only success starts the expiry timer; a failure leaves the state as it was.
        addTimer(contactId);
    }

    /**
     * When the delay ends, the user's own id updates the personal presence row of type 999 in
     * data1, and any other id updates that contact's vcardSync column. SQLExceptions are ignored.
     */
    private void addTimer(String contactId){
    	Logger.log("VcardManager2", "Adding timer for "+contactId);
    	final String id = contactId;
		invalidateHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try{
					if (id.equals(MobileConfig.get().getUserId())){
						ContentValues cv = new ContentValues();
						cv.put("data1", ContactsProvider.SyncState.UPDATING.name());
						context.getContentResolver().update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", new String[]{"999"});
					}else{
						ContentValues cv = new ContentValues();
						cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
						context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, id), cv, null, null);
					}
				}catch(SQLException sqll){
				}
			}
		}, VCARD_VALID_TIME_MS);
    }
    
    private void init() {
        // timer for timedout states.
        // mark vcards as outdated if longer than max time when starting the timer only.
        String[] projection = new String[] { "id", "vcaver", "vcardSync" };
        // Only rows not already marked UPDATING are checked.
        Cursor c = context.getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, projection, "vcardSync != ?",
                new String[]{ContactsProvider.SyncState.UPDATING.name()},null);
        // On an empty cursor isAfterLast is already true, so the loop does not run.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                // vcardSync is read as the last fetch time in ms: one fetched a day ago is still
                // valid and gets a timer that waits a full VCARD_VALID_TIME_MS from now, while one
                // fetched three days ago is marked UPDATING at once.
                long lastFetch = c.getLong(c.getColumnIndex("vcardSync"));
            	if (lastFetch + VCARD_VALID_TIME_MS > System.currentTimeMillis()) {
					addTimer(c.getString(c.getColumnIndex("id")));
				} else {
					ContentValues cv = new ContentValues();
					cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
					context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI,c.getString(c.getColumnIndex("id"))), cv, null, null);
				}
            }catch(NumberFormatException e) {
				// A NumberFormatException while reading the value is handled like an expired
				// vCard.
				ContentValues cv = new ContentValues();
				cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
				context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACT_URI,c.getString(c.getColumnIndex("id"))), cv, null, null);
			}

            c.moveToNext();
        }
        c.close();
        //same for presence
        Cursor cursor = context.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, "type = ?",new String[]{"999"}, null);
        // Only the first personal row of type 999 is checked, using data1 as its last fetch time,
        // and a NumberFormatException leaves that row unchanged.
        if (cursor.getCount()>0){
        	cursor.moveToFirst();
        	//last fetch time for personal vcard always stored in field 1
        	try{
        	long lastFetch = cursor.getLong(cursor.getColumnIndex("data1"));
        	if (lastFetch + VCARD_VALID_TIME_MS > System.currentTimeMillis()) {
				addTimer(MobileConfig.get().getUserId());
			} else {
				ContentValues cv = new ContentValues();
				cv.put("data1", ContactsProvider.SyncState.UPDATING.name());
				context.getContentResolver().update(ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?",new String[]{"999"});
			}
        	}catch(NumberFormatException nfe){
        	}
        }
        cursor.close();
    }
}
