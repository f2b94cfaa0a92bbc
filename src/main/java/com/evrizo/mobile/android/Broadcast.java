/*
 * Shared intent action names, extra keys and state codes for broadcasts exchanged between parts of
 * the app. Interface fields are implicitly public, static and final, so entries with and without
 * those modifiers behave the same.
 */
package com.evrizo.mobile.android;

public interface Broadcast {
    static final String EXTRA_ACTIVITIES = "acts";
    static final String EXTRA_ROLES = "roles";
    static final String CONTACT_ID = "contactId";

    static final String QUERY = "QUERY";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESON = "reson";

    /**
     * ChatsManager sends this action, with a CURRENT_STATE extra of "CONNECTED" or "DISCONNECTED",
     * only to the autotest package.
     */
    static final String BROADCAST_EVENTCHANNEL_STATE = "event_channel_state";

    static final String BROADCAST_CLEAR_CONFIG = "CLEAR_ALL";
    static final String BROADCAST_USER_CONFIG_UPDATED = "USER_CONFIG_UPDATE";
    static final String BROADCAST_USER_CONFIG_UPDATE_STARTED = "USER_CONFIG_UPDATE_STARTED";
    /**
     * ChatsManager sends this action to the autotest package with CURRENT_STATE "MESSAGE_SENT" or
     * "MESSAGE_RECEIVED" and the stored row under "message".
     */
    public static final String BROADCAST_CHAT_MESSAGE = "BROADCAST_CHAT_MESSAGE";
    public static final String BROADCAST_ORIENTATION_CHANGE = "ORIENTATION_CHANGE";
    public static final String CONTACT_COUNT = "contact_count";
    public static final String BROADCAST_SERVICE_STARTED = "mobileplus_service_start";
    public static final String BROADCAST_SYNC_CONTACTS_STATE = "CONTACT_SYNC_STATE";
    public static final String BROADCAST_SYNC_ACD_GROUPS_STATE = "ACD_GROUPS_SYNC_STATE";
    public static final String BROADCAST_SYNC_VCARD_STATE = "VCARD_SYNC_STATE";        
    public static final String BROADCAST_SYNC_IMAGE_STATE = "IMAGE_SYNC_STATE";
    public static final String BROADCAST_SYNC_PRESENCE_STATE = "PRESENCE_SYNC_STATE";
    public static final String BROADCAST_ADD_CONTACT_STATE = "CONTACT_ADD_STATE";
    public static final String BROADCAST_DELETE_CONTACT_STATE = "CONTACT_DELETE_STATE";

    /**
     * State codes are the consecutive ints 256 (in progress), 257 (succeeded) and 258 (failed).
     */
    static final int STATE_SUCCEEDED = 257;
    static final int STATE_FAILED = 258;
    static final String CURRENT_STATE = "state";
    static final String ACTIVE_CHAT_ID = "CHAT_ID";
    static final int STATE_IN_PROGRESS = 256;
    /**
     * ChatsManager listens for this action and reads ACTIVE_CHAT_ID from it to learn which chat is
     * open.
     */
    static final String BROADCAST_ACTIVE_CHAT = "ACTIVE_CHAT";
}
