/*
 * Callback pair for an operation that ends in either a result or a Throwable.
 */
package com.evrizo.mobile.android;

public interface AsyncCallback<T> {

	void onSuccess(T result);

	void onFailure(Throwable caught);

}
