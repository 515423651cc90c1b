/*
 * Adapts the IRufus API onto the static native bridge in RoadRunnerNativeInterface. Constructing
 * an instance loads the native library, and each implemented call is forwarded unchanged to the
 * matching static method. Handlers passed in are stored in that class's static fields, so all
 * instances share one set, and native callbacks post each reading to whichever handler is set at
 * that moment. Control commands drop the native boolean result, so failures show up only through
 * getLastError or the error handler. The remaining interface members do nothing: getters return
 * null and closeAccessory returns true.
 */
package com.alvedor.roadrunner.jni;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;
import android.util.Log;

import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.protocol.RufusProtocol;

public class RufusJNI implements IRufus
{
    /**
     * The library must be loaded before any native method runs, so an instance has to exist before
     * the static bridge is used, even directly.
     */
    public RufusJNI() {
        Log.i("RufusJNI", "Loading C++ library.");
        System.loadLibrary("roadrunner-jni");
    }

    @Override
    public Handler getErrorHandler() {
        return RoadRunnerNativeInterface.getErrorHandler();
    }

    @Override
    public void setErrorHandler(Handler errorHandler) {
        // Replaces the handler for every instance, since it lives in a static field. Passing null
        // stops error messages, because the callback posts only when its handler is non-null. Each
        // message carries the code as an int under "currentError", which can be looked up in
        // errorDescriptions, e.g. 201 gives "Overcurrent".
        RoadRunnerNativeInterface.setErrorHandler(errorHandler);
    }

    @Override
    public Handler getPulseHandler() {
        return RoadRunnerNativeInterface.getPulseHandler();
    }
      
    @Override
    public void setPulseHandler(Handler pulseHandler) {
        // Pulse readings arrive as a float in beats per minute under the key "currentPulse".
        RoadRunnerNativeInterface.setPulseHandler(pulseHandler);
    }

    @Override
    public Handler getSpeedHandler() {
        return RoadRunnerNativeInterface.getSpeedHandler();
    }

    @Override
    public void setSpeedHandler(Handler speedHandler) {
        // Speed readings arrive as a float under the key "currentSpeed".
        RoadRunnerNativeInterface.setSpeedHandler(speedHandler);
    }

    @Override
    public Handler getStateHandler() {
        return RoadRunnerNativeInterface.getStateHandler();
    }

    @Override
    public void setStateHandler(Handler stateHandler) {
        // State codes arrive as an int under "currentState"; stateDescriptions turns them into
        // labels, e.g. 1004 gives "Moving".
        RoadRunnerNativeInterface.setStateHandler(stateHandler);
    }

    @Override
    public Handler getPositionHandler() {
        return RoadRunnerNativeInterface.getPositionHandler();
    }

    @Override
    public void setPositionHandler(Handler positionHandler) {
        // Position readings arrive as a float under the key "currentPosition".
        RoadRunnerNativeInterface.setPositionHandler(positionHandler);
    }

    @Override
    public Handler getMotorVoltageHandler() {
        return RoadRunnerNativeInterface.getMotorVoltageHandler();
    }
        
    @Override
    public void setMotorVoltageHandler(Handler motorVoltageHandler) {
        // Readings arrive as a float under the key "currentMotorVoltage".
        RoadRunnerNativeInterface.setMotorVoltageHandler(motorVoltageHandler);
    }

    @Override
    public Handler getMotorCurrentHandler() {
        return RoadRunnerNativeInterface.getMotorCurrentHandler();
    }

    @Override
    public void setMotorCurrentHandler(Handler motorCurrentHandler) {
        // Readings arrive as a float under the key "currentMotorCurrent".
        RoadRunnerNativeInterface.setMotorCurrentHandler(motorCurrentHandler);
    }
    @Override
    public Handler getBeltVoltageHandler() {
        return RoadRunnerNativeInterface.getBeltVoltageHandler();
    }

    @Override
    public void setBeltVoltageHandler(Handler beltVoltageHandler) {
        // Readings arrive as a float under the key "currentBeltVoltage".
        RoadRunnerNativeInterface.setBeltVoltageHandler(beltVoltageHandler);
    }

