package com.evrizo.mobile.android.net;

import android.util.Log;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.log.Logger;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An instance of this class will manage all http request workers
 * 
 *
 */
public class RequestManager extends IRequestManager{
	/**
	 * Constant defining default number of threads to handle the requests
	 * with LOW priority
	 */
	private static final int NUM_THREADS = 3;
	
	private ClientConnectionManager clientConnectionManager;
	private HttpParams httpParams;
	private SchemeRegistry schemeRegistry;

	private ExecutorService executorLow;
	private ExecutorService executorHigh;
	

	/**
	 * The constructor.
	 */
	protected RequestManager() {
		// prepare a factory for LOW priority requests by creating a fixed thread pool
		// TODO set this number to what really suits us!!
		init();
	}
	
	private void init() {
		// The three LOW threads are shared, so a fourth LOW request waits in the queue until one
		// frees up.
		executorLow = Executors.newFixedThreadPool(NUM_THREADS);
		executorHigh = Executors.newCachedThreadPool();
		
		// init the connection manager
		getClientConnectionManager();	
	}
	
	/**
	 * Creates a new HttpGetRequest.
	 * @param uri	the complete http uri
	 * @param listener the listener. If this is not set any responses will be lost, hence that's normally not the case
	 * @return	the unexecuted request
	 */
	public HttpGetRequest createGetRequest(URI uri, RequestListener listener) {
		return new HttpGetRequest(this, uri, listener);
	}

	public HttpGetRequest createGetRequest(String url, RequestListener listener) {
		// URI.create throws IllegalArgumentException for a malformed url before any request
		// exists, so no listener is called.
		URI uri = URI.create(url);
		return new HttpGetRequest(this, uri, listener);
	}	
	
	/**
	 * Creates a new HttpPutRequest.
	 * @param uri	the complete http uri
	 * @param listener the listener. If this is not set any responses will be lost, hence that's normally not the case
	 * @return	the unexecuted request
	 */
	public HttpPutRequest createPutRequest(URI uri, RequestListener listener) {
		return new HttpPutRequest(this, uri, listener);
	}

	public HttpPutRequest createPutRequest(String url, RequestListener listener) {
		URI uri = URI.create(url);
		return new HttpPutRequest(this, uri, listener);
	}	
	
	/**
	 * Creates a new HttpPostRequest.
	 * @param uri	the complete http uri
	 * @param listener the listener that'll get the response. If this is not set any responses will be lost, hence thats not the case
	 * @return	the unexecuted request
	 */
	public HttpPostRequest createPostRequest(URI uri, RequestListener listener) {
		return new HttpPostRequest(this, uri, listener);
	}
	
	public HttpPostRequest createPostRequest(String url, RequestListener listener) {
		URI uri = URI.create(url);
		return new HttpPostRequest(this, uri, listener);
	}

	public HttpDeleteRequest createDeleteRequest(URI uri, RequestListener listener) {
		return new HttpDeleteRequest(this, uri, listener);
	}
	
	public HttpDeleteRequest createDeleteRequest(String url, RequestListener listener) {
		URI uri = URI.create(url);
		return new HttpDeleteRequest(this, uri, listener);
	}	
	
	
	/**
	 * Each call builds new params, a new scheme registry and a new ThreadSafeClientConnManager and
	 * overwrites the fields. run() calls it for every request.
	 */
	public ClientConnectionManager getClientConnectionManager() {
		httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// The user agent comes from config, falling back to "Android".
		HttpProtocolParams.setUserAgent(httpParams, MobileConfig.get().getValue(MobileConfig.Keys.UserAgent, "Android"));
		//Disable 100 Continue responses
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		
		// increase connectionpool to suit our needs
		int max = ConnManagerParams.getMaxTotalConnections(httpParams);
		// Raises the pool to at least 20 total connections; a default above 20 is left unchanged.
		if (max < 20) ConnManagerParams.setMaxTotalConnections(httpParams, 20);
		
		
	    // registriera schemes
	    schemeRegistry = new SchemeRegistry();
	    // Ports 80 and 443 apply when a URI gives no port.
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory
	            .getSocketFactory(), 80));
	    
	    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    // Host names are matched against the certificate using the browser-compatible wildcard
	    // rules.
	    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));	    
	    
	    clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	    return clientConnectionManager;
	}
	
	/**
	 * Returns the params from the latest getClientConnectionManager call. run() evaluates that
	 * call first, so the two arguments match.
	 */
	public HttpParams getHttpParams() {
		return httpParams;
	}
	
	/**
	 * Returns at once. A priority other than LOW or HIGH, including null, submits nothing and
	 * reports nothing.
	 */
	public void execute(Request request, Priority priority) {
		try { 
			if(priority == Priority.LOW){
				executorLow.submit(request);
			} else if(priority == Priority.HIGH) {
				executorHigh.submit(request);
			}
		} catch(RejectedExecutionException re) {
			// If this task cannot be accepted for execution, the task is rejected
			request.getListener().onError(request, re);
		} catch(NullPointerException ne) {
			// if the task is null
			request.getListener().onError(request, ne);
		}
		
	}
	
	/**
	 * Submits the request and blocks until it has finished.
	 * @param request	the request to execute
	 * @param priority	the priority of this request
	 * @return	true when request has been finished. False if any exception occured
	 */
	public boolean sendBlocking(Request request, Priority priority) {
		try { 
			if(priority == Priority.LOW) {
				// f.get() waits for run() to finish; the result is discarded because run returns
				// nothing.
				Future<?> f = executorLow.submit(request);
				f.get();
			} else if(priority == Priority.HIGH) {
				Future<?> f = executorHigh.submit(request);
				f.get();
			}
		} catch(RejectedExecutionException e) {
			Log.e(Logger.HTTP, e.getMessage());
			return false;
		} catch(NullPointerException e) {
			Log.e(Logger.HTTP, e.getMessage());
			return false;
		} catch (InterruptedException e) {
			// When interrupted, the method returns false, but the request keeps running in the
			// pool.
			Log.e(Logger.HTTP, e.getMessage());
			return false;
		} catch (ExecutionException e) {
			Log.e(Logger.HTTP, e.getMessage());
			return false;
		}
		
		return true;
	}
}
