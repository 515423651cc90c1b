/*
 * Reads heart rate, speed and battery from a payload array at fixed offsets. Bytes are masked with
 * 0xFF, so each reads as unsigned 0 to 255.
 */
package com.alvedor.rufus.biosensor;

/**
 * Reads the values of a Zephyr HxM heart rate/speed/distance payload.
 */
public class HRSpeedDistPacketInfo {

    private static final int BATTERY = 8;
    private static final int HEART_RATE = 9;
    private static final int INSTANT_SPEED = 49;

    public int GetHeartRate(byte[] payload) {
        return payload[HEART_RATE] & 0xFF;
    }

    /**
     * @return the instantaneous speed in m/s (sent in steps of 1/256 m/s, little-endian)
     */
    public double GetInstantSpeed(byte[] payload) {
        // Example: a low byte of 0x80 and a high byte of 0x01 give 384 / 256 = 1.5 m/s.
        return ((payload[INSTANT_SPEED] & 0xFF) | (payload[INSTANT_SPEED + 1] & 0xFF) << 8) / 256.0;
    }

    public int GetBatteryChargeInd(byte[] payload) {
        return payload[BATTERY] & 0xFF;
    }
}
