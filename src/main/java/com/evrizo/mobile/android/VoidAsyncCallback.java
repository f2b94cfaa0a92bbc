package com.evrizo.mobile.android;

/**
 * Asynchronous callback with null results. The onFailure method does nothing, override to handle failed operations.
 * 
 */
public abstract class VoidAsyncCallback implements AsyncCallback<Void> {
	/**
	 * Failures are ignored unless a subclass overrides this.
	 */
	@Override
	public void onFailure(Throwable caught) {}

}
