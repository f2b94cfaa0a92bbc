/*
 * Builds an HttpRequest fixed to PUT, so setRequestBody attaches its body.
 */
package com.evrizo.mobile.android.net;

import java.net.URI;

public class HttpPutRequest extends HttpRequest {
	

	public HttpPutRequest( RequestManager requestManager, URI uri, RequestListener listener) {
		super(Method.PUT, requestManager, uri, listener);
	}

}
