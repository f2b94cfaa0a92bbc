/*
 * Asks a server to set up a call for a dialled number and reports the outcome to registered
 * listeners. placeCall cleans the number, builds a POST URL from MobileConfig values and sends it
 * with this object as the request callback. A 200 response notifies every listener of success. Any
 * other status notifies failure and then starts a direct call intent for the number kept from the
 * last placeCall.
 */
package com.evrizo.mobile.android.call;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.MobileConfig.Keys;
import com.evrizo.mobile.android.http.RequestBuilder;
import com.evrizo.mobile.android.http.RequestBuilder.Method;
import com.evrizo.mobile.android.http.RequestBuilder.Priority;
import com.evrizo.mobile.android.http.RequestCallback;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

public class CallManager implements RequestCallback {
	
	private static final String TAG = CallManager.class.getSimpleName();
	
	private MobileConfig config;
	/**
	 * A set, so adding the same listener twice has no effect; the order of notification is not
	 * defined.
	 */
	private Set<CallListener> listeners = new HashSet<CallListener>();
	
	private final Context context;
	
	/**
	 * Written by placeCall and read by the direct-dial fallback, so a later placeCall replaces the
	 * number that the fallback will dial.
	 */
	private String currentNumber;
	
    @SuppressWarnings("unused")
    private CallManager() {
          context = null;
          // Default constructor not to be used
    }
	
	public CallManager(Context context) {
		this.context = context;
		config = MobileConfig.get();
	}

	public void placeCall(String number) {
		currentNumber = number;
		// Strips spaces, parentheses and hyphens, so "(01) 234-56" becomes "0123456"; a null
		// number throws here before any request is made.
		currentNumber = currentNumber.replace(" ", "");
		currentNumber = currentNumber.replace("(", "");
		currentNumber = currentNumber.replace(")", "");
		currentNumber = currentNumber.replace("-", "");
		
		String url = config.getValue(Keys.ServerAddress , "") + "/api/calls/current/"
				+ config.getValue(Keys.UserDomain , "") + "/" + config.getValue(Keys.UserName, "") + "/" ;
		String answerPlace = config.getValue(Keys.AnswerPlace , "mobile");
		url +=  answerPlace + "/" ;
		url +=  URLEncoder.encode(currentNumber) ;
		// The number is URL-encoded, so a '?' can only come from the configured values; either way
		// the ticket ends up as query parameter t.
		if(url.indexOf("?") == -1)
			url += "?t=" + config.getValue(Keys.Ticket, "");
		else
			url += "&t=" + config.getValue(Keys.Ticket, "");
		
		if (Log.isLoggable("mobileplus", Log.DEBUG)) {
			// The ticket is masked so it never ends up in the log
			Log.d(TAG, "url: " + url.replaceFirst("([?&]t=).*$", "$1***"));
		}
		RequestBuilder builder = new RequestBuilder(Method.POST, url);
		builder.setPriority(Priority.HIGH);
		try {
			builder.sendRequest(this);
		} catch (IOException e1) {
			e1.printStackTrace();
			// A send failure reaches listeners the same way as an HTTP error, but with no request
			// object.
			onError(null, e1);
		}
	}

	@Override
	public void onError(HttpRequestBase request, Throwable exception) {
		if (Log.isLoggable("mobileplus", Log.ERROR)) {
			Log.e(TAG, "onError:");
		}
		for (CallListener l :listeners) {
			l.onCallbackCallFailed(exception);
		}
	}

	@Override
	public void onResponseReceived(HttpRequestBase request, HttpResponse response) {
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			for (CallListener l : listeners) {
				l.onCallbackCall();
			}
		} else {
			// Listeners hear of the failure before the direct call is tried; NEW_TASK is required
			// when the context is not an Activity.
			onError(request, new FailedCallbackTryingDirectException());
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts(
					"tel", currentNumber, null));
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				if (Log.isLoggable("mobileplus", Log.ERROR)) {
					Log.e(TAG, "No activity found for intent: " + intent);
				}
				// With no app to handle the call, listeners get a second failure for the same
				// attempt.
				onError(request, e2);
			}
		}
	}
	
	public void addListener(CallListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(CallListener listener) {
		listeners.remove(listener);
	}

}
