package com.obritor.obritor.sqlite;

public class PACKAGE_TABLE {
    //SQLite table
    public static final String TABLE_NAME = "PACKAGE";
    public static final String SORT_ORDER = "sort_order";
    public static final String START_DAY = "start_day";
    public static final String END_DAY = "end_day";
    public static final String STATUS = "status";
    public static final String PCT_COMPLETIONS = "pct_completions";
    public static final String IMPRESSIONS = "impressions";
    public static final String VIEWS = "views";
    /**
     * The constant is CLICK, but the stored column name is "clicks".
     */
    public static final String CLICK = "clicks";
    public static final String TOTAL_FEES = "total_fees";
    public static final String CONVERSIONS = "conversions";
    public static final String COMPLETIONS = "completions";
    /**
     * The package id column is stored as "pid", not "package_id".
     */
    public static final String PACKAGE_ID = "pid";
    public static final String DESCRIPTION = "description";
    public static final String PACKAGE_NAME = "name";

    // cpm: cost for each 1000 impressions;
    // vCpm: cost for each 1000 viewable impressions;
    // cpv: cost per view
    // cpa: cost per action
    // cpc: cost per click
    // cpcv: cost per completed view
    // ctr: click through rate, percentage related to impressions
    // viewable impressions rate, percentage related to impressions
    // view impressions: viewable impressions
    public static final String CPM = "cpm";
    /**
     * Lowercase v in the field name; the column is "vcpm".
     */
    public static final String vCPM = "vcpm";
    public static final String CPV = "cpv";
    public static final String CPA = "cpa";
    public static final String CPC = "cpc";
    public static final String CPCV = "cpcv";
    /**
     * Rate against impressions: for example, 30 clicks over 1,500 impressions gives a ctr of 2
     * percent.
     */
    public static final String CTR = "ctr";
    /**
     * The field name says VIEWABLE, but the column text is "view_impressions_rate". Keep the
     * string when renaming the field.
     */
    public static final String VIEWABLE_IMPRESSIONS_RATE = "view_impressions_rate";
    /**
     * Column "view_impressions" holds viewable impressions, the numerator of the rate above.
     */
    public static final String VIEWABLE_IMPRESSIONS = "view_impressions";
}
