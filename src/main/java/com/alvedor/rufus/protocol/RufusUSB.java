/*
 * Connects the app to a device through a USB accessory. Each outgoing command asks
 * ProtocolCommandMapper for an encoded byte message and writes it through the ICommunicationPort.
 * Incoming data is read by a background thread that setUsbAccessory starts once the port opens.
 * That thread hands raw bytes to the mapper, which delivers decoded Bundles to the internal
 * commandHandler. commandHandler forwards each Bundle to whichever registered listener Handlers
 * match the fields it contains, and caches the last state, error and position for the polling
 * getters. closeAccessory clears the loop flag and closes the port.
 */
package com.alvedor.rufus.protocol;

import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.usb.ICommunicationPort;
import com.alvedor.rufus.usb.USBAccessory;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implements Runnable so that run() can serve as the body of the receive thread created in
 * setUsbAccessory.
 */
public class RufusUSB implements IRufus, Runnable {

	private final String TAG = RufusUSB.class.getSimpleName();

	/**
	 * The mapper both encodes outgoing commands and decodes incoming bytes; the port is always a
	 * USBAccessory created in init.
	 */
	private ProtocolCommandMapper mapper = null;
	private ICommunicationPort port = null;

	/**
	 * Listener Handlers supplied by the app, each null until its setter is called; while one is
	 * null, updates of that kind are dropped rather than queued.
	 */
	private Handler errorHandler = null;
	private Handler pulseHandler = null;
	private Handler speedHandler = null;
	private Handler stateHandler = null;
	private Handler positionHandler = null;
	private Handler motorVoltageHandler = null;
	private Handler motorCurrentHandler = null;
	private Handler beltVoltageHandler = null;
	private Handler dynamicReconfigurationHandler;
	private Handler debugLogDataHandler = null;
	private Handler moduleStatusHandler = null;
	private Handler poseHandler = null;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs RufusUSB and its handleMessage runs there, not on the receive thread; that
     * thread must have a Looper or construction throws.
     */
    private Handler commandHandler = null;
    private Thread receivingThread;
    /**
     * Volatile because closeAccessory clears it from the caller's thread while run() reads it on
     * the receive thread.
     */
    private volatile boolean isReceivingThreadActive;

	/**
	 * getCurrentState returns SWITCHED_OFF until a state update arrives while a state handler is
	 * registered.
	 */
	private int lastRecievedState = SWITCHED_OFF;
	/**
	 * Updated only when an error arrives while errorHandler is set, so it stays NO_ERROR until
	 * then.
	 */
	private int lastRecievedError = NO_ERROR;
	/**
	 * Stays 0 until a position other than -1 arrives while positionHandler is set.
	 */
	private float lastRecievedPositionMeters = 0f;

	public RufusUSB() {
		init();
	}

	private void init() {
		mapper = new ProtocolCommandMapper();
		port = new USBAccessory();

		// Each key is tested independently, so one Bundle holding, say, both currentSpeed and
		// currentPulse is forwarded to both handlers; every forwarded Message carries the same
		// Bundle object.
		commandHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "commandHandler hangles message: " + msg);
				Bundle inputBundle = msg.getData();

				// Presence is tested with get(...) != null because getInt and getFloat return a
				// default when the key is absent, which would look like a real reading.
				if ((inputBundle.get("currentError") != null)) {
					if (errorHandler != null) {

						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(errorHandler);
						m.sendToTarget();
						// The cache is written after the message is sent and only inside the
						// handler check, so without a registered errorHandler getLastError keeps
						// its old value.
						lastRecievedError = inputBundle.getInt("currentError");
					}
				}

				if ((inputBundle.get("currentModuleCode") != null)) {
					if (moduleStatusHandler != null) {

						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(moduleStatusHandler);
						m.sendToTarget();
					}
				}

