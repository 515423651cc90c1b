/*
 * Opens the chosen accessory through the system USB service and wraps the file descriptor it
 * returns in one input stream and one output stream; all sends and receives use these. Calls
 * follow the order setAccessory, open, send and receive, then close. Before open or after close,
 * sendMessage drops its message with a warning and receiveMessage throws. open, sendMessage and
 * close never throw: failures are logged and shown only through the return value, or not at all.
 */
package com.alvedor.rufus.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.alvedor.rufus.api.RufusRegistry;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The USB accessory link, opened through the UsbManager of the registry's context.
 */
public class USBAccessory implements ICommunicationPort {

    private static final String TAG = USBAccessory.class.getSimpleName();

    private UsbAccessory mAccessory;
    private ParcelFileDescriptor mFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    @Override
    public void setAccessory(UsbAccessory accessory) {
        mAccessory = accessory;
    }

    @Override
    public boolean open() {
        UsbManager usbManager = (UsbManager) RufusRegistry.getContext().getSystemService(Context.USB_SERVICE);
        // A null accessory and a refused open both leave mFileDescriptor null and take the same
        // failure path.
        mFileDescriptor = (mAccessory == null) ? null : usbManager.openAccessory(mAccessory);
        if (mFileDescriptor == null) {
            Log.e(TAG, "Accessory open failed: " + mAccessory);
            return false;
        }
        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
        // Both streams wrap the same descriptor; close shuts them down together with the
        // ParcelFileDescriptor.
        mInputStream = new FileInputStream(fd);
        mOutputStream = new FileOutputStream(fd);
        Log.d(TAG, "Accessory opened: " + mAccessory);
        return true;
    }

    @Override
    public void sendMessage(byte[] message) {
        if (mOutputStream == null) {
            Log.w(TAG, "Accessory not open, message dropped.");
            return;
        }
        try {
            // A write error is logged and swallowed, so the caller gets no sign that the message
            // was lost.
            mOutputStream.write(message);
        } catch (IOException e) {
            Log.e(TAG, "Write failed", e);
        }
    }

    @Override
    public int receiveMessage(byte[] buffer) throws IOException {
        if (mInputStream == null)
            throw new IOException("Accessory not open");
        // Per InputStream.read, returns -1 at end of stream.
        return mInputStream.read(buffer);
    }

    @Override
    public boolean close() {
        // Closing twice, or without a successful open, does nothing and reports success.
        if (mFileDescriptor == null)
            return true;
        try {
            mInputStream.close();
            mOutputStream.close();
            mFileDescriptor.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Accessory close failed", e);
            return false;
        } finally {
            // The fields are cleared even when a close throws, so the port counts as closed and a
            // later open starts fresh. A stream left open by the exception is not closed again.
            mFileDescriptor = null;
            mInputStream = null;
            mOutputStream = null;
        }
    }
}
