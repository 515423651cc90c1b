// Stand-in for the app server (a server that cannot be had here): a small working replacement on
// the JDK's HttpsServer. connect.php opens a session with its own AES key; the callback URL takes the
// app's actions, answered from the data folder stubs/server/data (users, plans, units, runs,
// programs) and from what the app uploaded, which is kept in memory.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class AppServer {

    public static final String CALLBACK_URL = "https://sync.example/rufusserver/callback.php";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final File dataFolder;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessionKeys = new HashMap<String, String>();
    private final Map<String, Integer> sessionUsers = new HashMap<String, Integer>();
    private JSONArray users, plans, units, runs;
    /** Uploaded files: "run/<id>/<name>" or "application/<userid>/<folder>/<name>" to their bytes. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private HttpsServer server;

    public AppServer(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * Serves HTTPS on this machine's port 443, which the hosts file gives the app's server name,
     * with the certificate of the JVM's javax.net.ssl.keyStore (made for sync.example by the build).
     */
    public synchronized void start(int port) throws IOException {
        reset();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/rufusserver/connect.php", exchange -> answer(exchange, connect()));
        server.createContext("/rufusserver/callback.php", exchange -> {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (!params.containsKey("action"))
                params = parse(new String(body, StandardCharsets.UTF_8));
            answer(exchange, callback(params, body));
        });
        server.start();
    }

    /** Not synchronized: stopping waits for a request in hand, whose handler takes this lock. */
    public void stop() {
        HttpsServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null)
            running.stop(0);
    }

    /** Forgets sessions and uploads and reads the data folder again. */
    public synchronized void reset() throws IOException {
        sessionKeys.clear();
        sessionUsers.clear();
        uploads.clear();
        try {
            users = read("users.json");
            plans = read("plans.json");
            units = read("units.json");
            runs = read("runs.json");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public synchronized JSONArray getRuns() {
        return runs;
    }

    public synchronized Map<String, byte[]> getUploads() {
        return uploads;
    }

    private JSONArray read(String name) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(dataFolder, name).toPath()), StandardCharsets.UTF_8));
    }

    private synchronized String connect() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++)
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        String session = Long.toHexString(random.nextLong());
        sessionKeys.put(session, key.toString());
        return "{\"sessionid\":\"" + session + "\",\"callback\":\"" + CALLBACK_URL + "\",\"key\":\"" + key + "\"}";
    }

    private synchronized String callback(Map<String, String> params, byte[] body) {
        try {
            String session = params.get("session");
            String action = params.get("action");
            if (!sessionKeys.containsKey(session))
                return error("Unknown session.");
            if ("login".equals(action))
                return login(session, params.get("email"), params.get("pw"));
            Integer user = sessionUsers.get(session);
            if (user == null || !String.valueOf(user).equals(params.get("login")))
                return error("Not logged in.");
            switch (String.valueOf(action)) {
                case "getTrainingPlans":
                    return ownedBy(plans, "owner", user).toString();
                case "getTrainingUnits": {
                    JSONArray own = new JSONArray();
                    JSONArray ownPlans = ownedBy(plans, "owner", user);
                    for (int i = 0; i < units.length(); i++)
                        for (int j = 0; j < ownPlans.length(); j++)
                            if (units.getJSONObject(i).getInt("plan") == ownPlans.getJSONObject(j).getInt("id"))
                                own.put(units.getJSONObject(i));
                    return own.toString();
                }
                case "downloadTrainingProgram": {
                    File program = new File(dataFolder, "programs/" + Integer.parseInt(params.get("params[plan]")) + "-"
                            + Integer.parseInt(params.get("params[unit]")) + ".rtp");
                    if (!program.isFile())
                        return error("No such program.");
                    return new JSONObject().put("file", new String(Files.readAllBytes(program.toPath()),
                            StandardCharsets.UTF_8)).toString();
                }
                case "getTrainingRuns":
                    return ownedBy(runs, "userid", user).toString();
                case "addTrainingRun": {
                    JSONObject run = new JSONObject();
                    run.put("id", runs.length() + 1);
                    run.put("userid", user);
                    for (String key : new String[] {"plan", "unit", "effective_duration", "distance", "numFiles"})
                        run.put(key, Double.parseDouble(params.get("params[run][" + key + "]")));
                    for (String key : new String[] {"time_start", "time_end", "folder"})
                        run.put(key, params.get("params[run][" + key + "]"));
                    run.put("complete", 0);
                    runs.put(run);
                    return "{\"success\":1,\"id\":" + run.getInt("id") + "}";
                }
                case "addTrainingRunFile":
                    uploads.put("run/" + params.get("params[run]") + "/" + params.get("params[filename]"), body);
                    return "{\"success\":1}";
                case "getApplicationFolderFiles": {
                    JSONArray names = new JSONArray();
                    String prefix = "application/" + user + "/";
                    for (String path : uploads.keySet()) {
                        if (path.startsWith(prefix)) {
                            String[] parts = path.substring(prefix.length()).split("/", 2);
                            names.put(new JSONObject().put("folder", parts[0]).put("file", parts[1]));
                        }
                    }
                    return new JSONObject().put("filenames", names).toString();
                }
                case "uploadApplicationFile":
                    uploads.put("application/" + user + "/" + params.get("params[folder]") + "/"
                            + params.get("params[filename]"), body);
                    return "{\"success\":1}";
                default:
                    return error("Unknown action.");
            }
        } catch (JSONException | IOException | RuntimeException e) {
            return error("Bad request: " + e);
        }
    }

    private String login(String session, String email, String encryptedPassword) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email)
                    && user.getString("password").equals(decrypt(encryptedPassword, sessionKeys.get(session)))) {
                sessionUsers.put(session, user.getInt("id"));
                return new JSONObject().put("loggedin", 1).put("error", 0).put("userid", user.getInt("id"))
                        .put("name", user.getString("name")).put("errortext", "").toString();
            }
        }
        return new JSONObject().put("loggedin", 0).put("error", 1).put("userid", 0)
                .put("errortext", "Login or password incorrect.").toString();
    }

    /** The app sends the AES/CBC/PKCS5 cipher text as a list of decimal byte values. */
    private static String decrypt(String byteList, String key) {
        try {
            String[] values = byteList.split(",");
            byte[] encrypted = new byte[values.length];
            for (int i = 0; i < values.length; i++)
                encrypted[i] = (byte) Integer.parseInt(values[i].trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("rufusivwith16byt".getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONArray ownedBy(JSONArray list, String field, int user) throws JSONException {
        JSONArray own = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getInt(field) == user)
                own.put(list.getJSONObject(i));
        return own;
    }

    private static String error(String text) {
        return "{\"error\":1,\"loggedin\":0,\"errortext\":\"" + text.replace("\"", "'") + "\"}";
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
