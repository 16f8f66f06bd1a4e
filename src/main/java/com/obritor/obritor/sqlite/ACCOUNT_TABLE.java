package com.obritor.obritor.sqlite;

/**
 * Holds table and column names only; no data lives in this class.
 */
public class ACCOUNT_TABLE {
    //one table to record the accounts user logged in before
    public static final String TABLE_NAME = "ACCOUNT_HISTORY";
    public static final String USER_ID = "user_id";
    public static final String EMAIL = "email";
    public static final String URI = "uri";
}
