package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the real product: a small local server in place of the app's sign-in, trafficking,
 * reporting and store hosts, which can't be had here. It answers every request the app's models
 * send, from the data in stubs/data.json, as the user of the request's token. It keeps its tokens,
 * status changes, budget and max bid edits and site lists in memory only, so a restarted stand-in
 * has forgotten every session. Run alone: see README.md.
 */
public class ObritorServer {

    private static final Pattern PATH = Pattern.compile(
            "/(v2/reporting|v3/trafficking)/(campaigns|packages|placements)/([^/]+)(?:/(packages|placements|sites))?");
    private static final int[] FIGURES = {1, 2, 3, 4, 5, 6, 7};

    /** The stand-in's data; changes made through the API are written into it. */
    public final JSONObject data;
    private final HttpServer mServer;
    private final Map<String, JSONObject> mTokens = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Set<String>> mTempKeys = new ConcurrentHashMap<String, Set<String>>();

    public ObritorServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The address to give the app's obritor.server setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException, JSONException {
        ObritorServer server = new ObritorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stand-in server at " + server.url());
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders().getFirst("Authorization"),
                    read(exchange.getRequestBody())).toString();
        } catch (Refused refused) {
            code = refused.code;
            answer = "{\"error\":" + code + "}";
        } catch (RuntimeException | JSONException e) {
            code = 400;
            answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized Object answer(String method, String path, Map<String, String> query, String auth, String body)
            throws Refused, JSONException {
        if (path.equals("/oauth/access_token")) {
            JSONObject client = data.getJSONObject("client");
            String basic = Base64.getEncoder().encodeToString((client.getString("id") + ":" + client.getString("secret")).getBytes());
            Map<String, String> form = query(body);
            JSONObject user = find("users", "email", form.get("username"));
            if (!("Basic " + basic).equals(auth) || user == null || !user.getString("password").equals(form.get("password"))) {
                throw new Refused(401);
            }
            return token(user);
        }
        if (path.equals("/store/apps/details")) {
            return "<div itemprop=\"softwareVersion\"> " + data.getString("store_version") + " </div>";
        }
        if (path.equals("/oauth/token_details")) {
            JSONObject user = known(mTokens.get(String.valueOf(query.get("token"))));
            return new JSONObject().put("admin", user.getBoolean("admin")).put("user_id", user.getString("user_id"));
        }
        JSONObject user = known(auth == null ? null : mTokens.get(auth.replaceFirst("^Bearer ", "")));
        if (path.equals("/v3/trafficking/users")) {
            return users(user, query.get("email"));
        }
        if (path.equals("/v3/trafficking/accounts")) {
            JSONObject target = known(find("users", "email", query.get("email")));
            if (target != user && !user.getBoolean("admin")) {
                throw new Refused(403);
            }
            return new JSONObject().put("account_id", target.get("account_id")).put("currency_code", target.get("currency"))
                    .put("is_ps_account", target.get("ps")).put("is_managed", target.get("managed"));
        }
        Matcher superUser = Pattern.compile("/user_accounts/users/([^/]+)/super").matcher(path);
        if (superUser.matches()) {
            if (!user.getBoolean("admin") || !"admin".equals(query(body).get("login_mode"))) {
                throw new Refused(403);
            }
            return token(known(find("users", "user_id", superUser.group(1))));
        }
        if (path.equals("/v3/trafficking/targeting/temp_keys")) {
            String key = "tk-" + UUID.randomUUID();
            mTempKeys.put(key, new LinkedHashSet<String>());
            return new JSONObject().put("temp_key", key);
        }
        if (path.equals("/v3/trafficking/targeting/temp/sites")) {
            JSONObject request = new JSONObject(body);
            JSONObject placement = owned(user, "placements", "placement_id", request.getString("placement_id"));
            key(request.getString("temp_key")).addAll(strings(placement.getJSONArray(request.getString("list"))));
            return new JSONObject().put("message", "copied");
        }
        Matcher tempKey = Pattern.compile("/v3/trafficking/targeting/temp/([^/]+)/sites").matcher(path);
        if (tempKey.matches()) {
            JSONObject request = new JSONObject(body);
            Set<String> sites = key(tempKey.group(1));
            sites.addAll(strings(request.optJSONArray("add")));
            sites.removeAll(strings(request.optJSONArray("remove")));
            return new JSONObject().put("message", "stored");
        }
        if (path.equals("/v3/trafficking/campaigns")) {
            return campaigns(user, Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit")));
        }
        Matcher entity = PATH.matcher(path);
        if (!entity.matches()) {
            throw new Refused(404);
        }
        String kind = entity.group(2);
        JSONObject item = owned(user, kind, kind.substring(0, kind.length() - 1) + "_id", entity.group(3));
        String sub = entity.group(4);
        boolean reporting = entity.group(1).startsWith("v2");
        if (method.equals("PUT")) {
            return update(item, new JSONObject(body));
        }
        if (sub == null) {
            return reporting ? report(item, query) : trafficking(item);
        }
        List<JSONObject> children = sub.equals("sites") ? sites(item) : children(sub, "campaign_id", item.getString("campaign_id"));
        JSONArray items = new JSONArray();
        for (JSONObject child : children) {
            if (!reporting) {
                items.put(trafficking(child));
            } else if (!"Deleted".equals(child.optString("status"))) {
                items.put(report(child, query));
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject known(JSONObject user) throws Refused {
        if (user == null) {
            throw new Refused(401);
        }
        return user;
    }

    private JSONObject token(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer");
    }

    private Set<String> key(String key) throws Refused {
        Set<String> sites = mTempKeys.get(key);
        if (sites == null) {
            throw new Refused(404);
        }
        return sites;
    }

    /** The token's own user (light_response=F), or, for admins only, the users whose email holds the text. */
    private JSONArray users(JSONObject user, String email) throws Refused, JSONException {
        JSONArray answer = new JSONArray();
        if (email == null) {
            JSONArray permissions = new JSONArray();
            for (String id : strings(user.getJSONArray("permissions"))) {
                permissions.put(new JSONObject().put("permission_id", id));
            }
            JSONArray roles = new JSONArray();
            for (String id : strings(user.getJSONArray("roles"))) {
                roles.put(new JSONObject().put("role_id", id));
            }
            return answer.put(new JSONObject().put("user_id", user.get("user_id")).put("email", user.get("email"))
                    .put("effective_permissions", permissions).put("roles", roles));
        }
        if (!user.getBoolean("admin")) {
            throw new Refused(403);
        }
        for (JSONObject other : children("users", null, null)) {
            if (other.getString("email").toLowerCase().contains(email.toLowerCase())) {
                answer.put(new JSONObject().put("user_id", other.get("user_id")).put("email", other.get("email"))
                        .put("account_id", other.get("account_id")));
            }
        }
        return answer;
    }

    private JSONObject campaigns(JSONObject user, int offset, int limit) throws JSONException {
        List<JSONObject> own = children("campaigns", "account_id", user.getString("account_id"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(own.size(), offset + limit); i++) {
            items.put(trafficking(own.get(i)));
        }
        return new JSONObject().put("items", items)
                .put("paging", new JSONObject().put("has_more_items", offset + limit < own.size()));
    }

    /** The entity of that kind and id, when its campaign belongs to the user's account. */
    private JSONObject owned(JSONObject user, String kind, String idKey, String id) throws Refused, JSONException {
        JSONObject item = find(kind, idKey, id);
        JSONObject campaign = item == null ? null : find("campaigns", "campaign_id", item.getString("campaign_id"));
        if (campaign == null || !campaign.getString("account_id").equals(user.getString("account_id"))) {
            throw new Refused(404);
        }
        return item;
    }

    private JSONObject update(JSONObject item, JSONObject change) throws Refused, JSONException {
        if (change.has("status")) {
            item.put("status", change.getString("status"));
        }
        if (change.has("max_bid")) {
            double bid = change.getDouble("max_bid");
            JSONArray range = data.getJSONArray("max_bid_range");
            if (bid < range.getDouble(0) || bid > range.getDouble(1)) {
                throw new Refused(400);
            }
            item.put("max_bid", change.getString("max_bid"));
        }
        if (change.has("budget_cap")) {
            item.put("budget_cap", change.getJSONObject("budget_cap"));
        }
        JSONObject targeting = change.optJSONObject("targeting");
        if (targeting != null) {
            JSONObject lists = targeting.getJSONObject(targeting.keys().next());
            for (String list : new String[]{"include", "exclude"}) {
                if (lists.has(list)) {
                    item.put(list, new JSONArray(key(lists.getJSONObject(list).getString("temp_key"))));
                }
            }
        }
        return trafficking(item);
    }

    /** The item without its figures; a placement's site lists stand under targeting. */
    private JSONObject trafficking(JSONObject item) throws JSONException {
        JSONObject answer = new JSONObject(item.toString());
        answer.remove("figures");
        answer.remove("sites");
        if (item.has("placement_id")) {
            answer.remove("include");
            answer.remove("exclude");
            JSONObject lists = new JSONObject().put("include", item.getJSONArray("include")).put("exclude", item.getJSONArray("exclude"));
            String key = "v3".equals(item.optString("created_by_api_version")) ? "site_tiers" : "sites";
            answer.put("targeting", new JSONObject().put(key, lists));
        }
        return answer;
    }

    /** A placement's sites, Blocked when its exclude list holds them or its include list leaves them out. */
    private List<JSONObject> sites(JSONObject placement) throws JSONException {
        List<JSONObject> answer = new ArrayList<JSONObject>();
        JSONObject figures = placement.getJSONObject("sites");
        List<String> include = strings(placement.getJSONArray("include"));
        List<String> exclude = strings(placement.getJSONArray("exclude"));
        for (String id : strings(figures.names())) {
            boolean blocked = exclude.contains(id) || (!include.isEmpty() && !include.contains(id));
            answer.add(new JSONObject().put("site_id", id).put("site_name", data.getJSONObject("sites").getString(id))
                    .put("status", blocked ? "Blocked" : "Active").put("start_time", placement.get("start_time"))
                    .put("end_time", placement.get("end_time")).put("figures", figures.getJSONArray(id)));
        }
        answer.sort((a, b) -> Long.compare(total(b, 1), total(a, 1)));
        return answer;
    }

    private long total(JSONObject item, int figure) {
        JSONArray days = item.optJSONArray("figures");
        long sum = 0;
        for (int i = 0; days != null && i < days.length(); i++) {
            sum += days.optJSONArray(i).optLong(figure);
        }
        return sum;
    }

    /**
     * Reporting: the item's figures (a campaign's or package's are its placements') summed over
     * the days from start_day to end_day, with the rates computed from the sums.
     */
    private JSONObject report(JSONObject item, Map<String, String> query) throws JSONException {
        LocalDate start = LocalDate.parse(query.get("start_day"));
        LocalDate end = LocalDate.parse(query.get("end_day"));
        List<JSONObject> sources = new ArrayList<JSONObject>();
        String idKey = item.has("site_id") ? "site_id" : item.has("placement_id") ? "placement_id"
                : item.has("package_id") ? "package_id" : "campaign_id";
        if (idKey.equals("site_id") || idKey.equals("placement_id")) {
            sources.add(item);
        } else {
            sources.addAll(children("placements", idKey, item.getString(idKey)));
        }
        long[] sums = new long[8];
        boolean any = false;
        for (JSONObject source : sources) {
            JSONArray days = source.optJSONArray("figures");
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONArray day = days.getJSONArray(i);
                LocalDate date = LocalDate.now().minusDays(day.getLong(0));
                if (!date.isBefore(start) && !date.isAfter(end)) {
                    any = true;
                    for (int f : FIGURES) {
                        sums[f] += day.getLong(f);
                    }
                }
            }
        }
        JSONArray buckets = new JSONArray();
        if (any) {
            buckets.put(new JSONObject().put("data", new JSONObject()
                    .put("impressions", sums[1]).put("views", sums[2]).put("completions100", sums[3])
                    .put("total_click_throughs", sums[4]).put("viewable_impressions", sums[5]).put("total_fees", sums[6])
                    .put("conversions_click_through", sums[7]).put("conversions_view", 0).put("conversions_impressions", 0)
                    .put("pct_completions100", rate(sums[3], sums[1])).put("ctr", rate(sums[4], sums[1]))
                    .put("viewable_impression_rate", rate(sums[5], sums[1]))));
        }
        JSONObject answer = new JSONObject().put(idKey, item.get(idKey)).put("stats", new JSONObject().put("buckets", buckets));
        for (String key : new String[]{"campaign_name", "package_name", "placement_name", "site_name", "status", "start_time", "end_time"}) {
            answer.putOpt(key, item.opt(key));
        }
        return answer;
    }

    private static double rate(long part, long whole) {
        return whole == 0 ? 0 : Math.round(10000.0 * part / whole) / 100.0;
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        List<JSONObject> found = children(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The entries of a data list whose key equals the value (all of them for a null key). */
    private List<JSONObject> children(String list, String key, String value) throws JSONException {
        List<JSONObject> answer = new ArrayList<JSONObject>();
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (key == null || (value != null && value.equalsIgnoreCase(item.optString(key)))) {
                answer.add(item);
            }
        }
        return answer;
    }

    private static List<String> strings(JSONArray array) {
        List<String> answer = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            answer.add(array.optString(i));
        }
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> answer = new HashMap<String, String>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            answer.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