                if ((inputBundle.get("currentPulse") != null)){
                    if (pulseHandler != null) {
                        // -1 marks a missing value, which is not forwarded
                        if (inputBundle.getFloat("currentPulse") != -1.0f) {
                            Message m = Message.obtain();
                            m.setData(inputBundle);
                            m.setTarget(pulseHandler);
                            m.sendToTarget();
                        }
                    }
                }

                if ((inputBundle.get("currentSpeed") != null)){
                    if (speedHandler != null) {
                    	// Same -1 sentinel rule as the pulse branch: a speed of -1.0 is neither
                    	// forwarded nor otherwise recorded.
                    	if (inputBundle.getFloat("currentSpeed") != -1.0f){
	                        Message m = Message.obtain();
	                        m.setData(inputBundle);
	                        m.setTarget(speedHandler);
	                        m.sendToTarget();
                    	}
                    }
                }

				if ((inputBundle.get("currentState") != null)) {
					if (stateHandler != null) {
						Log.d(TAG, "commandHandler is firing state handler.");
						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(stateHandler);
						m.sendToTarget();
						lastRecievedState = inputBundle.getInt("currentState");
					}
				}

				if ((inputBundle.get("currentPosition") != null)) {
					if (positionHandler != null) {
						// A position of -1.0 is skipped entirely, so the cached value also keeps
						// the previous position instead of becoming -1.
						if (inputBundle.getFloat("currentPosition") != -1.0f) {
							Message m = Message.obtain();
							m.setData(inputBundle);
							m.setTarget(positionHandler);
							m.sendToTarget();
							lastRecievedPositionMeters = inputBundle.getFloat("currentPosition");
						}
					}
				}

				if ((inputBundle.get("currentMotorVoltage") != null)) {
					if (motorVoltageHandler != null) {
						if (inputBundle.getFloat("currentMotorVoltage") != -1.0f) {
							Message m = Message.obtain();
							m.setData(inputBundle);
							m.setTarget(motorVoltageHandler);
							m.sendToTarget();
						}
					}
				}

				if ((inputBundle.get("currentMotorCurrent") != null)) {
					if (motorCurrentHandler != null) {
						if (inputBundle.getFloat("currentMotorCurrent") != -1.0f) {
							Message m = Message.obtain();
							m.setData(inputBundle);
							m.setTarget(motorCurrentHandler);
							m.sendToTarget();
						}
					}
				}

				if ((inputBundle.get("currentBeltVoltage") != null)) {
					if (beltVoltageHandler != null) {
						if (inputBundle.getFloat("currentBeltVoltage") != -1.0f) {
							Message m = Message.obtain();
							m.setData(inputBundle);
							m.setTarget(beltVoltageHandler);
							m.sendToTarget();
						}
					}
				}

				// Only the presence of the key matters here; the Bundle goes to the
				// reconfiguration handler whatever its value.
				if ((inputBundle.get("rufusParameterKey") != null)) {
					if (dynamicReconfigurationHandler != null) {
						Log.d(TAG, "commandHandler is firing dynamicReconfigurationHandler.");
						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(dynamicReconfigurationHandler);
						m.sendToTarget();
					}
				}

				if ((inputBundle.get("debug_log_data") != null)){
					if (debugLogDataHandler != null) {
						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(debugLogDataHandler);
						m.sendToTarget();
					}
				}

