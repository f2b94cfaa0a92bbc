/*
 * Keeps a content-provider table of distribution groups in step with a server and lets the user
 * log in to or out of a single group. Broadcasts on INTENT_ACD_GROUPS become messages, and a
 * handler acts on them according to currentState. Login and logout write the expected loggedIn
 * value at once, POST to the server and remember the request id against the group; a refresh GETs
 * the whole list instead. onResponse and onError settle the outcome, reverting rows on failure,
 * and each step is announced in an ACD_GROUPS_SYNC_STATE broadcast. After a settled cycle an
 * INVALIDATE timeout marks the list stale, so the next unforced update fetches it again.
 */
package com.evrizo.mobile.android;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.evrizo.mobile.android.contacts.json.JsonParserListener;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * Serves as the listener for its own HTTP requests and as the parser listener, so parsed groups
 * come back through parsedValues.
 */
public class DistributionGroupsManager implements RequestListener,
		JsonParserListener {

	public final static String TABLE_NAME = "distributiongroups";
	/**
	 * Extra keys shared by incoming intents and outgoing status broadcasts: the group id, and in
	 * status broadcasts the action, login or logout.
	 */
	public static final String INETNT_ACD_EXTRA_TYPE = "api_type";
	public static final String INETNT_ACD_EXTRA_ID = "id";
	/**
	 * Placed after the server address; every request appends org and user, and login or logout
	 * also appends the group id and the action.
	 */
	private static final String api = "/api/user/distgroup/"; //$NON-NLS-1$
	
	/**
	 * Message codes for messageHandler; POST_UPDATE is acted on in every state, while what the
	 * others do depends on currentState.
	 */
	private static final int LOGIN = 1;
	private static final int LOGOUT = 2;
	private static final int UPDATE = 3;
	private static final int INVALIDATE = 4;
	private static final int POST_UPDATE = 5;
	
	public static final String INTENT_ACD_EXTRA_LOGIN = "acd_login";
	public static final String INTENT_ACD_EXTRA_LOGOUT = "acd_logout";
	public static final String INTENT_ACD_GROUPS = "acd_update";
	private WeakReference<Context> contextRef;
	/**
	 * Maps each outstanding login or logout request id to its group id. List fetches are never
	 * entered, so their answers find no group, and the null is how they are told apart. An empty
	 * map means no login or logout is still pending.
	 */
	private HashMap<String, String> requests;
	/**
	 * Starts in UPDATE, so the first update message of any kind fetches the list.
	 */
	private State currentState = State.UPDATE;
	/**
	 * Set after a 403 or 404 answer and cleared by the next successful answer; it suppresses only
	 * in-progress broadcasts, never success or failure.
	 */
	boolean doNotShowProgress;
	/**
	 * A Handler built with no Looper binds to the thread that constructs the manager, so delayed
	 * INVALIDATE and POST_UPDATE messages run there.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// The delayed refresh after a login or logout runs whatever the state, without a
			// progress indicator.
			if (msg.what == POST_UPDATE){
				updateGroupsInfo(false);
			}else {
				switch (currentState) {
					case UPDATE: 
						handleInStateUpdate(msg);
						break;
					case LOGING_IN:
					case LOGING_OUT: 
						handleInStateLoginInOrOut(msg);
						break;
					case UP_TO_DATE: 
						handleInStateUpToDate(msg);
						break;
					case UPDATING: 
						handleInStateUpdating(msg);
						break;
					default: 
						break;
				}
			}
		}
	};

	private ACDReceiver acdBroadcastReceiver;
	
	/**
	 * The weak reference lets the context be released while the manager lives. Only senders
	 * holding the permission reach the receiver, and stopManager must be called to unregister it.
	 */
	public DistributionGroupsManager(Context context) {
		contextRef = new WeakReference<Context>(context);
		requests = new HashMap<String, String>();
		acdBroadcastReceiver = new ACDReceiver();
		context.registerReceiver(acdBroadcastReceiver, new IntentFilter(INTENT_ACD_GROUPS),
				"com.evrizo.mobile.android.permission.APP_BROADCAST", null);
	}
	
	public void stopManager(Context context){
		// Unregistering twice throws, so the exception is swallowed to make repeated calls
		// harmless.
		try {
			context.unregisterReceiver(acdBroadcastReceiver);
		} catch (Exception e) {
			// no receiver was registered
		}
	}
		
	private void setState(State state) {
		currentState = state;
	}

	/**
	 * An update is honoured only when forced (arg1 == 1). INVALIDATE moves the state to UPDATE, so
	 * a later unforced update refetches.
	 */
	private void handleInStateUpToDate(Message m) {
		switch (m.what) {
		case LOGIN:
			login(m.obj.toString()); 
			break;
		case LOGOUT:
			logout(m.obj.toString()); 
			break;
		case UPDATE:
			if (m.arg1 == 1) {
				updateGroupsInfo(true);
			}
			break;
		case INVALIDATE:
			setState(State.UPDATE);
			break;
		}
	}

	private void handleInStateLoginInOrOut(Message m) {
		switch (m.what) {
			case LOGIN:
				login(m.obj.toString()); 
				break;
			case LOGOUT:
				logout(m.obj.toString()); 
				break;
			case UPDATE:
				if (m.arg1 == 1) {
					updateGroupsInfo(true);
				}
				break;
			case INVALIDATE:
				setState(State.UPDATE);
				break;
		}
	}

	/**
	 * The list is already stale here, so any update fetches it; INVALIDATE has nothing to do.
	 */
	private void handleInStateUpdate(Message m) {
		switch (m.what) {
			case LOGIN:
				login(m.obj.toString()); 
				break;
			case LOGOUT:
				logout(m.obj.toString()); 
				break;
			case UPDATE:
				updateGroupsInfo(true);
				break;
		}
	}
	
	/**
	 * While a fetch is in flight, updates and invalidations are dropped, but login and logout
	 * still go through.
	 */
	private void handleInStateUpdating(Message m) {
		switch (m.what) {
			case LOGIN:
				login(m.obj.toString()); 
				break;
			case LOGOUT:
				logout(m.obj.toString()); 
				break;
			default: 
				break;
		}
	}

	public void onResponse(Request request) {
		if (request instanceof HttpRequest) {
			final HttpResponse response = ((HttpRequest) request).getResponse();
			int code = ((HttpRequest) request).getStatusLine()
					.getStatusCode();
			if (code == HttpStatus.SC_OK) {
				// Null for a list fetch, because updateGroupsInfo never enters its request in the
				// map.
				String group_id = requests.remove(request.getRequestId());
				String api = null;
				// The login check runs first; "logout" does not contain "login", so the two paths
				// stay distinct.
				if (((HttpRequest) request).getUri().getPath()
						.contains("login")
						|| ((HttpRequest) request).getUri().getPath().contains("logout")) {
					
					if (((HttpRequest) request).getUri().getPath()
							.contains("login"))
					{
						api = "login";
					}
					else {
						api = "logout";
					}
					if (response != null && response.getEntity() != null) {
						Header conentType = response
								.getFirstHeader("content-type"); //$NON-NLS-1$
						if (conentType != null
								&& conentType.getValue().contains(
										"application/json")) { //$NON-NLS-1$
							try {
								DistributionGroupsParser.parser(
										((HttpRequest) request)
												.getResponseBody(), this);
							} catch (final IOException ioe) {
								ioe.printStackTrace();
								// An unread answer is a failed request; onError, given the group again, reverts its row.
								requests.put(request.getRequestId(), group_id);
								onError(request, ioe);
								return;
							}
						}
						else if (group_id != null && requests.size() == 0) {
							
							final ContentValues cv = new ContentValues();
							cv.put("callsWaiting", "-1");
		
							contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
									"id = ?",
									new String[] { group_id });
							Message m = messageHandler.obtainMessage();
							m.what = POST_UPDATE;
							m.arg1 = POST_UPDATE;
							// Dropping any queued refresh means a burst of answers yields a single
							// refresh, 10 s after the last one.
							messageHandler.removeMessages(POST_UPDATE);
							messageHandler.sendMessageDelayed(m, 10 * 1000);
						}
					}
				} else {
					if (response != null && response.getEntity() != null) {
						Header conentType = response
								.getFirstHeader("content-type"); //$NON-NLS-1$
						if (conentType != null
								&& conentType.getValue().contains(
										"application/json")) { //$NON-NLS-1$
							try {
								// The table is emptied before parsing, so groups the server no
								// longer returns disappear instead of lingering.
								contextRef.get().getContentResolver().delete(ContactsProvider.DISTGROUPS_URI,
										null, null);
								DistributionGroupsParser.parser(
										((HttpRequest) request)
												.getResponseBody(), this);
							} catch (final IOException ioe) {
								ioe.printStackTrace();
								onError(request, ioe);
								return;
							}
						}
					}
				}
				broadcastSuccess(group_id, api);
				// A list fetch settles at once; a login or logout settles only when no other one
				// is pending.
				if (group_id == null || requests.size() == 0) {
					setState(State.UP_TO_DATE);
					setInvalidateTimeout();
				}
				doNotShowProgress = false;
			} else {
				// On a non-200 answer, the loggedIn value written optimistically by dologinOrOut
				// is reverted.
				String group_id = requests.remove(request.getRequestId());
				if (group_id != null) {
					if (((HttpRequest) request).getUri().getPath()
							.contains("login")) {
						final ContentValues cv = new ContentValues();
						cv.put("loggedIn", "false");
	
						contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
								"id = ?",
								new String[] { group_id });
						notifyFail(group_id, true);
					} else if (((HttpRequest) request).getUri().getPath()
							.contains("logout")) {
						final ContentValues cv = new ContentValues();
						cv.put("loggedIn", "true");
	
						contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
								"id = ?",
								new String[] { group_id });
						notifyFail(group_id, false);
					}
				}
				else {
					// A failed list fetch leaves the table empty rather than showing stale groups.
					contextRef.get().getContentResolver().delete(ContactsProvider.DISTGROUPS_URI, null, null);
				}
				if (requests.size() == 0) {
					setState(State.UP_TO_DATE);
					setInvalidateTimeout();
				}
				
				broadcastFailure(group_id, "" + code);
				// 404 and 403 mean a retry will not help, so progress broadcasts stop until
				// something succeeds.
				if (code == HttpStatus.SC_NOT_FOUND || code == HttpStatus.SC_FORBIDDEN) {
					doNotShowProgress = true;
				}
			}
		}

	}

	/**
	 * Always returns to UP_TO_DATE, even while other requests are pending. It reverts loggedIn,
	 * zeroes callsWaiting and broadcasts a failure with no reason.
	 */
	public void onError(Request request, Throwable exception) {
		setState(State.UP_TO_DATE);
		setInvalidateTimeout();
		String group_id = requests.remove(request.getRequestId());
		if (group_id != null) {
			if (((HttpRequest) request).getUri().getPath().contains("login")) {
				final ContentValues cv = new ContentValues();
				cv.put("loggedIn", "false");
				cv.put("callsWaiting", "0");

				contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
						"id = ?",
						new String[] { group_id });
				notifyFail(group_id, true);
			} else if (((HttpRequest) request).getUri().getPath()
					.contains("logout")) {
				final ContentValues cv = new ContentValues();
				cv.put("loggedIn", "true");
				cv.put("callsWaiting", "0");

				contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
						"id = ?",
						new String[] { group_id });
				notifyFail(group_id, false);
			}
		}
		
		broadcastFailure(group_id, null);
		
	}

	/**
	 * Upsert keyed on id: the row is updated, and inserted only when no row matched.
	 */
	public void parsedValues(ContentValues contentValues) {
		final String id = contentValues.getAsString("id");
		if (contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, contentValues,
				"id = ?",
				new String[] { id }) == 0) {
			contextRef.get().getContentResolver().insert(ContactsProvider.DISTGROUPS_URI, contentValues);
		}

	}

	public void onParseError(JSONException e) {
		// parse errors are ignored
	}

	private void login(String group_id) {
		setState(State.LOGING_IN);
		dologinOrOut(group_id, true);
	}

	private void logout(String group_id) {
		setState(State.LOGING_OUT);
		dologinOrOut(group_id, false);
	}

	/**
	 * Any empty config value aborts, with the state back to UPDATE. Otherwise the row is written
	 * optimistically and the URL is built, e.g. server S, org O, user U, group G:
	 * S/api/user/distgroup/O/U/G/login?t=ticket.
	 */
	private void dologinOrOut(String group_id, boolean logginIn) {
		final String server = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress,
				""); //$NON-NLS-1$
		final String org = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, ""); //$NON-NLS-1$
		final String userid = MobileConfig.get().getValue(MobileConfig.Keys.UserName, ""); //$NON-NLS-1$
		final String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, ""); //$NON-NLS-1$
		if ("".equals(server) || "".equals(org) || "".equals(userid)
				|| "".equals(ticket)) {
			setState(State.UPDATE);
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put("loggedIn", Boolean.toString(logginIn));

		contextRef.get().getContentResolver().update(ContactsProvider.DISTGROUPS_URI, cv,
				"id = ?",
				new String[] { group_id });

		broadcastInProgress(group_id, logginIn ? "login" : "logout");

		final StringBuilder sb = new StringBuilder(server);
		sb.append(api);
		sb.append(org);
		sb.append('/');
		sb.append(userid);
		sb.append('/');
		sb.append(group_id);
		if (logginIn) {
			sb.append("/login");
		} else {
			sb.append("/logout");
		}
		sb.append("?t="); //$NON-NLS-1$
		sb.append(ticket);

		final HttpRequest login = IRequestManager.get().createPostRequest(sb
				.toString(), this);
		login.setHeader("Accept", "application/json");
		// A fresh UUID per request lets onResponse and onError find the group this answer belongs
		// to.
		String req_id = UUID.randomUUID().toString();
		requests.put(req_id, group_id);
		login.send(IRequestManager.Priority.HIGH, req_id);

	}

	/**
	 * sendProgress false comes only from POST_UPDATE. The in-progress broadcast then carries id
	 * "-1" so listeners can tell the quiet refresh apart. The request is sent without an id, so it
	 * never enters requests.
	 */
	private void updateGroupsInfo(boolean sendProgress) {
		setState(State.UPDATING);

		final String server = MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress,
				""); //$NON-NLS-1$
		final String org = MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, ""); //$NON-NLS-1$
		final String userid = MobileConfig.get().getValue(MobileConfig.Keys.UserName, ""); //$NON-NLS-1$
		final String ticket = MobileConfig.get().getValue(MobileConfig.Keys.Ticket, ""); //$NON-NLS-1$
		if ("".equals(server) || "".equals(org) || "".equals(userid)
				|| "".equals(ticket)) {
			setState(State.UPDATE);
			return;
		}
		
		if (sendProgress){
			broadcastInProgress(null, null);
		}
		else {
			broadcastInProgress("-1", null);
		}

		final StringBuilder sb = new StringBuilder(server);
		sb.append(api);
		sb.append(org);
		sb.append('/');
		sb.append(userid);
		sb.append("?t="); //$NON-NLS-1$
		sb.append(ticket);

		final HttpRequest update = IRequestManager.get().createGetRequest(sb
				.toString(), this);
		update.setHeader("Accept", "application/json");
		update.send(IRequestManager.Priority.HIGH);
	}

	/**
	 * Replaces any pending INVALIDATE. With the default "30000" the list counts as stale 30 s
	 * after settling.
	 */
	private void setInvalidateTimeout() {
		messageHandler.removeMessages(INVALIDATE);
		Message msg = Message.obtain();
		msg.arg1 = INVALIDATE;
		msg.what = INVALIDATE;
		msg.obj = "list too old";
		int timeout = Integer.parseInt(MobileConfig
				.get()
				.getValue(
						MobileConfig.Keys.TimeoutUpdateFromServer,
						"30000"));
		messageHandler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * A null id sends a bare in-progress state; the type is attached only when an id is present as
	 * well.
	 */
	private void broadcastInProgress(String id, String api){
		if (!doNotShowProgress) {
			Intent startSync = new Intent("ACD_GROUPS_SYNC_STATE");
			startSync.putExtra("state", Broadcast.STATE_IN_PROGRESS);
			if (id != null) {
				startSync.putExtra(INETNT_ACD_EXTRA_ID, id);
				if (api != null) {
					startSync.putExtra(INETNT_ACD_EXTRA_TYPE, api);
				}
					
			}
			contextRef.get().sendBroadcast(startSync);
		}
	}
	
	private void broadcastFailure(String id, String reson){
		Intent intent = new Intent("ACD_GROUPS_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_FAILED);
		if (id != null) {
			intent.putExtra(INETNT_ACD_EXTRA_ID, id);
		}
		if (reson != null) {
			intent.putExtra("reson", reson);
		}
		contextRef.get().sendBroadcast(intent);
	}
	
	private void broadcastSuccess(String id, String api){
		Intent intent = new Intent("ACD_GROUPS_SYNC_STATE");
		intent.putExtra("state", Broadcast.STATE_SUCCEEDED);
		if (id != null) {
			intent.putExtra(INETNT_ACD_EXTRA_ID, id);
			intent.putExtra(INETNT_ACD_EXTRA_TYPE, api);
		}
		contextRef.get().sendBroadcast(intent);
	}
	/**
	 * Posts a notification naming the group, using the same formatted text for both message
	 * arguments.
	 */
	private void notifyFail(String id, boolean login){
		String name = getDistributionGroupName(id);
		if (login)
		{
			NotificationHandler.get(contextRef.get()).addNotification(
					NotificationHandler.NOTIFICATION_TYPE_GROUPS,
					contextRef.get().getString(R.string.distribution_groups_failed_login, name),
					contextRef.get().getString(R.string.distribution_groups_failed_login, name), 
					name,
					System.currentTimeMillis(), id);
		}
		else
		{
			NotificationHandler.get(contextRef.get()).addNotification(
					NotificationHandler.NOTIFICATION_TYPE_GROUPS,
					contextRef.get().getString(R.string.distribution_groups_failed_logout, name),
					contextRef.get().getString(R.string.distribution_groups_failed_logout, name), 
					name,
					System.currentTimeMillis(), id);
		}
	}
	
	private String getDistributionGroupName(String id) {
		// Falls back to "unknown" when no row has this id.
		String name = "unknown";
		Cursor cursor = contextRef.get().getContentResolver().query(ContactsProvider.DISTGROUPS_URI, new String[] {
						"name"
		}, "id = ?", new String[]{id}, null); //$NON-NLS-1$
		
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	private enum State {
		UP_TO_DATE, LOGING_IN, LOGING_OUT, UPDATE, UPDATING
	}
	
	/**
	 * Turns a login extra into LOGIN and a logout extra into LOGOUT, each carrying the id.
	 * Anything else becomes UPDATE, forced when "force" is present.
	 */
	private class ACDReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (INTENT_ACD_GROUPS.equals(intent.getAction())){
				Message m = messageHandler.obtainMessage();
				if (intent.hasExtra(INTENT_ACD_EXTRA_LOGIN)) {
					m.what = LOGIN;
					m.obj = intent.getStringExtra(INETNT_ACD_EXTRA_ID);
				} else if (intent.hasExtra(INTENT_ACD_EXTRA_LOGOUT)) {
					m.what = LOGOUT;
					m.obj = intent.getStringExtra(INETNT_ACD_EXTRA_ID);
				} else {
					m.what = UPDATE;
					if (intent.hasExtra("force")){
						m.arg1 = 1;
					}
				}
				// Calls handleMessage directly, so the message is processed at once on the
				// broadcast thread instead of being queued.
				messageHandler.handleMessage(m);
			}
		}
	}

}
