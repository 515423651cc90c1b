/*
 * Signs a user in and keeps their training data in step with a server, with both jobs running as
 * background tasks. LoginTask handles guest names first. With an active network it fetches a
 * session, callback URL and key from a fixed connect endpoint, encrypts the password with that key
 * and posts a login to the callback URL; with no network, or when the server can't be reached, it
 * checks a salted hash cached in shared preferences. Either path yields a JSON string that
 * onPostExecute turns into one listener call. SyncTask takes that callback URL, session and user
 * id, uploads pending runs and log files, then downloads runs, plans and programs into per-user
 * preferences and the programs directory. Every request goes through ServerConnection as a
 * URL-encoded POST.
 */
package com.alvedor.roadrunner.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.TrainingRun;
import com.alvedor.roadrunner.util.TrainingUnit;
import com.alvedor.rufus.api.RufusRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested types; it is never instantiated for state.
 */
public class UserSessionManager {

    /**
     * Receives the login outcome on the main thread; session and callbackUrl stay empty unless the
     * online handshake got far enough to set them.
     */
    public interface UserLoginResultListener {
        void onLoginTaskResult(String name, String session, int userid, boolean isLoggedIn, String callbackUrl, String errorText);
    }

    /**
     * Wraps one server URL. send opens a fresh connection and writes the body, and receive reads
     * the reply from that same connection, so each send must be followed by its receive before the
     * next send replaces the field http. sendFile uses its own connection and leaves the field
     * untouched.
     */
    public static class ServerConnection {

        protected URL url;
        /**
         * The current connection; open replaces it, and close or a failed open sets it to null, so
         * receive always reads from whatever the last send opened.
         */
        protected HttpURLConnection http;

        /**
         * Only checks the URL syntax and throws MalformedURLException for a bad one; no network
         * access happens here.
         */
        ServerConnection(String url) throws MalformedURLException {
            this.url = new URL(url);
        }

        /**
         * Sets up a POST with input and output and uses the same configured timeout for both
         * connecting and reading; an IOException returns false and clears http.
         */
        public boolean open() {
            try {
                http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(ConfigurationParameters.SERVER_CONNECTION_TIMEOUT);
                http.setReadTimeout(ConfigurationParameters.SERVER_CONNECTION_TIMEOUT);
                http.setRequestMethod("POST");
                http.setDoInput(true);
                http.setDoOutput(true);
                Log.d(TAG, "Opened http connection to server.");
                return true;
            } catch (IOException e) {
                Log.i(TAG, "Error opening http connection to server: " + e.toString());
                http = null;
                return false;
            }
        }

        /**
         * The null check lets this be called more than once; later calls do nothing.
         */
        public void close() {
            if (http != null) {
                http.disconnect();
                http = null;
            }
        }

        /**
         * Writes data, an already encoded query string such as "action=login&session=...", as the
         * whole UTF-8 request body. If open fails, nothing is written and no exception is thrown
         * here, so http is left null for the receive that follows.
         */
        private void send(String data) throws IOException {
            if (open()) {
                OutputStream os = http.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }
        }

        /**
         * Posts a raw file body. The parameters travel in the URL query (url + "?" + data) because
         * the body holds only the first filelength bytes of outbuffer. Returns the reply with its
         * line breaks removed, or an empty string on any I/O error, which callers' JSON parsing
         * then rejects.
         */
        private String sendFile(String data, byte[] outbuffer, int filelength) throws IOException {
            String urlstr = url.toString() + "?" + data;
            URL filesubmit = new URL(urlstr);
            HttpURLConnection http = null;

            try {
                http = (HttpURLConnection) filesubmit.openConnection();
                http.setConnectTimeout(ConfigurationParameters.SERVER_CONNECTION_TIMEOUT);
                http.setReadTimeout(ConfigurationParameters.SERVER_CONNECTION_TIMEOUT);
                http.setRequestMethod("POST");
                http.setDoInput(true);
                http.setDoOutput(true);
                Log.d(TAG, "Opened http connection to server.");
                OutputStream os = http.getOutputStream();
                os.write(outbuffer, 0, filelength);
                os.flush();
                os.close();

                String response = "";

                InputStream is = http.getInputStream();

                BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                // readLine strips line terminators, so a reply of "{" newline "}" becomes "{}";
                // whitespace between JSON tokens doesn't matter.
                while ((inputLine = readBuffer.readLine()) != null) {
                    response += inputLine;
                }
                readBuffer.close();
                http.disconnect();

                return response;
            } catch (IOException e) {
                Log.i(TAG, "Error sending file to server: " + e.toString());
                if (http != null) http.disconnect();
                return "";
            }
        }

