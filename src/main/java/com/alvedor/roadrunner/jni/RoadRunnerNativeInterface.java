package com.alvedor.roadrunner.jni;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * All members are static, so the handlers and lookup maps are shared by the whole process. The
 * native methods are bound by name, and the native library calls the private on...Callback methods
 * by name and signature. Renaming or retyping either side breaks the link at runtime.
 */
public class RoadRunnerNativeInterface {

    /**
     * Both maps must stay declared above the static blocks below. Static initializers run in
     * textual order, and a put on a map not yet created would fail class initialization. Error
     * codes are grouped by hundreds per module: 0 no error, 1xx master, 2xx drive, 3xx safety.
     * get() returns null for a code with no entry.
     */
    public static HashMap<Integer, String> errorDescriptions = new HashMap<>();
    /**
     * State codes start at 1000, clear of the error codes 0 to 301, so a code alone shows which
     * map to look it up in.
     */
    public static HashMap<Integer, String> stateDescriptions = new HashMap<>();

    // Possible error codes that might be returned by getLastError()
    public static final int NO_ERROR = 0;
    static {
        errorDescriptions.put(NO_ERROR, "No error.");
    }
    /**
     * Codes for error states of the master module.
     */
    public static final int HARNESS_NO_CONNECTION = 100;
    static {
        errorDescriptions.put(HARNESS_NO_CONNECTION, "No harness");
    }
    /**
     * Codes for error states of the drive module.
     */
    public static final int MOTORCONTROLLER_NO_CONNECTION = 200;
    static {
        errorDescriptions.put(MOTORCONTROLLER_NO_CONNECTION, "No motor");
    }
    public static final int MOTORCONTROLLER_OVERCURRENT = 201;
    static {
        errorDescriptions.put(MOTORCONTROLLER_OVERCURRENT, "Overcurrent");
    }
    public static final int MOTORCONTROLLER_UNDERVOLTAGE = 202;
    static {
        errorDescriptions.put(MOTORCONTROLLER_UNDERVOLTAGE, "Undervoltage");
    }
    public static final int MOTORCONTROLLER_MANUAL_STEERING = 203;
    static {
        errorDescriptions.put(MOTORCONTROLLER_MANUAL_STEERING, "Manual steering");
    }
    /**
     * Codes for error states of the safety module.
     */
    public static final int SAFETY_SWITCH_OFF = 300;
    static {
        errorDescriptions.put(SAFETY_SWITCH_OFF, "No rope");
    }
    public static final int SAFETY_SWITCH_NO_CONNECTION = 301;
    static {
        errorDescriptions.put(SAFETY_SWITCH_NO_CONNECTION, "No safety switch");
    }

    // Possible state codes that might be returned by getCurrentState()
    /**
     * Codes for operational states of roadrunner.
     */
    public static final int SWITCHED_OFF = 1000;
    static {
        stateDescriptions.put(SWITCHED_OFF, "Off");
    }
    public static final int SWITCHED_ON = 1001;
    static {
        stateDescriptions.put(SWITCHED_ON, "On");
    }
    public static final int INITIALIZATION = 1002; // in progress ...
    static {
        stateDescriptions.put(INITIALIZATION, "Init");
    }
    public static final int IDLE = 1003;
    static {
        stateDescriptions.put(IDLE, "Idle");
    }
    public static final int MOVING = 1004;
    static {
        stateDescriptions.put(MOVING, "Moving");
    }