    // stub methods
    @Override
    public Handler getDynamicReconfigurationHandler() { return null; }
    @Override
    public void setDynamicReconfiguration(Handler dynamicReconfigurationHandler) { }
    @Override
    public Handler getDebugLogDataHandler() { return null; }
    @Override
    public void setDebugLogDataHandler(Handler debugLogDataHandler) { }
    @Override
    public Handler getModuleStatusHandler() { return null; }
    @Override
    public void setModuleStatusHandler(Handler moduleStatusHandler) { }
    @Override
    public Handler getPoseHandler() { return null; }
    @Override
    public void setPoseHandler(Handler poseHandler) { }
    @Override
    public void keepCommunicationAlive() { }

    @Override
    public void initialize() {
        // The native side expects this to be called once before any belt use and not again until
        // shutdown has run. Its success flag is dropped here.
        RoadRunnerNativeInterface.initialize();
    }

    @Override
    public void shutdown() {
        RoadRunnerNativeInterface.shutdown();
    }

    @Override
    public void setToSpeedControlMode() {
        RoadRunnerNativeInterface.setToSpeedControlMode();
    }

    @Override
    public void setToPulseControlMode() {
        RoadRunnerNativeInterface.setToPulseControlMode();
    }

    // stub methods
    @Override
    public void setParameter(String paramName, String paramValue) { }
    @Override
    public void getParameter(String paramName) { }

    @Override
    public void setTargetSpeedKmPerHour(float targetSpeedKmPerHour) {
        RoadRunnerNativeInterface.setTargetSpeedKmPerHour(targetSpeedKmPerHour);
    }

    @Override
    public void setTargetPulseBeatPerMinute(float targetPulseBeatPerMinute) {
        // Forwards to the native method spelled setTargetPulseBitPerMinute; the value is still
        // beats per minute, and the belt switches to pulse control.
        RoadRunnerNativeInterface.setTargetPulseBitPerMinute(targetPulseBeatPerMinute);
    }

    @Override
    public void setTargetAngleRad(float targetForwardsAngleRad) {
        RoadRunnerNativeInterface.setTargetAngleRad(targetForwardsAngleRad);
    }

    @Override
    public void startMotion() {
        // If its precondition checks fail, the native side keeps the belt in Idle. Watch the state
        // handler or getCurrentState to learn the outcome.
        RoadRunnerNativeInterface.startMotion();
    }
      
    @Override
    public void stopMotion() {
        RoadRunnerNativeInterface.stopMotion();
    }

    @Override
    public void releaseBrakes() {
        RoadRunnerNativeInterface.releaseBrakes();
    }

    @Override
    public void activateBrakes() {
        RoadRunnerNativeInterface.activateBrakes();
    }

    @Override
    public void resetPositionToZero() {
        RoadRunnerNativeInterface.resetPositionToZero();
    }

    @Override
    public float getCurrentPositionMeters() {
        return RoadRunnerNativeInterface.getCurrentPositionMeters();
    }

    @Override
    public int getLastError() {
        return RoadRunnerNativeInterface.getLastError();
    }

    @Override
    public int getCurrentState() {
        return RoadRunnerNativeInterface.getCurrentState();
    }

    // stub methods
    @Override
    public void sendRufusBiosensorData(float biosensorHeartbeat, float biosensorVoltage) { }
    @Override
    public void sendRufusBiosensorStatus(int biosensorStatus) { }
    @Override
    public void sendRufusRawTrainingProgram(byte[] trainingProgramString, String trainingProgramName) { }
    @Override
    public void sendRufusFile(byte[] fileData, String fileName, RufusProtocol.RufusFileTransfer.FileTransferType type, RufusProtocol.CryptoType cryptoType) { }
    @Override
    public void setUsbAccessory(UsbAccessory mAccessory) { }
    /**
     * Reports success without closing anything.
     */
    @Override
    public boolean closeAccessory() { return true; }
}
