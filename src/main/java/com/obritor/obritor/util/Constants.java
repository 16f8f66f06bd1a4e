/*
 * Shared constants: paired label/key arrays for placement and package metrics, the client
 * credentials for the token request, and a few fixed numbers. Each label array lines up with its
 * key array by index, so an entry added or moved in one must be added or moved at the same
 * position in the other.
 */
package com.obritor.obritor.util;

public class Constants {
    /**
     * Display labels for placement metrics; entry i labels the key at PLACEMENT_VALUES[i], and
     * both arrays hold 16 entries.
     */
    public static final String[] PLACEMENT_HEADERS = new String[]{
            "Clicks",
            "Completion %",
            "Completions",
            "Impressions",
            "Total Spend",
            "CTR",
            "Viewability %",
            "Viewable Imps",
            "Views",
            "Conversions",
            "CPM",
            "CPA",
            "CPC",
            "CPCV",
            "CPV",
            "vCPM",
    };

    /**
     * Metric keys matched to PLACEMENT_HEADERS by position; for example index 4 "total_fees" is
     * shown as "Total Spend".
     */
    public static final String[] PLACEMENT_VALUES = new String[]{
            "clicks",
            "pct_completions",
            "completions",
            "impressions",
            "total_fees",
            "ctr",
            "view_impressions_rate",
            "view_impressions",
            "views",
            "conversions",
            "cpm",
            "cpa",
            "cpc",
            "cpcv",
            "cpv",
            "vcpm",
    };

    /**
     * Package metric keys, 19 entries paired by index with PACKAGE_DESC_HEADERS; here "total_fees"
     * is labelled "Budget".
     */
    public static final String[] PACKAGE_VALUES = new String[]{
            "clicks",
            "pct_completions",
            "completions",
            "impressions",
            "total_fees",
            "ctr",
            "view_impressions_rate",
            "view_impressions",
            "views",
            "engagements",
            "viewable_views",
            "viewable_complete100",
            "viewable_impressions",
            "incremental_reach",
            "viewable_impressions_other",
            "viewable_impressions_ias_mrc",
            "viewable_impressions_moat_mrc",
            "viewable_impressions_moat_groupm",
            "otimpressions"
    };

    /**
     * Labels are not unique: indices 12 and 14 both read "Viewable Impressions", so look entries
     * up by index, not by label.
     */
    public static final String[] PACKAGE_DESC_HEADERS = new String[]{
            "Clicks",
            "Completion %",
            "Completions",
            "Impressions",
            "Budget",
            "CTR",
            "Viewability %",
            "Viewable Imps",
            "Views",
            "Engagements",
            "Viewable Views",
            "Viewable Completions",
            "Viewable Impressions",
            "Incremental Reach",
            "Viewable Impressions",
            "Viewable Impressions (IAS - MRC)",
            "Viewable Impressions (MOAT - MRC)",
            "Viewable Impressions (MOAT - GROUPM)",
            "On-target Impressions"
    };

    /**
     * Read as positions in PLACEMENT_VALUES, 1, 5 and 6 select pct_completions, ctr and
     * view_impressions_rate.
     */
    public static final int[] PLACEMENT_DOUBLE = new int[]{
            1,
            5,
            6
    };

    public static final String OBRITOR_API
            = "https://play.google.com/store/apps/details?id=com.obritor.obritor";

    /**
     * LoginUtil.login joins APP_ID and APP_SECRET as "id:secret" and Base64-encodes the pair into
     * the Basic Authorization header of the token request.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET
            = "YOUR_APP_SECRET";

    public static final String PLACEMENT_DETAIL_VALUE = "0x1024";

    public static final int DB_VERSION = 4;

    public static final int REQUEST_SWITCH_ACCOUNT = 257;
}
