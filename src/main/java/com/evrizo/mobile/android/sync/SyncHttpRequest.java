/*
 * Wraps one Apache HttpClient request. initWithPath picks GET, POST, PUT or DELETE, the header and
 * body setters then configure that request, and loadForDelegate executes it synchronously and
 * hands the response to a SyncCallback. The response stays in httpResponse, where the status
 * getters and getresponseBody read it, decompressing gzip bodies. initWithPath must come before
 * any setter, because each setter uses httpReq or _method.
 */
package com.evrizo.mobile.android.sync;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SyncHttpRequest {

    private org.apache.http.client.methods.HttpRequestBase httpReq;
    private HttpParams httpParams;
    private HttpResponse httpResponse;
    private String _method;
    private boolean isLoading;


    /**
     * A method name that matches none of the four branches leaves httpReq unchanged, and it is
     * null on a fresh instance.
     */
    public void initWithPath(URI path, String method) {
        _method = method;
        if (_method == SyncRequestBuilder.Method.GET.name()) {
            httpReq = new org.apache.http.client.methods.HttpGet(path);
        } else if (_method == SyncRequestBuilder.Method.POST.name()) {
            httpReq = new org.apache.http.client.methods.HttpPost(path);
        } else if (_method == SyncRequestBuilder.Method.PUT.name()) {
            httpReq = new org.apache.http.client.methods.HttpPut(path);
        } else if (_method == SyncRequestBuilder.Method.DELETE.name()) {
            httpReq = new org.apache.http.client.methods.HttpDelete(path);
        }
    }

    /**
     * Builds a new client and connection manager on every call, so no connections are shared
     * between requests. execute blocks the calling thread, and any exception it throws propagates
     * before the callback runs.
     */
    public void loadForDelegate(SyncCallback requestDelegate) throws IOException, IllegalStateException, ClientProtocolException, IllegalArgumentException {
        Log.e("SyncHttpRequest", httpReq.getURI().toURL() + "");
        isLoading = true;
        // Create and initialize HTTP parameters
        httpParams = new BasicHttpParams();
        // Uses HTTP/1.1 with user agent "Android" and no Expect: 100-continue handshake, so a POST
        // or PUT body is sent without waiting for an interim response.
        org.apache.http.params.HttpProtocolParams.setVersion(httpParams, org.apache.http.HttpVersion.HTTP_1_1);
        org.apache.http.params.HttpProtocolParams.setUserAgent(httpParams, "Android");
        org.apache.http.params.HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // Create and initialize scheme registry
        org.apache.http.conn.scheme.SchemeRegistry schemeRegistry = new org.apache.http.conn.scheme.SchemeRegistry();
        schemeRegistry.register(
                new org.apache.http.conn.scheme.Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80));

        // The https scheme uses the default SSL factory, with its own hostname verifier wrapped in
        // SimpleVerifier.
        org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        org.apache.http.conn.ssl.X509HostnameVerifier delegate = sslSocketFactory.getHostnameVerifier();
        sslSocketFactory.setHostnameVerifier(new SimpleVerifier(delegate));
        schemeRegistry.register(
                new org.apache.http.conn.scheme.Scheme("https", sslSocketFactory, 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        org.apache.http.conn.ClientConnectionManager clientConnectionManager = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager(httpParams, schemeRegistry);

        //Create an HttpClient from that connection manager
        HttpClient httpclient = new DefaultHttpClient(clientConnectionManager, httpParams);
        // isLoading is true while execute runs. The response is stored before the callback, so
        // getters called from inside the callback already see it.
        httpResponse = httpclient.execute(httpReq);
        isLoading = false;

        requestDelegate.doStuff(httpResponse);
    }

    public boolean isLoading () {
        return isLoading;
    }

    public void cancelLoad () {


    }

    /**
     * Puts aType in the Accept header and always asks for gzip. addHeader appends, so calling this
     * twice sends each header twice.
     */
    public void setContentType(String aType) {
        httpReq.addHeader("Accept", aType);
        // support gzip
        httpReq.addHeader("Accept-Encoding", "gzip");
    }

    public void setHeader(String aHeader, String aValue) {
        httpReq.addHeader(aHeader, aValue);
    }

    /**
     * getFirstHeader returns null when the header is absent, so this throws NullPointerException
     * in that case.
     */
    public String getHeader(String aHeader) {
        return httpReq.getFirstHeader(aHeader).getValue();
    }

    /**
     * Only POST and PUT take a body; for GET and DELETE the bytes are ignored.
     */
    public void setRequestBody(byte[] aBody) {
        if (_method.equals(SyncRequestBuilder.Method.POST.name()))
            ((org.apache.http.client.methods.HttpPost) httpReq).setEntity(new ByteArrayEntity(aBody));
        else if (_method.equals(SyncRequestBuilder.Method.PUT.name()))
            ((org.apache.http.client.methods.HttpPut) httpReq).setEntity(new ByteArrayEntity(aBody));
    }

    /**
     * Returns 0 until a response is stored; getLocalizedResponseStatus returns null in the same
     * case.
     */
    public int getResponseStatusCode() {
        return httpResponse != null ? httpResponse.getStatusLine().getStatusCode() : 0;
    }

    public String getLocalizedResponseStatus() {
        return httpResponse != null ? httpResponse.getStatusLine().getReasonPhrase() : null;
    }

    /**
     * Needs a stored response. The content is wrapped in GZIPInputStream when Content-Encoding is
     * gzip in any letter case, and a response without an entity gives null.
     */
    public String getresponseBody() throws IOException {
        String body = null;
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            InputStream instream = entity.getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
            body = convertStreamToString(instream);
        }
        return body;
    }

    private static String convertStreamToString(InputStream is) throws IOException {
            /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // Every line, including the last, gets "\n" appended, so "a\r\nb" becomes "a\nb\n".
            // The reader decodes bytes with the platform default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The stream is closed whether or not reading failed. A close error is only printed
            // and replaces neither the result nor the read error.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public org.apache.http.client.methods.HttpRequestBase getRequest() {
        return httpReq;
    }

    /**
     * Lets a caller store a response directly, after which the status and body getters read it as
     * if loadForDelegate had run.
     */
    public void setResponse(org.apache.http.HttpResponse res) {
        httpResponse = res;
    }

    public org.apache.http.HttpResponse getResponse() {
        return httpResponse;
    }

    /**
     * Adds no check of its own: this verify forwards to the wrapped verifier, and
     * AbstractVerifier's other overloads extract the certificate names and then call it.
     */
    public static class SimpleVerifier extends org.apache.http.conn.ssl.AbstractVerifier {

        private org.apache.http.conn.ssl.X509HostnameVerifier delegate;

        public SimpleVerifier(org.apache.http.conn.ssl.X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        public void verify(String host, String[] cns, String[] subjectAlts) throws javax.net.ssl.SSLException {
            delegate.verify(host, cns, subjectAlts);
        }
    }


}
