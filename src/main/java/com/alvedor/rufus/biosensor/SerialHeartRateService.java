/*
 * Runs one background thread per connection. The thread opens an RFCOMM socket to the device, then
 * loops passing each readPacket result to the handler until it is interrupted or the stream fails.
 * connect always calls stop first, so the service owns at most one reader thread and one socket.
 * Both fields are volatile because the reader thread and the calling thread both use them. stop
 * clears mThread, interrupts the thread and closes the socket. Clearing mThread lets the ending
 * thread tell that its IOException came from a deliberate stop.
 */
package com.alvedor.rufus.biosensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvedor.roadrunner.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connects a classic Bluetooth heart rate monitor over the serial port profile and reports to the
 * handler: HXM_SERVICE_MSG_STATE with CONNECTING, CONNECTED or RESTING in arg1, each packet read as
 * HXM_SERVICE_MSG_READ with the packet bytes in obj, and a failed or lost link as
 * HXM_SERVICE_MSG_TOAST followed by RESTING. Subclasses cut the byte stream into packets.
 */
abstract class SerialHeartRateService {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Named after the concrete subclass, so log lines and the thread name show which monitor type
     * is running.
     */
    private final String mTag = getClass().getSimpleName();
    private final Handler mHandler;
    private volatile BluetoothSocket mSocket;
    private volatile Thread mThread;

    SerialHeartRateService(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Reads the next whole packet from the stream.
     */
    protected abstract byte[] readPacket(InputStream in) throws IOException;

    public synchronized void connect(final BluetoothDevice device) {
        stop();
        setState(R.string.HXM_SERVICE_CONNECTING);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket is stored in the field before connect(), so stop can close it and
                    // abort a connect that is still blocking.
                    mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    mSocket.connect();
                    setState(R.string.HXM_SERVICE_CONNECTED);
                    InputStream in = mSocket.getInputStream();
                    // An interrupt alone does not unblock a read on the socket's stream. stop also
                    // closes the socket, so the read fails with an IOException and the loop ends.
                    while (!Thread.currentThread().isInterrupted()) {
                        // Each packet is a fresh array from readPacket, passed to the handler's
                        // thread as the message object.
                        mHandler.obtainMessage(R.string.HXM_SERVICE_MSG_READ, readPacket(in)).sendToTarget();
                    }
                } catch (IOException e) {
                    // Only the current reader reports. After stop or a new connect, mThread no
                    // longer refers to this thread, so the failure caused by closing the socket
                    // shows no toast and sends no RESTING state.
                    if (mThread == Thread.currentThread()) {
                        Log.e(mTag, "Connection failed or lost", e);
                        Message msg = mHandler.obtainMessage(R.string.HXM_SERVICE_MSG_TOAST);
                        Bundle bundle = new Bundle();
                        bundle.putString("toast", "Unable to connect " + device.getName());
                        msg.setData(bundle);
                        msg.sendToTarget();
                        // RESTING is sent after the toast, so the handler gets the reason before
                        // the state change.
                        setState(R.string.HXM_SERVICE_RESTING);
                    }
                }
            }
        }, mTag);
        mThread.start();
    }

    public synchronized void stop() {
        // mThread is cleared before the interrupt, so the reader's identity check already fails by
        // the time its socket read throws.
        Thread thread = mThread;
        mThread = null;
        if (thread != null)
            thread.interrupt();
        // Also closes a socket whose thread has already ended, for example after a failed connect.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(mTag, "Closing the socket failed", e);
            }
            mSocket = null;
        }
    }

    private void setState(int state) {
        // arg1 carries the state's string resource id; arg2 is always -1.
        mHandler.obtainMessage(R.string.HXM_SERVICE_MSG_STATE, state, -1).sendToTarget();
    }

    /**
     * Reads one byte, failing at the end of the stream.
     */
    protected static int readByte(InputStream in) throws IOException {
        int b = in.read();
        // read() returns -1 at end of stream. Turning that into an IOException ends the reader
        // loop through the same catch as a lost link.
        if (b < 0)
            throw new IOException("Connection closed");
        return b;
    }

    protected static void readFully(InputStream in, byte[] buffer, int offset) throws IOException {
        // Reads one byte at a time from the offset to the end of the buffer, so the buffer length
        // sets how much is read.
        for (int i = offset; i < buffer.length; i++)
            buffer[i] = (byte) readByte(in);
    }
}
