/*
 * Keeps the signed-in user's own presence (activity with expiry, role, note) in step with the
 * server through a message-driven state machine. The public calls setPresence(Intent) and update()
 * only queue messages on messageHandler, which routes each one by arg1 and the current State to a
 * handler that may send an XML PUT or a GET to the user's presence resource. A successful response
 * is parsed by PersonalPresenceHelper with the content resolver, and fireUpdated or fireError feed
 * the outcome back into the state machine. Timed messages expire an activity, drop the UPDATED
 * state after a configurable interval and raise notifications, while PRESENCE_SYNC_STATE
 * broadcasts report progress, some of them only to the autotest package.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrizo.mobile.android.contacts.json.PersonalPresenceHelper;
import com.evrizo.mobile.android.contacts.json.VcardParserCallbackAPI3;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalPresenceManager {
	private static final String TAG ="PersonalPresenceManager";
	private MobileConfig config;
	/**
	 * Cursor over the personal presence rows, opened once in the constructor and kept for the
	 * manager's lifetime; rows are told apart by their "type" column and hold ids or note text in
	 * data1 and the activity expiry in data3.
	 */
	private Cursor currentPresence;
	/**
	 * Expiry value meaning an activity has no end; setExpiryTimeout arms no timer for it, nor when
	 * no activity row exists.
	 */
	private static String NEVER ="never"; 
	/**
	 * Event codes go in both arg1 and what: handleMessage dispatches on arg1, while
	 * Handler.removeMessages matches on what, so both must be set for a timer to replace its
	 * pending message instead of stacking another.
	 */
	private final static int EVENT_SET_PRESENCE = 10;
	private final static int EVENT_UPDATE_PRESENCE = 11;
	private final static int EVENT_FIRE_UPDATED = 12;
	private final static int EVENT_INVALIDATE_PRESENCE = 13;
	private final static int EVENT_FIRE_ERROR = 14;
	
	/**
	 * handleMessage acts on these two arg1 values before it looks at the state, so they work in
	 * every state; they must stay distinct from the event codes 10 to 14.
	 */
	private final static int MESSAGE_EXPIRED = 0;
	private final static int MESSGAE_PRESENCE_NOT_SET = 1;
	
	private Context context;
	private final EvrizoServiceHandler serviceHandler;
	/**
	 * UPDATED means the provider holds a fresh server copy; the state falls back to NOT_UPDATED
	 * when the invalidate timer fires or a set fails, which lets the next update() fetch again.
	 */
	private enum State
	{
		UPDATED , SETTING_PRESENCE, UPDATING_PRESENCE, NOT_UPDATED
	};
	private State currentState = State.NOT_UPDATED;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the manager; all event-driven state changes and all timers run on that thread.
	 */
	private Handler messageHandler= new Handler(){
		 @Override
		    public void handleMessage(Message msg) {
			 // Example: a delayed EVENT_SET_PRESENCE (10) misses both cases and goes to the
			 // handler for the state current when it is delivered, not when it was queued.
			 switch (msg.arg1){
				 case MESSAGE_EXPIRED:
					 serviceHandler.displayNotification(0,"expired");
					 break;	
				 case MESSGAE_PRESENCE_NOT_SET:
					 serviceHandler.displayNotification(0,"notset");
					 break;
				 default:
					 switch (currentState){
					 	case UPDATED:
					 		handleEventUpdated(msg);
					 		break;
					 	case NOT_UPDATED:
					 		handleEventNotUpdated(msg);
					 		break;
					 	case SETTING_PRESENCE:
					 		handleEventSettingPresence(msg);
					 		break;
					 	case UPDATING_PRESENCE:
					 		handleEventUpdating(msg);
					 		break;
					 }	 
			 } 
		 }
	};
	
	public PersonalPresenceManager(Context context, EvrizoServiceHandler handler){
		this.context = context;
		this.serviceHandler = handler;
		config = MobileConfig.get();
		// The next line calls into the result directly, so the provider must return a cursor here.
		currentPresence =this.context.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
		// Whenever the presence rows change, the cursor is reloaded and the expiry timer is
		// re-armed from the new activity row; onChange runs on messageHandler.
		currentPresence.registerContentObserver(new ContentObserver(messageHandler){
			@Override
			public void onChange(boolean selfChange){
				currentPresence.requery();
		        setExpiryTimeout();  
			}
		});
	}
	
	/**
	 * Collects the stored activity id and expiry, role id and note, replaces one of them from the
	 * intent and queues the complete document; the request itself is sent later on the handler
	 * thread.
	 */
	public void setPresence(Intent intent){
		String exp =null;
		String actId =null;
		String roleId =null;
		String note =null;
		// Moves the cursor ten rows back from where the last scan left it, then walks forward;
		// setExpiryTimeout and getActivity use the same pattern.
		currentPresence.move(-10);
        while (currentPresence.moveToNext()){
			// Unlike setExpiryTimeout, this loop keeps the last matching row of each type rather
			// than the first.
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY)
				exp =currentPresence.getString(currentPresence.getColumnIndex("data3"));
			
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY)
				actId =currentPresence.getString(currentPresence.getColumnIndex("data1"));
			
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_ROLE)
				roleId =currentPresence.getString(currentPresence.getColumnIndex("data1"));
			
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_NOTE)
				note =currentPresence.getString(currentPresence.getColumnIndex("data1"));
        }
     
		// Only one field is replaced, checked in this order. Example: an intent with set_role "r2"
		// keeps the stored activity id, expiry and note and sends role "r2"; set_timed is read
		// only together with set_act.
		if(intent.hasExtra("set_act")){
			actId=intent.getStringExtra("set_act");
			if(intent.hasExtra("set_timed")){
				exp=intent.getStringExtra("set_timed");
			}
			broadcastInProgress("act");
		} else if (intent.hasExtra("set_role")){
			roleId = intent.getStringExtra("set_role");
			broadcastInProgress("role");
		} else if (intent.hasExtra("set_note")){
			note = intent.getStringExtra("set_note");
			broadcastInProgress("note");
		}
			
		 
		// After the 300 ms delay the document and the copied extras reach setPresence(String,
		// Bundle), whose success path uses the extras to tell the test package which field was
		// set.
		Message msg = Message.obtain();
		msg.arg1 = EVENT_SET_PRESENCE;
        msg.what = EVENT_SET_PRESENCE;
        msg.obj = createXml(actId,exp,roleId,note);
        msg.setData(intent.getExtras());
        messageHandler.sendMessageDelayed(msg, 300);
	}
	
	/**
	 * Queues a fetch only when there is a data connection and a user name is configured; otherwise
	 * fireError queues EVENT_FIRE_ERROR and sends a failure broadcast. broadcastEvenIfUpToDate
	 * matters only in UPDATED, where the fetch is skipped but the test package is still told of
	 * success.
	 */
	public void update(boolean hasDataConnection, boolean broadcastEvenIfUpToDate)
	{
		if(hasDataConnection && !config.getValue(MobileConfig.Keys.UserName, "").equals(""))
		{
			Message msg = Message.obtain();
			msg.arg1 = EVENT_UPDATE_PRESENCE;
	        msg.what = EVENT_UPDATE_PRESENCE;
	        msg.obj = new Boolean(broadcastEvenIfUpToDate);
	        messageHandler.sendMessageDelayed(msg, 300);
		}
        else
        {
        	fireError(context.getResources().getString(R.string.notification_no_network));
        }
        		
	}
	/**
	 * Reached only from handleEventNotUpdated, after the state was set to UPDATING_PRESENCE.
	 */
	private void doUpdate(){
		// Resulting form: {server}/api/contacts/info/{domain}/{user}@{domain}/presence.
		String url = config.getValue(MobileConfig.Keys.ServerAddress,"") 
		+ "/api/contacts/info/" + config.getValue(MobileConfig.Keys.UserDomain, "") 
		+ "/" + config.getValue(MobileConfig.Keys.UserName,"") + "@" + config.getValue(MobileConfig.Keys.UserDomain,"") 
		+ "/presence";
		
		// The ticket is appended as parameter t; the '&' branch applies only if the server address
		// itself contains a '?', since the rest of the path has none.
		if (url.indexOf("?")==-1)
			url += "?t=" + config.getValue(MobileConfig.Keys.Ticket, "");
		else
			url += "&t=" + config.getValue(MobileConfig.Keys.Ticket, "");
		
		HttpRequest getPresenceReq =IRequestManager.get().createGetRequest(url,new RequestListener(){

			@Override
			public void onResponse(Request request) {
				if(request instanceof HttpRequest)
				{
					HttpRequest r = (HttpRequest) request;
					// On 200 the presence notification is cleared, the body must be a JSON object
					// with a "presence" member, and fireUpdated normally moves UPDATING_PRESENCE
					// to UPDATED, arming both timers; each parse failure is reported through
					// fireError.
					if(r.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						NotificationHandler.get(context).removeNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE);
						try {

							String content = r.getResponseBody();
							JSONObject object = (JSONObject)new JSONTokener(content).nextValue();
							parse(object);
							fireUpdated();
							broadcastSuccess();
						} catch (org.apache.http.ParseException e) {
							String error = context.getResources().getString(R.string.error_http_response_parse_exception, 
										e.getMessage());
								fireError(error);
				       	} catch (IOException e) {
				       		String error = context.getResources().getString(R.string.error_http_response_parse_exception, 
									e.getMessage());
							fireError(error);
				       	} catch(JSONException e)
						{
							String error = context.getResources().getString(R.string.error_json_response_parse_exception, 
									e.getMessage());
							fireError(error);
						} catch (InvalidPresenceException e){
							String error = context.getResources().getString(R.string.error_json_response_parse_exception, 
									e.getMessage());
							fireError(error);
						}
					} else {
						if (r != null && r.getStatusLine() != null) {
		                    final int errorCode = r.getStatusLine().getStatusCode();
		                    // Only client errors (400 to 499) send the HTTP_ERROR broadcast with
		                    // the status code; any other non-200 status still ends in fireError.
		                    if (errorCode >= HttpStatus.SC_BAD_REQUEST && errorCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
		                        // Signal that there was an error
		                        final Intent broadcast = new Intent("HTTP_ERROR");
		                        // this is the anonymous RequestListener, so the extra holds that
		                        // listener's class name.
		                        broadcast.putExtra("HTTP_ERROR", this.getClass().getName());
		                        broadcast.putExtra("HTTP_ERROR_CODE", errorCode);
		                        context.sendBroadcast(broadcast);
		                    }
						}
						String message = r.getStatusLine().getReasonPhrase();
						String error = context.getResources().getString(R.string.error_failed_to_connect_to_server, message);
						fireError(error);
						broadcastFailure();
					}
				}
			}

			@Override
			public void onError(Request request, Throwable ex) {
				// No state change here: the EVENT_FIRE_ERROR queued by fireError, handled in
				// UPDATING_PRESENCE, arms the invalidate timer, and when it fires the state
				// returns to NOT_UPDATED. With the default 30000 ms, a new fetch is accepted about
				// 30 s after the failure.
				String error = context.getResources().getString(R.string.error_failed_to_connect_to_server, ex.getMessage());
				fireError(error);
			}
			
		});
		getPresenceReq.setHeader("Accept", "application/json");
		// The GET announces itself with the general PRESENCE_SYNC_STATE broadcast, not the
		// test-scoped one.
		broadcastInProgress();
		getPresenceReq.send(IRequestManager.Priority.HIGH);
	}
	
	/**
	 * Hands the "presence" object and the content resolver to PersonalPresenceHelper; a missing
	 * member (JSONException) and a NullPointerException during parsing both become
	 * InvalidPresenceException. The callback ignores the per-vCard events.
	 */
	private void parse(JSONObject root) throws InvalidPresenceException
	{
		try {
			PersonalPresenceHelper.parse((JSONObject)root.get("presence"), new VcardParserCallbackAPI3(){
				@Override
				public void onParseError(JSONException ex) {
					
				}
				@Override
				public void parsedVcard() {
				}
				
			}, context.getContentResolver());
		} catch (NullPointerException e){
			throw new InvalidPresenceException(e.getMessage());
		} catch (JSONException e) {
			throw new InvalidPresenceException(e.getMessage());
		} 
	}

	/**
	 * Sent without delay; its effect depends on the state when the handler delivers it.
	 */
	private void fireUpdated(){
		Message msg = Message.obtain();
		msg.arg1 = EVENT_FIRE_UPDATED;
        msg.what = EVENT_FIRE_UPDATED;
        messageHandler.sendMessage(msg);
	}
	
	/**
	 * Queues EVENT_FIRE_ERROR and sends the general failure broadcast at once; in
	 * UPDATING_PRESENCE the event arms the invalidate timer, and in SETTING_PRESENCE it returns
	 * the state to NOT_UPDATED.
	 */
	private void fireError(String error) {
		Message msg = Message.obtain();
		msg.arg1 = EVENT_FIRE_ERROR;
        msg.what = EVENT_FIRE_ERROR;
        messageHandler.sendMessage(msg);
        broadcastFailure();
	}
	
	/**
	 * Builds the PUT body: activity id and expiry are escaped into one activity element, the note
	 * is written as CDATA and left out when null, and the role element and idle=false are always
	 * written.
	 */
	private String createXml(String activityId,String expiration,String roleId,String note){
		StringBuilder result =new StringBuilder();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		result.append("<presence xmlns=\"http://evrizo.com/user/contact/3.4\">");
		result.append("<activity><id>"+escapeXml(activityId)+"</id>"+"<expiration>" +escapeXml(expiration)+"</expiration></activity>");
		if (note!=null){
			result.append("<note>");
			// a "]]>" inside the note would end the CDATA section early, so split it
			result.append("<![CDATA["+note.replace("]]>", "]]]]><![CDATA[>")+"]]>");
			result.append("</note>");
		}
		result.append("<role>"+escapeXml(roleId)+"</role>");
		result.append("<idle>false</idle>");
		result.append("</presence>");
		return result.toString();
	}
	
	/**
	 * Replaces the five XML predefined entity characters, e.g. "a<b" becomes "a&lt;b". Returns
	 * null for null.
	 */
	private static String escapeXml(String value){
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sends the document as an XML PUT to the same presence resource that doUpdate reads; data
	 * holds the extras of the intent that asked for the change.
	 */
	private void setPresence(String presenceDoc, final Bundle data){
		broadcastInProgress();
		String url = config.getValue(MobileConfig.Keys.ServerAddress,"") 
		+ "/api/contacts/info/" + config.getValue(MobileConfig.Keys.UserDomain, "") 
		+ "/" + config.getValue(MobileConfig.Keys.UserName,"") + "@" + config.getValue(MobileConfig.Keys.UserDomain,"") 
		+ "/presence";
		
		if (url.indexOf("?")==-1)
			url += "?t=" + config.getValue(MobileConfig.Keys.Ticket, "");
		else
			url += "&t=" + config.getValue(MobileConfig.Keys.Ticket, "");
		
		HttpRequest setPresenceReq =IRequestManager.get().createPutRequest(url, new RequestListener(){
			@Override
			public void onResponse(Request request) {
				if(request instanceof HttpRequest)
				{
					HttpRequest r = (HttpRequest) request;
					// The state is set to UPDATED here, before fireUpdated, because
					// SETTING_PRESENCE ignores EVENT_FIRE_UPDATED; this way the queued event finds
					// UPDATED and arms the expiry and invalidate timers.
					if(r.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						NotificationHandler.get(context).removeNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE);
						changeState(State.UPDATED);
						try {

							String content = r.getResponseBody();
							JSONObject object = (JSONObject)new JSONTokener(content).nextValue();
							parse(object);
							fireUpdated();
							broadcastSuccess();
							// Second success broadcast, sent only to the autotest package, naming
							// which field was set.
							broadcastSuccess(data);
						} catch (org.apache.http.ParseException e) {
							String error = context.getResources().getString(R.string.error_http_response_parse_exception, 
										e.getMessage());
								fireError(error);
				       	} catch (IOException e) {				       		
				       		String error = context.getResources().getString(R.string.error_http_response_parse_exception, 
									e.getMessage());
							fireError(error);
				       	} catch(JSONException e){
							String error = context.getResources().getString(R.string.error_json_response_parse_exception, 
									e.getMessage());
							fireError(error);
				       	} catch (InvalidPresenceException e){
							String error = context.getResources().getString(R.string.error_json_response_parse_exception, 
									e.getMessage());
							fireError(error);
				       	}
					}
					else {
						// Dropping to NOT_UPDATED lets a following update() fetch again;
						// notifyPresenceNotSet shows the user notification 300 ms later.
						changeState(State.NOT_UPDATED);
						String message = r.getStatusLine().getReasonPhrase();
						String error = context.getResources().getString(R.string.error_failed_setting_presence, message);
						fireError(error);
						notifyPresenceNotSet();
						broadcastFailure();
					}
				}
				
			}

			@Override
			public void onError(Request request, Throwable ex) {
				changeState(State.NOT_UPDATED);
				String error = context.getResources().getString(R.string.error_failed_setting_presence, ex.getMessage());
				fireError(error);
				notifyPresenceNotSet();
			}
			
		});
		
		setPresenceReq.setHeader("Content-Type", "application/xml");
		setPresenceReq.setHeader("Accept", "application/json");
		setPresenceReq.setRequestBody(presenceDoc.getBytes());
		setPresenceReq.send(IRequestManager.Priority.HIGH);
	}

	/**
	 * Replaces any pending expiry message with one for the first activity row's expiry. Example:
	 * an expiry 90 s ahead gives an offset of 90000 ms; an expiry already past posts the message
	 * after 300 ms, and handleMessage then shows the "expired" notification.
	 */
	private void setExpiryTimeout(){
		messageHandler.removeMessages(MESSAGE_EXPIRED);
		Message msg = Message.obtain();
		msg.arg1 = MESSAGE_EXPIRED;
        msg.what = MESSAGE_EXPIRED;
        msg.obj ="Your activity expired";
        String expirationString =NEVER;
        currentPresence.move(-10);
        while (currentPresence.moveToNext())
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY){
				expirationString= currentPresence.getString(currentPresence.getColumnIndex("data3"));
				break;
			}
		Logger.log("evrizo.debug",TAG+" Setting new timeout "+expirationString);
        if (!expirationString.equals(NEVER)){
        	Date expDate =Util.UtcStringToDate(expirationString);
        	long offset =expDate.getTime()-System.currentTimeMillis();
        	if ( offset> 0)
        		messageHandler.sendMessageDelayed(msg, offset);
        	else
        		messageHandler.sendMessageDelayed(msg, 300);
        }	
	}
	/**
	 * Replaces any pending invalidate message; after TimeoutUpdateFromServer milliseconds (30000
	 * when unset) EVENT_INVALIDATE_PRESENCE moves UPDATED, UPDATING_PRESENCE or SETTING_PRESENCE
	 * back to NOT_UPDATED. The setting must be a decimal integer or parseInt throws
	 * NumberFormatException.
	 */
	private void setInvalidateTimeout(){
		messageHandler.removeMessages(EVENT_INVALIDATE_PRESENCE);
		Message msg = Message.obtain();
		msg.arg1 = EVENT_INVALIDATE_PRESENCE;
        msg.what = EVENT_INVALIDATE_PRESENCE;
        msg.obj ="presence invalidated";
        int timeout = Integer.parseInt(MobileConfig.get().getValue(MobileConfig.Keys.TimeoutUpdateFromServer, "30000"));
        messageHandler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * Removing the pending message first means several failures within 300 ms raise a single
	 * notification.
	 */
	private void notifyPresenceNotSet(){
		messageHandler.removeMessages(MESSGAE_PRESENCE_NOT_SET);
		Message msg = Message.obtain();
		msg.arg1 = MESSGAE_PRESENCE_NOT_SET;
        msg.what = MESSGAE_PRESENCE_NOT_SET;
        msg.obj ="Failed to set presence";
        messageHandler.sendMessageDelayed(msg, 300);
	}
	
	/**
	 * In UPDATED a fetch is skipped because the provider is current; EVENT_FIRE_ERROR has no case
	 * here and is logged as unknown.
	 */
	private void handleEventUpdated(Message msg){
		switch (msg.arg1){
			case EVENT_SET_PRESENCE:
				changeState(State.SETTING_PRESENCE);
				setPresence((String)msg.obj, msg.getData());
				break;
			case EVENT_UPDATE_PRESENCE:
				Logger.log("evrizo.debug",TAG+" Ignoring event UPDATE. Allready up to date");
				Boolean broadcastWithoutReload = (Boolean)msg.obj;
				if(broadcastWithoutReload)
				{
					broadcastSuccessToTestFramework();
				}
				break;
			case EVENT_FIRE_UPDATED:
				changeState(State.UPDATED);
				setExpiryTimeout();
				setInvalidateTimeout();
				break;
			case EVENT_INVALIDATE_PRESENCE:
				changeState(State.NOT_UPDATED);
				break;
			default:
				Logger.log("evrizo.debug",TAG+" unknown event");
				break;	 
		}
	}
	
	/**
	 * The only state that starts a GET; EVENT_INVALIDATE_PRESENCE is dropped since nothing is
	 * current to invalidate.
	 */
	private void handleEventNotUpdated(Message msg){
		switch (msg.arg1){
		   case EVENT_SET_PRESENCE:
				changeState(State.SETTING_PRESENCE);
				setPresence((String)msg.obj, msg.getData());
				break;
		   case EVENT_UPDATE_PRESENCE:
			   changeState(State.UPDATING_PRESENCE);
			   doUpdate();	
				break;
		   case EVENT_FIRE_UPDATED:
			    changeState(State.UPDATED);
			    setInvalidateTimeout();
			    setExpiryTimeout();
				break;
		   case EVENT_INVALIDATE_PRESENCE:
				break;
			default:
				Logger.log("evrizo.debug",TAG+" unknown event");
				break;	 
		 }
	}
	
	/**
	 * A second update request while the GET is in flight restarts the invalidate timer instead of
	 * sending another GET. A set request starts a PUT at once; a later EVENT_FIRE_UPDATED from the
	 * GET then arrives in SETTING_PRESENCE and is ignored.
	 */
	private void handleEventUpdating(Message msg){
		switch (msg.arg1){
			case EVENT_SET_PRESENCE:
				changeState(State.SETTING_PRESENCE);
				setPresence((String)msg.obj, msg.getData());
				break;
			case EVENT_UPDATE_PRESENCE:
				Logger.log("evrizo.debug",TAG+" Ignoring event UPDATE. Allready updating");
				setInvalidateTimeout();
				break;
			case EVENT_FIRE_UPDATED:
				changeState(State.UPDATED);
				setInvalidateTimeout();
				setExpiryTimeout();
				break;
			case EVENT_INVALIDATE_PRESENCE:
				changeState(State.NOT_UPDATED);
				break;
			case EVENT_FIRE_ERROR:
				setInvalidateTimeout();
				break;
			default:
				Logger.log("evrizo.debug",TAG+" unknown event");
				break;	 
		}
	}

	/**
	 * While a PUT is in flight, fetches and updated events are dropped and a new set request sends
	 * another PUT; the move to UPDATED on success happens in the PUT listener, not here.
	 */
	private void handleEventSettingPresence(Message msg){
		switch (msg.arg1){
	   		case EVENT_SET_PRESENCE:
					changeState(State.SETTING_PRESENCE);
					setPresence((String)msg.obj, msg.getData());
				break;
	   		case EVENT_UPDATE_PRESENCE:
				break;
	   		case EVENT_FIRE_UPDATED:
				break;
	   		case EVENT_INVALIDATE_PRESENCE:
				changeState(State.NOT_UPDATED);
				break;
	   		case EVENT_FIRE_ERROR:
				changeState(State.NOT_UPDATED);
				break;
			default:
				Logger.log("evrizo.debug",TAG+" unknown event");
				break;	 
	   	}
	}
	
	private void changeState(State newState){
		Logger.log("evrizo.debug",TAG+" Change state to: "+newState.name());
		currentState =newState;
	}
	
	/**
	 * Returns the data1 id of the first activity row, or an empty string when there is none.
	 */
	public String getActivity(){
		currentPresence.move(-10);
		String res = "";
		while (currentPresence.moveToNext())
			if (currentPresence.getInt(currentPresence.getColumnIndex("type"))==ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY){
				res= currentPresence.getString(currentPresence.getColumnIndex("data1"));
				break;
			}
		return res;
	}
	
	 /**
	  * General broadcasts carry the state and the user's activity list from the service handler;
	  * the test variants below are limited to the autotest package by setPackage.
	  */
	 private void broadcastInProgress()
	    {
	    	final Intent startSync = new Intent("PRESENCE_SYNC_STATE");

	        startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
	        startSync.putParcelableArrayListExtra("acts", serviceHandler.getUserActivitiesArray());
	        context.sendBroadcast(startSync);  
	    }
	 
	 private void broadcastFailure()
	    {
	        Intent intent = new Intent("PRESENCE_SYNC_STATE");
	        intent.putExtra("state", Broadcast.STATE_FAILED);
	        intent.putParcelableArrayListExtra("acts", serviceHandler.getUserActivitiesArray());
	        context.sendBroadcast(intent);
	    }
	 
	 private void broadcastSuccess()
	    {
	        Intent intent = new Intent("PRESENCE_SYNC_STATE");
	        intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
	        intent.putParcelableArrayListExtra("acts", serviceHandler.getUserActivitiesArray());
	        context.sendBroadcast(intent);
	    }
	 
	 private void broadcastSuccessToTestFramework() {
		 Intent intent = new Intent("PRESENCE_SYNC_STATE");
	     intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
	     intent.setPackage("com.evrizo.mobile.android.autotest");
	     intent.putParcelableArrayListExtra("acts", serviceHandler.getUserActivitiesArray());
	     context.sendBroadcast(intent);
    }
	 
	 /**
	  * Checks the extras in the same order as setPresence(Intent), so testInfo names the field
	  * that was changed; with none of the three keys nothing is sent.
	  */
	 private void broadcastSuccess(Bundle type) {
		 if(type.containsKey("set_act")) {
			 Intent intent = new Intent("PRESENCE_SYNC_STATE");
		     intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
		     intent.putExtra("testInfo", "act");
		     intent.setPackage("com.evrizo.mobile.android.autotest");
		     context.sendBroadcast(intent);
		 } else if(type.containsKey("set_role")) {
			 Intent intent = new Intent("PRESENCE_SYNC_STATE");
		     intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
		     intent.putExtra("testInfo", "role");
		     intent.setPackage("com.evrizo.mobile.android.autotest");
		     context.sendBroadcast(intent);
		 } else if (type.containsKey("set_note")) {
			 Intent intent = new Intent("PRESENCE_SYNC_STATE");
		     intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
			 intent.putExtra("testInfo", "note");
		     intent.setPackage("com.evrizo.mobile.android.autotest");
		     context.sendBroadcast(intent);
		 }
	 }
	 
	 /**
	  * Test-only progress broadcast, sent when setPresence(Intent) accepts a request and before
	  * the queued PUT.
	  */
	 private void broadcastInProgress(String type) {
		 Intent startSync = new Intent("PRESENCE_SYNC_STATE");
		 startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
		 startSync.putExtra("testInfo", type);
		 startSync.setPackage("com.evrizo.mobile.android.autotest");
		 context.sendBroadcast(startSync);
	 }
}
