/*
 * Splits the monitor's stream into frames found by their start byte. Each frame is sized from the
 * length byte that follows the message id.
 */
package com.alvedor.rufus.biosensor;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zephyr HxM over Bluetooth: each packet is a frame STX, message id, payload length, payload, CRC,
 * ETX; in the 60-byte heart rate frame [11] is the battery level and [12] the heart rate.
 */
public class ZephyrHxmService extends SerialHeartRateService {

    private static final int STX = 0x02;

    public ZephyrHxmService(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected byte[] readPacket(InputStream in) throws IOException {
        while (readByte(in) != STX) {
            // skip to the start of the next frame
        }
        int msgId = readByte(in);
        int length = readByte(in);
        // Five bytes on top of the payload: start, id and length before it, check byte and end
        // byte after it. For example, a payload length of 55 gives the 60-byte frame.
        byte[] frame = new byte[length + 5];
        frame[0] = STX;
        frame[1] = (byte) msgId;
        frame[2] = (byte) length;
        // Reads everything after the three header bytes: the payload plus the two trailing bytes.
        readFully(in, frame, 3);
        return frame;
    }
}
