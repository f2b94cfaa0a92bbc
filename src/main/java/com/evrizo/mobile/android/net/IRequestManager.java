package com.evrizo.mobile.android.net;

import java.net.URI;

/**
 *  Implementation of this class should give a hint to the RequestManager
 *  the priority of the request.
 *  If high priority make it run on a cachedThreadPool, 
 *  if low priority put it in a fixed (default=3) thread pool
 * 
 */
public abstract class IRequestManager {
	public static final String BROADCAST_EXTRA_HTTP_ERROR  = "HTTP_ERROR";
	public static final String BROADCAST_EXTRA_HTTP_ERROR_CODE  = "HTTP_ERROR_CODE";
	
	/**
	 * Singleton reference
	 */
	private static RequestManager instance;

	/**
	 * The first caller creates the only RequestManager; later calls return that same instance.
	 */
	public static IRequestManager get() {
		if(instance == null)
			instance = new RequestManager();
		
		return instance;
	}	
	
	public abstract HttpGetRequest createGetRequest(URI uri, RequestListener listener);

	public abstract HttpGetRequest createGetRequest(String url, RequestListener listener);
	
	public abstract HttpPutRequest createPutRequest(URI uri, RequestListener listener);

	public abstract HttpPutRequest createPutRequest(String url, RequestListener listener);
	
	public abstract HttpPostRequest createPostRequest(URI uri, RequestListener listener);

	public abstract HttpPostRequest createPostRequest(String url, RequestListener listener);
	
	public abstract HttpDeleteRequest createDeleteRequest(URI uri, RequestListener listener);
	
	public abstract HttpDeleteRequest createDeleteRequest(String url, RequestListener listener);
	
	/**
	 * LOW requests run on a fixed pool of three threads; HIGH requests run on a cached pool that
	 * grows as needed.
	 */
	public enum Priority {
		LOW, HIGH;
	}
}
