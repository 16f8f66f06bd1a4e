/*
 * Runs the network calls of signing in through MobileWebApi and reports each outcome to the
 * caller's Handler as a success, cancel or error message. login exchanges credentials for a token,
 * and fetchUserType reads an admin flag for a token. fetchUserRole, fetchUserPermission and
 * fetchUserPSAccount read a user or account record and write flags and a currency symbol into
 * TMReference. fetchUserPSAccount reads a ruled flag that, in this code, only fetchUserRole sets
 * to true, so that call must finish first for a matching role to count.
 */
package com.obritor.obritor.model;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.connection.MobileWebApi.JSONArrayResponseListener;
import com.obritor.obritor.connection.MobileWebApi.JSONObjectResponseListener;
import com.obritor.obritor.connection.MobileWebApi.ServerResponseException;
import com.obritor.obritor.util.TMReference;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {

    /* Requests an access token for the given credentials */
    public static void login(Context context, Handler handler,
            List<Pair<String, String>> headers, Map<String, String> data) {
        // Passes 1 with the credential map as data, while the token lookups below pass 0 and null.
        // access_token is checked before failcode, so a reply holding both succeeds, and a reply
        // with neither is an error.
        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;

        mMobileWebApi.requestJSONObject(1, LOGIN_URL,
                headers, data, new JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long serverTime)
                            throws ServerResponseException, JSONException {
                        if (response.has("access_token")) {
                            UserItem user = new UserItem();
                            // Only token and type are set. Name, id and admin flag stay at their
                            // defaults, null and false.
                            user.userToken = response.optString("access_token");
                            user.tokenType = response.optString("token_type");
                            MobileWebApi.sendSuccessMessage(innerHandler, user);
                        } else if (response.has("failcode")) {
                            MobileWebApi.sendCancelMessage(innerHandler);
                        } else {
                            MobileWebApi.sendErrorMessage(innerHandler);
                        }
                    }
                });
    }

    /**
     * Places token directly into the query through String.format and sends no headers. A reply
     * with an admin key gives a Boolean success, and any other reply gives an error.
     */
    public static void fetchUserType(Context context, Handler handler,
            String token) {

        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;
        String url = String.format(FETCH_USER_TYPE_URL, token);

        mMobileWebApi.requestJSONObject(0, url, null, null,
                new JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long serverTime)
                            throws ServerResponseException, JSONException {
                        if (response.has("admin")) {
                            // optBoolean also accepts the strings "true" and "false" in any case
                            // and returns false for other values, so an admin value that is
                            // present but unrecognised reads as non-admin.
                            boolean isAdmin = response.optBoolean("admin");
                            MobileWebApi.sendSuccessMessage(innerHandler, Boolean.valueOf(isAdmin));

                        } else {
                            MobileWebApi.sendErrorMessage(innerHandler);
                        }
                    }
                });
    }

    /**
     * Fetches one user record. If its first element has effective_permissions, it scans that
     * element's roles array for role_id "100007". A match sets the ruled flag to true. No match
     * writes nothing, so the flag keeps its earlier value. A null or empty array, or a first
     * element without effective_permissions, sends an error.
     */
    public static void fetchUserRole(Context context, Handler handler, List<Pair<String, String>> headers) {

        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;
        // The template has no format specifiers, so String.format returns it unchanged and url
        // equals FETCH_USER_PERMISSION_URL.
        String url = String.format(FETCH_USER_PERMISSION_URL);

        mMobileWebApi.requestJSONArray(0, url, headers, null,
                new JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long serverTime)
                            throws ServerResponseException, JSONException {
                        if (response != null && response.length() > 0) {
                            // Only the first element is examined, and any further elements are
                            // ignored.
                            JSONObject object = response.optJSONObject(0);
                            if (object.has("effective_permissions")) {
                                JSONArray roles = object.optJSONArray("roles");
                                // Stops at the first matching role. Example: roles with ids "5"
                                // and "100007" set the flag on the second pass.
                                for (int i = 0; i != roles.length(); i++) {
                                    JSONObject role = roles.optJSONObject(i);
                                    if (role.optString("role_id").equals("100007")) {
                                        TMReference.instance().setIsRuled(true);
                                        break;
                                    }
                                }
                                // Sent whether or not a role matched; the flag is the only trace
                                // of the result.
                                MobileWebApi.sendSuccessMessage(innerHandler);
                            } else {
                                MobileWebApi.sendErrorMessage(innerHandler);
                            }
                        } else {
                            MobileWebApi.sendErrorMessage(innerHandler);
                        }


                    }
                });
    }
    
    /**
     * Uses the same URL and the same first-element check as fetchUserRole. Unlike fetchUserRole,
     * it always writes its flag on success: true when any effective permission has permission_id
     * "90000", and false otherwise, including for an empty permissions list.
     */
    public static void fetchUserPermission(Context context, Handler handler, List<Pair<String, String>> headers) {

        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;

        mMobileWebApi.requestJSONArray(0, FETCH_USER_PERMISSION_URL, headers, null,
                new JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long serverTime)
                            throws ServerResponseException, JSONException {
                        if (response != null && response.length() > 0) {
                            JSONObject object = response.optJSONObject(0);
                            if (object.has("effective_permissions")) {
                                boolean canSwitchAccount = false;
                                JSONArray permissions = object.optJSONArray("effective_permissions");
                                // Stops at the first match. With no match the loop ends and the
                                // flag stays false.
                                for (int i = 0; i != permissions.length(); i++) {
                                    JSONObject permission = permissions.optJSONObject(i);
                                    if (permission.optString("permission_id").equals("90000")) {
                                        canSwitchAccount = true;
                                        break;
                                    }
                                }
                                // Written on every success path, so a value left from an earlier
                                // call is always replaced.
                                TMReference.instance().setSwitchAccountable(canSwitchAccount);
                                MobileWebApi.sendSuccessMessage(innerHandler);
                            } else {
                                MobileWebApi.sendErrorMessage(innerHandler);
                            }
                        } else {
                            MobileWebApi.sendErrorMessage(innerHandler);
                        }


                    }
                });
    }
    
    
    /**
     * Applies the same currency-code mapping as fetchUserCurrency but stores through saveCurrency
     * instead of updateCurrency. It then adjusts the managed and read-only flags from
     * is_ps_account and is_managed. Nothing is read or written when is_ps_account is absent, and
     * success is sent either way.
     */
    public static void fetchUserPSAccount(Context context, Handler handler, String email, List<Pair<String, String>> headers) {
        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;
        String url = String.format(FETCH_USER_PS_ACCOUNT_URL, email);

        mMobileWebApi.requestJSONObject(0, url, headers,
                null, new JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long serverTime)
                            throws ServerResponseException, JSONException {
                        if (response.has("is_ps_account")) {
                            String currencyCode = response.optString("currency_code");
                            // Comparison is case-sensitive. A code that matches no branch makes no
                            // saveCurrency call.
                            if (currencyCode.equals("USD") || currencyCode.equals("HKD")
                                    || currencyCode.equals("CLP")) {
                                TMReference.instance().saveCurrency("$");
                            } else if (currencyCode.equals("CNY")
                                    || currencyCode.equals("JPY")) {
                                TMReference.instance().saveCurrency("¥");
                            } else if (currencyCode.equals("EUR")) {
                                TMReference.instance().saveCurrency("€");
                            } else if (currencyCode.equals("AUD")) {
                                TMReference.instance().saveCurrency("A$");
                            } else if (currencyCode.equals("NZD")) {
                                TMReference.instance().saveCurrency("NZ$");
                            } else if (currencyCode.equals("BRL")) {
                                TMReference.instance().saveCurrency("R$");
                            } else if (currencyCode.equals("CAD")) {
                                TMReference.instance().saveCurrency("C$");
                            } else if (currencyCode.equals("GBP")) {
                                TMReference.instance().saveCurrency("£");
                            } else if (currencyCode.equals("SGD")) {
                                TMReference.instance().saveCurrency("S$");
                            } else if (currencyCode.equals("DKK")
                                    || currencyCode.equals("SEK")
                                    || currencyCode.equals("NOK")) {
                                TMReference.instance().saveCurrency("kr");
                            } else if (currencyCode.equals("MXN")) {
                                TMReference.instance().saveCurrency("M$");
                            } else if (currencyCode.equals("INR")) {
                                TMReference.instance().saveCurrency("₨");
                            } else if (currencyCode.equals("RUB")) {
                                TMReference.instance().saveCurrency("R");
                            } else if (currencyCode.equals("BRL")) {
                                TMReference.instance().saveCurrency("R$");
                            } else if (currencyCode.equals("THB")) {
                                TMReference.instance().saveCurrency("฿");
                            } else if (currencyCode.equals("MYR")) {
                                TMReference.instance().saveCurrency("RM");
                            } else if (currencyCode.equals("IDR")) {
                                TMReference.instance().saveCurrency("Rp");
                            } else if (currencyCode.equals("KRW")) {
                                TMReference.instance().saveCurrency("₩");
                            } else if (currencyCode.equals("VND")) {
                                TMReference.instance().saveCurrency("₫");
                            }  else if (currencyCode.equals("ZAR")) {
                                TMReference.instance().saveCurrency("R");
                            }  else if (currencyCode.equals("PHP")) {
                                TMReference.instance().saveCurrency("₱");
                            }
                            
                            // Both values are compared to the literals "T" and "F". A missing key
                            // gives an empty string through optString, which matches neither.
                            String pcaccount = response.optString("is_ps_account");
                            String ismanaged = response.optString("is_managed");
                            
                            boolean isReadOnly = TMReference.instance().isReadOnly();
                            boolean isRoled = TMReference.instance().isRuled();
                            
                            // Trace: when not read-only, managed becomes true only if is_managed
                            // is "T". When read-only, managed is left alone and read-only is
                            // cleared only if is_ps_account is "F", is_managed is "F" and the
                            // ruled flag is false. For example, "F", "F" and not ruled clears it,
                            // while "F", "T" keeps it.
                            if (!isReadOnly) {
                                TMReference.instance().setIsManaged(ismanaged.equals("T"));
                            } else if (isReadOnly) {
                                if (pcaccount.equals("F") && ismanaged.equals("F") && !isRoled) {
                                    TMReference.instance().setIsReadOnly(false);
                                }
                            }
                        }
                        MobileWebApi.sendSuccessMessage(innerHandler);
                    }
                });
    }
        

    /**
     * Each %s receives the one argument that the calling method passes to String.format.
     * FETCH_USER_PERMISSION_URL has no slot and serves both fetchUserRole and fetchUserPermission.
     */
    private static final String LOGIN_URL = "https://api.videoads.example/oauth/access_token";

    private static final String FETCH_USER_TYPE_URL = "https://api.videoads.example/oauth/token_details?token=%s&grant_type=password";

    private static final String FETCH_USER_PERMISSION_URL = "https://api.videoads.example/v3/trafficking/users?light_response=F&limit=1";
    
    private static final String FETCH_USER_PS_ACCOUNT_URL = "https://api.videoads.example/v3/trafficking/accounts?email=%s";

}
