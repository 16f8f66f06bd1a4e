/*
 * Fetches campaign, package, placement and site data from the reporting and trafficking API and
 * turns each JSON reply into rows in the local SQLite database, through TuMoDBController, or into
 * display values sent to the caller's Handler. Each public method builds a URL from one of the
 * templates below and sends one request through MobileWebApi. Its response listener then maps the
 * JSON and ends with a success, cancel or error message on the handler. Database writes share a
 * single SQLiteStatement handed to an OnStatementListener, which is rebound and executed once per
 * row. fetchSites, executeStatement and fillDetailData derive the same cost figures from the first
 * stats bucket.
 */
package com.obritor.obritor.model;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.obritor.obritor.bean.CampaignItem;
import com.obritor.obritor.bean.DetailItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.FormatUtil;
import com.obritor.obritor.util.TMReference;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignModel {
    /**
     * The campaign list pages by the %d offset alone, and each page asks for up to 1000 campaigns;
     * fetchMoreCampaigns fills the slot with its int argument.
     */
    private static final String FETCH_MORE_CAMPAIGNS_URL = "https://api.obritor.com/v3/trafficking/campaigns?offset=%d&limit=1000";
    /**
     * This is the first page of campaigns, the same as FETCH_MORE_CAMPAIGNS_URL at offset 0.
     * fetchCampaigns uses it, and it is the only campaign fetch that clears the stored campaigns
     * first.
     */
    private static final String FETCH_CAMPAIGNS_URL = "https://api.obritor.com/v3/trafficking/campaigns?offset=0&limit=1000";
    /**
     * The reporting templates fill their three %s slots in order: an id, the start day and the end
     * day. Callers append &timezone= only when a timezone is given, so none of the templates
     * carries one itself.
     */
    private static final String FETCH_CAMPAIGN_DETAIL_URL = "https://api.obritor.com/v2/reporting/campaigns/%s?start_day=%s&end_day=%s";
    private static final String FETCH_PACKAGES_URL = "https://api.obritor.com/v2/reporting/campaigns/%s/packages?limit=1000&start_day=%s&end_day=%s";
    private static final String FETCH_PLACEMENTS_URL = "https://api.obritor.com/v2/reporting/campaigns/%s/placements?limit=1000&start_day=%s&end_day=%s";
    /**
     * The %s id slot sits under the placements path, though fetchSites fills it from a parameter
     * named cid. The sort and order parameters ask for the sites by impressions, highest first.
     */
    private static final String FETCH_SITES_URL = "https://api.obritor.com/v2/reporting/placements/%s/sites?limit=1000&start_day=%s&end_day=%s&sort=impressions&order=desc";
    private static final String FETCH_PACKAGE_DETAIL_URL = "https://api.obritor.com/v2/reporting/packages/%s?start_day=%s&end_day=%s";
    /**
     * The trafficking templates take a single %s id and no date range. The description fetches
     * read settings from them, not stats.
     */
    private static final String FETCH_PACKAGE_DESCRIP_URL = "https://api.obritor.com/v3/trafficking/packages/%s";
    /**
     * Both list templates take a campaign id. The placement list template serves
     * fetchSimplePlacementList, fetchPlacementList and fetchPackagePlacementList, which request
     * the same items and differ only in how they filter them.
     */
    private static final String FETCH_PACKAGE_LIST_URL = "https://api.obritor.com/v3/trafficking/campaigns/%s/packages?limit=1000";
    private static final String FETCH_PLACEMENT_DESCRIP_URL = "https://api.obritor.com/v3/trafficking/placements/%s";
    private static final String FETCH_PLACEMENT_LIST_URL = "https://api.obritor.com/v3/trafficking/campaigns/%s/placements?limit=1000";
    private static final String FETCH_PLACEMENT_DETAIL_URL = "https://api.obritor.com/v2/reporting/placements/%s?start_day=%s&end_day=%s";
    /**
     * The three update targets differ only in their path segment; updateSwipeState picks one from
     * its isPackage and isSite flags.
     */
    private static final String UPDATE_PACKAGE_STATE_URL = "https://api.obritor.com/v3/trafficking/packages/%s";
    private static final String UPDATE_PLACEMENT_STATE_URL = "https://api.obritor.com/v3/trafficking/placements/%s";
    private static final String UPDATE_SITE_STATE_URL = "https://api.obritor.com/v3/trafficking/sites/%s";

    /**
     * fetch for campaigns
     */
    public static void fetchCampaigns(Context context,
                                      final Handler handler,
                                      List<Pair<String, String>> headers) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // The first argument is 0 here and in every fetch, and 2 only in updateSwipeState. The
        // headers pass through unchanged, and null means no params are sent.
        api.requestJSONObject(0, CampaignModel.FETCH_CAMPAIGNS_URL, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                // A body without items ends in the branches at the bottom: one carrying failcode
                // is reported as a cancel, and any other is an error. Most fetches in this class
                // close with the same three-way split.
                if (object.has("items")) {
                    boolean morePage = false;
                    // has_more_items falls back to false when paging or the flag is missing. If
                    // paging is present but not an object, optJSONObject returns null and the next
                    // line throws.
                    if (object.has("paging")) {
                        JSONObject pobj = object.optJSONObject("paging");
                        morePage = pobj.optBoolean("has_more_items");
                    }
                    // The flag is copied into a final local so the anonymous listener below can
                    // read it. It reaches the handler with the success message once all items are
                    // stored.
                    final boolean hasMorePage = morePage;
                    final JSONArray array = object.optJSONArray("items");
                    // The table is cleared only after a non-empty items array is confirmed. An
                    // empty page, or items that are not an array, keeps the previously stored
                    // campaigns and sends an error instead.
                    if (array != null && array.length() > 0) {
                        TuMoDBController.instance().db_clearCampaigns();
                        //save new data
                        TuMoDBController.instance().db_insertCampaigns(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    // The status is compared exactly, so only the literal text
                                    // Inactive is skipped. A missing status reads as an empty
                                    // string, and that campaign is stored.
                                    String status = iobj.optString("status");
                                    if (!status.equals("Inactive")) {
                                        // The CampaignItem only holds the parsed values until they
                                        // are bound; it is not kept or sent anywhere.
                                        CampaignItem item = new CampaignItem();
                                        // The uri field is filled from timezone_id and ends up in
                                        // column 6 of the insert.
                                        item.uri = iobj.optString("timezone_id");
                                        item.campaignId = iobj.optString("campaign_id");
                                        item.advertiseId = iobj.optString("advertiser_id");
                                        item.campaignName = iobj.optString("campaign_name");
                                        // isNull is checked first because optString on a JSON null
                                        // yields the text null. With the check, a null or absent
                                        // start_time or end_time is stored as an empty string.
                                        item.startTime = iobj.isNull("start_time") ? "":iobj.optString("start_time");
                                        item.endTime = iobj.isNull("end_time") ? "":iobj.optString("end_time");
                                        item.status = iobj.optString("status");

                                        statement.bindString(1, item.campaignId);
                                        statement.bindString(2, item.campaignName);
                                        statement.bindString(3, item.advertiseId);
                                        statement.bindString(4, item.startTime);
                                        statement.bindString(5, item.endTime);
                                        statement.bindString(6, item.uri);
                                        statement.bindString(7, item.status);
                                        // executeInsert returns the new row id, or -1 on failure.
                                        // The first failure sends an error and returns false,
                                        // which stops the loop at that campaign.
                                        long executeResponse = statement.executeInsert();
                                        if (executeResponse < 0) {
                                            MobileWebApi.sendErrorMessage(handler);
                                            return false;
                                        }
                                    }
                                }
                                // Success is sent only once, after the loop has passed every item,
                                // and carries the has_more_items flag of this page.
                                MobileWebApi.sendSuccessMessage(handler, hasMorePage);
                                return true;
                            }
                        });
                    } else {
                        // An items key whose value is empty or not an array counts as an error,
                        // not as an empty success.
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * Parses and filters the page at the given offset exactly as fetchCampaigns does. It does not
     * clear the stored campaigns, so each page is added to the rows already written.
     */
    public static void fetchMoreCampaigns(Context context,
                                      final Handler handler,
                                      List<Pair<String, String>> headers,
                                          int offset) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // %d takes the int offset; for example, offset 1000 yields offset=1000&limit=1000 in the
        // query.
        String url_more_camp = String.format(FETCH_MORE_CAMPAIGNS_URL,offset);
        api.requestJSONObject(0, url_more_camp, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    boolean morePage = false;
                    if (object.has("paging")) {
                        JSONObject pobj = object.optJSONObject("paging");
                        morePage = pobj.optBoolean("has_more_items");
                    }
                    final boolean hasMorePage = morePage;
                    final JSONArray array = object.optJSONArray("items");
                    // An empty page is an error here too, even when the previous page reported
                    // has_more_items as true.
                    if (array != null && array.length() > 0) {
                        //save new data
                        TuMoDBController.instance().db_insertCampaigns(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    String status = iobj.optString("status");
                                    // Inactive campaigns are skipped as on the first page, so a
                                    // page made only of them inserts nothing and still reports
                                    // success.
                                    if (!status.equals("Inactive")) {
                                        CampaignItem item = new CampaignItem();
                                        item.uri = iobj.optString("timezone_id");
                                        item.campaignId = iobj.optString("campaign_id");
                                        item.advertiseId = iobj.optString("advertiser_id");
                                        item.campaignName = iobj.optString("campaign_name");
                                        item.startTime = iobj.isNull("start_time") ? "":iobj.optString("start_time");
                                        item.endTime = iobj.isNull("end_time") ? "":iobj.optString("end_time");
                                        item.status = iobj.optString("status");

                                        statement.bindString(1, item.campaignId);
                                        statement.bindString(2, item.campaignName);
                                        statement.bindString(3, item.advertiseId);
                                        statement.bindString(4, item.startTime);
                                        statement.bindString(5, item.endTime);
                                        statement.bindString(6, item.uri);
                                        statement.bindString(7, item.status);
                                        long executeResponse = statement.executeInsert();
                                        if (executeResponse < 0) {
                                            MobileWebApi.sendErrorMessage(handler);
                                            return false;
                                        }
                                    }
                                }
                                // The flag sent here comes from this page's paging object only.
                                MobileWebApi.sendSuccessMessage(handler, hasMorePage);
                                return true;
                            }
                        });
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     *
     * fetch for campaign detail
     */
    public static void fetchCampaignDetails(Context context,
                                            final Handler handler,
                                            List<Pair<String, String>> headers,
                                            final String cid,
                                            String startDay,
                                            String endDay,
                                            String timezone) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        // cid, startDay and endDay are inserted as given, with no encoding. The timezone is
        // appended only when it is non-empty, so null and an empty string both give a URL without
        // it.
        String url_detail = String.format(FETCH_CAMPAIGN_DETAIL_URL, cid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_detail = url_detail + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        // stats must be an object: otherwise optJSONObject returns null and
                        // sobj.optJSONArray on the line below throws.
                        if (object.has("stats")) {
                            JSONObject sobj = object.optJSONObject("stats");

                            // A fresh DetailItem is built for each response and handed to the
                            // handler. Only the first bucket of stats feeds it, through
                            // fillDetailData.
                            DetailItem item = new DetailItem();
                            item.name = object.optString("campaign_name");
                            JSONArray array = sobj.optJSONArray("buckets");
                            fillDetailData(array, item);
                            // A missing or empty buckets array still reports success, with
                            // hasValue false on the item.
                            MobileWebApi.sendSuccessMessage(handler, item);
                        } else {
                            if (object.has("failcode")) {
                                MobileWebApi.sendCancelMessage(handler);
                            } else {
                                MobileWebApi.sendErrorMessage(handler);
                            }
                        }
                    }
                });
    }

    /**
     * fetchs for detailed info of packages
     */
    public static void fetchPackageDescript(Context context,
                                            final Handler handler,
                                            List<Pair<String, String>> headers,
                                            final String pid) {
        // The package settings are built as a list of display strings in this order: pacing
        // source, flight dates, goal and pacing strategy. A budget-cap line follows only when the
        // source is not Placement and a budget_cap is present, so the list holds four or five
        // entries.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_detail = String.format(FETCH_PACKAGE_DESCRIP_URL, pid);
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        // failcode is checked first, so any body without it is parsed. Missing
                        // fields fall back to the defaults below rather than producing an error
                        // message.
                        if (object.has("failcode")) {
                            MobileWebApi.sendCancelMessage(handler);
                        } else {
                            ArrayList<String> items = new ArrayList<String>();
                            //resource
                            String resource = object.optString("pace_on");
                            String goalField = "primary_goal";

                            if (resource.equals("primary_goal")) {
                                resource = "Package";
                            } else if (resource.equals("budget")) {
                                resource = "Package";
                                goalField = "budget_cap";
                            } else if (resource.equals("null")) {
                                resource = "Placement";
                            }
                            items.add(resource);

                            //start end time
                            String time = "";
                            String start_time = object.optString("start_time");
                            String end_time = object.optString("end_time");
                            // Both times need a hyphen. Each is split on hyphens into parts p0,
                            // p1, p2 and printed as p1/p2/ followed by characters 2 and 3 of p0;
                            // for example, parts abcd, ef and gh give ef/gh/cd. Fewer than three
                            // parts, or a p0 shorter than four characters, throws.
                            if (start_time.contains("-") && end_time.contains("-")) {
                                String[] svalues = start_time.split("-");
                                String[] evalues = end_time.split("-");
                                time = String.format("%s/%s/%s - %s/%s/%s", svalues[1], svalues[2], svalues[0].substring(2, 4),
                                                                            evalues[1], evalues[2], evalues[0].substring(2, 4));
                            }
                            // The date cell is added even when empty, so the goal always stays the
                            // third entry.
                            items.add(time);

                            //primary goal
                            String cell = "0";
                            String metricValue = "";
                            if (object.has(goalField) && !object.isNull(goalField)) {
                                JSONObject bobj = object.optJSONObject(goalField);
                                String metri = bobj.optString("metric");
                                // The amount is read as text and parsed. A missing amount gives an
                                // empty string, and Double.valueOf then throws
                                // NumberFormatException.
                                double amount = Double.valueOf(bobj.optString("amount"));
                                metricValue = FormatUtil.formatDoubleFeeValue(amount);
                                // The metric is lowercased before it is matched against
                                // PACKAGE_VALUES. On a match, total_fees gets the currency prefix
                                // and any other value gets the PACKAGE_DESC_HEADERS entry at the
                                // same index after the amount. An unmatched metric is appended as
                                // received, so amount text A with metric m gives A m.
                                if (!metri.isEmpty()) {
                                    String desup = metri.toLowerCase();
                                    boolean isExist = false;
                                    for (int i = 0; i != Constants.PACKAGE_VALUES.length; ++i) {
                                        if (desup.equals(Constants.PACKAGE_VALUES[i])) {
                                            if (desup.equals("total_fees")) {
                                                metricValue = TMReference.instance().getCurrency() + metricValue;
                                            } else {
                                                metricValue = metricValue + " " + Constants.PACKAGE_DESC_HEADERS[i];
                                            }
                                            isExist = true;
                                            break;
                                        }
                                    }
                                    if (!isExist) {
                                        metricValue = metricValue + " " + metri;
                                    }
                                }
                                // Known intervals become phrases: flight becomes all time, and
                                // day, week and month become a day, a week and a month. Any other
                                // value is kept raw, and an empty one leaves a trailing space in
                                // the cell.
                                String interval = bobj.optString("interval");
                                if (interval.equals("flight")) {
                                    interval = "all time";
                                } else if (interval.equals("day")) {
                                    interval = "a day";
                                } else if (interval.equals("week")) {
                                    interval = "a week";
                                } else if (interval.equals("month")) {
                                    interval = "a month";
                                }

                                cell = String.format("%s %s", metricValue, interval);
                            }
                            items.add(cell);

                            //pacing strategy
                            String paceMode = "Even";
                            if (object.has("pacing_strategy") &&
                                    !object.isNull("pacing_strategy")) {
                                paceMode = object.optString("pacing_strategy");
                                if (paceMode.equals("even")) {
                                    paceMode = "Even";
                                } else if (paceMode.equals("frontload")) {
                                    paceMode = "Aggressive Front Load";
                                } else if(paceMode.equalsIgnoreCase("FRONTLOAD_PACING")){
                                    paceMode = "Front Load";
                                }
                            }
                            // The pacing strategy is always the fourth entry, so the optional cap
                            // line can only be fifth.
                            items.add(paceMode);

                            //budget cap
                            if (!resource.equals("Placement") &&
                                    object.has("budget_cap") &&
                                    !object.isNull("budget_cap")) {
                                // Unlike the goal, the cap metric is compared without lowercasing
                                // and against PLACEMENT_VALUES and PLACEMENT_HEADERS, and its
                                // amount also goes through formatEndZeroString.
                                JSONObject bobj = object.optJSONObject("budget_cap");
                                String metri = bobj.optString("metric");
                                double amount = Double.valueOf(bobj.optString("amount"));
                                // An unknown metric is appended as received, as for the goal.
                                metricValue = FormatUtil.formatEndZeroString(FormatUtil.formatDoubleFeeValue(amount)) + " " + metri;

                                for (int i = 0; i != Constants.PLACEMENT_VALUES.length; ++i) {
                                    if (metri.equals(Constants.PLACEMENT_VALUES[i])) {
                                        metricValue = FormatUtil.formatDoubleFeeValue(amount);
                                        metricValue = FormatUtil.formatEndZeroString(metricValue);
                                        if (metri.equals("total_fees")) {
                                            metricValue = TMReference.instance().getCurrency() + metricValue;
                                        } else {
                                            metricValue = metricValue + " " + Constants.PLACEMENT_HEADERS[i];
                                        }
                                        break;
                                    }
                                }

                                // The cap's interval gets the same phrase mapping as the goal's,
                                // with unknown values kept raw.
                                String interval = bobj.optString("interval");
                                if (interval.equals("flight")) {
                                    interval = "all time";
                                } else if (interval.equals("day")) {
                                    interval = "a day";
                                } else if (interval.equals("week")) {
                                    interval = "a week";
                                } else if (interval.equals("month")) {
                                    interval = "a month";
                                }

                                String cell2 = String.format("%s %s", metricValue, interval);
                                items.add(cell2);
                            }
                            // The handler receives the ArrayList itself; its size of four or five
                            // shows whether a cap line was added.
                            MobileWebApi.sendSuccessMessage(handler, items);
                        }
                    }
                });
    }

    public static void fetchPackageDetails(Context context,
                                           final Handler handler,
                                           List<Pair<String, String>> headers,
                                           final String pid,
                                           String startDay,
                                           String endDay,
                                           String timezone) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        // Works like fetchCampaignDetails, but the item takes its name from package_name and also
        // carries package_id as pid.
        String url_detail = String.format(FETCH_PACKAGE_DETAIL_URL, pid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_detail = url_detail + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        // A reply without stats follows the usual split: cancel when failcode is
                        // present, error otherwise.
                        if (object.has("stats")) {
                            JSONObject sobj = object.optJSONObject("stats");

                            DetailItem item = new DetailItem();
                            item.name = object.optString("package_name");
                            item.pid = object.optString("package_id");
                            JSONArray array = sobj.optJSONArray("buckets");
                            fillDetailData(array, item);
                            // The item is sent even when fillDetailData found no buckets; hasValue
                            // tells the receiver which case occurred.
                            MobileWebApi.sendSuccessMessage(handler, item);
                        } else {
                            if (object.has("failcode")) {
                                MobileWebApi.sendCancelMessage(handler);
                            } else {
                                MobileWebApi.sendErrorMessage(handler);
                            }
                        }
                    }
                });
    }

    public static void fetchPlacementDetails(Context context,
                                             final Handler handler,
                                             List<Pair<String, String>> headers,
                                             final String cid,
                                             String startDay,
                                             String endDay,
                                             String timezone) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        // The id goes into the placements reporting path even though the parameter is named cid.
        String url_detail = String.format(FETCH_PLACEMENT_DETAIL_URL, cid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_detail = url_detail + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        if (object.has("stats")) {
                            JSONObject sobj = object.optJSONObject("stats");

                            DetailItem item = new DetailItem();
                            // The name comes from placement_name, and no pid is set on this item.
                            item.name = object.optString("placement_name");
                            JSONArray array = sobj.optJSONArray("buckets");
                            fillDetailData(array, item);
                            MobileWebApi.sendSuccessMessage(handler, item);
                        } else {
                            if (object.has("failcode")) {
                                MobileWebApi.sendCancelMessage(handler);
                            } else {
                                MobileWebApi.sendErrorMessage(handler);
                            }
                        }
                    }
                });
    }

    /**
     * get simple placement info, then check out if exist placements without package
     */
    public static void fetchSimplePlacementList(Context context,
                                          final Handler handler,
                                          List<Pair<String, String>> headers,
                                          final String cid) {
        // Requests the same placement list as fetchPlacementList but stores no placements. It only
        // checks whether any placement lacks a package.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_list = String.format(FETCH_PLACEMENT_LIST_URL, cid);
        api.requestJSONObject(0, url_list, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    if (array != null && array.length() > 0) {
                        // The scan stops at the first placement that is not Deleted and whose
                        // package_id is empty or reads null, which is how a JSON null arrives
                        // through optString. Every status except Deleted counts, Inactive
                        // included.
                        boolean isNoAssociate = false;
                        for (int i = 0; i != array.length(); ++i) {
                            JSONObject iobj = array.optJSONObject(i);
                            String packageId = iobj.optString("package_id");
                            String status = iobj.optString("status");
                            if (!status.equals("Deleted") &&
                                    (TextUtils.isEmpty(packageId) || packageId.equals("null"))) {
                                isNoAssociate = true;
                                break;
                            }
                        }

                        if (isNoAssociate) {
                            // One pseudo package row is inserted, with id -1 and 1 in column 7,
                            // where fetchPackageList binds an empty string for every real package.
                            // Nothing is cleared first, so the row joins whatever db_insertPackage
                            // already holds.
                            TuMoDBController.instance().db_insertPackage(new TuMoDBController.OnStatementListener() {
                                @Override
                                public boolean onExecuteTransaction(SQLiteStatement statement) {
                                    statement.bindString(1, "-1");
                                    statement.bindString(2, "No Package Association");
                                    statement.bindString(3, "");
                                    statement.bindString(4, "");
                                    statement.bindString(5, "");
                                    statement.bindString(6, "");
                                    statement.bindString(7, "1"); //special flag
                                    long executeResponse = statement.executeInsert();
                                    if (executeResponse < 0) {
                                        MobileWebApi.sendErrorMessage(handler);
                                        return false;
                                    }
                                    MobileWebApi.sendSuccessMessage(handler);
                                    return true;
                                }
                            });
                        } else {
                            // When no placement lacks a package, or the list is empty, success is
                            // reported without touching the database.
                            MobileWebApi.sendSuccessMessage(handler);
                        }
                    } else {
                        MobileWebApi.sendSuccessMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        // Only a body without items reaches this point; it is a cancel when
                        // failcode is present and an error otherwise.
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get placements from the given campaign id
     */
    public static void fetchPlacementList(Context context,
                                          final Handler handler,
                                          List<Pair<String, String>> headers,
                                          final String cid) {
        //request network
        final MobileWebApi api = new MobileWebApi(context, handler);
        // Replaces all stored placements with the sas and site placements that are not Deleted and
        // have no package. The type is compared after lowercasing.
        String url_list = String.format(FETCH_PLACEMENT_LIST_URL, cid);
        api.requestJSONObject(0, url_list, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    if (array != null && array.length() > 0) {
                        // The table is cleared only once a non-empty list has arrived. A list
                        // whose placements are all filtered out still clears the table and reports
                        // success.
                        TuMoDBController.instance().db_clearPlacements();
                        //save new data
                        TuMoDBController.instance().db_insertPlacement(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    // Types other than sas and site are skipped before any field
                                    // is read, so they never reach the statement.
                                    String type = iobj.optString("placement_type").toLowerCase();
                                    if (type.equals("sas") || type.equals("site")) {
                                        String packageId = iobj.optString("package_id");
                                        String pid = iobj.optString("placement_id");
                                        String pdisplayName = iobj.optString("placement_name");
                                        String status = iobj.optString("status");

                                        String ad_template = iobj.optString("ad_template");
                                        // The stored ad_template of sas placements carries the
                                        // "obritor_sas" prefix; site placements keep the raw
                                        // value.
                                        if (type.equals("sas")) {
                                            ad_template = "obritor_sas"+ad_template;
                                        }
                                        String startDate = iobj.optString("start_time");
                                        String endDate = iobj.optString("end_time");

                                        // This filter runs after the values are read. A placement
                                        // is stored only when its package_id is empty or the text
                                        // null, which is how a JSON null arrives through
                                        // optString.
                                        if (status.equals("Deleted") ||
                                                (!TextUtils.isEmpty(packageId) && !packageId.equals("null"))) {
                                          continue;
                                        }
                                        // Six columns are bound. start_time and end_time go in as
                                        // returned, so a JSON null is stored as the text null,
                                        // unlike the campaign dates.
                                        statement.bindString(1, pid);
                                        statement.bindString(2, pdisplayName);
                                        statement.bindString(3, status);
                                        statement.bindString(4, ad_template);
                                        statement.bindString(5, startDate);
                                        statement.bindString(6, endDate);

                                        // As with campaigns, the first failed insert sends an
                                        // error and stops the loop.
                                        long executeResponse = statement.executeInsert();
                                        if (executeResponse < 0) {
                                            MobileWebApi.sendErrorMessage(handler);
                                            return false;
                                        }
                                    }
                                }
                                MobileWebApi.sendSuccessMessage(handler);
                                return true;
                            }
                        });
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get placement from the given campaigns id
     */
    public static void fetchPlacements(Context context,
                                      final Handler handler,
                                      List<Pair<String, String>> headers,
                                      final String cid,
                                      String startDay,
                                      String endDay,
                                      String timezone) {
       final MobileWebApi api = new MobileWebApi(context, handler);
        // Fetches stats for the campaign's placements over the day range. Rows are written only
        // through db_updatePlacement and executeStatement; nothing is cleared or inserted here.
        String url_stats = String.format(FETCH_PLACEMENTS_URL, cid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_stats = url_stats + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_stats, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    if (array != null && array.length() > 0) {
                        // An empty items array is an error; a non-empty one leads to one update
                        // per placement.
                        TuMoDBController.instance().db_updatePlacement(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    String pid = iobj.optString("placement_id");
                                    // Each item needs a stats object, or sobj is null and
                                    // optJSONArray throws. A missing buckets array is accepted,
                                    // and zeros are written for that placement.
                                    JSONObject sobj = iobj.optJSONObject("stats");
                                    JSONArray barray = sobj.optJSONArray("buckets");
                                    // executeStatement sends the error message itself on failure,
                                    // so only false is passed up here, and the loop stops at that
                                    // placement.
                                    boolean isSuccess = executeStatement(statement, handler, pid, barray);
                                    if (!isSuccess) {
                                        return false;
                                    }
                                }
                                MobileWebApi.sendSuccessMessage(handler);
                                return true;
                            }
                        });
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * swipe update requests
     * */
    public static void updateSwipeState(Context context,
                                        final Handler handler,
                                        List<Pair<String, String>> headers,
                                        final String itemId,
                                        final String json,
                                        boolean isPackage ,boolean isSite) {

        // The package URL is the default. isSite matters only when isPackage is false, where it
        // picks the site path over the placement path; for example, isPackage false and isSite
        // true target sites/itemId.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_swipe = String.format(UPDATE_PACKAGE_STATE_URL,itemId);
        if(!isPackage){
            if(isSite){
                url_swipe = String.format(UPDATE_SITE_STATE_URL,itemId);
            }else {
                url_swipe = String.format(UPDATE_PLACEMENT_STATE_URL,itemId);
            }
        }
        // The JSON body travels as the single params entry jsonKey, with request type 2 instead of
        // the 0 the fetches use.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("jsonKey", json);
        api.requestJSONObject(2, url_swipe, headers, params,
                              new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object,
                                   final long receivedTime) throws MobileWebApi.ServerResponseException, JSONException {
                // The returned status text is forwarded as the success payload. A reply without
                // status is a cancel when it has failcode and an error otherwise.
                if (object.has("status")) {
                    String status = object.optString("status");
                    MobileWebApi.sendSuccessMessage(handler, status);
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get packages from the given campaign id
     */
    public static void fetchPackageList(Context context,
                                        final Handler handler,
                                        List<Pair<String, String>> headers,
                                        final String cid) {
        //request network
        final MobileWebApi api = new MobileWebApi(context, handler);
        // Replaces the stored packages with every package of the campaign that is not Deleted,
        // keeping all other statuses.
        String url_list = String.format(FETCH_PACKAGE_LIST_URL, cid);
        api.requestJSONObject(0, url_list, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    // Unlike the placement lists, an empty items array here clears the table and
                    // still reports success. items must be an array, though: otherwise
                    // optJSONArray returns null and array.length() in the loop throws.
                    TuMoDBController.instance().db_clearPackages();
                    //save new data
                    TuMoDBController.instance().db_insertPackage(new TuMoDBController.OnStatementListener() {
                        @Override
                        public boolean onExecuteTransaction(SQLiteStatement statement) {
                            for (int i = 0; i != array.length(); ++i) {
                                JSONObject iobj = array.optJSONObject(i);
                                String pid = iobj.optString("package_id");
                                String pdisplayName = iobj.optString("package_name");
                                String status = iobj.optString("status");
                                String pdescription = iobj.optString("package_description");
                                String startDate = iobj.optString("start_time");
                                String endDate = iobj.optString("end_time");

                                // Deleted packages are skipped before binding, so they never reach
                                // the table.
                                if (status.equals("Deleted")) {
                                    continue;
                                }
                                // Column 3 holds the description and column 4 the status. Column 7
                                // is bound empty for every real package, while
                                // fetchSimplePlacementList writes 1 there for its -1 row.
                                statement.bindString(1, pid);
                                statement.bindString(2, pdisplayName);
                                statement.bindString(3, pdescription);
                                statement.bindString(4, status);
                                statement.bindString(5, startDate);
                                statement.bindString(6, endDate);
                                statement.bindString(7, "");

                                // The first failed insert sends an error and stops the loop;
                                // success follows only after every package.
                                long executeResponse = statement.executeInsert();
                                if (executeResponse < 0) {
                                    MobileWebApi.sendErrorMessage(handler);
                                    return false;
                                }
                            }
                            MobileWebApi.sendSuccessMessage(handler);
                            return true;
                        }
                    });
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }
    /**
     * get simple package lists
     */
    public static void fetchPackageSimpleList(Context context,
                                        final Handler handler,
                                        List<Pair<String, String>> headers,
                                        final String cid) {
        // Nothing is stored. The handler gets true when the campaign has no packages, meaning
        // items is empty or not an array, and false otherwise.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_list = String.format(FETCH_PACKAGE_LIST_URL, cid);
        api.requestJSONObject(0, url_list, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    if( array == null || array.length() == 0 ) {
                        MobileWebApi.sendSuccessMessage(handler, true);
                    }else {
                        MobileWebApi.sendSuccessMessage(handler, false);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get packages stats from the given campaign id
     */
    public static void fetchPackages(Context context,
                                     final Handler handler,
                                     List<Pair<String, String>> headers,
                                     final String cid,
                                     String startDay,
                                     String endDay,
                                     String timezone) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        // Follows the same update flow as fetchPlacements, keyed by package_id and written through
        // db_updatePackage.
        String url_stats = String.format(FETCH_PACKAGES_URL, cid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_stats = url_stats + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_stats, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    // An empty items array is an error here, not a success.
                    if (array != null && array.length() > 0) {
                        TuMoDBController.instance().db_updatePackage(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    String pid = iobj.optString("package_id");
                                    JSONObject sobj = iobj.optJSONObject("stats");
                                    JSONArray barray = sobj.optJSONArray("buckets");
                                    // On failure executeStatement has already sent the error, so
                                    // returning false only stops the loop.
                                    boolean isSuccess = executeStatement(statement, handler, pid, barray);
                                    if (!isSuccess) {
                                        return false;
                                    }
                                }
                                MobileWebApi.sendSuccessMessage(handler);
                                return true;
                            }
                        });
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get site stats
     */
    public static void fetchSites(Context context,
                                  final Handler handler,
                                  List<Pair<String, String>> headers,
                                  final String cid,
                                  String startDay,
                                  String endDay,
                                  String timezone) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        // cid fills the placement id slot of FETCH_SITES_URL. The optional timezone is appended as
        // in the other reporting fetches.
        String url_stats = String.format(FETCH_SITES_URL, cid, startDay, endDay);
        if (!TextUtils.isEmpty(timezone)) {
            url_stats = url_stats + "&timezone=" + timezone;
        }
        api.requestJSONObject(0, url_stats, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    // Sites are cleared before the insert, whatever the array length, so an empty
                    // list leaves the table empty and reports success. items must be an array, or
                    // array.length() in the loop throws.
                    TuMoDBController.instance().db_clearSites();
                    //save new data
                    TuMoDBController.instance().db_insertSite(new TuMoDBController.OnStatementListener() {
                        @Override
                        public boolean onExecuteTransaction(SQLiteStatement statement) {
                            for (int i = 0; i != array.length(); ++i) {
                                JSONObject iobj = array.optJSONObject(i);
                                String pid = iobj.optString("site_id");
                                String pdisplayName = iobj.optString("site_name");
                                String status = iobj.optString("status");
                                String startDate = iobj.optString("start_time");
                                String endDate = iobj.optString("end_time");

                                // These zero defaults are bound when a site has no buckets or no
                                // data object, so every listed site still gets a row.
                                long impressions = 0;
                                long views = 0;
                                long completions100 = 0;
                                double pct_completions100 = 0.;
                                long total_click_throughs = 0;
                                double ctr = 0.;
                                long viewable_impressions = 0;
                                double viewable_impression_rate = 0.;
                                long total_fees = 0;
                                int conversions_click_through = 0;
                                int conversions_view = 0;
                                int conversions_impressions = 0;
                                int conversions = 0;

                                double cpm = 0.;
                                double cpa = 0.;
                                double cpc = 0.;
                                double cpcv = 0.;
                                double cpv = 0.;
                                double vcpm = 0.;

                                // Only the first bucket is read. stats must be an object, or this
                                // line leaves sobj null and the next one throws.
                                JSONObject sobj = iobj.optJSONObject("stats");
                                JSONArray barray = sobj.optJSONArray("buckets");
                                if (barray != null && barray.length() > 0) {
                                    JSONObject ssobj = barray.optJSONObject(0);
                                    JSONObject dobj = ssobj.optJSONObject("data");
                                    if (dobj != null) {
                                        impressions = dobj.optLong("impressions");
                                        views = dobj.optLong("views");
                                        completions100 = dobj.optLong("completions100");
                                        // optDouble returns NaN for a missing key, so
                                        // pct_completions100, ctr and viewable_impression_rate can
                                        // be bound as NaN. The optLong and optInt counts fall back
                                        // to 0 instead.
                                        pct_completions100 = dobj.optDouble("pct_completions100");
                                        total_click_throughs = dobj.optLong("total_click_throughs");
                                        ctr = dobj.optDouble("ctr");
                                        viewable_impressions = dobj.optLong("viewable_impressions");
                                        viewable_impression_rate = dobj.optDouble("viewable_impression_rate");
                                        total_fees = dobj.optLong("total_fees");
                                        conversions_click_through = dobj.optInt("conversions_click_through");
                                        conversions_view = dobj.optInt("conversions_view");
                                        conversions_impressions = dobj.optInt("conversions_impressions");
                                        // conversions is the sum of click-through, view and
                                        // impression conversions; for example, 3 + 2 + 5 gives 10.
                                        conversions = conversions_click_through + conversions_view + conversions_impressions;

                                        // cpm first holds impressions in thousands, computed in
                                        // float, and then becomes fees per thousand. With 2500
                                        // impressions and total_fees 50, it is 2.5 and then 20.0;
                                        // zero impressions leave it at 0.
                                        cpm = impressions / 1000.f;
                                        if (cpm > 0.) {
                                            cpm = total_fees / cpm;
                                        }

                                        // Each cost divides the fees by its count only when that
                                        // count is positive, and otherwise stays 0. For example,
                                        // fees of 50 over 10 conversions give a cpa of 5.0.
                                        if (conversions > 0) {
                                            cpa = (double) total_fees / conversions;
                                        }

                                        if (total_click_throughs > 0) {
                                            cpc = (double) total_fees / total_click_throughs;
                                        }

                                        if (completions100 > 0) {
                                            cpcv = (double) total_fees / completions100;
                                        }

                                        if (views > 0) {
                                            cpv = (double) total_fees / views;
                                        }

                                        // vcpm scales cpm by the viewable rate read as a percent:
                                        // cpm 20 with rate 80 gives 100 * 20 / 80 = 25. A NaN or
                                        // zero rate fails the test and leaves vcpm at 0.
                                        if (viewable_impression_rate > 0.0) {
                                            vcpm = 100. * cpm / viewable_impression_rate;
                                        }
                                    }
                                }

                                // The 21 parameters go in this order: id and name, ten stat
                                // values, six costs, then status and the two dates. conversions is
                                // bound through bindDouble.
                                statement.bindString(1, pid);
                                statement.bindString(2, pdisplayName);

                                statement.bindLong(3, total_fees);
                                statement.bindLong(4, impressions);
                                statement.bindLong(5, views);
                                statement.bindLong(6, completions100);
                                statement.bindDouble(7, pct_completions100);
                                statement.bindLong(8, total_click_throughs);
                                statement.bindDouble(9, ctr);
                                statement.bindLong(10, viewable_impressions);
                                statement.bindDouble(11, viewable_impression_rate);
                                statement.bindDouble(12, conversions);

                                statement.bindDouble(13, cpm);
                                statement.bindDouble(14, cpa);
                                statement.bindDouble(15, cpc);
                                statement.bindDouble(16, cpcv);
                                statement.bindDouble(17, cpv);
                                statement.bindDouble(18, vcpm);

                                statement.bindString(19, status);
                                statement.bindString(20, startDate);
                                statement.bindString(21, endDate);

                                // Any failed insert sends an error and stops the loop, so later
                                // sites in the list are not written.
                                long executeResponse = statement.executeInsert();
                                if (executeResponse < 0) {
                                    MobileWebApi.sendErrorMessage(handler);
                                    return false;
                                }
                            }

                            MobileWebApi.sendSuccessMessage(handler);
                            return true;
                        }
                    });
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * get placements of the given package from the given campaign id
     */
    public static void fetchPackagePlacementList(Context context,
                                                 final Handler handler,
                                                 List<Pair<String, String>> headers,
                                                 final String cid, final String packageOriginId) {
        //request network
        final MobileWebApi api = new MobileWebApi(context, handler);
        // Like fetchPlacementList, this clears and refills the stored placements. It keeps the sas
        // and site placements that are not Deleted and whose package_id equals packageOriginId.
        String url_list = String.format(FETCH_PLACEMENT_LIST_URL, cid);
        api.requestJSONObject(0, url_list, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject object, final long receivedTime) throws MobileWebApi
                    .ServerResponseException, JSONException {
                if (object.has("items")) {
                    final JSONArray array = object.optJSONArray("items");
                    if (array != null && array.length() > 0) {
                        // The clear waits for a non-empty list, so an empty reply keeps the old
                        // rows and reports an error.
                        TuMoDBController.instance().db_clearPlacements();
                        //save new data
                        TuMoDBController.instance().db_insertPlacement(new TuMoDBController.OnStatementListener() {
                            @Override
                            public boolean onExecuteTransaction(SQLiteStatement statement) {
                                for (int i = 0; i != array.length(); ++i) {
                                    JSONObject iobj = array.optJSONObject(i);
                                    String type = iobj.optString("placement_type").toLowerCase();
                                    if (type.equals("sas") || type.equals("site")) {
                                        String packageId = iobj.optString("package_id");
                                        String pid = iobj.optString("placement_id");
                                        String pdisplayName = iobj.optString("placement_name");
                                        String status = iobj.optString("status");
                                        String ad_template = iobj.optString("ad_template");
                                        if (type.equals("sas")) {
                                            ad_template = "obritor_sas"+ad_template;
                                        }
                                        String startDate = iobj.optString("start_time");
                                        String endDate = iobj.optString("end_time");

                                        if (status.equals("Deleted")) {
                                            continue;
                                        }

                                        // The comparison is an exact string match. A placement
                                        // with a JSON null package id reads as the text null and
                                        // matches only a packageOriginId of null.
                                        if (!packageId.equals(packageOriginId)) {
                                            continue;
                                        }

                                        statement.bindString(1, pid);
                                        statement.bindString(2, pdisplayName);
                                        statement.bindString(3, status);
                                        statement.bindString(4, ad_template);
                                        statement.bindString(5, startDate);
                                        statement.bindString(6, endDate);

                                        long executeResponse = statement.executeInsert();
                                        if (executeResponse < 0) {
                                            MobileWebApi.sendErrorMessage(handler);
                                            return false;
                                        }
                                    }
                                }
                                MobileWebApi.sendSuccessMessage(handler);
                                return true;
                            }
                        });
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                } else {
                    if (object.has("failcode")) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler);
                    }
                }
            }
        });
    }

    /**
     * for placement setting
     */
    public static void fetchPlacementDescript(Context context,
                                            final Handler handler,
                                            List<Pair<String, String>> headers,
                                            final String pid,
                                            final boolean isPackageLevel) {
        // Builds the placement settings as eight strings plus two 0 or 1 flags for the handler.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_detail = String.format(FETCH_PLACEMENT_DESCRIP_URL, pid);
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        // failcode is checked first; any other body is parsed, with defaults
                        // standing in for missing fields.
                        if (object.has("failcode")) {
                            MobileWebApi.sendCancelMessage(handler);
                        } else {

                            // Only a created_by_api_version of v3 marks the placement as new; an
                            // absent, null or other value leaves the flag false. The flag also
                            // picks which targeting key is read below.
                            boolean isNewPe = false;
                            if (!object.isNull("created_by_api_version")) {
                                String api = object.optString("created_by_api_version");
                                if (api.equals("v3")) {
                                    isNewPe = true;
                                }
                            }

                            // an included site list turns the site config page off,
                            // except the v2 list that carries the site id "405991"
                            boolean siteConfigPage = true;
                            JSONObject target = object.optJSONObject("targeting");
                            if (target != null) {
                                int version = 2;
                                if (isNewPe) {
                                    version = 3;
                                }
                                // Version 2 reads targeting.sites and version 3 reads
                                // targeting.site_tiers. A missing object or an empty include list
                                // leaves siteConfigPage true.
                                JSONObject sites = target.optJSONObject((version <= 2) ? "sites" : "site_tiers");
                                if (sites != null) {
                                    JSONArray include = sites.optJSONArray("include");
                                    if (include != null && include.length() > 0) {
                                        if (version <= 2) {
                                            // The test is a substring search over the whole
                                            // include array's JSON text. Those digits anywhere in
                                            // it, even inside a longer id or a string, also turn
                                            // the flag off.
                                            String includeString = include.toString();
                                            if (includeString.contains("405991")) {
                                                siteConfigPage = false;
                                            }
                                        } else {
                                            siteConfigPage = false;
                                        }
                                    }
                                }
                            }

                            ArrayList<String> values = new ArrayList<String>();
                            //resource
                            String resource = "Package";
                            if (!isPackageLevel) {
                                resource = "Placement";
                            }
                            values.add(resource);

                            //start end time
                            String time = "";
                            String start_time = object.optString("start_time");
                            String end_time = object.optString("end_time");
                            // The dates are reshaped as in fetchPackageDescript, with the same
                            // need for three parts and a first part of at least four characters.
                            if (start_time.contains("-") && end_time.contains("-")) {
                                String[] values1 = start_time.split("-");
                                String[] values2 = end_time.split("-");
                                time = String.format("%s/%s/%s - %s/%s/%s", values1[1], values1[2], values1[0].substring(2, 4),
                                        values2[1], values2[2], values2[0].substring(2, 4));
                            }
                            values.add(time);

                            //primary goal
                            String cell = "Set by Package";
                            if (!isPackageLevel) {
                                if (object.has("primary_goal")
                                        && !object.isNull("primary_goal")) {
                                    JSONObject bobj = object.optJSONObject("primary_goal");
                                    String metri = bobj.optString("metric");
                                    String amountv = bobj.optString("amount");
                                    if (!TextUtils.isEmpty(amountv) && !amountv.equals("null")) {
                                        // Long.valueOf accepts only integer text, so an amount
                                        // with a decimal point throws NumberFormatException here.
                                        // The cap amount below is parsed as a double instead.
                                        long amount = Long.valueOf(amountv);
                                        cell = formatPlacementMetriValue(metri, amount, bobj);
                                    } else {
                                        cell = "0";
                                    }
                                } else {
                                    cell = "0";
                                }
                            }
                            values.add(cell);

                            //budget cap
                            cell = "";
                            String metriForEnforceCap = "";
                            String enforce_cap = "";
                            // The cap's metric and enforce_as_cap are kept aside and added as the
                            // last two strings. Without a cap, the cap cell and both of those stay
                            // empty.
                            if (object.has("budget_cap") &&
                                    !object.isNull("budget_cap")) {
                                JSONObject bobj = object.optJSONObject("budget_cap");
                                metriForEnforceCap = bobj.optString("metric");
                                enforce_cap = bobj.optString("enforce_as_cap");
                                double amount = Double.valueOf(bobj.optString("amount"));

                                cell = formatMetriValue(metriForEnforceCap, amount, bobj);
                            }
                            values.add(cell);

                            //pacing strategy
                            String strategy = "Agressive front load";
                            if (object.has("pacing_strategy") &&
                                    !object.isNull("pacing_strategy")) {
                                String val = object.optString("pacing_strategy");
                                if(val.equalsIgnoreCase("FRONTLOAD_PACING")){
                                    strategy = "Front load";
                                }else if (val.equals("even")) {
                                    strategy = "Even";
                                }

                            }
                            values.add(strategy);

                            //max bid
                            String sbidPrice = "0";
                            // A JSON null bid is shown as 0, like a missing one.
                            if(object.has("max_bid") && !object.isNull("max_bid")){
                                sbidPrice = object.optString("max_bid");
                            }
                            // The text 0 is printed as is. Anything else goes through
                            // DecimalFormat .00, which has no minimum integer digit, so 2.5 gives
                            // 2.50, 12 gives 12.00 and 0.5 gives .50. A non-numeric max_bid
                            // throws.
                            if(!sbidPrice.equals("0")){
                                DecimalFormat df = new DecimalFormat(".00");
                                sbidPrice = df.format(Double.valueOf(sbidPrice));
                            }
                            // The bid line is the currency text from TMReference, then the bid,
                            // then CPM; an absent bid gives the currency followed by 0 CPM.
                            String bidPrice = String.format("%s%s CPM", TMReference.instance().getCurrency(),sbidPrice);
                            values.add(bidPrice);
                            values.add(metriForEnforceCap);
                            values.add(enforce_cap);

                            // The values go in this order: source, dates, goal, cap, strategy,
                            // bid, cap metric and enforce_as_cap. The two ints are 1 for a v3
                            // placement and 1 when the site config page stays on.
                            MobileWebApi.sendSuccessMessage(handler, values, isNewPe ? 1 : 0, siteConfigPage ? 1 : 0);
                        }
                    }
                });
    }

    public static void fetchCheckPlacementIsWhiteSite(Context context,
                                                      final Handler handler,
                                                      List<Pair<String, String>> headers,
                                                      final String pid) {
        // Fetches the same placement description but returns only the two flags, computed exactly
        // as in fetchPlacementDescript.
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url_detail = String.format(FETCH_PLACEMENT_DESCRIP_URL, pid);
        api.requestJSONObject(0, url_detail, headers, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject object, long receivedTime) throws MobileWebApi
                            .ServerResponseException, JSONException {
                        if (object.has("failcode")) {
                            MobileWebApi.sendCancelMessage(handler);
                        } else {
                            boolean isNewPe = false;
                            if (!object.isNull("created_by_api_version")) {
                                String api = object.optString("created_by_api_version");
                                if (api.equals("v3")) {
                                    isNewPe = true;
                                }
                            }

                            boolean siteConfigPage = true;
                            JSONObject target = object.optJSONObject("targeting");
                            if (target != null) {
                                int version = 2;
                                if (isNewPe) {
                                    version = 3;
                                }
                                JSONObject sites = target.optJSONObject((version <= 2) ? "sites" : "site_tiers");
                                if (sites != null) {
                                    JSONArray include = sites.optJSONArray("include");
                                    if (include != null && include.length() > 0) {
                                        if (version <= 2) {
                                            String includeString = include.toString();
                                            if (includeString.contains("405991")) {
                                                siteConfigPage = false;
                                            }
                                        } else {
                                            siteConfigPage = false;
                                        }
                                    }
                                }
                            }
                            // Here isNewPe goes out as a boolean, while the site flag is still
                            // converted to 0 or 1.
                            MobileWebApi.sendSuccessMessage(handler, isNewPe, (siteConfigPage)?1:0);
                        }
                    }
                });
    }

    //private func
    private static String formatMetriValue(String keyV,
                                           double amount,
                                          JSONObject bobj) {
        // Only the placement budget cap uses this method. The metric is compared without
        // lowercasing and the amount goes through formatDoubleFeeKeepValue. An unmatched metric
        // leaves metricValue empty, so the result starts with a space; interval day, for example,
        // gives " a day".
        String metricValue = "";
        for (int i = 0; i != Constants.PACKAGE_VALUES.length; ++i) {
            if (keyV.equals(Constants.PACKAGE_VALUES[i])) {
                metricValue = FormatUtil.formatDoubleFeeKeepValue(amount);

                if (keyV.equals("total_fees")) {
                    metricValue = TMReference.instance().getCurrency() + metricValue;
                } else {
                    metricValue = metricValue + " " + Constants.PACKAGE_DESC_HEADERS[i];
                }
                break;
            }
        }
        // Unknown intervals pass through unchanged here, while formatPlacementMetriValue blanks
        // them.
        String interval = bobj.optString("interval");
        if (interval.equals("flight")) {
            interval = "all time";
        } else if (interval.equals("day")) {
            interval = "a day";
        } else if (interval.equals("week")) {
            interval = "a week";
        } else if (interval.equals("month")) {
            interval = "a month";
        }
        return String.format("%s %s", metricValue, interval);
    }

    private static String formatPlacementMetriValue(String keyV,
                                                    long amount,
                                                    JSONObject bobj) {
        // Only the placement primary goal uses this method, with an integer amount. A matched
        // metric gets its PACKAGE_DESC_HEADERS entry but never a currency prefix, even for
        // total_fees.
        String metricValue = "";
        for (int i = 0; i != Constants.PACKAGE_VALUES.length; ++i) {
            if (keyV.equals(Constants.PACKAGE_VALUES[i])) {
                metricValue = FormatUtil.formatHeaderLongFeeValue(amount);
                metricValue = metricValue + " " + Constants.PACKAGE_DESC_HEADERS[i];
                break;
            }
        }

        // With no match, the result falls back to the bare amount plus the metric as received. The
        // metric is skipped when it reads null, which is how a JSON null arrives through
        // optString. An empty metric still adds a trailing space.
        if(metricValue.equals("")){
            metricValue = FormatUtil.formatHeaderLongFeeValue(amount);
            if(keyV != null && !keyV.equals("null")){
                metricValue +=" "+keyV;
            }
        }

        String interval = bobj.optString("interval");
        if (interval.equals("flight")) {
            interval = "all time";
        } else if (interval.equals("day")) {
            interval = "a day";
        } else if (interval.equals("week")) {
            interval = "a week";
        } else if (interval.equals("month")) {
            interval = "a month";
        } else {
            // Any other interval, empty included, becomes empty, so the result ends in a space;
            // amount text A with no interval gives "A ".
            interval = "";
        }

        return String.format("%s %s", metricValue, interval);
    }

    /**
     * fetchPlacements and fetchPackages both call this method. It turns the first stats bucket
     * into ten raw values and six costs, binds them to parameters 1 to 16 with the id at 17, and
     * runs the update. Without buckets or data, all sixteen values stay 0.
     */
    private static boolean executeStatement(SQLiteStatement statement, Handler handler, String pid, JSONArray barray) {
        long impressions = 0;
        long views = 0;
        long completions100 = 0;
        double pct_completions100 = 0.;
        long total_click_throughs = 0;
        double ctr = 0.;
        long viewable_impressions = 0;
        double viewable_impression_rate = 0.;
        long total_fees = 0;
        int conversions_click_through = 0;
        int conversions_view = 0;
        int conversions_impressions = 0;
        int conversions = 0;

        double cpm = 0.;
        double cpa = 0.;
        double cpc = 0.;
        double cpcv = 0.;
        double cpv = 0.;
        double vcpm = 0.;

        // The cost arithmetic matches fetchSites; for example, total_fees 60 over 4 views gives a
        // cpv of 15.0, and 2000 impressions give a cpm of 30.0.
        if (barray != null && barray.length() > 0) {
            JSONObject sobj = barray.optJSONObject(0);
            JSONObject dobj = sobj.optJSONObject("data");
            if (dobj != null) {
                impressions = dobj.optLong("impressions");
                views = dobj.optLong("views");
                completions100 = dobj.optLong("completions100");
                pct_completions100 = dobj.optDouble("pct_completions100");
                total_click_throughs = dobj.optLong("total_click_throughs");
                ctr = dobj.optDouble("ctr");
                viewable_impressions = dobj.optLong("viewable_impressions");
                viewable_impression_rate = dobj.optDouble("viewable_impression_rate");
                total_fees = dobj.optLong("total_fees");
                conversions_click_through = dobj.optInt("conversions_click_through");
                conversions_view = dobj.optInt("conversions_view");
                conversions_impressions = dobj.optInt("conversions_impressions");
                conversions = conversions_click_through + conversions_view + conversions_impressions;

                // The first step yields impressions in thousands as a float; the division by fees
                // happens only when that is positive.
                cpm = impressions / 1000.f;
                if (cpm > 0.) {
                    cpm = total_fees / cpm;
                }

                if (conversions > 0) {
                    cpa = (double) total_fees / conversions;
                }

                if (total_click_throughs > 0) {
                    cpc = (double) total_fees / total_click_throughs;
                }

                if (completions100 > 0) {
                    cpcv = (double) total_fees / completions100;
                }

                if (views > 0) {
                    cpv = (double) total_fees / views;
                }

                if (viewable_impression_rate > 0.0) {
                    vcpm = 100. * cpm / viewable_impression_rate;
                }
            }
        }

        // The binding order must follow the prepared update statement, with the sixteen values
        // first and the id last at 17.
        statement.bindLong(1, total_fees);
        statement.bindLong(2, impressions);
        statement.bindLong(3, views);
        statement.bindLong(4, completions100);
        statement.bindDouble(5, pct_completions100);
        statement.bindLong(6, total_click_throughs);
        statement.bindDouble(7, ctr);
        statement.bindLong(8, viewable_impressions);
        statement.bindDouble(9, viewable_impression_rate);
        statement.bindDouble(10, conversions);

        statement.bindDouble(11, cpm);
        statement.bindDouble(12, cpa);
        statement.bindDouble(13, cpc);
        statement.bindDouble(14, cpcv);
        statement.bindDouble(15, cpv);
        statement.bindDouble(16, vcpm);

        statement.bindString(17, pid);

        // executeUpdateDelete returns the number of affected rows, so 0, meaning no row matched
        // the id, still counts as success.
        int result = statement.executeUpdateDelete();
        // The error message is sent here, so callers only stop their loop on false.
        if (result < 0) {
            MobileWebApi.sendErrorMessage(handler);
            return false;
        }
        return true;
    }

    /**
     * Fills a DetailItem from the first bucket: the counts as numbers, the three rates as
     * formatted text with a percent sign, and the six costs. hasValue is set false only when there
     * are no buckets; with buckets but no data object it is left unchanged.
     */
    private static void fillDetailData(JSONArray array, DetailItem item) {
        if (array != null && array.length() > 0) {
            // The first bucket must be an object, or optJSONObject(0) returns null and the chained
            // call throws.
            JSONObject dobj = array.optJSONObject(0).optJSONObject("data");
            if (dobj != null) {
                item.impressions = dobj.optLong("impressions");
                item.views = dobj.optLong("views");
                item.completions100 = dobj.optLong("completions100");
                // A missing rate reaches formatPercentValue as NaN, since optDouble returns NaN
                // for absent keys.
                item.pct_completions100 = String.format("%s%%", FormatUtil.formatPercentValue(dobj.optDouble("pct_completions100")));
                item.total_click_throughs = dobj.optLong("total_click_throughs");
                item.ctr = String.format("%s%%", FormatUtil.formatPercentValue(dobj.optDouble("ctr")));
                item.viewable_impressions = dobj.optLong("viewable_impressions");
                // The raw rate is kept in vir because item.viewable_impression_rate becomes
                // display text, and vcpm below still needs the number.
                double vir = dobj.optDouble("viewable_impression_rate");
                item.viewable_impression_rate = String.format("%s%%", FormatUtil.formatPercentValue(vir));
                item.total_fees = dobj.optLong("total_fees");
                int conversionsCT = dobj.optInt("conversions_click_through");
                int conversionsV = dobj.optInt("conversions_view");
                int conversionsI = dobj.optInt("conversions_impressions");
                item.conversions = conversionsCT + conversionsV + conversionsI;

                // cpm is worked out in a local before it is assigned: first impressions in
                // thousands, then fees per thousand. For example, 4000 impressions and fees of 100
                // give 4.0 and then 25.0.
                double cpm = item.impressions / 1000.f;
                if (cpm > 0.) {
                    cpm = item.total_fees / cpm;
                }
                item.cpm = cpm;

                // cpa, cpc, cpcv and cpv are set only for positive counts and otherwise keep the
                // DetailItem's initial values.
                if (item.conversions > 0) {
                    item.cpa = (double) item.total_fees / item.conversions;
                }

                if (item.total_click_throughs > 0) {
                    item.cpc = (double) item.total_fees / item.total_click_throughs;
                }

                if (item.completions100 > 0) {
                    item.cpcv = (double) item.total_fees / item.completions100;
                }

                if (item.views > 0) {
                    item.cpv = (double) item.total_fees / item.views;
                }

                // A vir of NaN or 0 skips vcpm; for example, cpm 25 and vir 50 give 25 * 100 / 50
                // = 50.
                if (vir > 0.0) {
                    item.vcpm = item.cpm * 100. / vir;
                }

                // hasValue becomes true only once a data object has been read.
                item.hasValue = true;
            }
        } else {
            item.hasValue = false;
        }
    }
}
