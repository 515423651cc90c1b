/*
 * Drives ANT+ heart rate monitoring through MainActivity on tab 1, with AntPlusHeartRatePcc
 * controlled from the test: the access result it reports, the device number it finds and the
 * readings it delivers. The chosen connection type and device go into shared preferences, and
 * later starts read them so they can skip asking. Readings go to the debug views and on to a
 * plugged-in RufusMachine as sensor input messages.
 */
package com.alvedor.rufus.biosensor;

import static com.alvedor.roadrunner.RufusHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvedor.roadrunner.MainActivity;
import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.RufusHelper;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

/** The heart rate source chosen on the Run tab, and the ANT+ strap behind it. */
@RunWith(RobolectricTestRunner.class)
public class AntPlusHeartMonitorTest {


    @After
    public void tearDown() {
        // The access result is static and outlives a test, so it is reset to SUCCESS after each
        // one; otherwise the missing-dependency case would carry into the next test.
        AntPlusHeartRatePcc.setAccessResult(RequestAccessResult.SUCCESS);
    }

    @Test
    public void theChosenSourceIsSavedBoundAndItsReadingsReachTheRunTabAndTheMachine() throws Exception {
        // Turning debug output on makes the heart rate and RSSI views show raw readings, which the
        // assertions read.
        RufusHelper.prefs().edit().putBoolean("prefEnableDebugOutput", true).commit();
        final MainActivity main = RufusHelper.startOnTab(1);
        final RufusMachine machine = RufusHelper.plugIn(main, true);
        // Plugging the machine in with no saved connection type makes the app ask for one; item 0
        // is expected to be ANT+.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.prefConnectionTypeDialogTitle), shadowOf(choice).getTitle().toString());
        shadowOf(choice).clickOnItem(0);
        RufusHelper.idle();
        assertEquals("ANT+", RufusHelper.prefs().getString("prefConnectionType", null));
        assertEquals(BioSensorService.ConnectionType.ANT, ConfigurationParameters.connectionType);
        assertTrue(main.isBioSensorServiceBound());
        // The device number the search found is saved, so the next start can ask for that device
        // directly.
        assertEquals(String.valueOf(AntPlusHeartRatePcc.SEARCHED_DEVICE_NUMBER), RufusHelper.prefs().getString("prefDefaultAntDevice", null));

        AntPlusHeartRatePcc.deliverReading(150, -55);
        RufusHelper.idle();
        assertEquals("150", ((TextView) main.findViewById(R.id.heartRateDebugValue)).getText().toString());
        assertEquals("-55", ((TextView) main.findViewById(R.id.bioSensorRSSIDebugValue)).getText().toString());
        // The machine receives messages asynchronously, so its received list is polled for a
        // sensor input message with a heart beat of 150.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (RufusMessage m : machine.getReceived())
                    if (m.getCommandId() == CommandID.RUFUS_SENSOR_INPUT
                            && m.getSensorDataInput().getBioSensorData().getHeartBeat() == 150f)
                        return true;
                return false;
            }
        }));
    }

    @Test
    public void aSavedStrapIsAskedForDirectly() throws Exception {
        // With both the type and the device saved, no dialog is expected, and the service is bound
        // and connected at start.
        RufusHelper.prefs().edit().putString("prefConnectionType", "ANT+").putString("prefDefaultAntDevice", "1234").commit();
        MainActivity main = RufusHelper.startOnTab(1);
        assertTrue(main.isBioSensorServiceBound());
        assertTrue(main.getBioSensorServiceInterface().isConnected());
        assertEquals("1234", RufusHelper.prefs().getString("prefDefaultAntDevice", null));
    }

    @Test
    public void aMissingPluginServiceLeadsToTheStore() throws Exception {
        RufusHelper.prefs().edit().putString("prefConnectionType", "ANT+").commit();
        AntPlusHeartRatePcc.setAccessResult(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
        MainActivity main = RufusHelper.startOnTab(1);
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing Dependency", shadowOf(missing).getTitle().toString());
        // The positive button is expected to open the store page for the package
        // AntPlusHeartRatePcc names as missing.
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RufusHelper.idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName(), store.getDataString());
    }
}
