/*
 * Collects shared string keys in groups by prefix: preference keys with their file name, intent
 * extra keys and two request parameter names, plus a password value and one boolean switch.
 */
package com.garbevia.tickets.android.commons;

public class Constants {

    /**
     * Anything written under one of these keys is found only through the same string, so editing a
     * value detaches data saved under the old one.
     */
    public static final String SHARED_PREFS_FILE_NAME = "com.garbevia.tickets.pref.PREFERENCE_FILE_KEY";
    public static final String SHARED_PREF_TABLET_ID = "com.garbevia.tickets.pref.TABLET_ID";
    public static final String SHARED_PREF_EVENT_ID = "com.garbevia.tickets.pref.EVENT_ID";
    public static final String SHARED_PREF_EVENT_NAME = "com.garbevia.tickets.pref.EVENT_NAME";
    public static final String SHARED_PREF_MAC_ADDRESS = "com.garbevia.tickets.pref.MAC_ADDRESS";
    public static final String SHARED_PREF_SERVER_TIMESTAMP = "com.garbevia.tickets.pref.SERVER_TIMESTAMP";
    public static final String SHARED_PREF_REQUEST_COUNTER = "com.garbevia.tickets.pref.REQUEST_COUNTER";
    public static final String SHARED_PREF_USER_ID = "com.garbevia.tickets.pref.USER_ID";
    public static final String SHARED_PREF_ADMIN_CODE = "com.garbevia.tickets.pref.ADMIN_CODE";

    public static final String PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

    /**
     * These keys differ from the pref keys only in their extra segment, so the two groups cannot
     * collide.
     */
    public static final String EXTRA_TAG_UID = "com.garbevia.tickets.extra.TAG_UID";
    public static final String EXTRA_TAG_NICKNAME = "com.garbevia.tickets.extra.TAG_NICKNAME";
    public static final String EXTRA_UID_INFO = "com.garbevia.tickets.extra.UID_INFO";
    public static final String EXTRA_AMOUNT = "com.garbevia.tickets.extra.AMOUNT";
    public static final String EXTRA_EMAIL = "com.garbevia.tickets.extra.EMAIL";
    public static final String EXTRA_ZIP_CODE = "com.garbevia.tickets.extra.ZIP_CODE";
    public static final String EXTRA_ADDRESS = "com.garbevia.tickets.extra.ADDRESS";
    public static final String EXTRA_FLOW = "com.garbevia.tickets.extra.FLOW";
    public static final String EXTRA_MODE_LOAD_FUNDS = "com.garbevia.tickets.extra.MODE_LOAD_FUNDS";
    public static final String EXTRA_REFERENCE = "com.garbevia.tickets.extra.REFERENCE";
    public static final String EXTRA_PIN = "com.garbevia.tickets.extra.PIN";
    public static final String EXTRA_EPD = "com.garbevia.tickets.extra.EPD";
    public static final String EXTRA_CVV = "com.garbevia.tickets.extra.CVV";

    /**
     * Plain short names with no namespace prefix, unlike the keys above.
     */
    public static final String PARAM_MAC_ADDRESS = "macAddress";
    public static final String PARAM_USER = "user";

    /**
     * As a static final boolean this is a compile-time constant, so code that branches on it is
     * fixed at compile time, and changing it means recompiling every class that uses it.
     */
    public static final boolean REVERSE_UID = true;
}
