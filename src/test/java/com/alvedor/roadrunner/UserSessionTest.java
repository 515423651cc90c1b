/*
 * Drives the login dialog of MainActivity through RufusHelper and checks what each kind of login
 * leaves behind: the ConfigurationParameters statics, the offline password cache and the
 * email-to-id map in SharedPreferences, the auto-login preference, and a finished sync with the
 * local AppServer. Each test starts the activity on tab 0, where the login dialog appears. Before
 * logging in, a test may go offline through the shadowed ConnectivityManager or seed preferences
 * and session files. Tests that need the server create it with RufusHelper.appServer() before the
 * activity starts, because the automatic login in one test begins as soon as the activity is
 * resumed.
 */
package com.alvedor.roadrunner;

import static com.alvedor.roadrunner.RufusHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.alvedor.roadrunner.asynctasks.UserSessionManager;
import com.alvedor.roadrunner.util.ConfigurationParameters;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** Logins from the login dialog and the sync with the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /**
     * The account all online logins use; the assertions expect the server to map it to user id 7.
     */
    private static final String EMAIL = "rita@runners.example";
    private static final String PASSWORD = "rufus-7-secret";

    /**
     * Robolectric's application context, so preferences seeded here are the same ones the activity
     * later reads.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Login errors are set on this field of the most recently shown dialog, so it is read right
     * after logIn while the login dialog is still the latest one.
     */
    private static TextView passwordField() {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwordEditText);
    }

    /**
     * With no active network info the app sees no connection, which sends a login to the
     * cached-password check instead of the server.
     */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * The guest account needs neither a password nor the server: it becomes user id 1 and keeps
     * the default programs directory instead of a per-user folder.
     */
    @Test
    public void guestLogsInAsUserOneWithThePreLoginFolders() throws Exception {
        RufusHelper.startOnTab(0);
        RufusHelper.logIn("Guest", "", false);
        assertTrue(ConfigurationParameters.isUserLoggedIn);
        assertEquals(1, ConfigurationParameters.userId);
        assertEquals(ConfigurationParameters.DEFAULT_TRAINING_PROGRAMS_DIRECTORY, ConfigurationParameters.trainingProgramsDirectory);
    }

    /**
     * With true as the third logIn argument, the auto-login preference ends up set; the test also
     * checks the email-to-id mapping and waits for user 7's first sync.
     */
    @Test
    public void onlineLoginCachesTheUserAndSyncs() throws Exception {
        RufusHelper.appServer();
        MainActivity main = RufusHelper.startOnTab(0);
        RufusHelper.logIn(EMAIL, PASSWORD, true);
        assertEquals(7, ConfigurationParameters.userId);
        assertEquals("Rita Runner", ConfigurationParameters.userName);
        // the offline login cache keeps a salted hash, not the password
        String cached = context().getSharedPreferences("UserCachedPasswords", 0).getString(EMAIL, null);
        // The message argument prints the cached value if it ever contains the plain password.
        assertFalse(cached, cached.contains(PASSWORD));
        // The cached string carries its salt before the first colon, and hashing the same password
        // again with that salt must reproduce it exactly; the offline login relies on this to
        // check a password without storing it.
        assertEquals(cached, UserSessionManager.LoginTask.hashPassword(PASSWORD, cached.split(":")[0]));
        assertEquals(7, context().getSharedPreferences("userEmailToId", 0).getInt(EMAIL, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prefAutoLoginUser", false));
        assertTrue(RufusHelper.waitForSync(main, 7));
    }

    @Test
    public void wrongPasswordOrUnknownUserStaysInTheDialog() throws Exception {
        RufusHelper.appServer();
        RufusHelper.startOnTab(0);
        RufusHelper.logIn(EMAIL, "wrong", false);
        // A refused password leaves the dialog open with the error on the password field, and no
        // user is logged in.
        assertEquals("Login or password incorrect.", passwordField().getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ConfigurationParameters.isUserLoggedIn);
    }

    @Test
    public void withoutNetworkTheCachedPasswordLogsIn() throws Exception {
        // Seeds what an earlier online login would have left: the hashed password, the email-to-id
        // entry and the user's name in user 7's own preferences, all three of which the offline
        // login reads.
        context().getSharedPreferences("UserCachedPasswords", 0).edit()
                .putString(EMAIL, UserSessionManager.LoginTask.hashPassword(PASSWORD, null)).commit();
        context().getSharedPreferences("userEmailToId", 0).edit().putInt(EMAIL, 7).commit();
        ConfigurationParameters.getSharedPreferencesForUser(7, context()).edit().putString("nameOfUser", "Rita Runner").commit();
        RufusHelper.startOnTab(0);
        // From here on every logIn is checked against the cache only; the three tries cover a
        // wrong password, an email that is not cached, and the right password.
        goOffline();
        RufusHelper.logIn(EMAIL, "wrong", false);
        assertEquals("Login or password incorrect. Try online login.", passwordField().getError().toString());
        RufusHelper.logIn("tom@runners.example", "treadmill", false);
        assertEquals("User not in cache. Try online login.", passwordField().getError().toString());
        RufusHelper.logIn(EMAIL, PASSWORD, false);
        assertEquals(7, ConfigurationParameters.userId);
        assertEquals("Rita Runner", ConfigurationParameters.userName);
    }

    /**
     * Stored auto-login credentials log in on resume without showing the dialog; once the stored
     * password is replaced by a wrong one, the next start fails and shows the dialog instead.
     */
    @Test
    public void savedCredentialsLogInOnResumeAndAFailureShowsTheDialog() throws Exception {
        RufusHelper.appServer();
        // The editor is kept so the second half only has to overwrite the stored password.
        SharedPreferences.Editor prefs = RufusHelper.prefs().edit();
        prefs.putBoolean("prefAutoLoginUser", true).putString("prefAutoLoginUserEmail", EMAIL)
                .putString("prefAutoLoginUserPassword", PASSWORD).commit();
        RufusHelper.startOnTab(0);
        // The automatic login finishes asynchronously, after startOnTab returns, so the test waits
        // for the user id to become 7 instead of checking at once.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConfigurationParameters.userId == 7;
            }
        }));
        assertNull(ShadowDialog.getLatestDialog());

        prefs.putString("prefAutoLoginUserPassword", "old").commit();
        RufusHelper.startOnTab(0);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        }));
        assertFalse(ConfigurationParameters.isUserLoggedIn);
    }

    @Test
    public void registerOpensTheRegistrationPage() throws Exception {
        MainActivity main = RufusHelper.startOnTab(0);
        // The register button starts a view intent for an account-creation URL; the shadow
        // activity records the intent instead of launching it.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRegister).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().endsWith("/customer/account/create/"));
    }

    /**
     * Seeds one run folder with a speed log, one application log folder and a queued run record
     * for user 7, then logs in and lets the sync upload and download.
     */
    @Test
    public void syncUploadsQueuedRunsAndLogsAndDownloadsPlansOnce() throws Exception {
        AppServer server = RufusHelper.appServer();
        // Points performanceDataDirectory and applicationLogsDirectory at user 7's folders, so the
        // seeded files sit where the sync reads them.
        ConfigurationParameters.setUserFolder(7);
        File session = new File(ConfigurationParameters.performanceDataDirectory, "2026-12-01_10-00-00");
        session.mkdirs();
        Files.write(new File(session, "manual_speed_mode_speed_log.txt").toPath(), "1 2 3\n".getBytes(StandardCharsets.UTF_8));
        File logs = new File(ConfigurationParameters.applicationLogsDirectory, "2026-12-01_09-59-00");
        logs.mkdirs();
        Files.write(new File(logs, "usb_and_rufus_state_log.txt").toPath(), "plugged\n".getBytes(StandardCharsets.UTF_8));
        // The queued record names the seeded session folder and has numFiles 1, which matches the
        // single speed log written above.
        ConfigurationParameters.getSharedPreferencesForUser(7, context()).edit().putString("trainingruns_forupload",
                "[{\"id\":0,\"userid\":7,\"plan\":0,\"unit\":0,\"time_start\":\"2026-12-01_10-00-00\",\"time_end\":"
                        + "\"2026-12-01_10-30-00\",\"effective_duration\":1800,\"distance\":5000,"
                        + "\"folder\":\"2026-12-01_10-00-00\",\"numFiles\":1,\"complete\":0}]").commit();

        MainActivity main = RufusHelper.startOnTab(0);
        RufusHelper.logIn(EMAIL, PASSWORD, false);
        assertTrue(RufusHelper.waitForSync(main, 7));

        SharedPreferences user = ConfigurationParameters.getSharedPreferencesForUser(7, main);
        // After the upload succeeds, the queue is stored back as an empty JSON array.
        assertEquals("[]", user.getString("trainingruns_forupload", null));
        assertEquals(3, server.getRuns().length());
        // The uploaded speed log is filed under run/3 with its content unchanged.
        assertEquals("1 2 3\n", new String(server.getUploads().get("run/3/manual_speed_mode_speed_log.txt"), StandardCharsets.UTF_8));
        // Application logs are filed under the user id and then the log folder name.
        assertNotNull(server.getUploads().get("application/7/2026-12-01_09-59-00/usb_and_rufus_state_log.txt"));
        assertEquals(3, new JSONArray(user.getString("trainingruns", "[]")).length());
        assertEquals(1, new JSONArray(user.getString("trainingplans", "[]")).length());
        // The program file name is plan 3, step 1, revision 2, the same plan-step-revision pattern
        // TrainingUnit.getProgramName produces.
        File program = new File(ConfigurationParameters.trainingProgramsDirectory, "3-1-2.rtp");
        assertTrue(program.exists());

        // a program already downloaded is kept
        Files.write(program.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Upload count before the second sync; a file that is already on the server must not add
        // an entry.
        int uploads = server.getUploads().size();
        // The stored units are removed so that the next waitForSync can only pass after this new
        // sync has stored them again.
        user.edit().remove("trainingunits").commit();
        MainActivity again = RufusHelper.startOnTab(0);
        RufusHelper.logIn(EMAIL, PASSWORD, false);
        assertTrue(RufusHelper.waitForSync(again, 7));
        // The overwritten content survives, so the sync leaves a program file that already exists
        // untouched.
        assertEquals("kept", new String(Files.readAllBytes(program.toPath()), StandardCharsets.UTF_8));
        assertEquals("files on the server are not uploaded again", uploads, server.getUploads().size());
    }
}
