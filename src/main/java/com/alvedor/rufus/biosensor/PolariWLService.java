/*
 * Splits the monitor's byte stream into packets that start with a header byte followed by their
 * total length. Each packet is returned with both header bytes included.
 */
package com.alvedor.rufus.biosensor;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Polar iWL over Bluetooth: each packet starts with 0xFE and its total length; [4] is the status
 * (battery) byte and [5] the heart rate.
 */
public class PolariWLService extends SerialHeartRateService {

    private static final int HEADER = 0xFE;
    private static final int MIN_LENGTH = 6;

    public PolariWLService(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected byte[] readPacket(InputStream in) throws IOException {
        int length;
        do {
            while (readByte(in) != HEADER) {
                // skip to the start of the next packet
            }
            length = readByte(in);
        } while (length < MIN_LENGTH);
        byte[] packet = new byte[length];
        packet[0] = (byte) HEADER;
        packet[1] = (byte) length;
        // Reads length minus 2 more bytes, for example 10 bytes for a length of 12.
        readFully(in, packet, 2);
        return packet;
    }
}
