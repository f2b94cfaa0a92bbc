/*
 * Builds an HttpRequest fixed to GET, taking its URI and listener from RequestManager.
 */
package com.evrizo.mobile.android.net;

import java.net.URI;

public class HttpGetRequest extends HttpRequest {
	
	public HttpGetRequest( RequestManager requestManager, URI uri, RequestListener listener) {
		super(Method.GET, requestManager, uri, listener);
	}	

}
