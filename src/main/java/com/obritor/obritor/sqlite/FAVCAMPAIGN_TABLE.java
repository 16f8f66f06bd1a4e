package com.obritor.obritor.sqlite;

public class FAVCAMPAIGN_TABLE extends CAMPAIGN_COMMON_TABLE {
    /**
     * Shares campaign columns with CAMPAIGN_TABLE and adds a username column.
     */
    public final static String TABLE_NAME = "FAVCAMPAIGN";
    //username is user's login ID saved in the database to differentiate favorite campaigns from different users
    public static final String USER_NAME = "username";
}
