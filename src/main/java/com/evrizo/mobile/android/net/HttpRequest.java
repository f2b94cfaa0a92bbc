package com.evrizo.mobile.android.net;

import com.evrizo.mobile.android.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation of a general Http Request.
 * <br><br><strong>Note!</strong> this class is currently not abstract
 * 
 *
 *
 */
public class HttpRequest extends Request {
	
	private HttpRequestBase httpReq;
	private HttpResponse httpResponse;
	/**
	 * 60*1000 = 60000 ms. This caps the whole execute call, counted from the start of run(), not
	 * each socket read.
	 */
	private int timeout = 60*1000;
	private final Method method;
	private final URI uri;
	
	/**
	 * Set by the timer thread. The IOException that abort() causes then skips a second onError,
	 * because the timer already reported a TimeoutException.
	 */
	boolean aborted = false;

	protected HttpRequest(Method method, RequestManager requestManager, URI uri, RequestListener listener) {
		this.method = method;
		this.requestManager = requestManager;
		this.uri = uri;
		this.requestListener = listener;
		
		// init depends on method and uri, so they must be assigned first.
		init();
	}
	
	private void init(){
		if(method == Method.GET) {
			httpReq = new HttpGet(uri);
		} else if(method == Method.POST) {
			httpReq = new HttpPost(uri);
		} else if(method == Method.PUT) {
			httpReq = new HttpPut(uri);
		} else if(method == Method.DELETE) {
			httpReq = new HttpDelete(uri);
		}
		
		// Every request offers gzip; getResponseBody and getResponseStream decompress only when
		// the response says gzip.
		httpReq.addHeader("Accept-Encoding", "gzip");		
	}

	/**
	 * Runs this Http request using the {@link ClientConnectionManager} 
	 * as provided bt the {@link RequestManager}.
	 * A timer is started to abort any http request that does not finish or
	 * be aborted with by the listener defined in setTimeout(). (Default 60sec)
	 * Errors are also passed to the listener.
	 * 
	 */
	public void run() {
		HttpClient httpclient = new DefaultHttpClient(requestManager.getClientConnectionManager(), requestManager.getHttpParams());
		// Each run creates its own Timer, and every exit path cancels it, which also ends its
		// thread.
		Timer t = new Timer();
		
		// use timer to abort connection manually when timeout occurs.
		t.schedule(new TimerTask(){

			@Override
			public void run() {
				Logger.log(Logger.HTTP, this.toString() + ": " +httpReq.getURI().getPath() +" Aborting HTTP request!");
				aborted = true;
				httpReq.abort();
				requestListener.onError(HttpRequest.this, new TimeoutException());
			}

			
		}, timeout);
		
		try {
			Logger.log(Logger.HTTP, this.toString() + ": " + httpReq.getURI().getPath() + 
					" using " + httpReq.getURI().getScheme() +
					" with a timeout of " + timeout);
			// Blocks until the response headers arrive, or until the timer's abort() makes it
			// throw.
			httpResponse = httpclient.execute(httpReq);
			
			// abort the timer. We are completed before timeout
			t.cancel();
			Logger.log(Logger.HTTP, this.toString() + ": " + httpReq.getURI().getPath() + " finnished: " + httpResponse.getStatusLine().getStatusCode());
			
			// By this point the timer is cancelled. The body is still unread and is fetched later
			// with getResponseBody or getResponseStream.
			requestListener.onResponse(HttpRequest.this);
		} catch (ClientProtocolException e) {
			t.cancel();
			Logger.log(Logger.HTTP, this.toString() + ": " + httpReq.getURI().getPath() + " ClientProtocolException: " + e.getMessage());
			requestListener.onError(HttpRequest.this, e);
		} catch (IOException e)  {
			t.cancel();
			Logger.log(Logger.HTTP, this.toString() + ": " + httpReq.getURI().getPath() + " IOException: " + e.getMessage());
			// A timeout abort ends up here as an IOException; the timer has already told the
			// listener, so it is not told twice.
			if(!aborted) {
				requestListener.onError(HttpRequest.this, e);
			}
		} catch (Throwable e) {
			// Catches any other Throwable, including runtime errors, so a failed run still reaches
			// the listener.
			t.cancel();
			Logger.log(Logger.HTTP, this.toString() + ": " + httpReq.getURI().getPath() + " " + e + ": " + e.getMessage());
			e.printStackTrace();
			requestListener.onError(HttpRequest.this, e);
		}
	}
	
