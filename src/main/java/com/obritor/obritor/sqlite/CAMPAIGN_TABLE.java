package com.obritor.obritor.sqlite;

/**
 * Columns come from CAMPAIGN_COMMON_TABLE; only the table name is declared here.
 */
public class CAMPAIGN_TABLE extends CAMPAIGN_COMMON_TABLE {
    //CAMPAIGN_TABLE stores campaign items
    public static final String TABLE_NAME = "CAMPAIGN";
}
