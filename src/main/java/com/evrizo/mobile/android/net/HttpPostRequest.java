/*
 * Builds an HttpRequest fixed to POST, so setRequestBody attaches its body.
 */
package com.evrizo.mobile.android.net;

import java.net.URI;

public class HttpPostRequest extends HttpRequest {

	public HttpPostRequest( RequestManager requestManager, URI uri, RequestListener listener) {
		super(Method.POST, requestManager, uri, listener);
	}

}
