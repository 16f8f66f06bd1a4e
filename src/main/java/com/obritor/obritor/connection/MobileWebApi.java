/*
 * Runs HTTP calls on a shared cached thread pool. The three public request methods differ only in
 * the listener type, and all go through request. request opens the connection (optionally rerouted
 * by serverUrl), sends the headers and an optional body built by requestBody, and turns the reply
 * into a JSONObject, JSONArray or raw String through the listener's parse or failcode. The value
 * is posted to the listener's own handler for onResponse. Failures go to the handler given to the
 * constructor as ERROR messages, which are built by the same static send helpers the models use.
 */
package com.obritor.obritor.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.obritor.obritor.bean.UserItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the models' HTTP requests off the main thread and hands each answer to its listener on the
 * listener's handler thread. Outcomes reach the models' handlers as messages whose arg1 is SUCCESS,
 * CANCELLED or ERROR.
 */
public class MobileWebApi {

    /**
     * send puts these codes in Message.arg1, which leaves what, arg2 and obj free for the caller's
     * own data.
     */
    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int ERROR = 2;

    /**
     * When set (for example http://127.0.0.1:8089), every request goes to this address with the
     * path and query of the URL the code gives.
     */
    public static final String SERVER_PROPERTY = "obritor.server";

    /**
     * The method argument of the request methods indexes this array: 0 is GET, 1 is POST and 2 is
     * PUT. Any other value throws ArrayIndexOutOfBoundsException on the worker thread.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT"};
    /**
     * A cached pool reuses an idle thread or starts a new one for each request, so requests run
     * concurrently and may finish in any order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Receives only ERROR messages. Successful answers go to the listener's handler instead, which
     * may be a different one.
     */
    private final Handler mHandler;

    public MobileWebApi(Context context, Handler handler) {
        mHandler = handler;
    }

    public void requestJSONObject(int method, String url, List<Pair<String, String>> headers,
                                  Map<String, String> params, JSONObjectResponseListener listener) {
        request(method, url, headers, params, listener);
    }

    public void requestJSONArray(int method, String url, List<Pair<String, String>> headers,
                                 Map<String, String> params, JSONArrayResponseListener listener) {
        request(method, url, headers, params, listener);
    }

    public void requestJSONString(int method, String url, List<Pair<String, String>> headers,
                                  Map<String, String> params, JSONStringResponseListener listener) {
        request(method, url, headers, params, listener);
    }

