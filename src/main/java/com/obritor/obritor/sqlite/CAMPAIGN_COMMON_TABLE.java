package com.obritor.obritor.sqlite;

/**
 * The campaign columns that CAMPAIGN_TABLE and FAVCAMPAIGN_TABLE share.
 */
public class CAMPAIGN_COMMON_TABLE {
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String CAMPAIGN_NAME = "campaign_name";
    public static final String ADVERTISER_ID = "advertiser_id";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    //the campaign's timezone id
    public static final String URI = "uri";
    public static final String STATUS = "status";
}
