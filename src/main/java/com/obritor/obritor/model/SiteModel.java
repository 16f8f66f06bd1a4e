/*
 * Issues four independent requests for site targeting and placement status, each reporting back
 * only through the caller's Handler. Every method formats its address, wraps any JSON text under
 * the single jsonKey parameter, and hands a fresh MobileWebApi a listener that checks one success
 * field, then failcode, then falls back to a plain error. storeSitesIntoKey puts a temp key in its
 * path, the same kind of value requestCreateTempKey delivers as its success payload.
 */
package com.obritor.obritor.model;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.obritor.obritor.connection.MobileWebApi;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteModel {
    //TM API request issuing model for sites; most of APIs are provided for placement assignments
    private static final String STORE_SITES_INTO_KEY = "https://api.obritor.com/v3/trafficking/targeting/temp/%s/sites";
    private static final String GET_SITES_INTO_KEY = "https://api.obritor.com/v3/trafficking/targeting/temp/sites";
    private static final String CREATE_TEMP_KEY = "https://api.obritor.com/v3/trafficking/targeting/temp_keys";
    /**
     * Same path pattern as PlacementModel's description update; the %s slot takes a placement ID.
     */
    private static final String PUT_SITE_STATUS = "https://api.obritor.com/v3/trafficking/placements/%s";


    public static void requestCreateTempKey(Context context, final Handler handler, List<Pair<String, String>> headers) {
        MobileWebApi handleNetwork = new MobileWebApi(context, handler);
        // This call passes no jsonKey parameter, unlike the other three methods.
        handleNetwork.requestJSONObject(1, CREATE_TEMP_KEY, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {
                // parsing temp key here
                if (response.has("temp_key")) {
                    // optString returns the key as text even if the server sends it as a number;
                    // that text is the success payload.
                    String key = response.optString("temp_key");
                    MobileWebApi.sendSuccessMessage(handler, key);
                } else if (response.has("failcode")) {
                    // Unlike PlacementModel, every failcode value here, 401 or otherwise, ends in
                    // a cancel.
                    MobileWebApi.sendCancelMessage(handler);
                } else{
                    MobileWebApi.sendErrorMessage(handler);
                }
            }
        });
    }

    public static void getSitesIntoKey(Context context, final Handler handler, List<Pair<String, String>> headers,
                                       String paraString) {
        MobileWebApi handleNetwork = new MobileWebApi(context, handler);
        HashMap<String, String> params = new HashMap<String, String>();
        // The caller's JSON text goes in as is; nothing here parses or checks it.
        params.put("jsonKey", paraString);
        handleNetwork.requestJSONObject(1, GET_SITES_INTO_KEY, headers, params, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {

                // Only the presence of message counts; its content is ignored and success carries
                // no payload.
                if (response.has("message")) {
                    MobileWebApi.sendSuccessMessage(handler);
                } else if (response.has("failcode")) {
                    MobileWebApi.sendCancelMessage(handler);
                } else{
                    MobileWebApi.sendErrorMessage(handler);
                }
            }
        });
    }


    public static void storeSitesIntoKey(Context context, final Handler handler, List<Pair<String, String>> headers,
                                         String tempKey, String paraStr){
        // A temp key of abc gives a path ending in /temp/abc/sites; a null key would format as the
        // text null.
        String address = String.format(STORE_SITES_INTO_KEY, tempKey);
        MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("jsonKey", paraStr);
        mobileWebApi.requestJSONObject(2, address, headers, params,
                new MobileWebApi.JSONObjectResponseListener( handler ) {
                    @Override
                    public void onResponse(JSONObject response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {
                        // Same success test as getSitesIntoKey: any message field, no payload.
                        if (response.has("message")) {

                            MobileWebApi.sendSuccessMessage(handler);
                        } else if (response.has("failcode")) {
                            MobileWebApi.sendCancelMessage(handler);
                        } else{
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });

    }

    public static void requestChangeSiteStatus(Context context, final Handler handler, List<Pair<String, String>> headers,
                                               String placementId, String statusStr) {
        // A placement ID of 7 gives a path ending in /placements/7; the status JSON rides in
        // jsonKey.
        String address = String.format(PUT_SITE_STATUS,placementId);
        MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("jsonKey", statusStr);
        mobileWebApi.requestJSONObject(2, address, headers, params, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {
                // Success is judged by a campaign_id field in the reply rather than message, and
                // nothing from it is passed on.
                if (response.has("campaign_id")) {

                    MobileWebApi.sendSuccessMessage(handler);
                } else if (response.has("failcode")) {
                    MobileWebApi.sendCancelMessage(handler);
                } else{
                    MobileWebApi.sendErrorMessage(handler);
                }
            }
        });
    }
}