    /**
     * Returns at once, because all network work happens on the executor. The result reaches the
     * caller only through listener.onResponse or an ERROR message.
     */
    private <T> void request(final int method, final String url, final List<Pair<String, String>> headers,
                             final Map<String, String> params, final ResponseListener<T> listener) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // serverUrl may swap scheme, host and port while keeping the path and query. A
                    // malformed URL throws MalformedURLException, which is an IOException and so
                    // ends in the catch below.
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
                    conn.setRequestMethod(METHODS[method]);
                    if (headers != null) {
                        for (Pair<String, String> header : headers) {
                            conn.setRequestProperty(header.first, header.second);
                        }
                    }
                    // A body is written only when params is non-null. setDoOutput must be called
                    // before getOutputStream, and the stream is closed before the response is
                    // read.
                    if (params != null) {
                        byte[] body = requestBody(params).getBytes("UTF-8");
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // Reading the status is what completes the request.
                    int status = conn.getResponseCode();
                    // The value of the reply's Date header in epoch milliseconds, or 0 when the
                    // header is missing. It is passed along so onResponse can use the server's
                    // clock.
                    final long serverTime = conn.getDate();
                    // A status of 400 or more reaches the listener as {"failcode": status}.
                    final T response = status >= 400 ? listener.failcode(status)
                            : listener.parse(read(conn.getInputStream()));
                    // The body has already been read fully into a String by this point, so
                    // disconnecting here loses nothing.
                    conn.disconnect();
                    // Only the parsed value crosses threads. parse ran on the worker, while
                    // onResponse runs on the looper of the handler the listener was built with,
                    // for example the main thread for UI listeners.
                    listener.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onResponse(response, serverTime);
                            } catch (Exception e) {
                                // Anything onResponse throws is caught here, including
                                // ServerResponseException, JSONException and runtime exceptions,
                                // and becomes a bare ERROR message on this instance's handler.
                                sendErrorMessage(mHandler);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Covers connection failures and unparsable bodies. For example, a body of
                    // plain text given to a JSONObjectResponseListener throws JSONException and
                    // ends here, so onResponse is never called.
                    sendErrorMessage(mHandler);
                }
            }
        });
    }

    static String serverUrl(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + new URL(url).getFile();
    }

    /**
     * A single "jsonKey" entry is the JSON body itself; other params are form-encoded.
     */
    static String requestBody(Map<String, String> params) throws IOException {
        // Any other key, or a second entry beside jsonKey, falls through to form encoding.
        if (params.size() == 1 && params.containsKey("jsonKey")) {
            return params.get("jsonKey");
        }
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order. URLEncoder turns a space into +, so {a="1 2",
        // b="x"} becomes a=1+2&b=x. A null value is sent as the text null, and an empty map gives
        // an empty body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Always decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /** The Authorization header every signed-in request carries, as "<token type> <token>". */
    public static List<Pair<String, String>> authHeaders(UserItem user) {
        // For a user with tokenType Bearer and userToken abc, the header value is "Bearer abc". A
        // null field appears as the text null.
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        headers.add(new Pair<String, String>("Authorization", String.format("%s %s", user.tokenType, user.userToken)));
        return headers;
    }

    public static void sendSuccessMessage(Handler handler) {
        send(handler, SUCCESS, null, 0, 0);
    }

    public static void sendSuccessMessage(Handler handler, Object obj) {
        send(handler, SUCCESS, obj, 0, 0);
    }

    public static void sendSuccessMessage(Handler handler, Object obj, int arg2) {
        send(handler, SUCCESS, obj, 0, arg2);
    }

    public static void sendSuccessMessage(Handler handler, Object obj, int what, int arg2) {
        send(handler, SUCCESS, obj, what, arg2);
    }

    public static void sendCancelMessage(Handler handler) {
        send(handler, CANCELLED, null, 0, 0);
    }

    public static void sendErrorMessage(Handler handler) {
        send(handler, ERROR, null, 0, 0);
    }

    /**
     * The code travels as an Integer in msg.obj.
     */
    public static void sendErrorMessage(Handler handler, int code) {
        send(handler, ERROR, Integer.valueOf(code), 0, 0);
    }

    private static void send(Handler handler, int result, Object obj, int what, int arg2) {
        // obtainMessage's argument order is what, arg1, arg2, obj, so the result code lands in
        // arg1.
        Message msg = handler.obtainMessage(what, result, arg2, obj);
        handler.sendMessage(msg);
    }

    /**
     * onResponse implementations may throw this. request catches it like any other exception and
     * reports ERROR.
     */
    public static class ServerResponseException extends Exception {
    }

    /**
     * onResponse runs on the thread of the handler the listener is built with.
     */
    public abstract static class ResponseListener<T> {
        /**
         * request reads this field to post onResponse onto this handler's thread.
         */
        final Handler mHandler;

        ResponseListener(Handler handler) {
            mHandler = handler;
        }

        /**
         * Runs on the worker thread, not on the handler's thread.
         */
        abstract T parse(String body) throws JSONException;

        /**
         * Reuses parse, so a status of 404 reaches a JSONObject listener as an object whose
         * failcode is 404.
         */
        T failcode(int status) throws JSONException {
            return parse("{\"failcode\":" + status + "}");
        }

        public abstract void onResponse(T response, long serverTime)
                throws ServerResponseException, JSONException;
    }

    public abstract static class JSONObjectResponseListener extends ResponseListener<JSONObject> {
        public JSONObjectResponseListener(Handler handler) {
            super(handler);
        }

        @Override
        JSONObject parse(String body) throws JSONException {
            return new JSONObject(body);
        }
    }

    public abstract static class JSONArrayResponseListener extends ResponseListener<JSONArray> {
        public JSONArrayResponseListener(Handler handler) {
            super(handler);
        }

        @Override
        JSONArray parse(String body) throws JSONException {
            return new JSONArray(body);
        }

        @Override
        JSONArray failcode(int status) throws JSONException {
            // An array listener cannot parse a bare object, so the failcode object is wrapped:
            // status 500 gives [{"failcode":500}].
            return parse("[{\"failcode\":" + status + "}]");
        }
    }

    public abstract static class JSONStringResponseListener extends ResponseListener<String> {
        public JSONStringResponseListener(Handler handler) {
            super(handler);
        }

        @Override
        String parse(String body) {
            // Passes the body through unchanged and never throws. A status of 400 or more reaches
            // this listener as the failcode text itself, for example {"failcode":403}.
            return body;
        }
    }
}