				// Presence of a pose is judged by the X key alone; the whole Bundle is forwarded,
				// so the handler must cope with any other pose fields being absent.
				if ((inputBundle.get("currentPosePositionX") != null)){
					if (poseHandler != null) {
						Message m = Message.obtain();
						m.setData(inputBundle);
						m.setTarget(poseHandler);
						m.sendToTarget();
					}
				}
			}
		};
	}

	@Override
	public void keepCommunicationAlive(){
		Log.d(TAG , "keepCommunicationAlive()");
        byte[] msg = mapper.getMessageKeepCommunicationAlive();
        port.sendMessage(msg);
	}
	
	@Override
	public void initialize() {
		Log.d(TAG, "initialize()");
		byte[] msg = mapper.getMessageInitialize();
		port.sendMessage(msg);
	}

	@Override
	public void setUsbAccessory(UsbAccessory accessory) {
		// The receive thread is started only when open() returns true; if opening fails, no thread
		// exists and nothing is received.
		port.setAccessory(accessory);
		if (port.open()){
            receivingThread = new Thread(null, this, "RufusUsbRecieverWorker");
            receivingThread.start();
            // run() also sets the flag at its start, so the loop does not depend on whether this
            // line executes before the new thread first checks it.
            this.isReceivingThreadActive = true;
		}
	}

	@Override
	public boolean closeAccessory() {
        try {
            // Clearing the flag ends the receive loop after its current receiveMessage call
            // returns. The interrupt alone does not stop the loop.
            if (receivingThread != null) {
                receivingThread.interrupt();
                // Dropping the reference lets a later setUsbAccessory start a fresh thread; a
                // second call here finds null and only closes the port again.
                receivingThread = null;
                isReceivingThreadActive = false;
            }
        }
        catch(Exception e){
            Log.e(TAG, "Error closing read thread", e);
        }

		// The port is closed even if stopping the thread threw, and the port's own result is what
		// the caller receives.
		boolean result = port.close();
		Log.d(TAG, "shutdown() state = " + result);
		return result;
	}

	@Override
	public void shutdown() {
		Log.d(TAG, "shutdown()");
		byte[] msg = mapper.getMessageShutdown();
		port.sendMessage(msg);
	}

	@Override
	public void setToSpeedControlMode() {
		Log.d(TAG, "setToSpeedControlMode()");
		byte[] msg = mapper.getMessageSetToSpeedControlMode();
		port.sendMessage(msg);
	}

	@Override
	public void setToPulseControlMode() {
		Log.d(TAG, "setToPulseControlMode()");
		byte[] msg = mapper.getMessageSetToPulseControlMode();
		port.sendMessage(msg);
	}
	
	@Override
	public void getParameter(String key){
		Log.d(TAG, "getParameter()");
		byte[] msg = mapper.getMessageGetParameter(key);
		port.sendMessage(msg);
	}
	
	@Override
	public void setParameter(String key, String value){
		Log.d(TAG, "setParameter()");
		byte[] msg = mapper.getMessageSetParameter(key, value);
		port.sendMessage(msg);
	}

	@Override
	public void setTargetSpeedKmPerHour(float speed) {
		Log.d(TAG, "setTargetSpeedKmPerHour()");
		byte[] msg = mapper.getMessageSetTargetSpeedKmPerHour(speed);
		port.sendMessage(msg);
	}

	@Override
	public void setTargetPulseBeatPerMinute(float pulse) {
		Log.d(TAG, "setTargetPulseBeatPerMinute()");
		byte[] msg = mapper.getMessageSetTargetPulseBeatPerMinute(pulse);
		port.sendMessage(msg);
	}

	@Override
	public void setTargetAngleRad(float angle) {
		Log.d(TAG, "setTargetAngleRad()");
		byte[] msg = mapper.getMessageSetTargetAngleRad(angle);
		port.sendMessage(msg);
	}

	@Override
	public void startMotion() {
		Log.d(TAG, "startMotion()");
		byte[] msg = mapper.getMessageStartMotion();
		port.sendMessage(msg);
	}
	
	@Override
	public void stopMotion() {
		Log.d(TAG, "stopMotion()");
		byte[] msg = mapper.getMessageStopMotion();
		port.sendMessage(msg);
	}

	@Override
	public void releaseBrakes() {
		Log.d(TAG, "releaseBrakes()");
		byte[] msg = mapper.getMessageReleaseBrakes();
		port.sendMessage(msg);
	}

	@Override
	public void activateBrakes() {
		Log.d(TAG, "activateBrakes()");
		byte[] msg = mapper.getMessageActivateBrakes();
		port.sendMessage(msg);
	}

	@Override
	public void resetPositionToZero() {
		Log.d(TAG, "resetPositionToZero()");
		byte[] msg = mapper.getMessageResetPositionToZero();
		port.sendMessage(msg);
	}

	@Override
	public float getCurrentPositionMeters(){
		// Returns the value cached by commandHandler, not a fresh reading from the device.
		return lastRecievedPositionMeters;
	}

	@Override
	public int getLastError(){
		return lastRecievedError;
	}

	@Override
	public int getCurrentState(){
		return lastRecievedState;
	}

	@Override
	public void sendRufusBiosensorData(float pulseInBeatPerMinute, float beltVoltage){
		Log.d(TAG , "sendRufusBiosensorData()");
		byte[] msg = mapper.getMessageSendRufusBiosensorData(pulseInBeatPerMinute, beltVoltage);
        port.sendMessage(msg);
    }
	
	@Override
	public void sendRufusBiosensorStatus(int statusCode){
		Log.d(TAG , "sendRufusBiosensorStatus()");
		byte[] msg = mapper.getMessageSendRufusBiosensorStatus(statusCode);
        port.sendMessage(msg);
    }
	
	@Override
	public void sendRufusRawTrainingProgram(byte[] trainingProgram, String name){
		Log.d(TAG , "sendRufusRawTrainingProgram()");
		try
		{
			// Any exception from encoding or sending is logged and swallowed, so the caller gets
			// no indication that the program was not sent.
			byte[] msg = mapper.getMessageSendRufusTrainingRawProgramm(trainingProgram, name);
			port.sendMessage(msg);
		}
		catch (Exception e) {
			Log.e(TAG, "sendRufusRawTrainingProgram() failed: ");
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendRufusFile(byte[] fileData, String name,
			RufusProtocol.RufusFileTransfer.FileTransferType transferType, RufusProtocol.CryptoType cryptoType){
		Log.d(TAG , "sendRufusFile()");

		// Example: 40000 bytes gives lastChunkSize 8000 and numChunks 2+1=3, sliced as [0,16000),
		// [16000,32000) and [32000,40000); 32000 bytes gives lastChunkSize 0 and two full chunks;
		// an empty array gives no chunks and sends nothing. fileData must be non-null because its
		// length is read before the try.
		final int chunkSize = 16000;
		int lastChunkSize = fileData.length % chunkSize;
		int numChunks = fileData.length / chunkSize;
		numChunks += (lastChunkSize > 0) ? 1 : 0;
		
		try
		{
			for (int i = 0; i < numChunks; i++){
				byte[] chunk;
				// The short slice is taken only for the final chunk and only when the length is
				// not a multiple of chunkSize; otherwise every chunk is exactly chunkSize bytes.
				if ((i == (numChunks - 1)) && lastChunkSize != 0){
					chunk = Arrays.copyOfRange(fileData, i * chunkSize, (i*chunkSize) + lastChunkSize);
				}else{
					chunk = Arrays.copyOfRange(fileData, i * chunkSize, (i + 1) * chunkSize);
				}
				
				// Chunks are numbered from 1 together with the total, for example 1 of 3 through 3
				// of 3. An exception part-way aborts the remaining chunks, and the ones already
				// written stay sent.
				byte[] msg = mapper.getMessageSendRufusFile(transferType, cryptoType, chunk, name, (i + 1), numChunks);
				Log.d(TAG, "Msg Size: " + msg.length);
				port.sendMessage(msg);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "sendRufusFile() failed: ");
			e.printStackTrace();
		}
	}


	/**
	 * Decodes a caller-supplied buffer through the same mapper and commandHandler path that the
	 * receive loop uses, on the caller's thread.
	 */
	public void receiveMessage(byte[] data) {
		mapper.processCommand(data, commandHandler);
	}

	@Override
	public Handler getErrorHandler() {
		return errorHandler;
	}

	@Override
	public void setErrorHandler(Handler errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public Handler getPulseHandler() {
		return pulseHandler;
	}

	@Override
	public void setPulseHandler(Handler pulseHandler) {
		this.pulseHandler = pulseHandler;
	}

	@Override
	public Handler getSpeedHandler() {
		return speedHandler;
	}

	@Override
	public void setSpeedHandler(Handler speedHandler) {
		this.speedHandler = speedHandler;
	}

	@Override
	public Handler getStateHandler() {
		return stateHandler;
	}

	@Override
	public void setStateHandler(Handler stateHandler) {
		this.stateHandler = stateHandler;
	}

	@Override
	public Handler getPositionHandler() {
		return positionHandler;
	}

	@Override
	public void setPositionHandler(Handler positionHandler) {
		this.positionHandler = positionHandler;
	}

	@Override
	public Handler getMotorVoltageHandler() {
		return motorVoltageHandler;
	}

	@Override
	public void setMotorVoltageHandler(Handler motorVoltageHandler) {
		this.motorVoltageHandler = motorVoltageHandler;
	}

	@Override
	public Handler getMotorCurrentHandler() {
		return motorCurrentHandler;
	}

	@Override
	public void setMotorCurrentHandler(Handler motorCurrentHandler) {
		this.motorCurrentHandler = motorCurrentHandler;
	}

	@Override
	public Handler getBeltVoltageHandler() {
		return beltVoltageHandler;
	}

	@Override
	public void setBeltVoltageHandler(Handler beltVoltageHandler) {
		this.beltVoltageHandler = beltVoltageHandler;
	}

	@Override
	public Handler getDynamicReconfigurationHandler() {
		return this.dynamicReconfigurationHandler;
	}

	@Override
	public void setDynamicReconfiguration(Handler dynamicReconfigurationHandler) {
		this.dynamicReconfigurationHandler = dynamicReconfigurationHandler;
	}

	@Override
	public Handler getDebugLogDataHandler() {
		return debugLogDataHandler;
	}

	@Override
	public void setDebugLogDataHandler(Handler debugLogDataHandler) {
		this.debugLogDataHandler = debugLogDataHandler;
	}

	@Override
	public Handler getModuleStatusHandler() {
		return this.moduleStatusHandler;
	}

	@Override
	public void setModuleStatusHandler(Handler moduleStatusHandler) {
		this.moduleStatusHandler = moduleStatusHandler;
	}

	@Override
	public Handler getPoseHandler() {
		return poseHandler;
	}

	@Override
	public void setPoseHandler(Handler poseHandler) {
		this.poseHandler = poseHandler;
	}

    @Override
    public void run(){
        int response = 0;
		// One read can return at most 16384 bytes; the buffer is reused across reads, which is why
		// each read is copied out below.
		byte[] buffer = new byte[16384];
        this.isReceivingThreadActive = true;
        while(isReceivingThreadActive){
            try{
                if (port != null){
					// receiveMessage returns the number of bytes it placed at the start of buffer;
					// the loop can notice a cleared flag only after this call returns.
					response = this.port.receiveMessage(buffer);
					Log.d("RufusUSB listener" , "received: "+ response + "bytes");
		        }
		        else{
                    // With no port there is nothing to read, so the loop ends at the next check.
                    this.isReceivingThreadActive = false;
			    }
            }
		    catch(IOException e){
			    Log.e(TAG, "buffer response size is: " + response, e);
			    this.isReceivingThreadActive = false;
			    // the buffer of the last read is not decoded again
			    response = 0;
		    }

            // Zero or negative counts are not decoded. Otherwise only the first response bytes are
            // copied, for example a 100-byte read yields a 100-byte array, so the mapper never
            // sees leftover bytes from an earlier, longer read.
            if (response > 0) {
                byte[] shortenedBuffer = new byte[response];
                for (int i = 0; i < shortenedBuffer.length; i++) {
                    shortenedBuffer[i] = buffer[i];
                }

                mapper.processCommand(shortenedBuffer, commandHandler);
            }
        }
        // The flag is false whenever the loop exits, but receivingThread is still set until
        // closeAccessory clears it.
        isReceivingThreadActive = false;
    }
}
