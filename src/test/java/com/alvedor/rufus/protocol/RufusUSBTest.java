/*
 * Drives RufusUSB with serialized protocol messages and a simulated accessory. The first test
 * feeds status updates straight into receiveMessage and checks what reaches the speed handler and
 * which machine state is kept. The second sends files through an accessory granted in Robolectric
 * and reads back what the RufusMachine behind ShadowRufusUsbManager received.
 */
package com.alvedor.rufus.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rufusmachine.RufusMachine;
import rufusmachine.ShadowRufusUsbManager;

@RunWith(RobolectricTestRunner.class)
public class RufusUSBTest {

    private final List<Float> speeds = new ArrayList<Float>();

    private static byte[] update(RufusStatusUpdate.Builder update) {
        return RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE)
                .setTimeStamp(RufusProtocol.TimeStamp.newBuilder()).setStatusUpdate(update).build().toByteArray();
    }

    private static byte[] speed(float velocity) {
        return update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.DATA_TYPE)
                .setData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.MOTOR_CONTROLLER_DATA)
                        .setMotorControllerData(RufusProtocol.MotorControllerData.newBuilder().setVelocity(velocity))));
    }

    private static byte[] state(RufusProtocol.MachineState state) {
        return update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.MACHINE_STATE_TYPE).setState(state));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingReadingsAreDroppedAndStateIsKeptOnlyWithAHandler() {
        RufusUSB rufus = new RufusUSB();
        rufus.setSpeedHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                speeds.add(msg.getData().getFloat("currentSpeed"));
            }
        });
        // A velocity of -1 counts as a missing reading and is not posted, so only 6 reaches the
        // handler.
        rufus.receiveMessage(speed(-1f));
        rufus.receiveMessage(speed(6f));
        idle();
        assertEquals(1, speeds.size());
        assertEquals(6f, speeds.get(0), 0);

        // With no state handler set, the IDLE update does not change the kept state, which stays
        // 1000.
        rufus.receiveMessage(state(RufusProtocol.MachineState.IDLE));
        idle();
        assertEquals(1000, rufus.getCurrentState());
        // The handler does nothing; its presence alone lets the state be kept.
        rufus.setStateHandler(new Handler(Looper.getMainLooper()));
        rufus.receiveMessage(state(RufusProtocol.MachineState.IDLE));
        idle();
        // 1003 is the code the mapper gives IDLE.
        assertEquals(1003, rufus.getCurrentState());
    }

    @Test
    public void filesAreSentInChunksOf16000Bytes() throws Exception {
        RufusRegistry.setContext(RuntimeEnvironment.getApplication());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        android.hardware.usb.UsbAccessory accessory = new android.hardware.usb.UsbAccessory(
                "Alvedor", "Rufus", "Running trainer", "1.0", "http://rufus.example", "0002");
        shadowOf(usbManager).grantPermission(accessory);
        RufusUSB rufus = new RufusUSB();
        rufus.setUsbAccessory(accessory);
        // The simulated machine records every message it receives and the files it reassembles, by
        // name.
        RufusMachine machine = ShadowRufusUsbManager.getMachine();

        // Each pair gives a file size and the expected chunk count. The count is the size divided
        // by 16000, rounded up, so 40000 bytes gives chunks of 16000, 16000 and 8000.
        int[][] cases = {{16000, 1}, {32000, 2}, {40000, 3}};
        for (int[] c : cases) {
            // Messages from earlier cases are skipped by remembering where this case's chunks
            // start.
            int before = machine.getReceived().size();
            rufus.sendRufusFile(new byte[c[0]], "f" + c[0], RufusProtocol.RufusFileTransfer.FileTransferType.FIRMWARE_UPDATE,
                    RufusProtocol.CryptoType.PLAIN);
            // Sending finishes asynchronously, so the test waits up to three seconds for the file
            // to appear.
            long end = System.currentTimeMillis() + 3000;
            while (!machine.getFiles().containsKey("f" + c[0]) && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertEquals(c[0], machine.getFiles().get("f" + c[0]).length);
            List<RufusMessage> chunks = machine.getReceived().subList(before, machine.getReceived().size());
            assertEquals(c[1], chunks.size());
            // Sequence numbers start at 1. The last chunk is numbered with the chunk count, and
            // every chunk also carries that count as its last sequence number, checked here on the
            // first chunk.
            assertEquals(c[1], chunks.get(c[1] - 1).getFile().getSequenceNumber());
            assertEquals(c[1], chunks.get(0).getFile().getLastSequenceNumber());
        }
        // The last chunk of the 40000-byte file holds the 8000-byte remainder.
        assertEquals(8000, machine.getReceived().get(machine.getReceived().size() - 1).getFile().getFile().size());
        assertTrue(rufus.closeAccessory());
    }
}
