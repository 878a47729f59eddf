/*
 * Named calls to the server: each public method parses a JSON string and posts it through
 * doPostCommand to one controller and command, then returns the reply as a JSONObject or null. The
 * controllers are user, pivots, reports and files, and the base URL comes from API, which is
 * resolved once when the class loads.
 */
package com.torlelin.android.peggyai.Java.Class.Server;

import org.json.JSONObject;

public class TorlelinApi extends ServerCommunication {

    private static final String ENDPOINT_PRO = "api.example";
    private static final String ENDPOINT_DEV = "api.example";
    private static final String ENDPOINT_DEV_MORGEN = "dev-b.api.example";
    private static final String ENDPOINT_DEV_GRAY = "dev-a.api.example";

    /**
     * Picks the host that the default API URL uses.
     */
    public static final String ENDPOINT = ENDPOINT_PRO;

    private static final String HTTP = "https://";

    private static final String apiDirectory = "/api/";
    /**
     * The system property "torlelin.api" points every request at another server, such as a
     * stand-in on this machine.
     */
    public static final String API = System.getProperty("torlelin.api", HTTP + ENDPOINT + apiDirectory);

    /**
     * Controller names, which setUrl joins to a command as controller.command in the request path.
     */
    private static final String USER = "user";
    private static final String PIVOTS = "pivots";
    private static final String REPORTS = "reports";
    private static final String FILES = "files";


    /**
     * Input that cannot be parsed leaves json null, and the POST then fails with a
     * NullPointerException in writeToOutputStream.
     */
    public static JSONObject create(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request path ends in user.create/ under API, and the reply is null unless the server
        // answers 200 with JSON.
        return doPostCommand(API, USER, "create",json);
    }

    public static JSONObject login(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request path ends in user.login/.
        return doPostCommand(API, USER, "login",json);
    }

    public static JSONObject dn_pivots(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The command text is short: this sends to pivots.dn/.
        return doPostCommand(API, PIVOTS, "dn",json);
    }
    public static JSONObject run_report(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request path ends in reports.run/.
        return doPostCommand(API, REPORTS, "run",json);
    }

    public static JSONObject list_reports(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The command sent is lst, so the path ends in reports.lst/.
        return doPostCommand(API, REPORTS, "lst",json);
    }

    public static JSONObject up_pivot(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request path ends in pivots.up/.
        return doPostCommand(API, PIVOTS, "up",json);
    }

    public static JSONObject up_photos(String jsonAsString){
        JSONObject json = null;
        try {
             json = new JSONObject(jsonAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Photos travel inside the JSON string like any other payload, URL-encoded in the jata
        // field of files.photo_up/.
        return doPostCommand(API, FILES, "photo_up",json);
    }
}
