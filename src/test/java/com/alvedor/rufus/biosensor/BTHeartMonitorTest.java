/*
 * Tests classic Bluetooth heart rate monitors on tab 1: choosing a bonded device from a dialog,
 * connecting over an RFCOMM socket on SERIAL_PORT, reading frames, and reporting the sensor's
 * status to a plugged-in RufusMachine. Robolectric shadows play the adapter, the bonded devices
 * and the sockets. The tests feed frames into a socket's input and poll the debug views and the
 * machine's received messages, because reading happens off the test thread. A saved device address
 * skips the dialog.
 */
package com.alvedor.rufus.biosensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.alvedor.roadrunner.MainActivity;
import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.RufusHelper;
import com.alvedor.rufus.protocol.RufusProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

/** Classic Bluetooth heart rate monitors (Zephyr HxM, Polar iWL) over Robolectric's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BTHeartMonitorTest {

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String HXM = "00:07:80:00:00:01";
    static final String POLAR = "00:22:D0:00:00:02";

    /** Pairs an HxM, a Polar iWL, a headset and a device whose name is not known with the phone's adapter. */
    static BluetoothAdapter pairedDevices() {
        // The app uses this same default adapter, so these names and bonds are what its device
        // list is built from.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hxm = adapter.getRemoteDevice(HXM);
        shadowOf(hxm).setName("HXM012345");
        BluetoothDevice polar = adapter.getRemoteDevice(POLAR);
        shadowOf(polar).setName("Polar iWL");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // This device is given no name.
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(hxm, polar, headset, unnamed)));
        return adapter;
    }

    /** An HxM heart rate/speed/distance frame: STX, id 0x26, 55 payload bytes, CRC, ETX. */
    static byte[] hxmFrame(int battery, int heartRate, int speedIn256thMetersPerSecond) {
        // 60 bytes: STX, id and length (3), then 55 payload bytes, then CRC and ETX; the payload
        // offsets below count from index 3.
        byte[] frame = new byte[60];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 55;
        // Battery sits at payload byte 8 and heart rate at 9. The speed is split little-endian
        // over payload bytes 49 and 50, so a speed of 300 would store 0x2C and then 0x01.
        frame[3 + 8] = (byte) battery;
        frame[3 + 9] = (byte) heartRate;
        frame[3 + 49] = (byte) speedIn256thMetersPerSecond;
        frame[3 + 50] = (byte) (speedIn256thMetersPerSecond >> 8);
        // The CRC covers the 55 payload bytes only, indices 3 to 57. Each byte, masked to 0..255,
        // is xored in; then for eight rounds the value shifts right, and 0x8C is xored in whenever
        // the bit shifted out was 1.
        int crc = 0;
        for (int i = 3; i < 58; i++) {
            crc ^= frame[i] & 0xFF;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        frame[58] = (byte) crc;
        frame[59] = 0x03;
        return frame;
    }

    /** The strap's end of the RFCOMM link. */
    static OutputStream strapEnd(BluetoothAdapter adapter, String address) throws Exception {
        // Bytes written to this feeder are what the app reads from its link to that address, and
        // closing it ends that stream.
        return shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT))
                .getInputStreamFeeder();
    }


    private static MainActivity showRunTab() throws Exception {
        // Choosing Bluetooth as the connection type makes the app offer bonded devices, and debug
        // output fills the views the tests read.
        RufusHelper.prefs().edit().putString("prefConnectionType", "Bluetooth").putBoolean("prefEnableDebugOutput", true).commit();
        return RufusHelper.startOnTab(1);
    }

    /**
     * Polls until the view shows exactly the given text and returns the wait's outcome for the
     * caller to assert.
     */
    private static boolean shows(final MainActivity main, final int id, final String text) throws Exception {
        return RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) main.findViewById(id)).getText().toString().equals(text);
            }
        });
    }

    /**
     * On a message without a status update, the protobuf getters return default instances, so the
     * hasBioSensor check keeps such a default from counting as a match.
     */
    private static boolean statusSent(final RufusMachine machine, final RufusProtocol.BiosensorStatus status) throws Exception {
        return RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (RufusProtocol.RufusMessage m : machine.getReceived())
                    if (m.getStatusUpdate().getStatus().getBioSensor() == status && m.getStatusUpdate().getStatus().hasBioSensor())
                        return true;
                return false;
            }
        });
    }

    @Test
    public void aChosenHxmIsConnectedReadAndItsLossReported() throws Exception {
        BluetoothAdapter adapter = pairedDevices();
        MainActivity main = showRunTab();
        RufusMachine machine = RufusHelper.plugIn(main, true);
        // Four devices are bonded but only two are listed, the HXM among them; its index is looked
        // up rather than assumed.
        CharSequence[] listed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(2, listed.length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(listed).indexOf("HXM012345"));
        // NO_ERROR reaching the machine shows the link is up before the saved address is checked.
        assertTrue(statusSent(machine, RufusProtocol.BiosensorStatus.BIOSENSOR_NO_ERROR));
        assertEquals(HXM, RufusHelper.prefs().getString("prefDefaultBluetoothDevice", null));
        OutputStream strap = strapEnd(adapter, HXM);
        // A frame with battery 87, heart rate 151 and speed 0.
        strap.write(hxmFrame(87, 151, 0));
        assertTrue(shows(main, R.id.heartRateDebugValue, "151"));
        assertTrue(shows(main, R.id.bioSensorBatteryDebugValue, "87"));
        // Closing the strap's end ends the app's input stream; the test expects this to be
        // reported as NO_CONNECTION and to leave the service disconnected.
        strap.close();
        assertTrue(statusSent(machine, RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION));
        assertTrue(!main.getBioSensorServiceInterface().isConnected());
    }

    @Test
    public void aMonitorStillConnectingIsLetGoWhenTheServiceEnds() throws Exception {
        BluetoothAdapter adapter = pairedDevices();
        MainActivity main = showRunTab();
        BluetoothSocket socket = adapter.getRemoteDevice(HXM).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // blockConnect is set on this socket before the device is chosen, so it is already in
        // place when the app starts connecting.
        shadowOf(socket).blockConnect();
        CharSequence[] listed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(listed).indexOf("HXM012345"));
        // the service ends while the link is still being made: the link is closed
        for (int i = 0; i < 250 && !socket.isConnected(); i++)
            Thread.sleep(20);
        // After waiting up to 250 × 20 ms, about 5 s, ending the service must leave this socket
        // unconnected.
        main.resetBioSensorService(false);
        RufusHelper.idle();
        assertFalse(socket.isConnected());
    }

    @Test
    public void theSavedPolarIsConnectedWithoutAsking() throws Exception {
        // The address is saved before the tab starts, so it is present when the service starts and
        // no dialog is needed.
        RufusHelper.prefs().edit().putString("prefDefaultBluetoothDevice", POLAR).commit();
        BluetoothAdapter adapter = pairedDevices();
        MainActivity main = showRunTab();
        // The connection is made off the test thread, so the interface is polled until it exists
        // and reports connected.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getBioSensorServiceInterface() != null && main.getBioSensorServiceInterface().isConnected();
            }
        }));
        // A frame in the POLAR device's format, written to that device's own link; the heart rate
        // view is expected to show 152.
        strapEnd(adapter, POLAR).write(new byte[] {(byte) 0xFE, 8, (byte) 0xF7, 1, 90, (byte) 152, 0, 0});
        assertTrue(shows(main, R.id.heartRateDebugValue, "152"));
    }
}
