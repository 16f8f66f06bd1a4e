/*
 * Fetches the app's store details page as raw text and extracts the published version number,
 * sending it to the Handler as a success or signalling an error if none is found.
 */
package com.obritor.obritor.model;

import android.content.Context;
import android.os.Handler;

import com.obritor.obritor.connection.MobileWebApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class UpdateModel {
    public static void checkIfNeedUpdate(Context context, final Handler handler){
        String url = "https://play.google.com/store/apps/details?id=com.obritor.obritor";
        MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
        mobileWebApi.requestJSONString(0, url, null, null, new MobileWebApi.JSONStringResponseListener(handler) {
            @Override
            public void onResponse(String response, long totalCount) throws MobileWebApi.ServerResponseException, JSONException {
                // The first match wins: for text like "softwareVersion": "2.0.1" the non-word run
                // skips colon, space and quote, and group 1 captures 2.0.1.
                Pattern p = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
                Matcher matcher = p.matcher(response);

                if (matcher.find()) {
                    String appStoreVersion = matcher.group(1);
                    MobileWebApi.sendSuccessMessage(handler, appStoreVersion);
                } else {
                    MobileWebApi.sendErrorMessage(handler);
                }
            }
        });
    }
}
