// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
// A client for one HxM strap: start() opens the serial-port RFCOMM socket and tells the connected
// listeners; getComms() is the socket's input stream that ZephyrProtocol reads packets from.
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BTClient {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final List<ConnectedListener<BTClient>> listeners = new ArrayList<ConnectedListener<BTClient>>();
    private BluetoothSocket socket;
    private InputStream comms;

    public BTClient(BluetoothAdapter adapter, String address) {
        device = adapter.getRemoteDevice(address);
    }

    public void addConnectedEventListener(ConnectedListener<BTClient> listener) {
        listeners.add(listener);
    }

    public void start() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        socket.connect();
        comms = socket.getInputStream();
        for (ConnectedListener<BTClient> listener : listeners)
            listener.Connected(new ConnectedEvent<BTClient>(this));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public InputStream getComms() {
        return comms;
    }

    public void Close() throws IOException {
        if (socket != null)
            socket.close();
        comms = null;
    }
}
