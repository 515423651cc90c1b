/*
 * Tests that the settings tab writes changes straight through to the static
 * ConfigurationParameters, and that ConfigurationParameters reads stored preferences with their
 * own types. The first test works through the real SettingsFragment taken from the activity. The
 * second calls ConfigurationParameters directly with a SharedPreferences instance. The third
 * replaces the default uncaught-exception handler, checks the dump file and the forwarding, and
 * restores the previous handler in finally.
 */
package com.alvedor.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.SmartSummaryEditTextPreference;
import com.alvedor.roadrunner.util.UncaughtExceptionLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Settings tab, the configuration it feeds, and the crash dump. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Returns the first SettingsFragment among the activity's fragments and throws AssertionError
     * when there is none, so a missing tab fails with a clear message instead of a
     * NullPointerException.
     */
    private static SettingsFragment settingsTab(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab instanceof SettingsFragment)
                return (SettingsFragment) tab;
        throw new AssertionError("no settings tab");
    }

    @Test
    public void changedSettingsApplyAtOnceAndShowTheirValues() throws Exception {
        MainActivity main = RufusHelper.startOnTab(3);
        SettingsFragment settings = settingsTab(main);
        SmartSummaryEditTextPreference range = (SmartSummaryEditTextPreference) settings.findPreference("prefPlotTimeRange");
        // The summary shows the stored value with a " min" suffix, starting from 60.
        assertEquals("60 min", range.getSummary().toString());

        // setText alone stores the value and updates ConfigurationParameters with no further call:
        // timePlotMax becomes 90, endOfPlotTimeShift 1320 (22 × 60) and timeStepValue 10.
        range.setText("90");
        assertEquals(90.0, ConfigurationParameters.timePlotMax, 0);
        assertEquals(22 * 60, ConfigurationParameters.endOfPlotTimeShift);
        assertEquals(10.0, ConfigurationParameters.timeStepValue, 0);
        assertEquals("90 min", range.getSummary().toString());
        // a number setting is edited in a number field
        range.performClick();
        RufusHelper.idle();
        // The dialog opened by the click holds an EditText with the id android.R.id.edit,
        // pre-filled with "90" and limited to number input.
        EditText field = ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        assertEquals("90", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());

        ((CheckBoxPreference) settings.findPreference("prefEnableDebugOutput")).setChecked(true);
        // Checking the box updates enableDebugOutput at once, just as the text setting does.
        assertTrue(ConfigurationParameters.enableDebugOutput);
    }

    @Test
    public void preferencesAreReadInTheirTypesAndABadNumberSkipsOnlyTheRest() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The limits are stored as strings and the gains as floats, so every key must be read back
        // with its own type.
        prefs.edit().putBoolean("prefAutoLoginUser", false).putString("prefHeartRatePlotMin", "60")
                .putString("prefHeartRatePlotMax", "200").putFloat("prefPGainPulseController", 0.7f)
                .putFloat("prefHandleBarSensitivity", 0.3f).putString("prefSpeedPlotMax", "20").commit();
        ConfigurationParameters.updateUserPreferences(prefs);
        // With these values heartRateStepValue becomes 20 for the 60 to 200 range, and
        // speedStepValue becomes 2 for a speed maximum of 20.
        assertEquals(20.0, ConfigurationParameters.heartRateStepValue, 0);
        assertEquals(2.0, ConfigurationParameters.speedStepValue, 0);
        assertEquals(0.7f, ConfigurationParameters.pGainPulseController, 0);
        assertEquals(0.3f, ConfigurationParameters.handleBarSensitivity, 0);

        // "lots" is not a number, so heartRatePlotMax keeps its earlier 200, while the next
        // single-key update of prefEnableGPS still applies.
        prefs.edit().putString("prefHeartRatePlotMax", "lots").putBoolean("prefEnableGPS", false).commit();
        ConfigurationParameters.updateParameterFromPreference(prefs, "prefHeartRatePlotMax");
        assertEquals(200.0, ConfigurationParameters.heartRatePlotMax, 0);
        ConfigurationParameters.updateParameterFromPreference(prefs, "prefEnableGPS");
        assertEquals(false, ConfigurationParameters.enableGPS);

        // without a full settings file only the user's name is read
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user5", 0);
        // This file holds a name and prefEnableGPS true, yet enableGPS stays false afterwards:
        // only nameOfUser is taken from it.
        user.edit().putString("nameOfUser", "Rita").putBoolean("prefEnableGPS", true).commit();
        ConfigurationParameters.updateUserPreferences(user);
        assertEquals("Rita", ConfigurationParameters.userName);
        assertEquals(false, ConfigurationParameters.enableGPS);
    }

    @Test
    public void anUncaughtExceptionIsDumpedAndPassedOn() throws Exception {
        // A one-element array lets the anonymous handler record the throwable where the test can
        // read it.
        final Throwable[] passedOn = new Throwable[1];
        // Kept so finally can restore it and later tests do not run with the logger or the
        // recording handler installed.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn[0] = throwable;
            }
        });
        try {
            RufusHelper.startOnTab(0);
            // a second start installs the logger again; the throwable still reaches the system handler
            RufusHelper.startOnTab(0);
            // The logger is now the default handler; calling it directly with a new, unstarted
            // thread triggers the dump without crashing the test thread.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof UncaughtExceptionLogger);
            RuntimeException crash = new RuntimeException("belt jammed");
            installed.uncaughtException(new Thread("worker"), crash);
            assertEquals(crash, passedOn[0]);
            // The dump is written into the per-start folder inside the logs directory under a
            // fixed name, and must contain both the thread name and the message.
            File dump = new File(ConfigurationParameters.applicationLogsDirectory + "/"
                    + ConfigurationParameters.appStartStampedFolderName, "uncaught_exception_dump.txt");
            String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("worker") && text.contains("belt jammed"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
