package com.evrizo.mobile.android.net;

import android.util.Log;

/**
 * General definition of a request
 * 
 *
 */
public abstract class Request implements Runnable{
	/**
	 * Subclass constructors set both fields; send and execute need requestManager to be non-null.
	 */
	protected RequestListener requestListener;
	protected  RequestManager requestManager;
	private IRequestManager.Priority priority;
	private String requestId;
	
	/**
	 * Send this request.
	 * @param priority Priority of this request
	 */
	public void send(IRequestManager.Priority priority) {
		this.priority = priority;
		requestManager.execute(this, priority);
	}	

	/**
	 * Works like send(priority) but also tags the request with an id, which getRequestId returns
	 * and abort logs.
	 */
	public void send(IRequestManager.Priority priority, String uid) {
		this.priority = priority;
		this.requestId = uid;
		requestManager.execute(this, priority);
	}	
	
	/**
	 * Run this Requests code in a new thread. 
	 * This will block until request is finished or timed out.
	 * @param priority the priority of this requests
	 * @return	true if execution was completed or else false
	 */
	public boolean execute(IRequestManager.Priority priority) {
		this.priority = priority;
		// Blocks until run() returns on a pool thread. Since run reports HTTP failures to the
		// listener, true does not mean the call succeeded.
		return requestManager.sendBlocking(this, priority);
	}	

	/**
	 * 
	 * @return this request priority
	 */
	public IRequestManager.Priority getPriority() {
		return priority;
	}
	
	/**
	 * 
	 * @return this requests listener or null if none has been attached
	 */
	public RequestListener getListener() {
		return requestListener;
	}
	
	/**
	 * get the specified UID of this request if set, else null
	 * @return
	 */
	public String getRequestId() {
		return requestId;
	}
	
	/**
	 * Abort this request; HttpRequest aborts its http request, which closes its connection.
	 */
	public void abort() {
		Log.d(Request.class.getName(), "Aborting " + requestId);
	}
}
