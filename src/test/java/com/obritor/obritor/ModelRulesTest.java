/*
 * Drives CampaignModel, LoginModel and MobileWebApi calls, each given a Handler on the main
 * looper, and checks the Message each call sends back. The checks cover its arg1 result code, its
 * obj and its flag fields, or the rows the call leaves in TuMoDBController's tables. Each test
 * first gets an Authorization header through auth, which signs in as the login screen does, and
 * passes it to the later calls. Entries edited with stored before a call show in that call's
 * answer. The last test points the server address at a local echo server, to see the raw requests
 * and how statuses and unreadable bodies come back.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import com.obritor.obritor.bean.DetailItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
import com.obritor.obritor.model.LoginModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.TMReference;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The parsing, flag and message rules of the models and their connection, against the stand-in.
 */
public class ModelRulesTest extends AppTestBase {

    /**
     * The Robolectric application, passed as the Context of every model call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs one call and waits until its handler has a message, then returns it. handleMessage
     * keeps a copy made with Message.obtain because the looper recycles the delivered message once
     * handleMessage returns, which would clear what, arg1, arg2 and obj before the test reads
     * them. The one-element array exists because the anonymous handler can only capture
     * effectively final locals.
     */
    private static Message await(Consumer<Handler> call) {
        Message[] answer = new Message[1];
        call.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = Message.obtain(msg);
            }
        });
        waitUntil("the answer", () -> answer[0] != null);
        return answer[0];
    }

    /** A token of the stand-in for the user, asked for as the login screen does. */
    private List<Pair<String, String>> auth(String email, String password) {
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        // The client part of the Basic header is APP_ID and APP_SECRET joined by a colon and
        // Base64-encoded with NO_WRAP, since the default flags add line breaks that would break
        // the header value. The ObritorServer refuses the token request with 401 unless this
        // matches its own client id and secret.
        String client = Base64.encodeToString((Constants.APP_ID + ":" + Constants.APP_SECRET).getBytes(), Base64.NO_WRAP);
        headers.add(new Pair<String, String>("Authorization", "Basic " + client));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", email);
        params.put("password", password);
        params.put("grant_type", "password");
        Message login = await(h -> LoginModel.login(context, h, headers, params));
        // A failed sign-in stops the test here rather than in the later calls, since each test
        // builds on this token.
        assertEquals(MobileWebApi.SUCCESS, login.arg1);
        UserItem user = (UserItem) login.obj;
        List<Pair<String, String>> auth = new ArrayList<Pair<String, String>>();
        // The header the later calls send is the token type and the token as the login answer
        // gives them, such as "Bearer" and a space before the token.
        auth.add(new Pair<String, String>("Authorization", user.tokenType + " " + user.userToken));
        return auth;
    }

    @Test
    public void packageDescriptionsGiveLevelFlightGoalPacingAndCap() {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        assertEquals(Arrays.asList("Package", "03/01/26 - 03/01/27", "500K Impressions a month", "Even", "$25K all time"),
                await(h -> CampaignModel.fetchPackageDescript(context, h, ann, "3001")).obj);
        // paced on budget: the goal row is the budget cap
        assertEquals(Arrays.asList("Package", "04/01/26 - 12/31/26", "$1.20K a week", "Aggressive Front Load", "$1.20K a week"),
                await(h -> CampaignModel.fetchPackageDescript(context, h, ann, "3002")).obj);
        // Package 3003 gives only four rows, with no cap row, so a caller can't count on five
        // entries.
        assertEquals(Arrays.asList("Placement", "03/01/26 - 04/01/26", "0", "Even"),
                await(h -> CampaignModel.fetchPackageDescript(context, h, ann, "3003")).obj);
    }

    @Test
    public void placementDescriptionsGiveEightValuesAndTheSiteListFlags() throws Exception {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        // v2, with an include list that holds 405991
        Message sports = await(h -> CampaignModel.fetchPlacementDescript(context, h, ann, "4002", false));
        assertEquals(Arrays.asList("Placement", "03/15/26 - 03/01/27", "40K Completions all time", "90.00K Impressions a day",
                "Front load", "$8.00 CPM", "impressions", "f"), sports.obj);
        // 4002, asked with false, leaves what and arg2 at 0, while 4001, asked with true, sets
        // both to 1; the last entry, "f" or "t", moves with them.
        assertEquals(0, sports.what);
        assertEquals(0, sports.arg2);

        Message homepage = await(h -> CampaignModel.fetchPlacementDescript(context, h, ann, "4001", true));
        assertEquals(Arrays.asList("Package", "03/01/26 - 03/01/27", "Set by Package", "$1.50K a week",
                "Even", "$12.50 CPM", "total_fees", "t"), homepage.obj);
        assertEquals(1, homepage.what);
        assertEquals(1, homepage.arg2);

        Message ptv = await(h -> CampaignModel.fetchPlacementDescript(context, h, ann, "4011", false));
        // Placement 4011 shows what absent fields give: a goal of "0", empty fourth, seventh and
        // eighth entries and a bid of "$0 CPM".
        assertEquals(Arrays.asList("Placement", "06/01/26 - 01/31/27", "0", "", "Agressive front load", "$0 CPM", "", ""), ptv.obj);

        // a JSON null bid shows as 0, as a missing one does
        stored("placements", "placement_id", "4002").put("max_bid", JSONObject.NULL);
        // stored changes the server's copy of placement 4002 in place, so the next fetch reads the
        // JSON null; entry 5 of the eight is the bid.
        assertEquals("$0 CPM", ((List<?>) await(h -> CampaignModel.fetchPlacementDescript(context, h, ann, "4002", false)).obj).get(5));

        // a v3 include list turns the site page off too
        stored("placements", "placement_id", "4001").put("include", new JSONArray("[\"5001\"]"));
        // Once an include list is set, 4001's site check answers obj true and arg2 0, where the
        // same placement gave arg2 1 before. The ObritorServer sends the lists of a placement made
        // through v3 under site_tiers rather than sites, so this goes through that path.
        Message v3Include = await(h -> CampaignModel.fetchCheckPlacementIsWhiteSite(context, h, ann, "4001"));
        assertEquals(true, v3Include.obj);
        assertEquals(0, v3Include.arg2);
    }

    /**
     * Reads one column of the cursor's first row as a double and closes the cursor, so each check
     * releases its query; the cursor must hold at least one row.
     */
    private static double first(Cursor cursor, String column) {
        cursor.moveToFirst();
        double value = cursor.getDouble(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    @Test
    public void costRatiosKeepTheirFractionsInRowsSitesAndHeaders() throws Exception {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        // 10 in fees over 3 conversions, clicks, completions and views
        JSONArray figures = new JSONArray("[[0, 4000, 3, 3, 3, 2800, 10000000, 3]]");
        stored("placements", "placement_id", "4004").put("figures", figures).put("sites", new JSONObject().put("5003", figures));
        await(h -> CampaignModel.fetchPlacementList(context, h, ann, "2001"));
        await(h -> CampaignModel.fetchPlacements(context, h, ann, "2001", "2000-01-01", "2100-01-01", "UTC"));
        // Each cost ratio is fees over a count of 3, so 10000000 / 3 = 3333333.33. The 0.01 delta
        // fails on 3333333, the value integer division would give, so this checks that the
        // fraction reaches the stored rows.
        assertEquals(10000000 / 3.0, first(TuMoDBController.instance().db_getPlacementCursor("cpa", true), "cpa"), 0.01);
        await(h -> CampaignModel.fetchSites(context, h, ann, "4004", "2000-01-01", "2100-01-01", "UTC"));
        // The site rows carry the same ratio as cpc, from 5003's copy of the figures.
        assertEquals(10000000 / 3.0, first(TuMoDBController.instance().db_getSiteCursor("cpc", true), "cpc"), 0.01);
        DetailItem item = (DetailItem) await(h -> CampaignModel.fetchPlacementDetails(context, h, ann, "4004", "2000-01-01", "2100-01-01", "UTC")).obj;
        // The detail item carries it as cpv, fees over the 3 views.
        assertEquals(10000000 / 3.0, item.cpv, 0.01);
    }

    @Test
    public void aRefusedRequestIsACancel() {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        // another account's placement, and an unknown token
        assertEquals(MobileWebApi.CANCELLED, await(h -> CampaignModel.fetchPlacementDescript(context, h, ann, "4101", false)).arg1);
        List<Pair<String, String>> stale = new ArrayList<Pair<String, String>>();
        stale.add(new Pair<String, String>("Authorization", "Bearer gone"));
        assertEquals(MobileWebApi.CANCELLED, await(h -> CampaignModel.fetchCampaigns(context, h, stale)).arg1);
        assertEquals(MobileWebApi.CANCELLED, await(h -> CampaignModel.fetchPackageDescript(context, h, stale, "3001")).arg1);
    }

    @Test
    public void packageListsLeaveOutDeletedOnesAndAddTheNoPackageRow() {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        await(h -> CampaignModel.fetchPackageList(context, h, ann, "2001"));
        await(h -> CampaignModel.fetchSimplePlacementList(context, h, ann, "2001"));
        // Deleted packages are left out, the "No Package Association" row is added, and the names
        // come sorted on the name column.
        assertEquals(Arrays.asList("No Package Association", "Social Package", "Video Package"),
                column(TuMoDBController.instance().db_getPackageCursor("name", true), "name"));
        assertEquals(false, await(h -> CampaignModel.fetchPackageSimpleList(context, h, ann, "2001")).obj);
        assertEquals(true, await(h -> CampaignModel.fetchPackageSimpleList(context, h, ann, "2002")).obj);

        List<Pair<String, String>> rita = auth("rita@readonly.example", "rita-pass");
        await(h -> CampaignModel.fetchPackageList(context, h, rita, "2301"));
        await(h -> CampaignModel.fetchSimplePlacementList(context, h, rita, "2301"));
        // Rita's campaign gives only its own package, with no added row, and ann's rows are gone,
        // so each package fetch replaces the table rather than adding to it.
        assertEquals(Arrays.asList("Reach Package"), column(TuMoDBController.instance().db_getPackageCursor("name", true), "name"));
    }

    @Test
    public void placementListsKeepLiveSasAndSitePlacementsOfTheirPackage() {
        List<Pair<String, String>> ann = auth("ann@advertiser.example", "ann-pass");
        await(h -> CampaignModel.fetchPlacementList(context, h, ann, "2001"));
        // Of campaign 2001's placements, only 4004 is in the table after this list fetch.
        assertEquals(Arrays.asList("4004"), column(TuMoDBController.instance().db_getPlacementCursor("placement_name", true), "placement_id"));

        await(h -> CampaignModel.fetchPackagePlacementList(context, h, ann, "2001", "3001"));
        // Package 3001's placement fetch replaces that row with the package's two placements.
        assertEquals(Arrays.asList("obritor_sasvideo_instream", "video_outstream"),
                column(TuMoDBController.instance().db_getPlacementCursor("placement_name", true), "ad_template"));
        await(h -> CampaignModel.fetchPlacements(context, h, ann, "2001", "2000-01-01", "2100-01-01", "UTC"));
        // The figures fetch keeps the same two placements. Flipping the sort flag on total_fees
        // reverses their order, from 4001 then 4002 to 4002 then 4001.
        assertEquals(Arrays.asList("4001", "4002"), column(TuMoDBController.instance().db_getPlacementCursor("total_fees", false), "placement_id"));
        assertEquals(Arrays.asList("4002", "4001"), column(TuMoDBController.instance().db_getPlacementCursor("total_fees", true), "placement_id"));
    }

    @Test
    public void signInDecidesAdminReadOnlySwitchAndCurrency() throws Exception {
        // finish closes each signed-in main screen so the next signIn starts fresh; the
        // TMReference flags are read after each sign-in.
        signIn("admin@obritor.example", "admin-pass").finish();
        TMReference flags = TMReference.instance();
        assertTrue(flags.getCAdmin());
        assertFalse(flags.isReadOnly());
        assertTrue(flags.canSwitchAccount());
        assertEquals("$", flags.getCurrency());

        // The same TMReference object is checked after every sign-in, so these asserts show each
        // flag is set again for the new user and not left over from the last one.
        signIn("rita@readonly.example", "rita-pass").finish();
        assertFalse(flags.getCAdmin());
        assertTrue(flags.isRuled());
        assertTrue(flags.isReadOnly());
        assertFalse(flags.canSwitchAccount());
        assertEquals("£", flags.getCurrency());

        signIn("max@managed.example", "max-pass").finish();
        assertFalse(flags.isRuled());
        assertTrue(flags.isReadOnly());
        assertEquals("¥", flags.getCurrency());

        signIn("ann@advertiser.example", "ann-pass").finish();
        // Ann's sign-in clears the read-only flag that max's sign-in left set.
        assertFalse(flags.isReadOnly());

        // The ObritorServer sends permissions as effective_permissions and managed as is_managed.
        // Emptying user 101's permissions and marking it managed therefore changes what the next
        // admin sign-in reads: with no permissions the admin can't switch accounts.
        stored("users", "user_id", "101").put("permissions", new JSONArray()).put("managed", "T");
        signIn("admin@obritor.example", "admin-pass").finish();
        assertFalse(flags.canSwitchAccount());
        assertTrue(flags.isManaged());
    }

    @Test
    public void requestsSendJsonOrFormBodiesAndTurnStatusesIntoFailcodes() throws Exception {
        Map<String, String> seen = new HashMap<String, String>();
        // Port 0 lets the system pick a free port. The handler records the method, the path with
        // its query, the body and the Authorization header of the latest request.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("uri", exchange.getRequestURI().toString());
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            // Paths holding "array" get an empty JSON array, paths holding "text" a body that
            // isn't JSON, and all others {"ok":1}.
            byte[] answer = (path.contains("array") ? "[]" : path.contains("text") ? "not json" : "{\"ok\":1}").getBytes();
            // A path such as /status/401/array takes its status from characters 8 to 10, here 401;
            // any other path answers 200.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8, 11)) : 200;
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        echo.start();
        System.setProperty(MobileWebApi.SERVER_PROPERTY, "http://127.0.0.1:" + echo.getAddress().getPort());
        try {
            // got carries the answer out of the anonymous listener, which can't assign a local.
            Object[] got = new Object[1];
            List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
            headers.add(new Pair<String, String>("Authorization", "Bearer t"));
            HashMap<String, String> json = new HashMap<String, String>();
            json.put("jsonKey", "{\"status\":\"Paused\"}");
            // Method 2 sends PUT, and the jsonKey entry becomes the whole body as it stands, not a
            // form field.
            Message put = await(h -> new MobileWebApi(context, h).requestJSONObject(2, "https://api.obritor.com/v3/x?y=1", headers, json,
                    new MobileWebApi.JSONObjectResponseListener(h) {
                        @Override
                        public void onResponse(JSONObject response, long serverTime) {
                            got[0] = response.toString();
                            MobileWebApi.sendSuccessMessage(h);
                        }
                    }));
            assertEquals(MobileWebApi.SUCCESS, put.arg1);
            assertEquals(Arrays.asList("PUT", "/v3/x?y=1", "{\"status\":\"Paused\"}", "Bearer t"),
                    Arrays.asList(seen.get("method"), seen.get("uri"), seen.get("body"), seen.get("auth")));
            assertEquals("{\"ok\":1}", got[0]);

            HashMap<String, String> form = new HashMap<String, String>();
            form.put("login_mode", "admin");
            form.put("name", "a b&c");
            // Method 1 sends POST. Without a jsonKey, the params go as a form body, URL-encoded so
            // the space becomes + and the & becomes %26.
            await(h -> new MobileWebApi(context, h).requestJSONObject(1, "https://api.videoads.example/form", null, form,
                    new MobileWebApi.JSONObjectResponseListener(h) {
                        @Override
                        public void onResponse(JSONObject response, long serverTime) {
                            MobileWebApi.sendSuccessMessage(h);
                        }
                    }));
            assertEquals("POST", seen.get("method"));
            // Compared as sets because HashMap order, and so the order of the fields, isn't fixed.
            assertEquals(new HashSet<String>(Arrays.asList("login_mode=admin", "name=a+b%26c")),
                    new HashSet<String>(Arrays.asList(seen.get("body").split("&"))));

            // A 401 status still reaches the listener: onResponse gets an array holding
            // {"failcode":401}, which this listener forwards as the message obj.
            Message failed = await(h -> new MobileWebApi(context, h).requestJSONArray(0, "https://api.obritor.com/status/401/array", null, null,
                    new MobileWebApi.JSONArrayResponseListener(h) {
                        @Override
                        public void onResponse(JSONArray response, long serverTime) {
                            MobileWebApi.sendSuccessMessage(h, response.toString());
                        }
                    }));
            assertEquals("[{\"failcode\":401}]", failed.obj);

            Message unparsed = await(h -> new MobileWebApi(context, h).requestJSONObject(0, "https://api.obritor.com/text", null, null,
                    new MobileWebApi.JSONObjectResponseListener(h) {
                        @Override
                        public void onResponse(JSONObject response, long serverTime) {
                            MobileWebApi.sendSuccessMessage(h);
                        }
                    }));
            // A body that won't parse as JSON gives an ERROR message.
            assertEquals(MobileWebApi.ERROR, unparsed.arg1);

            Message thrown = await(h -> new MobileWebApi(context, h).requestJSONObject(0, "https://api.obritor.com/ok", null, null,
                    new MobileWebApi.JSONObjectResponseListener(h) {
                        @Override
                        public void onResponse(JSONObject response, long serverTime) throws JSONException {
                            // A JSONException thrown from onResponse, here for a key that {"ok":1}
                            // lacks, comes back as an ERROR message.
                            response.getString("missing");
                        }
                    }));
            assertEquals(MobileWebApi.ERROR, thrown.arg1);
        } finally {
            // Stops the echo server whatever the asserts did, so its thread and port don't outlive
            // the test.
            echo.stop(0);
        }
    }
}
