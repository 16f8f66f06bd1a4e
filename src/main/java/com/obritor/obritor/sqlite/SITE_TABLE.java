/*
 * Keeps the site table and its column names as constants for the site methods in TuMoDBController.
 * The table itself is stored as PSITE. Every statistic column is written in the same insert as the
 * id, name, status and day columns. Unlike placements, sites have no ad template column.
 */
package com.obritor.obritor.sqlite;

public class SITE_TABLE {
    public final static String TABLE_NAME = "PSITE";
    public final static String SITE_NAME = "name";
    /**
     * The key is the column sid, which status updates match against.
     */
    public final static String SITE_ID = "sid";
    public final static String TOTAL_FEES = "total_fees";
    public final static String IMPRESSIONS = "impressions";
    public final static String VIEWS = "views";
    public final static String COMPLETIONS = "completions";
    public final static String PCT_COMPLETIONS = "pct_completions";
    public final static String CLICK = "clicks";
    public final static String CTR = "ctr";
    public final static String VIEWABLE_IMPRESSIONS = "view_impressions";
    public final static String VIEWABLE_IMPRESSIONS_RATE = "view_impressions_rate";
    public final static String CONVERSIONS = "conversions";
    public final static String CPM = "cpm";
    public final static String CPA = "cpa";
    public final static String CPC = "cpc";
    public final static String CPCV = "cpcv";
    public final static String CPV = "cpv";
    public final static String vCPM = "vcpm";
    public final static String STATUS = "status";
    public final static String START_DAY = "start_day";
    public final static String END_DAY = "end_day";

}
