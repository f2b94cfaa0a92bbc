package com.evrizo.mobile.android;

/**
 * This defines a callback for when the service binds.
 */
public interface ServiceBinderListener {
    /**
     * Called to notify a listener that the interactions with the 
     * Evrizo service is now possible.
     */
    public void onBinded();
}
