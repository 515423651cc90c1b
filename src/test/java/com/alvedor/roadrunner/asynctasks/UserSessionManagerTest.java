/*
 * Calls UserSessionManager.LoginTask and SyncTask directly, without an activity. The tests cover
 * how a login answer is read, the offline cache check, password encryption, the path check for
 * synced files, and the JSON keys of TrainingRun and TrainingUnit. task() builds a LoginTask whose
 * listener copies the login flag, user id and error text into the result field. post() feeds an
 * answer to onPostExecute and returns that field. The offline test runs doInBackground on the test
 * thread and passes its return value through post(), the same way a server answer goes.
 */
package com.alvedor.roadrunner.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alvedor.roadrunner.util.TrainingRun;
import com.alvedor.roadrunner.util.TrainingUnit;
import com.alvedor.rufus.api.RufusRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the logins and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    /**
     * Written by the listener of the latest task; each post overwrites it, so it is read before
     * the next post.
     */
    private Object[] result;

    private UserSessionManager.LoginTask task() {
        return new UserSessionManager.LoginTask(new UserSessionManager.UserLoginResultListener() {
            @Override
            public void onLoginTaskResult(String name, String session, int userid, boolean isLoggedIn, String callbackUrl,
                                          String errorText) {
                result = new Object[] {isLoggedIn, userid, errorText};
            }
        });
    }

    /**
     * onPostExecute runs on the test thread, so the listener has already filled result by the time
     * this returns.
     */
    private Object[] post(String answer) {
        task().onPostExecute(answer);
        return result;
    }

    @Test
    public void aLoginSucceedsOnlyWithoutErrorForAUserThatIsLoggedIn() {
        // An answer logs in only with loggedin 1, a userid other than 0 and no error flag. A
        // userid of 0 gives the generic error text, an error flag passes the server's errortext
        // through, and loggedin 0 or an empty answer fails. The guest-style answer uses = between
        // keys and values and is still accepted.
        assertEquals(true, post("{\"loggedin\":1,\"userid\":7,\"error\":0}")[0]);
        assertEquals(true, post("{\"loggedin\":1, \"userid\":1, \"sessionid\"=\"\", \"name\"=\"Gast\", \"callback\"=\"\"}")[0]);
        Object[] noUser = post("{\"loggedin\":1,\"userid\":0}");
        assertEquals(false, noUser[0]);
        assertEquals("Login error!", noUser[2]);
        Object[] refused = post("{\"loggedin\":1,\"userid\":7,\"error\":1,\"errortext\":\"Locked\"}");
        assertEquals(false, refused[0]);
        assertEquals("Locked", refused[2]);
        assertEquals(false, post("{\"loggedin\":0,\"userid\":7}")[0]);
        assertEquals(false, post("")[0]);
    }

    @Test
    public void offlineLoginNeedsTheCachedPasswordAndUserId() {
        Context context = RuntimeEnvironment.getApplication();
        // The task gets the application context through RufusRegistry; with no active network,
        // doInBackground checks the cache instead of contacting the server.
        RufusRegistry.setContext(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.getSharedPreferences("UserCachedPasswords", 0).edit()
                .putString("a@b.example", UserSessionManager.LoginTask.hashPassword("pw", null)).commit();
        // A matching hash alone is not enough: without an email-to-id entry the login fails with
        // its own message, and once id 9 is added the same call succeeds as user 9.
        assertEquals(false, post(task().doInBackground("a@b.example", "pw"))[0]);
        assertEquals("User id not in cache. Try online login.", result[2]);
        context.getSharedPreferences("userEmailToId", 0).edit().putInt("a@b.example", 9).commit();
        assertEquals(true, post(task().doInBackground("a@b.example", "pw"))[0]);
        assertEquals(9, result[1]);
    }

    @Test
    public void passwordsAreSentAsAesBytesInDecimal() throws Exception {
        String key = "0123456789abcdef";
        String sent = UserSessionManager.LoginTask.encrypt("geheim", key);
        // The short plain text pads to one 16-byte AES block, written as 16 comma-separated
        // decimal numbers without signs.
        assertTrue(sent.matches("\\d{1,3}(,\\d{1,3}){15}"));
        String[] values = sent.split(",");
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) Integer.parseInt(values[i]);
        // Decrypting with AES/CBC/PKCS5Padding, the same key and this fixed IV recovers the text,
        // which pins down the mode, padding and IV that encrypt uses.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("rufusivwith16byt".getBytes(StandardCharsets.UTF_8)));
        assertEquals("geheim", new String(cipher.doFinal(bytes), StandardCharsets.UTF_8));
        // A key of the wrong length yields an empty string rather than an exception.
        assertEquals("", UserSessionManager.LoginTask.encrypt("geheim", "short"));
    }

    @Test
    public void syncedFilesMustStayInsideTheirFolder() throws Exception {
        // isInsideDirectory is private and is reached by reflection; invoke with a null target
        // works because it is static.
        Method inside = UserSessionManager.SyncTask.class.getDeclaredMethod("isInsideDirectory", File.class, File.class);
        inside.setAccessible(true);
        File base = new File("/data/rufus/users/7/plans");
        assertTrue((Boolean) inside.invoke(null, base, new File(base, "3-1-2.rtp")));
        // A path that climbs out with .. is rejected, and so is a sibling folder whose name merely
        // begins with the base name, plans2 next to plans.
        assertFalse((Boolean) inside.invoke(null, base, new File(base, "../sessions/x.rtp")));
        assertFalse((Boolean) inside.invoke(null, base, new File("/data/rufus/users/7/plans2/x.rtp")));
    }

    @Test
    public void runsAndUnitsUseTheServersJsonKeys() throws Exception {
        // TrainingRun reads the server's snake_case and camelCase keys into its fields, and
        // getJSON writes the same keys back.
        TrainingRun run = new TrainingRun(new JSONObject("{\"id\":4,\"time_start\":\"s\",\"effective_duration\":90.5,"
                + "\"numFiles\":3,\"complete\":1}"));
        assertEquals(90.5, run.effectiveDuration, 0);
        assertEquals(3, run.numFiles);
        JSONObject back = run.getJSON();
        assertEquals("s", back.getString("time_start"));
        assertEquals(1, back.getInt("complete"));

        // TrainingUnit maps plan to planId and names its program plan-step-revision, here
        // 3-2-5.rtp.
        TrainingUnit unit = new TrainingUnit(new JSONObject("{\"plan\":3,\"step\":2,\"revision\":5,\"name\":\"Hills\"}"));
        assertEquals(3, unit.planId);
        assertEquals("3-2-5.rtp", unit.getProgramName());
        assertEquals(3, unit.getJSON().getInt("plan"));
    }
}
