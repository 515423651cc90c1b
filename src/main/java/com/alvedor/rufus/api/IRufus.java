/*
 * Declares the control surface of a Rufus device: start-up and shutdown, USB accessory handling,
 * motion control by speed, pulse or angle targets, parameter and file transfer, and forwarding of
 * biosensor readings. Fault and machine-state codes are plain int constants. Apart from position,
 * state and last error, which have getters, each kind of reading (speed, pulse, motor current,
 * pose and so on) has an Android Handler slot that can be set and read back.
 */
package com.alvedor.rufus.api;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.protocol.RufusProtocol;

public interface IRufus {

    /**
     * Error codes for getLastError. 0 means no fault, and the hundreds digit groups the source:
     * 1xx harness, 2xx motor controller, 3xx safety switch.
     */
    static final int NO_ERROR = 0;
    static final int HARNESS_NO_CONNECTION = 100;
    static final int MOTORCONTROLLER_NO_CONNECTION = 200;
    static final int MOTORCONTROLLER_OVERCURRENT = 201;
    static final int MOTORCONTROLLER_UNDERVOLTAGE = 202;
    static final int MOTORCONTROLLER_MANUAL_STEERING = 203;
    static final int SAFETY_SWITCH_OFF = 300;
    static final int SAFETY_SWITCH_NO_CONNECTION = 301;

    /**
     * State codes for getCurrentState start at 1000, so they can never be mistaken for any error
     * code above. RufusErrorDescriptions gives each one a short label.
     */
    static final int SWITCHED_OFF = 1000;
    static final int SWITCHED_ON = 1001;
    static final int INITIALIZATION = 1002;
    static final int IDLE = 1003;
    static final int MOVING = 1004;

    public float getCurrentPositionMeters();

    public void initialize();

    public void shutdown();

    public int getCurrentState();

    public int getLastError();

    public void setTargetSpeedKmPerHour(float speed);

    public void setTargetPulseBeatPerMinute(float pulse);

    public void setTargetAngleRad(float angle);

    public void setToPulseControlMode();

    public void setToSpeedControlMode();

    public void startMotion();

    public void stopMotion();

    public void resetPositionToZero();

    public void activateBrakes();

    public void releaseBrakes();

    public boolean closeAccessory();

    public void setUsbAccessory(UsbAccessory usbAccessory);

    /**
     * Unlike the other Handlers, the dynamic reconfiguration Handler is set through this method
     * rather than a set...Handler method, and it is read back through
     * getDynamicReconfigurationHandler.
     */
    public void setDynamicReconfiguration(Handler dynamicReconfigurationHandlerIn);

    /**
     * Declared void, so this method hands no value back to the caller directly.
     */
    public void getParameter(String name);

    public void setParameter(String name, String value);

    /**
     * The transfer type and the crypto setting are nested types of RufusProtocol, so callers
     * depend on that protocol class as well as this interface.
     */
    public void sendRufusFile(byte[] file, String filename, RufusProtocol.RufusFileTransfer.FileTransferType type, RufusProtocol.CryptoType cryptoKey);

    public void sendRufusRawTrainingProgram(byte[] trainingProgram, String packageName);

    // Keep connection alive
    public void keepCommunicationAlive();

    // Biosensor service
    public void sendRufusBiosensorData(float heartbeat, float beltVoltage);

    public void sendRufusBiosensorStatus(int status);

    // Handlers for communication with the rufus app
    public Handler getDynamicReconfigurationHandler();

    public Handler getPositionHandler();

    public Handler getMotorCurrentHandler();

    public Handler getMotorVoltageHandler();

    public Handler getSpeedHandler();

    public Handler getPulseHandler();

    public Handler getStateHandler();

    public Handler getErrorHandler();

    public Handler getBeltVoltageHandler();

    public Handler getModuleStatusHandler();

    public Handler getPoseHandler();

    public Handler getDebugLogDataHandler();

    /**
     * These setters pair one to one with the Handler getters above, except for the dynamic
     * reconfiguration Handler, which uses setDynamicReconfiguration.
     */
    public void setMotorCurrentHandler(Handler motorCurrentHandlerIn);
    public void setMotorVoltageHandler(Handler motorVoltageHandlerIn);
    public void setSpeedHandler(Handler speedHandlerIn);
    public void setPulseHandler(Handler pulseHandlerIn);
    public void setErrorHandler(Handler errorHandlerIn);
    public void setPositionHandler(Handler positionHandlerIn);
    public void setBeltVoltageHandler(Handler beltVoltageHandlerIn);
    public void setModuleStatusHandler(Handler moduleStatusHandlerIn);
    public void setStateHandler(Handler stateHandlerIn);
    public void setPoseHandler(Handler poseHandlerIn);
    public void setDebugLogDataHandler(Handler debugLogDataHandlerIn);
}
