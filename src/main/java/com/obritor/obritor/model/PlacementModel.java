/*
 * Sends a placement's new description to the placements endpoint and relays the JSON reply to the
 * caller's Handler. Each call builds its own MobileWebApi and an anonymous listener that sorts the
 * reply into success, cancel or error.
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

public class PlacementModel {
    private static final String UPDATE_PLACEMENT_DESC_URL = "https://api.obritor.com/v3/trafficking/placements/%s";

    public static void updatePlacementDesc(Context context, final Handler handler, List<Pair<String,String>> headers,
                                           String placementID, String placementsDesc){
        MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
        // An ID of 42 fills the %s slot, ending the path in /placements/42.
        String address = String.format(UPDATE_PLACEMENT_DESC_URL, placementID);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("jsonKey", placementsDesc);
        mobileWebApi.requestJSONObject(2, address, headers, params, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {
                // A status field wins even if failcode is also present; its text becomes the
                // success payload.
                if (response.has("status")) {
                    String status = response.optString("status");
                    MobileWebApi.sendSuccessMessage(handler, status);
                } else if (response.has("failcode")) {
                    // Failcode 401 means cancel; any other, such as 500, is reported as error 400.
                    if (response.optInt("failcode") == 401) {
                        MobileWebApi.sendCancelMessage(handler);
                    } else {
                        MobileWebApi.sendErrorMessage(handler, 400);
                    }
                } else{
                    MobileWebApi.sendErrorMessage(handler);
                }
            }
        });
    }
}
