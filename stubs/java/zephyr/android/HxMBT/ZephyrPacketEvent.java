// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {
    private final ZephyrPacketArgs packet;

    public ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