        /**
         * Reads the whole reply on the connection opened by the last send, joining lines with
         * nothing between them. Closing the reader does not disconnect; close does that.
         */
        private String receive() throws IOException {
            String response = "";

            InputStream is = http.getInputStream();

            BufferedReader readBuffer = new BufferedReader(new InputStreamReader(is));

            String inputLine;
            while ((inputLine = readBuffer.readLine()) != null) {
                response += inputLine;
            }
            readBuffer.close();

            return response;
        }

    }


    /**
     * Runs one full sync for a logged-in user; args are the callback URL, the session and the user
     * id, in that order.
     */
    public static class SyncTask extends AsyncTask<String, Boolean, String> {
        ServerConnection server = null;
        protected String callbackURL;
        protected String session;
        protected int userid = 0;

        /**
         * Needs at least three args, and args[2] must be a decimal integer or parseInt throws.
         * Only ids above 1 sync, so the guest id 1 and the 0 of a failed login do nothing. Uploads
         * run before downloads because downloadTrainingRuns overwrites the cached "trainingruns"
         * list that uploadTrainingRuns reads. Each step catches its own errors, so one failing
         * step doesn't stop the rest; the result is always null.
         */
        protected String doInBackground(String... args) {
            if (args.length > 2) {
                this.callbackURL = args[0];
                this.session = args[1];
                this.userid = Integer.parseInt(args[2]);

                if (this.userid > 1) {
                    try {
                        this.server = new ServerConnection(this.callbackURL);

                        uploadTrainingRuns();
                        uploadApplicationFolder();

                        downloadTrainingRuns();
                        downloadTrainingPlans();

                        // Drops the connection left by the last request.
                        server.close();
                    } catch (MalformedURLException e) {
                        Log.i(TAG, "Error with URL opening http connection to server: " + e.toString());
                    }
                }
            }

            return null;
        }

        /**
         * Fetches plans and units as raw JSON strings and stores both unparsed in the user's
         * preferences before parsing the units, so the cache is updated even when the units don't
         * parse. Each unit then has its program fetched unless it is already on disk; a JSON error
         * stops the loop at that unit.
         */
        private void downloadTrainingPlans() {
            try {
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "getTrainingPlans").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid));
                server.send(builder.build().getEncodedQuery());
                String trainingplans = server.receive();

