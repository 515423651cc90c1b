/*
 * Runs a real BTClient against simulated paired Bluetooth hardware, writes one HxM frame from the
 * strap's end and checks the messages that ZephyrConnectionListener posts to a main-looper
 * handler, in order.
 */
package com.alvedor.rufus.biosensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvedor.roadrunner.RufusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import zephyr.android.HxMBT.BTClient;

/**
 * The example of ZephyrConnectionListener (README): a Zephyr BTClient connected to an HxM hands
 * the listener each heart rate/speed/distance packet, and the listener sends heart rate, instant
 * speed and battery messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ZephyrConnectionListenerTest {

    @Test
    public void anHxmPacketBecomesHeartRateSpeedAndBatteryMessages() throws Exception {
        BluetoothAdapter adapter = BTHeartMonitorTest.pairedDevices();
        final List<Message> messages = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg once handleMessage returns, so a copy is kept.
                messages.add(Message.obtain(msg));
            }
        };
        BTClient client = new BTClient(adapter, BTHeartMonitorTest.HXM);
        client.addConnectedEventListener(new ZephyrConnectionListener(handler));
        client.start();
        // By the assertions below, 87 comes back as the battery, 151 as the heart rate, and 640 as
        // instant speed 2.5, which is 640 / 256.
        BTHeartMonitorTest.strapEnd(adapter, BTHeartMonitorTest.HXM).write(BTHeartMonitorTest.hxmFrame(87, 151, 640));

        // The frame is read on the client's own thread, so the test polls until exactly three
        // messages have been collected.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.size() == 3;
            }
        }));
        // Codes 0x100, 0x101 and 0x102 carry heart rate, instant speed and battery, in that order,
        // each as a string in the message data.
        assertEquals(0x100, messages.get(0).what);
        assertEquals("151", messages.get(0).getData().getString("HeartRate"));
        assertEquals(0x101, messages.get(1).what);
        assertEquals("2.5", messages.get(1).getData().getString("InstantSpeed"));
        assertEquals(0x102, messages.get(2).what);
        assertEquals("87", messages.get(2).getData().getString("BatteryInfo"));
        // Closing the client keeps its connection from outliving the test.
        client.Close();
    }
}