    /**
     * A null handler means that kind of event is dropped, not buffered. A handler set later only
     * receives events from then on.
     */
    private static Handler errorHandler = null;
    public static Handler getErrorHandler() {
        return errorHandler;
    }
    public static void setErrorHandler(Handler errorHandler) {
        RoadRunnerNativeInterface.errorHandler = errorHandler;
    }
    private static Handler pulseHandler = null;
    public static Handler getPulseHandler() {
        return pulseHandler;
    }
    public static void setPulseHandler(Handler pulseHandler) {
        RoadRunnerNativeInterface.pulseHandler = pulseHandler;
    }
    private static Handler speedHandler = null;
    public static Handler getSpeedHandler() {
        return speedHandler;
    }
    public static void setSpeedHandler(Handler speedHandler) {
        RoadRunnerNativeInterface.speedHandler = speedHandler;
    }
    private static Handler stateHandler = null;
    public static Handler getStateHandler() {
        return stateHandler;
    }
    public static void setStateHandler(Handler stateHandler) {
        RoadRunnerNativeInterface.stateHandler = stateHandler;
    }
    private static Handler positionHandler = null;
    public static Handler getPositionHandler() {
        return positionHandler;
    }
    public static void setPositionHandler(Handler positionHandler) {
        RoadRunnerNativeInterface.positionHandler = positionHandler;
    }
    private static Handler motorVoltageHandler = null;
    public static Handler getMotorVoltageHandler() {
        return motorVoltageHandler;
    }
    public static void setMotorVoltageHandler(Handler motorVoltageHandler) {
        RoadRunnerNativeInterface.motorVoltageHandler = motorVoltageHandler;
    }
    private static Handler motorCurrentHandler = null;
    public static Handler getMotorCurrentHandler() {
        return motorCurrentHandler;
    }
    public static void setMotorCurrentHandler(Handler motorCurrentHandler) {
        RoadRunnerNativeInterface.motorCurrentHandler = motorCurrentHandler;
    }
    private static Handler beltVoltageHandler = null;
    public static Handler getBeltVoltageHandler() {
        return beltVoltageHandler;
    }
    public static void setBeltVoltageHandler(Handler beltVoltageHandler) {
        RoadRunnerNativeInterface.beltVoltageHandler = beltVoltageHandler;
    }

    /**
     * Calls the C++ function getLastError(). Returns last error code if exists.
     *
     * @return Error code.
     */
    public static native int getLastError();

    /**
     * Calls the C++ function getCurrentState(). Returns current state code.
     *
     * @return State code.
     */
    public static native int getCurrentState();

    /**
     * Calls the C++ function getCurrentPulseBeatPerMinute(). Returns the current physical pulse.
     *
     * @return Current pulse in Beat/min.
     */
    public static native float getCurrentPulseBeatPerMinute();

    /**
     * Calls the C++ function getTargetPulseBeatPerMinute(). Returns the current target pulse
     * dependent on operation mode of belt.
     *
     * @return Current target Pulse in Beat/min.
     */
    public static native float getTargetPulseBeatPerMinute();

    /**
     * Calls the C++ function getCurrentSpeedKmPerHour(). Returns the current physical Speed.
     *
     * @return Current Speed in Km/h.
     */
    public static native float getCurrentSpeedKmPerHour();

    /**
     * Calls the C++ function getTargetSpeedKmPerHour(). Returns the target speed
     * dependent of operation mode (either target speed or calculation from target pulse).
     *
     * @return Current target Speed in Km/h.
     */
    public static native float getTargetSpeedKmPerHour();

    /**
     * Calls the C++ function getCurrentPositionMeters(). Returns the current physical Position.
     *
     * @return Current Position in Meters.
     */
    public static native float getCurrentPositionMeters();

    /**
     * Calls the C++ function resetPositionToZero(). Resets the Position to x=0.
     */
    public static native void resetPositionToZero();

    /**
     * Calls the C++ function activateBrakes(). Activates Brakes of belt.
     *
     * @return success.
     */
    public static native boolean activateBrakes();

    /**
     * Calls the C++ function releaseBrakes(). Releases Brakes of belt.
     *
     * @return success.
     */
    public static native boolean releaseBrakes();

    /**
     * Calls the C++ function initialize(). Initializes belt and starts safety mechanism.
     * <p><strong>Warning!</strong> Belt won't work without calling this function first
     * and never should be called twice without shuting down the belt before.</p>
     *
     * @return success.
     */
    public static native boolean initialize();