                builder = new Uri.Builder().appendQueryParameter("action", "getTrainingUnits").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid));
                server.send(builder.build().getEncodedQuery());
                String trainingunits = server.receive();

                SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userid, RufusRegistry.getContext());
                SharedPreferences.Editor prefEditor = pref.edit();

                prefEditor.putString("trainingplans", trainingplans);
                prefEditor.putString("trainingunits", trainingunits);
                prefEditor.commit();

                try {
                    JSONArray jarray = new JSONArray(trainingunits);
                    for (int i = 0; i < jarray.length(); i++) {
                        TrainingUnit unit = new TrainingUnit(jarray.getJSONObject(i));

                        if (unit != null) {
                            downloadTrainingProgram(unit);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing json training plans. " + e.toString());
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception in downloadTrainingPlans(): " + e.toString());
            }
        }

        /**
         * Saves a unit's program under unit.getProgramName() in the programs directory unless a
         * file of that name already exists, so an existing file is never refreshed. The name comes
         * from server JSON, so the canonical-path check keeps names like "../x" from writing
         * outside the directory. The reply must be JSON with a "file" string, and that string's
         * bytes in the default charset become the file content.
         */
        private void downloadTrainingProgram(TrainingUnit unit) {
            try {
                String fname = ConfigurationParameters.trainingProgramsDirectory + "/" + unit.getProgramName();
                File f = new File(fname);

                if (!isInsideDirectory(new File(ConfigurationParameters.trainingProgramsDirectory + "/"), f)) {
                    throw new IOException("Invalid training program name: " + unit.getProgramName());
                }

                if (f.exists() == false) {
                    File folder = new File(ConfigurationParameters.trainingProgramsDirectory);

                    if (folder != null && !folder.exists()) {
                        if (!folder.mkdirs()) {
                            // The outer catch turns this into a log line, and the unit is skipped.
                            throw new IllegalStateException("Couldn't create dir: " + folder);
                        }
                    }

                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "downloadTrainingProgram").
                            appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                            appendQueryParameter("params[userid]", Integer.toString(userid)).
                            appendQueryParameter("params[plan]", Integer.toString(unit.planId)).
                            appendQueryParameter("params[unit]", Integer.toString(unit.step));
                    server.send(builder.build().getEncodedQuery());
                    String result = server.receive();

                    JSONObject json = new JSONObject(result);
                    String program = json.getString("file");

                    FileOutputStream out = new FileOutputStream(fname);
                    out.write(program.getBytes());
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception in downloadTrainingProgram(): " + e.toString());
            }
        }

        /**
         * True when f's canonical path lies below base's. The trailing separator stops a base of
         * "/data/progs" from accepting "/data/progs2/a": the prefix becomes "/data/progs/", so
         * only real children match. Canonical paths resolve "..", so "/data/progs/../x" becomes
         * "/data/x" and fails. The base itself also fails, and any IOException counts as outside.
         */
        private static boolean isInsideDirectory(File base, File f) {
            try {
                String basePath = base.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath += File.separator;
                }
                return f.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Replaces the cached "trainingruns" list with the server's reply as it stands, without
         * parsing it, so an empty or invalid reply is stored too; only an exception thrown before
         * storing, such as one from receive, keeps the old list.
         */
        private void downloadTrainingRuns() {
            try {
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "getTrainingRuns").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid));
                server.send(builder.build().getEncodedQuery());
                String trainingruns = server.receive();
                updateTrainingRuns(trainingruns);
            } catch (Exception e) {
                Log.i(TAG, "Exception in downloadTrainingRuns(): " + e.toString());
            }
        }

        /**
         * commit writes synchronously, which is acceptable because this runs on the background
         * thread.
         */
        public void updateTrainingRuns(String trainingruns) {
            SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userid, RufusRegistry.getContext());
            SharedPreferences.Editor prefEditor = pref.edit();

            prefEditor.putString("trainingruns", trainingruns);
            prefEditor.commit();
        }

        /**
         * Makes two passes over the user's preferences. First, each cached run with complete 0 has
         * the files in its performance folder sent again, and that run stops at its first failed
         * file. Second, each run queued under "trainingruns_forupload" is created on the server;
         * on success its files follow using the returned id, and on failure its JSON is kept for
         * the next sync. The queue is rewritten only after the whole loop, so a JSON error
         * anywhere leaves it unchanged.
         */
        private void uploadTrainingRuns() {
            SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userid, RufusRegistry.getContext());

            try {
                //upload files of training runs not marked complete
                String trainingruns = pref.getString("trainingruns", "[]");
                JSONArray jarray = new JSONArray(trainingruns);
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject json = jarray.getJSONObject(i);

                    TrainingRun run = new TrainingRun(json);

                    if (run.complete == 0) {
                        File folder = new File(ConfigurationParameters.performanceDataDirectory + "/" + run.folder);

                        // run.folder comes from stored JSON, so it is checked to stay inside the
                        // performance directory; isDirectory also rejects a missing folder.
                        if (isInsideDirectory(new File(ConfigurationParameters.performanceDataDirectory + "/"), folder) && folder.isDirectory()) {
                            File[] files = folder.listFiles();

                            if (files != null) {
                                boolean ok = true;

                                for (int j = 0; j < files.length && ok; j++) {
                                    ok = uploadTrainingRunFile(run, files[j]);
                                }
                            }
                        }
                    }
                }

                //upload remaining training from array trainingruns_forupload
                trainingruns = pref.getString("trainingruns_forupload", "[]");
                JSONArray jarrayold = new JSONArray(trainingruns);
                JSONArray jarraynew = new JSONArray();
                for (int i = 0; i < jarrayold.length(); i++) {
                    JSONObject json = jarrayold.getJSONObject(i);
                    TrainingRun run = new TrainingRun(json);

                    // 0 means the server did not create the run.
                    int id = uploadTrainingRun(run);
                    if (id == 0) {
                        //not uploaded, store in remaining array
                        jarraynew.put(json);
                    } else {
                        // The file requests carry run.id, so it must be set before they are sent.
                        run.id = id;

                        //training run uploaded, now upload its files
                        File folder = new File(ConfigurationParameters.performanceDataDirectory + "/" + run.folder);
                        // A folder outside the directory, or a missing one, gives null, and the
                        // run is treated as done with no files.
                        File[] files = isInsideDirectory(new File(ConfigurationParameters.performanceDataDirectory + "/"), folder) ? folder.listFiles() : null;
                        boolean ok = true;
                        if (files != null) {
                            for (int j = 0; j < files.length && ok; j++) {
                                ok = uploadTrainingRunFile(run, files[j]);
                            }
                        }
                    }
                }

                // store runs not yet uploaded
                SharedPreferences.Editor prefEditor = pref.edit();
                // Holds only runs whose record could not be created; a run whose files failed
                // after its record was created is not queued again.
                prefEditor.putString("trainingruns_forupload", jarraynew.toString());
                prefEditor.commit();
            } catch (JSONException e) {
                Log.i(TAG, "Exception in uploadTrainingRuns(): " + e.toString());
            }
        }

        /**
         * Returns the server's id for the new run, or 0 when the reply isn't JSON, lacks success 1
         * or lacks a positive id, or when any exception occurs. Numbers go through
         * Double.toString, so a distance of five is sent as "5.0".
         */
        private int uploadTrainingRun(TrainingRun run) {
            try {
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "addTrainingRun").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid)).
                        appendQueryParameter("params[run][user]", Integer.toString(userid)).
                        appendQueryParameter("params[run][plan]", Integer.toString(run.plan)).
                        appendQueryParameter("params[run][unit]", Integer.toString(run.unit)).
                        appendQueryParameter("params[run][time_start]", run.timeStart).
                        appendQueryParameter("params[run][time_end]", run.timeEnd).
                        appendQueryParameter("params[run][effective_duration]", Double.toString(run.effectiveDuration)).
                        appendQueryParameter("params[run][distance]", Double.toString(run.distance)).
                        appendQueryParameter("params[run][folder]", run.folder).
                        appendQueryParameter("params[run][numFiles]", Integer.toString(run.numFiles));

                server.send(builder.build().getEncodedQuery());
                String result = server.receive();

                JSONObject json = new JSONObject(result);
                int answer = json.optInt("success", 0);
                int id = json.optInt("id", 0);

                if (answer == 1 && id > 0) {
                    return id;
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception in uploadTrainingRun(): " + e.toString());
            }

            return 0;
        }

        /**
         * Sends one file of a run whose server record already exists under run.id, after reading
         * the whole file into memory. Returns true only when the reply is JSON with a non-zero
         * "success"; every exception, including the one from parsing the empty reply that sendFile
         * returns on I/O errors, quietly gives false.
         */
        private boolean uploadTrainingRunFile(TrainingRun run, File f) {
            boolean answer = false;

            try {
                int filelength = (int) f.length();
                byte[] outbuffer = new byte[filelength];

                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                buf.read(outbuffer, 0, outbuffer.length);
                buf.close();

                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "addTrainingRunFile").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid)).
                        appendQueryParameter("params[run]", Integer.toString(run.id)).
                        appendQueryParameter("params[folder]", run.folder).
                        appendQueryParameter("params[filename]", f.getName()).
                        appendQueryParameter("params[filelength]", Integer.toString(filelength));

                String data = builder.build().getEncodedQuery();
                String result = server.sendFile(data, outbuffer, filelength);

                JSONObject json = new JSONObject(result);
                int resint = json.optInt("success", 0);
                answer = (resint == 0) ? false : true;
            } catch (Exception e) {
            }

            return answer;
        }

        /**
         * Mirrors the app's log directory. It first fetches the (folder, file) pairs already
         * stored, then sends every file in each subfolder of applicationLogsDirectory that is not
         * in that list. If the list can't be fetched or lacks "filenames", nothing is uploaded.
         * Upload replies are ignored, so a failed file is retried on a later sync only if the
         * server's list still lacks it.
         */
        private void uploadApplicationFolder() {
            JSONObject resultObj;
            JSONArray uploadedfiles;

            try {
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "getApplicationFolderFiles").
                        appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                        appendQueryParameter("params[userid]", Integer.toString(userid));
                server.send(builder.build().getEncodedQuery());
                String result = server.receive();
                resultObj = new JSONObject(result);

                uploadedfiles = resultObj.getJSONArray("filenames");
            } catch (Exception e) {
                Log.i(TAG, "Exception in uploadApplicationFolder(): " + e.toString());
                return;
            }

            try {
                //upload files of all log folders that are not yet on the server
                File root = new File(ConfigurationParameters.applicationLogsDirectory);
                File[] folders = root.listFiles();

                if (folders != null) {
                    for (int i = 0; i < folders.length; i++) {
                        // listFiles returns null for a plain file, so loose files directly in the
                        // log directory are skipped.
                        File[] files = folders[i].listFiles();

                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                String foldername = folders[i].getName();
                                String filename = files[j].getName();
                                boolean wasUploaded = false;

                                //check if this file was uploaded
                                for (int k = 0; k < uploadedfiles.length() && wasUploaded == false; k++) {
                                    JSONObject obj = uploadedfiles.getJSONObject(k);
                                    if (foldername.equals(obj.getString("folder")) && filename.equals(obj.getString("file"))) {
                                        wasUploaded = true;
                                    }
                                }

                                if (wasUploaded == false) {
                                    File f = files[j];
                                    int filelength = (int) f.length();
                                    byte[] outbuffer = new byte[filelength];

                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                                    buf.read(outbuffer, 0, outbuffer.length);
                                    buf.close();

                                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "uploadApplicationFile").
                                            appendQueryParameter("session", session).appendQueryParameter("login", Integer.toString(userid)).
                                            appendQueryParameter("params[userid]", Integer.toString(userid)).
                                            appendQueryParameter("params[folder]", foldername).
                                            appendQueryParameter("params[filename]", filename).
                                            appendQueryParameter("params[filelength]", Integer.toString(filelength));
                                    String data = builder.build().getEncodedQuery();
                                    server.sendFile(data, outbuffer, filelength);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a list entry without "folder", ends the whole pass.
                Log.i(TAG, "Exception in uploadApplicationFolder(): " + e.toString());
            }
        }
    }



    /**
     * Sent as "version" to the connect endpoint.
     */
    private static final String clientAPIVersion = "2";
    private static final String TAG = UserSessionManager.class.getSimpleName();

    /**
     * A network that is still connecting also counts as online; if the link isn't up yet, the
     * resulting IOException falls back to the offline check.
     */
    private static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)RufusRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Expects exactly two args, login and password; any other count makes doInBackground return
     * null. The session and callbackURL fields are filled only by the online handshake and are
     * passed on in onPostExecute.
     */
    public static class LoginTask extends AsyncTask<String, Void, String>{
        private UserLoginResultListener resultListener;
        private String callbackURL;
        private String session;
        private String encryptionKey;
        private String mUserLogin;
        private String mPassword;

        public LoginTask(UserLoginResultListener listener){
            this.resultListener = listener;
        }

        @Override
        protected String doInBackground(String... args) {
            // Reset so that a guest or offline login reports an empty session and URL.
            session = "";
            callbackURL = "";
            String result = null;

            if(args.length == 2) {
                mUserLogin = args[0];
                mPassword = args[1];


                // Guest names, compared ignoring case, never reach the network or the cache; they
                // get a fixed result string.
                if(mUserLogin.equalsIgnoreCase("gast") || mUserLogin.equalsIgnoreCase("guest"))
                {
                    result = "{\"loggedin\":1, \"userid\":1, \"sessionid\"=\"\", \"name\"=\"Gast\", \"callback\"=\"\"}";
                }
                else
                {
                    if (isOnline())
                        result = tryOnlineLogin();
                    else
                        result = tryOfflineLogin();
                }
            }
            return result;
        }

        /**
         * Builds the same JSON shape an online login returns. The cache maps each login to
         * "salt:hash"; the stored salt is reused to hash the typed password, and the two strings
         * must match exactly. Success also needs a non-zero id in "userEmailToId"; otherwise the
         * result falls back to guest id 1 with an error. errortext stays null on success, and
         * JSONObject.put with null removes the key, so onPostExecute then reads "".
         */
        private String tryOfflineLogin()
        {
            JSONObject jObj = new JSONObject();
            int errorcode = 0; // 0 - no error

            SharedPreferences pref = RufusRegistry.getContext().getSharedPreferences("UserCachedPasswords", Context.MODE_PRIVATE);
            String userPassword = pref.getString(mUserLogin, null);

            String errortext = null;
            int userid = 1;
            String nameOfUser = null;
            int success;
            if (userPassword == null)
            {
                success = 0; //not successful
                userid = 1;
                errorcode = 1;
                errortext = "User not in cache. Try online login.";

            } else if(userPassword.equals(hashPassword(mPassword, userPassword.split(":")[0])) == false)
            {
                success = 0; //not successful
                userid = 1;
                errorcode = 1;
                errortext = "Login or password incorrect. Try online login.";
            }
            else
            {
                success = 1; //success

                //read cached login to user id map
                SharedPreferences pref1 = RufusRegistry.getContext().getSharedPreferences("userEmailToId", Context.MODE_PRIVATE);
                // 0 when the login is missing from the map, which the check below handles.
                userid = pref1.getInt(mUserLogin, 0);

                //get nameOfUser
                SharedPreferences settings = ConfigurationParameters.getSharedPreferencesForUser(userid, RufusRegistry.getContext());
                nameOfUser = settings.getString("nameOfUser", "");
                if(userid == 0)
                {
                    success = 0; //not successful
                    userid = 1; //guest
                    errorcode = 1;
                    errortext = "User id not in cache. Try online login.";
                }
            }

            //make jsonObj result (simulate online callback)
            try {
                jObj.put("loggedin", success);
                jObj.put("error", errorcode);
                jObj.put("userid", userid);
                jObj.put("errortext", errortext);
                // Get Name
                jObj.put("name", nameOfUser);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error!", e);
            }
            return jObj.toString();
        }

        /**
         * Uses two requests on separate connections. Version and mode go to the connect endpoint,
         * whose JSON gives sessionid, callback and key; if any of these is missing or the reply
         * doesn't parse, "" is returned, which onPostExecute reports as "Login error!". The
         * password is then encrypted with the key and posted with the session and email to the
         * callback URL, and that reply is returned unchanged.
         */
        private String tryOnlineLogin() {
            ServerConnection connectServer = null;
            ServerConnection loginServer = null;
            String jsonResult;
            try {
                connectServer = new ServerConnection("https://sync.example/rufusserver/connect.php");

                // Prepare POST data to get session key from server
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("version", clientAPIVersion).appendQueryParameter("mode", "android");
                String data = builder.build().getEncodedQuery();
                connectServer.send(data);

                // Receive json object with session id, callbackURL and encryption key
                jsonResult = connectServer.receive();
                connectServer.close();

                try {
                    JSONObject jObj = new JSONObject(jsonResult);
                    session = jObj.optString("sessionid", "");
                    callbackURL = jObj.optString("callback", "");
                    encryptionKey = jObj.optString("key", "");
                } catch (JSONException e) {
                    Log.i(TAG, "Error parsing Json: " + e.toString());
                    return "";
                }

                // All three are needed: the session and callback URL for every later request, and
                // the key for encrypt.
                if (session.isEmpty() || callbackURL.isEmpty() || encryptionKey.isEmpty()) {
                    return "";
                }

                // encrypt returns "" when the key's UTF-8 bytes are not 16, 24 or 32 long, and the
                // login request is still sent with that empty value.
                String password = encrypt(mPassword, encryptionKey);

                loginServer = new ServerConnection(callbackURL);
                builder = new Uri.Builder().appendQueryParameter("action", "login").appendQueryParameter("session", session).appendQueryParameter("email", mUserLogin).appendQueryParameter("pw", password).appendQueryParameter("params", "");
                data = builder.build().getEncodedQuery();
                loginServer.send(data);

                jsonResult = loginServer.receive();
                loginServer.close();
            } catch(MalformedURLException e) {
                // A malformed connect or callback URL gives a fixed error without trying the
                // offline check.
                jsonResult = "{\"error\":1, \"errortext\":\"Error on the url!\"}";
            } catch (IOException e) {
                if (connectServer != null) connectServer.close();
                if (loginServer != null) loginServer.close();
                jsonResult = tryOfflineLogin();
                try {
                    JSONObject jObj = new JSONObject(jsonResult);
                    String errortext = jObj.getString("errortext");
                    jObj.put("errortext", "Could not connect to server. " + errortext);
                    jsonResult = jObj.toString();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return jsonResult;
        }

        /**
         * Runs on the main thread. Success needs error 0, a positive userid and loggedin 1
         * together. A failed result with no text gets "Login error!", as does a reply that isn't
         * JSON, such as the "" from a failed handshake. The listener gets this task's session and
         * callbackURL whether or not the login succeeded.
         */
        @Override
        protected void onPostExecute(final String result) {

            boolean success = false;
            int error = 0;
            int userid = 0;
            String errormsg = "";
            String name = "";

            try {
                JSONObject jsonObj = new JSONObject(result);
                // null, not "", when the key is missing.
                name = jsonObj.optString("name", null);
                error = jsonObj.optInt("error", 0);
                userid = jsonObj.optInt("userid", 0);
                int loggedin = jsonObj.optInt("loggedin", 0);

                errormsg = jsonObj.optString("errortext", "");

                if (error == 0 && userid > 0 && loggedin == 1) {
                    success = true;
                }
                else if (errormsg.equals("")){
                    errormsg = "Login error!";
                }
            } catch (JSONException e) {
                errormsg = "Login error!";
            }

            Log.d(TAG, "User login result: " + result);
            resultListener.onLoginTaskResult(name, session, userid, success, callbackURL, errormsg);
        }

        /**
         * Salted PBKDF2 hash of a password, as "salt:hash" in Base64, kept in the offline login
         * cache instead of the password. A null salt makes a new random one.
         */
        public static String hashPassword(String password, String salt) {
            try {
                if (salt == null) {
                    byte[] random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    salt = Base64.encodeToString(random, Base64.NO_WRAP);
                }
                // 10000 rounds of PBKDF2 with HMAC-SHA1 give 256 bits (32 bytes). The salt is used
                // as the UTF-8 bytes of its Base64 text, not decoded, so the same salt string
                // always yields the same hash.
                byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                        new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded();
                return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
            } catch (Exception ex) {
            }

            // "" never equals a stored "salt:hash", so a hashing failure makes the offline check
            // fail.
            return "";
        }

        /**
         * AES-CBC with PKCS5 padding; the key is the UTF-8 bytes of key, so it must be 16, 24 or
         * 32 bytes long or init throws and "" is returned. The output is not Base64: each
         * ciphertext byte becomes its unsigned decimal value and the values are joined by commas,
         * so bytes 0x0A, 0xFF give "10,255". Padding rounds up to the next multiple of 16, so a
         * 5-byte password gives 16 numbers and a 16-byte one gives 32.
         */
        public static String encrypt(String value, String key) {
            try {
                // The IV comes from a constant string whose 16 UTF-8 bytes match the AES block
                // size; decryption needs the same bytes.
                String initVector = "rufusivwith16byt";
                IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

                // getBytes with no argument uses the platform default charset.
                byte[] encrypted = cipher.doFinal(value.getBytes());
                String result = "";

                for (int i = 0; i < encrypted.length; i++) {
                    // The mask turns signed bytes into 0 to 255, so -1 becomes 255.
                    result += Integer.toString(encrypted[i] & 0xff);

                    if (i < encrypted.length - 1)
                        result += ",";
                }
                return result;
            } catch (Exception ex) {
            }

            return "";
        }
    }
}
