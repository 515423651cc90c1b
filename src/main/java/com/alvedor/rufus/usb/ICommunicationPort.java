/*
 * Contract for a message port over a USB accessory. The accessory is set, the port is opened,
 * messages are exchanged, and the port is closed.
 */
package com.alvedor.rufus.usb;

import android.hardware.usb.UsbAccessory;

import java.io.IOException;

/**
 * A message link to the Rufus machine. Each sendMessage is one transfer, and each receiveMessage
 * returns one transfer.
 */
public interface ICommunicationPort {

    /**
     * Must be called before open, which opens the accessory set here.
     */
    public void setAccessory(UsbAccessory accessory);

    /**
     * @return false when there is no accessory to open
     */
    public boolean open();

    public void sendMessage(byte[] message);

    /**
     * Blocks until a transfer arrives and copies it into the buffer.
     * @return the number of bytes read
     */
    public int receiveMessage(byte[] buffer) throws IOException;

    /**
     * @return true when nothing was open or closing worked
     */
    public boolean close();
}
