/*
 * Sends account-related requests through MobileWebApi and reports each outcome to the caller's
 * Handler as a success, cancel or error message. Each method creates its own MobileWebApi, builds
 * its URL by putting one argument into a format string, and parses the reply inside an anonymous
 * listener. fetchAccounts turns a JSON array into AccountItems sorted by email, and
 * fetchAccountInfo extracts a token pair into a UserItem. fetchUserCurrency maps a currency code
 * to a symbol and stores it through TMReference.
 */
package com.obritor.obritor.model;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.obritor.obritor.bean.AccountItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.connection.MobileWebApi.JSONArrayResponseListener;
import com.obritor.obritor.connection.MobileWebApi.JSONObjectResponseListener;
import com.obritor.obritor.connection.MobileWebApi.ServerResponseException;
import com.obritor.obritor.util.TMReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountModel {

    /**
     * keyword fills the single %s of the accounts URL as the email filter. The reply must be a
     * JSON array. Any element carrying failcode aborts the whole list with a cancel message, even
     * after earlier elements have parsed. Otherwise the handler receives an ArrayList<AccountItem>
     * sorted by lower-cased email.
     */
    public static void fetchAccounts(Context context, Handler handler,
            List<Pair<String, String>> headers, String keyword) {
        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        // A final copy lets the anonymous listener below post to the handler.
        final Handler innerHandler = handler;
        String url = String.format(FETCH_ACCOUNTS_NEW_URL, keyword);

        mMobileWebApi.requestJSONArray(0, url, headers, null,
                new JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long serverTime)
                            throws ServerResponseException, JSONException {
                        ArrayList<AccountItem> res = new ArrayList<AccountItem>();

                        // Visits each index once. An empty array skips the loop and sends an empty
                        // list as success.
                        for (int i = 0; i != response.length(); i++) {
                            JSONObject iobj = response.optJSONObject(i);
                            if (iobj.has("failcode")) {
                                MobileWebApi.sendCancelMessage(innerHandler);
                                return;
                            }
                            AccountItem temp = new AccountItem();
                            // optString yields an empty string, not null, for a missing key, so
                            // the email comparator never meets a null email built by this loop.
                            temp.userid = iobj.optString("user_id");
                            temp.email = iobj.optString("email");
                            temp.accountid = iobj.optString("account_id");
                            res.add(temp);
                        }
                        // Sorting happens only after every element has passed the failcode check,
                        // so a cancelled reply never sorts.
                        Collections.sort(res, new AccountItem.SortByAccountName());
                        MobileWebApi.sendSuccessMessage(innerHandler, res);
                    }
                });
    }

    /**
     * Inserts accountid into the URL and passes 1 together with the data map, where the other
     * calls here pass 0 and null. The reply has three outcomes: access_token yields a UserItem
     * with only token and type set, failcode yields cancel, and anything else yields error.
     */
    public static void fetchAccountInfo(Context context, Handler handler,
            List<Pair<String, String>> headers, HashMap<String, String> data,
            String accountid) {
        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;
        String url = String.format(FETCH_ACCOUNT_INFO_URL, accountid);

        mMobileWebApi.requestJSONObject(1, url, headers,
                data, new JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long serverTime)
                            throws ServerResponseException, JSONException {
                        // access_token is tested before failcode, so a reply that holds both
                        // counts as success.
                        if (response.has("access_token")) {
                            UserItem user = new UserItem();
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
     * Looks up the account for email. When the reply has is_ps_account, it stores a symbol for
     * currency_code through TMReference.updateCurrency. Success is sent whether or not a symbol
     * was stored.
     */
    public static void fetchUserCurrency(Context context, Handler handler, String email, List<Pair<String, String>> headers) {
        MobileWebApi mMobileWebApi = new MobileWebApi(context, handler);
        final Handler innerHandler = handler;
        String url = String.format(FETCH_USER_CURRENCY_URL, email);

        mMobileWebApi.requestJSONObject(0, url, headers,
                null, new JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long serverTime)
                            throws ServerResponseException, JSONException {
                        // Only the presence of the key is checked, not its value. A reply without
                        // it skips the currency step entirely.
                        if (response.has("is_ps_account")) {
                            String currencyCode = response.optString("currency_code");
                            // Codes compare case-sensitively. Example: "HKD" takes this first
                            // branch and stores "$", the same as "USD"; "CNY" and "JPY" share "¥",
                            // and "DKK", "SEK" and "NOK" share "kr". A code that matches no
                            // branch, such as "usd", makes no update call.
                            if (currencyCode.equals("USD") || currencyCode.equals("HKD")
                                    || currencyCode.equals("CLP")) {
                                TMReference.instance().updateCurrency("$");
                            } else if (currencyCode.equals("CNY")
                                    || currencyCode.equals("JPY")) {
                                TMReference.instance().updateCurrency("¥");
                            } else if (currencyCode.equals("EUR")) {
                                TMReference.instance().updateCurrency("€");
                            } else if (currencyCode.equals("AUD")) {
                                TMReference.instance().updateCurrency("A$");
                            } else if (currencyCode.equals("NZD")) {
                                TMReference.instance().updateCurrency("NZ$");
                            } else if (currencyCode.equals("BRL")) {
                                TMReference.instance().updateCurrency("R$");
                            } else if (currencyCode.equals("CAD")) {
                                TMReference.instance().updateCurrency("C$");
                            } else if (currencyCode.equals("GBP")) {
                                TMReference.instance().updateCurrency("£");
                            } else if (currencyCode.equals("SGD")) {
                                TMReference.instance().updateCurrency("S$");
                            } else if (currencyCode.equals("DKK")
                                    || currencyCode.equals("SEK")
                                    || currencyCode.equals("NOK")) {
                                TMReference.instance().updateCurrency("kr");
                            } else if (currencyCode.equals("MXN")) {
                                TMReference.instance().updateCurrency("M$");
                            } else if (currencyCode.equals("INR")) {
                                TMReference.instance().updateCurrency("₨");
                            } else if (currencyCode.equals("RUB")) {
                                TMReference.instance().updateCurrency("R");
                            } else if (currencyCode.equals("BRL")) {
                                TMReference.instance().updateCurrency("R$");
                            } else if (currencyCode.equals("THB")) {
                                TMReference.instance().updateCurrency("฿");
                            } else if (currencyCode.equals("MYR")) {
                                TMReference.instance().updateCurrency("RM");
                            } else if (currencyCode.equals("IDR")) {
                                TMReference.instance().updateCurrency("Rp");
                            } else if (currencyCode.equals("KRW")) {
                                TMReference.instance().updateCurrency("₩");
                            } else if (currencyCode.equals("VND")) {
                                TMReference.instance().updateCurrency("₫");
                            }  else if (currencyCode.equals("ZAR")) {
                                TMReference.instance().updateCurrency("R");
                            }  else if (currencyCode.equals("PHP")) {
                                TMReference.instance().updateCurrency("₱");
                            }
                        }
                        // Reached on every path, including replies without is_ps_account, so the
                        // caller cannot tell from the message whether a symbol changed.
                        MobileWebApi.sendSuccessMessage(innerHandler);
                    }
                });
    }

    /**
     * URL templates; each %s receives the one argument that the matching method passes to
     * String.format.
     */
    private static final String FETCH_ACCOUNTS_URL = "https://api.videoads.example/user_accounts/users?email=%s";

    private static final String FETCH_ACCOUNT_INFO_URL = "https://api.videoads.example/user_accounts/users/%s/super";

    private static final String FETCH_ACCOUNTS_NEW_URL = "https://api.videoads.example/v3/trafficking/users?email=%s&light_response=T&limit=100";

    private static final String FETCH_USER_CURRENCY_URL = "https://api.videoads.example/v3/trafficking/accounts?email=%s";
}
