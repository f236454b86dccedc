/*
 * Holds the table and column names that DBHelper builds its SQL from; both tables have the same
 * two columns, the _ID key inherited from BaseColumns and a request id.
 */
package com.garbevia.tickets.android.db;

import android.provider.BaseColumns;

public final class DBContract {

    public static abstract class FailedRequest implements BaseColumns {

        public static final String TABLE_NAME = "failed_requests";
        public static final String COLUMN_NAME_REQUEST_ID = "request_id";
    }

    public static abstract class FailedLoadFundRequest implements BaseColumns {

        public static final String TABLE_NAME = "failed_load_funds_requests";
        public static final String COLUMN_NAME_REQUEST_ID = "request_id";
    }
}
