/*
 * Builds an HttpRequest fixed to DELETE, sent without a body through RequestManager.
 */
package com.evrizo.mobile.android.net;

import java.net.URI;

public class HttpDeleteRequest extends HttpRequest {

	public HttpDeleteRequest(RequestManager requestManager, URI uri, RequestListener listener) {
		super(Method.DELETE, requestManager, uri, listener);

	}

}