	/**
	 * Aborts the running http request, so its execute or body read throws.
	 */
	@Override
	public void abort() {
		super.abort();
		httpReq.abort();
	}
	
	/**
	 * Set the timeout in ms for this request.
	 * <br><strong>Note!</strong> this value is set to 60s by default.
	 * @param timeout	wanted timeout in ms.
	 */
	public void setTimeout(int timeout) {
		// Only applies if set before run(), because the timer is scheduled from this value when
		// run starts.
		this.timeout = timeout;
	}
	
	/** 
	 * get previously set timeout value.
	 * @return	timeout value in ms.
	 */
	public int getTimeout() {
		return this.timeout;
	}
	
	/**
	 * Used to attach an byte[] body to this request
	 * @param body
	 */
	public void setRequestBody(byte[] body) {
		// For GET and DELETE the body is silently ignored.
		if(method == Method.POST) {
			((HttpPost) httpReq).setEntity(new ByteArrayEntity(body));
		} else if(method == Method.PUT) {
			((HttpPut) httpReq).setEntity(new ByteArrayEntity(body));
		}
	}
	
	/**
	 * Set request contentType
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		// Replaces any Content-Type set before, so a second call sends only the new type.
		httpReq.setHeader("Content-Type", contentType);
	}
	
	/**
	 * Set custom http request headers
	 * @param name
	 * @param value
	 */
	public void setHeader(String name, String value) {
		// addHeader appends, so repeating a name sends that header several times rather than
		// replacing it.
		httpReq.addHeader(name, value);
	}
	
	/**
	 * Get the Status line of the response.
	 * Can be used to get response status and status code.
	 * @return	The status line of the response.
	 */
	public StatusLine getStatusLine() {
		// httpResponse stays null until execute returns. Calling this before then, or after a
		// failed run, throws NullPointerException.
		return httpResponse.getStatusLine();
	}
	
	/**
	 * Gets the response body as a String. 
	 * @return	HTTP response body as a string, or null if the response is empty
	 * @throws IOException
	 */
	public String getResponseBody() throws IOException {
		String result = null;
		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {

			InputStream instream = entity.getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			
			// The match ignores case, so "GZIP" is decompressed too. Only the first
			// Content-Encoding header is checked.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			
			result = convertStreamToString(instream);
		}

		return result;
	}
	
	/**
	 * Decodes the same way as getResponseBody but leaves reading and closing to the caller.
	 * Returns null when there is no entity.
	 */
	public InputStream getResponseStream() throws IOException {
		InputStream instream = null;
		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			instream = entity.getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
		}
		
		return instream;	
	}
	
	private String convertStreamToString(InputStream is) throws IOException {
	    /*
	     * To convert the InputStream to String we use the BufferedReader.readLine()
	     * method. We iterate until the BufferedReader return null which means
	     * there's no more data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        // Every line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n". A read error (a
	        // dropped connection, broken gzip) is passed on, so a cut body is never taken as whole.
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    } finally {
	        try {
	            // When gzip-wrapped, closing the outer stream also closes the entity stream
	            // beneath it.
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	
	/**
	 * 
	 * @return	the raw response
	 */
	public HttpResponse getResponse() {
		return httpResponse;
	}
	
	public URI getUri() {
		return uri;
	}
	
	/**
	 * init picks the HttpRequestBase subclass from this value, so a new constant also needs a
	 * branch there.
	 */
	protected enum Method {
		GET, POST, PUT, DELETE;
	}
}
