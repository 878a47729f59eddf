package com.torlelin.android.peggyai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (TorlelinApi), which cannot be had here: a small HTTP server on
 * this machine that takes POST {API}{controller}.{command}/ with the form field "jata" and answers
 * {"error": null | text, "data": {...}} from the seed data in api-seed.json. It checks passwords
 * and the api keys it hands out, and keeps what the app uploads. start() points the app at it
 * through the "torlelin.api" system property, and hands out the MQTT broker named by
 * "peggyai.broker" (default tcp://localhost:1883).
 */
public final class ApiServer {

    private static ApiServer running;

    private final HttpServer http;
    private final Map<String, String> apiKeys = new HashMap<>();
    private JSONObject data;

    /** A request the server turns down; its message is the answer's "error". */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
        System.setProperty("torlelin.api", "http://localhost:" + http.getAddress().getPort() + "/api/");
    }

    /** Starts the server once, and gives it back with its seed data reloaded. */
    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            running = new ApiServer();
        }
        running.reset();
        return running;
    }

    public synchronized void reset() {
        try (InputStream seed = ApiServer.class.getResourceAsStream("/api-seed.json")) {
            data = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
            data.put("acts", new JSONArray()).put("photos", new JSONArray());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("api-seed.json", e);
        }
        apiKeys.clear();
    }

    /** The server's data as it stands: the seed, what was created, and what was uploaded. */
    public synchronized JSONObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/api/".length()).replaceAll("/$", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String form = body.toString(StandardCharsets.UTF_8);
        byte[] answer;
        int status = 200;
        try {
            JSONObject jata = new JSONObject(URLDecoder.decode(form.replaceFirst("^jata=", ""), "UTF-8"));
            JSONObject reply = new JSONObject();
            try {
                reply.put("error", JSONObject.NULL).put("data", answer(route, jata));
            } catch (Refusal refusal) {
                reply.put("error", refusal.getMessage()).put("data", JSONObject.NULL);
            }
            answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (UnsupportedOperationException e) {
            status = 404;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(String route, JSONObject jata) throws Refusal, JSONException {
        switch (route) {
            case "user.create":
                return create(jata);
            case "user.login":
                return login(jata);
            case "pivots.dn":
                return downloadPivots(authorize(jata));
            case "pivots.up":
                return uploadPivots(authorize(jata), jata.getJSONArray("pivots"));
            case "reports.lst":
                return new JSONObject().put("reports", listReports(authorize(jata)));
            case "reports.run":
                return runReport(authorize(jata), jata.getString("report_id"));
            case "files.photo_up":
                return uploadPhoto(authorize(jata), jata.getJSONObject("photo"));
            default:
                throw new UnsupportedOperationException("No route " + route);
        }
    }

    private static String oid(JSONObject object, String key) throws JSONException {
        return object.getJSONObject(key).getString("$oid");
    }

    private static JSONObject find(JSONArray array, String key, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (oid(array.getJSONObject(i), key).equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** The entries of one of the data's lists that belong to the account. */
    private JSONArray ofAccount(String list, String account) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        JSONArray owned = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (oid(entries.getJSONObject(i), "account").equals(account)) {
                owned.put(entries.getJSONObject(i));
            }
        }
        return owned;
    }

    private JSONObject userByEmail(String email) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getJSONObject("user").getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject create(JSONObject jata) throws Refusal, JSONException {
        JSONObject account = null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("code").equals(jata.getString("account_code"))) {
                account = accounts.getJSONObject(i);
            }
        }
        if (account == null) {
            throw new Refusal("Unknown account code.");
        }
        if (userByEmail(jata.getString("email")) != null) {
            throw new Refusal("A user with this email already exists.");
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        JSONObject topics = new JSONObject()
                .put("user", new JSONArray().put(new JSONObject().put("topic", "user/" + id)))
                .put("persistent", account.getJSONArray("topics"));
        data.getJSONArray("users").put(new JSONObject()
                .put("_id", new JSONObject().put("$oid", id))
                .put("name", jata.getString("name"))
                .put("account", account.getJSONObject("_id"))
                .put("password", jata.getString("password"))
                .put("user", new JSONObject().put("email", jata.getString("email")).put("active", true))
                .put("topics", topics));
        return new JSONObject().put("msg", "Welcome " + jata.getString("name") + ", your account is ready. Please log in.");
    }

    private JSONObject login(JSONObject jata) throws Refusal, JSONException {
        JSONObject user = userByEmail(jata.getString("email"));
        if (user == null || !user.getString("password").equals(jata.getString("password"))) {
            throw new Refusal("Wrong email or password.");
        }
        String apiKey = UUID.randomUUID().toString();
        apiKeys.put(apiKey, oid(user, "_id"));
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        shown.getJSONObject("topics").put("broker", System.getProperty("peggyai.broker", "tcp://localhost:1883"));
        return new JSONObject().put("user", shown).put("api_key", apiKey);
    }

    /** The user that the request's user id and api key name together. */
    private JSONObject authorize(JSONObject jata) throws Refusal, JSONException {
        String userId = jata.optString("user_id");
        if (!userId.equals(apiKeys.get(jata.optString("api_key")))) {
            throw new Refusal("Invalid api key, please log in again.");
        }
        return find(data.getJSONArray("users"), "_id", userId);
    }

    private JSONObject downloadPivots(JSONObject user) throws JSONException {
        String account = oid(user, "account");
        return new JSONObject()
                .put("pivots", ofAccount("pivots", account))
                .put("workflows", ofAccount("workflows", account))
                .put("links", ofAccount("links", account));
    }

    /** Keeps each pivot's new state, and its acts apart, so they are not sent back down. */
    private JSONObject uploadPivots(JSONObject user, JSONArray pivots) throws Refusal, JSONException {
        for (int i = 0; i < pivots.length(); i++) {
            JSONObject uploaded = pivots.getJSONObject(i);
            JSONObject pivot = find(ofAccount("pivots", oid(user, "account")), "_id", oid(uploaded, "_id"));
            if (pivot == null) {
                throw new Refusal("Unknown pivot " + oid(uploaded, "_id") + ".");
            }
            JSONArray acts = (JSONArray) uploaded.remove("acts");
            for (int a = 0; acts != null && a < acts.length(); a++) {
                data.getJSONArray("acts").put(acts.getJSONObject(a));
            }
            for (Iterator<String> keys = uploaded.keys(); keys.hasNext(); ) {
                String key = keys.next();
                pivot.put(key, uploaded.get(key));
            }
        }
        return new JSONObject().put("stored", pivots.length());
    }

    private JSONArray listReports(JSONObject user) throws JSONException {
        JSONArray reports = ofAccount("reports", oid(user, "account"));
        JSONArray listed = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            listed.put(new JSONObject().put("id", reports.getJSONObject(i).get("id")).put("name", reports.getJSONObject(i).getString("name")));
        }
        return listed;
    }

    /** A report's HTML, computed from the account's pivots and the acts uploaded for them. */
    private JSONObject runReport(JSONObject user, String reportId) throws Refusal, JSONException {
        String account = oid(user, "account");
        JSONObject report = find(ofAccount("reports", account), "id", reportId);
        if (report == null) {
            throw new Refusal("Unknown report.");
        }
        JSONArray pivots = ofAccount("pivots", account);
        StringBuilder html = new StringBuilder("<html><body><h1>" + report.getString("name") + "</h1><table>");
        for (int i = 0; i < pivots.length(); i++) {
            JSONObject pivot = pivots.getJSONObject(i);
            String value;
            if (report.getString("kind").equals("tags")) {
                value = pivot.optJSONArray("tags") == null ? "" : pivot.getJSONArray("tags").join(", ").replace("\"", "");
            } else {
                int acts = 0;
                JSONArray uploaded = data.getJSONArray("acts");
                for (int a = 0; a < uploaded.length(); a++) {
                    if (uploaded.getJSONObject(a).optString("pivot").equals(oid(pivot, "_id"))) {
                        acts++;
                    }
                }
                value = String.valueOf(acts);
            }
            html.append("<tr><td>").append(pivot.getString("name")).append("</td><td>").append(value).append("</td></tr>");
        }
        return new JSONObject().put("html", html.append("</table></body></html>").toString());
    }

    private JSONObject uploadPhoto(JSONObject user, JSONObject photo) throws Refusal, JSONException {
        if (photo.optString("file").isEmpty() || photo.optString("data").isEmpty()) {
            throw new Refusal("A photo needs a file name and data.");
        }
        data.getJSONArray("photos").put(photo.put("user", oid(user, "_id")));
        return new JSONObject().put("file", photo.getString("file"));
    }
}
