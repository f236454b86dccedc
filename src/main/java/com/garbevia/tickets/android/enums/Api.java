/*
 * Maps each server call to the relative path that toString returns; the %s markers are
 * placeholders for the path segment and query values named beside them, filled in the order they
 * appear.
 */
package com.garbevia.tickets.android.enums;

/**
 * Enumeration for API calls.
 */
public enum Api
{
    EVENTS_LIST("/getCurrentEvents?macAddress=%s"),
    CHECK_WRISTBAND("/checkWristband/%s?event=%s"),
    REGISTER("/newRegistration"),
    DEREGISTER("/removeRegistration?tagUID=%s&eventId=%s"),

    GET_TAGS_BY_EMAIL("/getTagsByEmail?email=%s&eventId=%s"),
    GET_TAGS_BY_CC("/getTagsByCC?lastFour=%s&eventId=%s"),
    GET_TAGS_BY_NAME("/getTagsByName?firstName=%s&lastName=%s&eventId=%s"),
    VOID_REGISTRATIONS("/voidRegistrations"),

    UID_STATUS("/getUIDStatus?tagUID=%s&event=%s"),
    REGISTER_LOAD_FUNDS("/registerLoadFunds"),
    LOAD_FUNDS("/loadFunds"),
    REFUND("/refund"),
    VOID_LOAD_FUNDS("/voidLoadFunds"),

    UPDATE_PIN_EMAIL("/updatePinEmail"),
    UPDATE_TOKEN_ITEM("/updateTokenItem");


    /**
     * Fixed per constant; toString returns it unchanged, %s markers included.
     */
    private final String path;

    Api(String path)
    {
        this.path = path;
    }

    @Override
    public String toString()
    {
        return path;
    }
}
