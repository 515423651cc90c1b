// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
