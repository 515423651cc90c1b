/*
 * Tests Bluetooth Smart heart rate straps on tab 1 using Robolectric's Bluetooth shadows. The app
 * scans, then either lists what it saw when the scan ends or connects straight to a saved address,
 * and opens a GATT connection. The helpers play the strap's side in order: answer the scan,
 * present a GATT server with a notifying measurement and an optional battery level, then push
 * notifications through the app's own GATT callback. The debug views show the heart rate, battery
 * and RSSI the app reads from these.
 */
package com.alvedor.rufus.biosensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.alvedor.roadrunner.MainActivity;
import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.RufusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The Bluetooth Smart heart rate strap, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BTSmartHRMTest {

    /**
     * UUIDs for the heart rate service and its measurement, the battery service and its level, and
     * the descriptor that switches notifications on.
     */
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String ADDRESS = "00:22:D0:00:00:01";


    private static MainActivity showRunTab() throws Exception {
        RufusHelper.prefs().edit().putString("prefConnectionType", "Bluetooth Smart").putBoolean("prefEnableDebugOutput", true).commit();
        return RufusHelper.startOnTab(1);
    }

    /**
     * LE support is declared before the adapter is used; enabled decides whether the adapter
     * starts switched on.
     */
    private static BluetoothAdapter adapter(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    private static BluetoothDevice strap(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Polar H7");
        return device;
    }

    /** The scan sees the strap, and the user chooses it from the list shown when the scan ends. */
    private static BluetoothDevice chooseScannedStrap(BluetoothAdapter adapter) {
        BluetoothDevice device = strap(adapter);
        // The app is expected to have registered exactly one LE scan callback; the strap is
        // reported to it directly at RSSI -60 with an empty advert.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Advances the main looper's clock by 10 s without real waiting, so the delayed end of the
        // scan and its device list run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RufusHelper.idle();
        return device;
    }

    /** Connects the strap's GATT server: heart rate (notifying) and, if it has one, battery services. */
    private static BluetoothGattCharacteristic connect(BluetoothDevice device, boolean withBattery) {
        // The first GATT the app opened to this device; connect and notify both take index 0.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // CONFIG is writable so the app can write it to switch on notifications for the
        // measurement.
        measurement.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        heartRate.addCharacteristic(measurement);
        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Battery level 85, which the first test expects to see in the battery view.
        level.setValue(new byte[] {85});
        battery.addCharacteristic(level);
        shadowOf(gatt).addDiscoverableService(heartRate);
        if (withBattery)
            shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        // The services are added before the connection is reported, so discovery after connecting
        // finds them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        RufusHelper.idle();
        return measurement;
    }

    private static void notify(BluetoothDevice device, BluetoothGattCharacteristic measurement, byte... value) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        measurement.setValue(value);
        // Calls the app's GATT callback directly, as a strap notification would, then idles so the
        // views update.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        RufusHelper.idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedStrapIsChosenConnectedAndRead() throws Exception {
        BluetoothAdapter adapter = adapter(true);
        MainActivity main = showRunTab();
        BluetoothDevice device = chooseScannedStrap(adapter);
        BluetoothGattCharacteristic measurement = connect(device, true);
        // RSSI is set after connecting and shows up later, so it is polled below.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).setRssi(-70);
        assertTrue(main.getBioSensorServiceInterface().isConnected());
        assertEquals(ADDRESS, RufusHelper.prefs().getString("prefDefaultBTSmartDevice", null));

        // The first byte holds the flags: with 0 the rate is one byte, 72; with 1 it is two bytes
        // little-endian, 0x2C + 0x01 × 256 = 300.
        notify(device, measurement, (byte) 0x00, (byte) 72);
        assertEquals("72", text(main, R.id.heartRateDebugValue));
        notify(device, measurement, (byte) 0x01, (byte) 0x2C, (byte) 0x01);
        assertEquals("300", text(main, R.id.heartRateDebugValue));
        // 85 is the level that connect put on the battery characteristic.
        assertEquals("85", text(main, R.id.bioSensorBatteryDebugValue));
        final MainActivity shown = main;
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(shown, R.id.bioSensorRSSIDebugValue).equals("-70");
            }
        }));
        main.resetBioSensorService(false); // ends the RSSI readings
    }

    @Test
    public void aStrapWithoutBatteryIsReadAndLosingItClosesTheLink() throws Exception {
        BluetoothAdapter adapter = adapter(true);
        MainActivity main = showRunTab();
        BluetoothDevice device = chooseScannedStrap(adapter);
        BluetoothGattCharacteristic measurement = connect(device, false);
        // Without a battery service the heart rate still comes through.
        notify(device, measurement, (byte) 0x00, (byte) 64);
        assertEquals("64", text(main, R.id.heartRateDebugValue));

        // the strap goes out of range
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        RufusHelper.idle();
        assertFalse(main.getBioSensorServiceInterface().isConnected());
        // The GATT is closed, not merely disconnected.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void leavingWhileScanningStopsTheScanAndAsksNothing() throws Exception {
        BluetoothAdapter adapter = adapter(true);
        MainActivity main = showRunTab();
        // The strap is seen, but the service is reset before the scan ends.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap(adapter), -60, new byte[0]);
        main.resetBioSensorService(false);
        // After the clock passes the scan's end, no scan callback is left and no list dialog has
        // been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSavedStrapIsConnectedAsSoonAsTheScanSeesIt() throws Exception {
        RufusHelper.prefs().edit().putString("prefDefaultBTSmartDevice", ADDRESS).commit();
        BluetoothAdapter adapter = adapter(true);
        showRunTab();
        BluetoothDevice device = strap(adapter);
        // With a saved address, being seen by the scan is enough: one GATT connection is opened at
        // once, without a dialog and without advancing the clock to the scan's end.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        RufusHelper.idle();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void bluetoothIsSwitchedOnFirstAndWithoutLowEnergyNothingStarts() throws Exception {
        // LE is reported missing and the adapter is off, so the test can show that switching
        // Bluetooth on comes before the LE check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = showRunTab();
        // The app starts ACTION_REQUEST_ENABLE for a result; the test answers RESULT_OK, as if the
        // user had agreed.
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        RufusHelper.idle();
        // The service still binds, and the toast reports that Bluetooth Smart is not supported.
        assertTrue(main.isBioSensorServiceBound());
        assertEquals("Device not compatible with Bluetooth smart!", ShadowToast.getTextOfLatestToast());
    }
}
