// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
// One received packet: its message id, payload, CRC check and byte count.
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
    private final int msgId;
    private final byte[] payload;
    private final boolean crcOk;

    public ZephyrPacketArgs(int msgId, byte[] payload, boolean crcOk) {
        this.msgId = msgId;
        this.payload = payload;
        this.crcOk = crcOk;
    }

    public int getMsgID() {
        return msgId;
    }

    public byte[] getBytes() {
        return payload;
    }

    /** 0 when the CRC matched, 1 otherwise. */
    public int getCRCStatus() {
        return crcOk ? 0 : 1;
    }

    public int getNumRvcdBytes() {
        return payload.length;
    }
}
