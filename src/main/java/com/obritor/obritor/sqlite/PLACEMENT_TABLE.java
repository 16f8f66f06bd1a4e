/*
 * Keeps the name of the placement table and its column names as constants, so the placement
 * methods in TuMoDBController spell each column the same way in every query. Insert statements
 * write the id, name, status, ad template and day columns. A separate update statement writes the
 * statistic columns. ad_template is the only column here that the site table lacks.
 */
package com.obritor.obritor.sqlite;

public class PLACEMENT_TABLE {
    public final static String TABLE_NAME = "PLACEMENT";
    public final static String PLACEMENT_NAME = "placement_name";
    public final static String PLACEMENT_ID = "placement_id";
    public final static String TOTAL_FEES = "total_fees";
    public final static String IMPRESSIONS = "impressions";
    public final static String VIEWS = "views";
    public final static String COMPLETIONS = "completions";
    public final static String PCT_COMPLETIONS = "pct_completions";
    public final static String CLICK = "clicks";
    public final static String CTR = "ctr";
    /**
     * The constant name and the column text differ here, so any hand-written SQL must use
     * view_impressions.
     */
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
    public final static String AD_TEMPLATE = "ad_template";
}