    /**
     * Calls the C++ function shutdown(). Properly shuts down the belt and safety mechanism.
     * <p><strong>Warning!</strong> Always call this before you want to stop the application
     * or shut down the Android device.</p>
     *
     * @return success.
     */
    public static native boolean shutdown();

    /**
     * Calls the C++ function startMotion(). Checks various preconditions, sets Belt
     * to in Motion state and releases principle brakes if necessary.
     * <p> If something is wrong the state Idle is maintained.</p>
     *
     * @return success.
     */
    public static native boolean startMotion();

    /**
     * Calls the C++ function stopMotion(). Brings Belt in Idle state, setting target speed to
     * lower value and activating principle brakes if necessary.
     * <p> If something is wrong the current state is maintained.</p>
     *
     * @return success.
     */
    public static native boolean stopMotion();

    /**
     * Calls the C++ function setToSpeedControlMode(). Switches motor control to speed mode.
     *
     * @return success.
     */
    public static native boolean setToSpeedControlMode();

    /**
     * Calls the C++ function setToPulseControlMode(). Switches motor control to pulse mode.
     *
     * @return success.
     */
    public static native boolean setToPulseControlMode();

    /**
     * Calls the C++ function setTargetSpeedKmPerHour(). Sets a new target speed on belt
     * and switches it to motor control by target speed.
     *
     * @param speedKmPerHour target speed in Km/h.
     * @return success.
     */
    public static native boolean setTargetSpeedKmPerHour(float speedKmPerHour);

    /**
     * Calls the C++ function setTargetPulseBitPerMinute(). Sets a new target pulseBeat on belt
     * and switches it to motor control by target pulse.
     *
     * @param pulseBitPerMinute target pulse in Beat/min.
     * @return success.
     */
    public static native boolean setTargetPulseBitPerMinute(float pulseBitPerMinute);

    /**
     * Calls the C++ function setTargetAngleRad(). Sets a new target angle of belt surface.
     *
     * @param angleRad target angle in rad.
     * @return success.
     */
    public static native boolean setTargetAngleRad(float angleRad);


    // the following callbacks are called from the C++ lib

    private static void onErrorCallback(int currentError) {
        // Each event is packed into a new Bundle and posted, so the handler runs on its own Looper
        // thread rather than the native caller's thread. Receivers read the value under the key
        // "currentError".
        // Each callback reads its handler once: the app may clear it while the callback runs.
        Handler handler = errorHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putInt("currentError", currentError);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    private static void onPulseCallback(float currentPulse) {
        Handler handler = pulseHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentPulse", currentPulse);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    private static void onSpeedCallback(float currentSpeed) {
        Handler handler = speedHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentSpeed", currentSpeed);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    private static void onStateCallback(int currentState) {
        Handler handler = stateHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putInt("currentState", currentState);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    /**
     * The reported position is relative to the last resetPositionToZero() call, in meters.
     */
    private static void onPositionCallback(float currentPosition) {
        Handler handler = positionHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentPosition", currentPosition);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    /**
     * The Bundle key is "currentMotorVoltage", not the parameter name. The motor current and belt
     * voltage callbacks below also use "current"-prefixed keys, and receivers must read exactly
     * these keys.
     */
    private static void onMotorVoltageCallback(float motorVoltage) {
        Handler handler = motorVoltageHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentMotorVoltage", motorVoltage);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    private static void onMotorCurrentCallback(float motorCurrent) {
        Handler handler = motorCurrentHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentMotorCurrent", motorCurrent);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    private static void onBeltVoltageCallback(float beltVoltage) {
        Handler handler = beltVoltageHandler;
        if (handler != null) {
            Bundle b = new Bundle();
            b.putFloat("currentBeltVoltage", beltVoltage);
            Message m = Message.obtain();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

}
