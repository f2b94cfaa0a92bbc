package com.evrizo.mobile.android.eventchannel;

/**
 * Class handling connection verification to a server
 */
public interface ServerVerifier {

	/**
	 * Callback interface used to notify when the verification task is done
	 */
	public interface VerifyCallback {
		/**
		 * Called if the verification was a success to connect to the server
		 */
		void onSuccess();

		/**
		 * Called if the verification was a failure connecting to the server
		 * 
		 * @param cause the throwable issue, if we have one
		 */
		void onFailure(Throwable cause);
	}

	/**
	 * Gets the associated event subscription data for this verification.
	 * 
	 * @return the subscription object
	 */
	public EventSubscription getSubscription();

	/**
	 * This should do any validation. If a check is required the supplied callback should update the failure/success
	 * based on the pass or fail.
	 * 
	 * @param callback to call upon success or failed completion
	 */
	public void verifyConnection(VerifyCallback callback);
}
