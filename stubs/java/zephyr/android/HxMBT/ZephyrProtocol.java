// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
// Reads frames (STX, message id, payload length, payload, CRC-8, ETX) from the link on a thread of
// its own once a listener is added, and hands each packet to the listeners.
package zephyr.android.HxMBT;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZephyrProtocol {
    private static final int STX = 0x02;

    private final InputStream comms;
    private final List<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();
    private Thread reader;

    public ZephyrProtocol(InputStream comms) {
        this.comms = comms;
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
        if (reader == null) {
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            ZephyrPacketEvent event = new ZephyrPacketEvent(readPacket());
                            for (ZephyrPacketListener l : listeners)
                                l.ReceivedPacket(event);
                        }
                    } catch (IOException e) {
                        // link closed
                    }
                }
            }, "ZephyrProtocol");
            reader.start();
        }
    }

    private ZephyrPacketArgs readPacket() throws IOException {
        while (read() != STX) {
            // skip to the next frame
        }
        int msgId = read();
        byte[] payload = new byte[read()];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) read();
        int crc = read();
        read(); // ETX
        return new ZephyrPacketArgs(msgId, payload, crc == crc8(payload));
    }

    private int read() throws IOException {
        int b = comms.read();
        if (b < 0)
            throw new IOException("link closed");
        return b;
    }

    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }
}
