/*
 * Exercises the biosensor service from two sides: listener registration on the binder that
 * BTHeartMonitorConnectionManager returns from onBind, and the way saved preferences pick a
 * ConnectionType and its default device in ConfigurationParameters. The second test walks every
 * ConnectionType and resets the static state before each pass.
 */
package com.alvedor.rufus.biosensor;

import static org.junit.Assert.assertEquals;

import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.RufusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BioSensorServiceTest {

    @Test
    public void listenersGetEachReadingOnceUntilTheyUnregister() {
        final List<Integer> heartRates = new ArrayList<Integer>();
        BioSensorService.IBioSensorListener listener = new BioSensorService.IBioSensorListener() {
            public void onBioSensorRSSIData(int rssi) {
            }

            public void onBioSensorHeartRateData(int heartRate) {
                heartRates.add(heartRate);
            }

            public void onBioSensorBatteryData(int batteryLevel) {
            }
        };
        RufusRegistry.setConfiguration("rufus_usb"); // as the Run tab sets it
        BTHeartMonitorConnectionManager service = new BTHeartMonitorConnectionManager();
        BioSensorService.BioSensorBinder binder = (BioSensorService.BioSensorBinder) service.onBind(null);
        // Registering the same listener twice must still give a single delivery of 120, so a
        // duplicate registration is not added twice.
        binder.registerBioSensorListener(listener);
        binder.registerBioSensorListener(listener);
        service.sendBioSensorHeartRateData(120);
        // A second unregister of a listener that is already removed must not throw, and after it
        // no listener is left to receive 121.
        binder.unregisterBioSensorListener(listener);
        binder.unregisterBioSensorListener(listener);
        service.sendBioSensorHeartRateData(121);
        assertEquals(1, heartRates.size());
        assertEquals(120, (int) heartRates.get(0));
    }

    @Test
    public void eachConnectionTypeHasItsNameAndDeviceSlot() {
        RufusRegistry.setContext(RuntimeEnvironment.getApplication());
        // Both names and keys are indexed by ordinal, so their order must match the declaration
        // order of ConnectionType, and a fourth type would overrun keys.
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.prefConnectionTypesList);
        String[] keys = {"prefDefaultAntDevice", "prefDefaultBTSmartDevice", "prefDefaultBluetoothDevice"};
        for (BioSensorService.ConnectionType type : BioSensorService.ConnectionType.values()) {
            // Cleared so that the assertion proves this pass set the value, not a value left over
            // from the previous pass.
            ConfigurationParameters.connectionType = null;
            // commit writes synchronously, so updateUserPreferences reads the new values.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putBoolean("prefAutoLoginUser", false)
                    .putString("prefConnectionType", names[type.ordinal()])
                    .putString(keys[type.ordinal()], "device-" + type).commit();
            ConfigurationParameters.updateUserPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0));
            assertEquals(type, ConfigurationParameters.connectionType);
            assertEquals("device-" + type, ConfigurationParameters.defaultHeartMonitorDevices[type.ordinal()]);
        }
        // A name that is not in the list falls back to BLUETOOTH.
        ConfigurationParameters.setConnectionType("Infrared");
        assertEquals(BioSensorService.ConnectionType.BLUETOOTH, ConfigurationParameters.connectionType);
    }
}
