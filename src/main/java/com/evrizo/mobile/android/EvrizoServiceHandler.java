package com.evrizo.mobile.android;

import android.content.Intent;

import com.evrizo.mobile.android.call.CallListener;
import com.evrizo.mobile.android.eventchannel.EventSubscription;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides a subset of the underlying API to interact with the underlying software.
 */
public interface EvrizoServiceHandler {
   
    /**
     * Returns the event subscription for the user configuration.
     * 
     * @return the user configuration event subscription.
     */
    public EventSubscription getUserConfigEventSubscription();

    /**
     * Adds a service listener notified when user state changes 
     * etc.
     * 
     * @param serviceListener the service listener.
     */
    public void addServiceListener(EvrizoServiceListener serviceListener);
    
    /**
     * Removes the service listener.
     * 
     * @param serviceListener the service listener.
     */    
    public void removeServiceListener(EvrizoServiceListener serviceListener);
    
    /**
     * Adds a network status listener notified on applicable network events.
     * 
     * @param networkStatusListener the network status listener.
     */
    public void addNetworkStatusListener(NetworkStatusListener networkStatusListener);
    
    /**
     * Removes the network status listener.
     * 
     * @param networkStatusListener the network status listener.
     */    
    public void removeNetworkStatusListener(NetworkStatusListener networkStatusListener);
        
    
    /**
     * Adds a call listener notified on call state changes.
     * 
     * @param callListener the call listener.
     */
    public void addCallListener(CallListener callListener);
    
    /**
     * Removes a given call listener.
     * 
     * @param callListener the call listener.
     */
    public void removeCallListener(CallListener callListener);
    
    
    /**
     * Calls the given number. 
     *
     * @param phoneNumber the number to call.
     */
    public void call(String phoneNumber);
    
    /**
     * Adds a new contact with given phone number.
     * @param phoneNumber The phone number to add. 
     */
    @Deprecated
    public void addContact(String phoneNumber);
    
    
    public void activateSIM();
    
    public void updateSIM();
    
        
    public void swapSIM();
    public void shutdown();
    
    /**
     * Takes the status as an Intent, so callers can pass the received broadcast on unchanged.
     */
    public void onNetworkStatusChanged(Intent status);
    
    public String getLastSearchQuery();
    
    public boolean updateLastSearch();
    
    
    //User activities & Role
        
    public boolean searchContacts(String query);
    
    public boolean isActive();
    

    /**
     * Unlike getUserActivitiesArray, the returned type here does not fix an order or a list type.
     */
    public Collection<UserActivity> getUserActivities();
    /**
     * An ArrayList of Parcelable elements is what putParcelableArrayListExtra requires, which is
     * why this exists beside getUserActivities.
     */
    public ArrayList<UserActivity> getUserActivitiesArray();
    public UserActivity getActivityFromId(String id) throws IllegalActivityIdException;
    
    public Collection<Role> getUserRoles();
    public Role getRoleFromId(String id) throws IllegalRoleIdException;
    
    //When error, message will be notify to user via Notification manager if necessary.
    public void displayNotification(int type, Object extra);
    
    /**
     * Takes no arguments and returns nothing, so any result must reach callers through other
     * channels.
     */
    public void getPersonalPresence();
    
    
    /**
     * Has no return value; hasUserConfig is the only query shown for whether a configuration
     * exists.
     */
    public void updateUserConfiguration();
    public boolean hasUserConfig();
    
}
