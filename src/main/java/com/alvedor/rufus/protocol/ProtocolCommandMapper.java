/*
 * Converts between the app's commands and the byte form of the protobuf RufusMessage exchanged
 * with the training machine. For outgoing messages, every getMessage method starts a RufusMessage
 * builder, sets a command ID and a timestamp from generateCurrentTimeStamp, adds any payload, logs
 * the result and returns the serialized bytes. For incoming messages, processCommand parses a byte
 * array and branches first on the command ID, then on nested type enums. It turns status enums
 * into IRufus codes through the private converters and posts Android Messages, each carrying a
 * Bundle of named values, to the caller's Handler. The class keeps no instance state; apart from
 * the log tag, its only field is the static protocol version.
 */
package com.alvedor.rufus.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusParameter;
import com.alvedor.rufus.protocol.RufusProtocol.TimeStamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Every method builds or reads its own fresh message object, so calls do not depend on one another
 * and need no set order. One instance can serve both directions.
 */
public class ProtocolCommandMapper {

    /**
     * Tag used by every Log call in this class, so all of its output can be filtered under one
     * name.
     */
    private static final String TAG = "ProtocolCommandMapper";

    /**
     * Static and not final, but the shown code only reads it, through getProtocolVersion, so it
     * stays 2.
     */
    static private int protocolVersion = 2;

    /**
     *  Get protocol version implemented by this mapper.
     *
     *  @return int protocolVersion
     */
    public static int getProtocolVersion() { return protocolVersion; }

    /**
     * Get a message buffer to keep the communication with the training machine alive.
     * @return message buffer
     */
    public byte[] getMessageKeepCommunicationAlive() {
        // The keep-alive carries only the command ID and timestamp, with no payload. Every
        // outgoing builder below opens with the same three steps: new builder, command ID,
        // timestamp.
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.COMM_KEEP_ALIVE);
        // Passing a TimeStamp builder makes protobuf build it into the message at this call, so
        // each message gets a stamp taken when its getMessage method runs.
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        // build() throws UninitializedMessageException when a required field is unset, so the
        // isInitialized flag logged here is always true. The dump after it is the protobuf text
        // form of the message.
        Log.d(TAG,"getMessageKeepCommunicationAlive " +" ("+msg.isInitialized()+") = " + msg.toString());
        // toByteArray yields the bare protobuf encoding with no length prefix or delimiter. Any
        // framing on the link is left to whatever sends these bytes.
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to set the training machine in INITIALIZATION state.
     * @return message buffer
     */
    public byte[] getMessageInitialize() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Same shape as the keep-alive message; only the command ID differs, and no arguments
        // travel with it.
        msgBuilder.setCommandId(CommandID.RUFUS_INITIALIZE);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageInitialize " +" ("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to shut down the training machine.
     * @return message buffer
     */
    public byte[] getMessageShutdown() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // A bare command again. This method only returns bytes and sends nothing itself.
        msgBuilder.setCommandId(CommandID.RUFUS_SHUTDOWN);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageShutdown " +" ("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to set the training machine to velocity control mode.
     * @return message buffer
     */
    public byte[] getMessageSetToSpeedControlMode() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Selects velocity control only. The speed target is carried by a separate command built
        // in getMessageSetTargetSpeedKmPerHour, and this message holds no speed.
        msgBuilder.setCommandId(CommandID.RUFUS_SET_TO_VELOCITY_CTRL_MODE);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetToSpeedControlMode " +" ("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to set the training machine to pulse control mode.
     * @return message buffer
     */
    public byte[] getMessageSetToPulseControlMode() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Pulse counterpart of the velocity mode switch. Pulse targets go in a separate message
        // built by getMessageSetTargetPulseBeatPerMinute.
        msgBuilder.setCommandId(CommandID.RUFUS_SET_TO_PULSE_CTRL_MODE);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetToPulseControlMode " +" ("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to request the value of a specific configuration parameter.
     * @param key parameter name
     * @return message buffer
     */
    public byte[] getMessageGetParameter( String key) {
        // A query reuses the RufusParameter layout of a set request, with the key as the only
        // field that carries information.
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.RUFUS_GET_PARAMETER);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        // set dummy values, since this command is in this direction just a query
        RufusParameter.Builder parameter = RufusParameter.newBuilder();
        // The type is fixed to STRING here, whatever type the parameter has on the machine side.
        parameter.setType(RufusParameter.ParameterType.STRING);
        // Generated protobuf setters throw NullPointerException on null, so key must be non-null
        // or no bytes are produced.
        parameter.setKey(key);
        parameter.setValue("");

        // addParameter appends to the repeated parameter field, and each call of this method asks
        // for exactly one key.
        msgBuilder.addParameter(parameter);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageGetParameter " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to set the value of a specific configuration parameter.
     * @param key parameter name
     * @param value parameter value
     * @return message buffer
     */
    public byte[] getMessageSetParameter( String key, String value) {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.RUFUS_SET_PARAMETER);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusParameter.Builder parameter = RufusParameter.newBuilder();
        // Every value travels as text typed STRING, so the caller must format numbers first; for
        // example, 3.5 is sent as "3.5".
        parameter.setType(RufusParameter.ParameterType.STRING);
        parameter.setKey(key);
        // As with the key, a null value makes the setter throw NullPointerException before the
        // message is built.
        parameter.setValue(value);

        msgBuilder.addParameter(parameter);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetParameter " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer for SetTargetSpeedMessage.
     * @param speed target speed in km/h
     * @return message buffer
     */
    public byte[] getMessageSetTargetSpeedKmPerHour(float speed) {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        // The float goes into the message unchanged, with no unit conversion or range check. For
        // example, 4.5 km/h is sent as 4.5, and a negative value is sent exactly as given.
        msgBuilder.setTargetVelocity(speed);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetTargetSpeedKmPerHour " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer for SetTargetPulseMessage.
     * @param pulse target pulse in beats per minute
     * @return message buffer
     */
    public byte[] getMessageSetTargetPulseBeatPerMinute(float pulse) {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.RUFUS_SET_TARGET_PULSE_BEAT_PER_MINUTE);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        // Stored as given in beats per minute, for example 120.0. This method enforces no bounds.
        msgBuilder.setTargetPulse(pulse);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetTargetPulseBeatPerMinute " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer for SetTargetAngleMessage.
     * @param angle target angle in rad
     * @return message buffer
     */
    public byte[] getMessageSetTargetAngleRad( float angle) {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId(CommandID.RUFUS_SET_TARGET_ANGLE_RAD);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        // Radians are expected and nothing is converted, so a 90 degree target must be passed as
        // about 1.5708.
        msgBuilder.setTargetAngle(angle);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSetTargetAngleRad " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to tell the training machine to start moving.
     * @return message buffer
     */
    public byte[] getMessageStartMotion() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Bare command; this message carries no mode or target, since those travel in their own
        // messages.
        msgBuilder.setCommandId(CommandID.RUFUS_START_MOTION);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageStartMotion " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to tell the training machine to stop moving.
     * @return message buffer
     */
    public byte[] getMessageStopMotion() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Bare stop command, built the same way as the start message.
        msgBuilder.setCommandId(CommandID.RUFUS_STOP_MOTION);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageStopMotion " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to release the brakes on the training machine.
     * @return message buffer
     */
    public byte[] getMessageReleaseBrakes() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Command-only message with no payload, like the start and stop messages.
        msgBuilder.setCommandId(CommandID.RUFUS_RELAESE_BREAKS);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageReleaseBrakes " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to activate the brakes on the training machine.
     * @return message buffer
     */
    public byte[] getMessageActivateBrakes() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Counterpart of the release message, again with no payload.
        msgBuilder.setCommandId(CommandID.RUFUS_ACTIVATE_BREAKS);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageActivateBrakes " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to reset the odometry of the training machine to zero.
     * @return message buffer
     */
    public byte[] getMessageResetPositionToZero() {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Bare command. On the incoming side, processCommand reads the machine's traveled distance
        // from motor controller data and forwards it under currentPosition.
        msgBuilder.setCommandId(CommandID.RUFUS_RESET_ODOMETRY);
        msgBuilder.setTimeStamp(generateCurrentTimeStamp());
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageResetPositionToZero " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to pass in a single pulse data point and its RSSI.
     * @param pulseInBeatPerMinute
     * @param rssi
     * @return message buffer
     */
    public byte[] getMessageSendRufusBiosensorData( float pulseInBeatPerMinute, float rssi)
    {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Sensor input nests three builders: BiosensorData inside RufusSensorData inside the
        // message itself.
        msgBuilder.setCommandId( RufusProtocol.CommandID.RUFUS_SENSOR_INPUT);
        msgBuilder.setTimeStamp( generateCurrentTimeStamp());

        // The wrapper is tagged with a type, the same pattern processCommand reads on incoming
        // data, where the tag decides which sub-message is read.
        RufusProtocol.RufusSensorData.Builder sensorDataBuilder = RufusProtocol.RufusSensorData.newBuilder();

        // biosensor-specific data
        sensorDataBuilder.setType( RufusProtocol.RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA);

        RufusProtocol.BiosensorData.Builder bioSensorDataBuilder = RufusProtocol.BiosensorData.newBuilder();
        // Both floats are stored unchanged, and rssi is passed on in whatever unit the caller
        // supplies.
        bioSensorDataBuilder.setHeartBeat( pulseInBeatPerMinute);
        bioSensorDataBuilder.setRssi(rssi);
        // The inner stamp comes from a second clock read. It normally equals the outer stamp, but
        // when a second boundary passes between the two reads they differ by one; for example,
        // reads at 99.999 s and 100.000 s give 99 and 100.
        bioSensorDataBuilder.setTimeStamp(generateCurrentTimeStamp());

        // Setting a sub-message from a builder builds it at this call, so later changes to
        // bioSensorDataBuilder would not reach the message.
        sensorDataBuilder.setBioSensorData( bioSensorDataBuilder);

        // The wrapper is built and attached here in the same way, so it is fixed from this point
        // on.
        msgBuilder.setSensorDataInput( sensorDataBuilder);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSendRufusBiosensorData " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message buffer to pass in the status of the bio sensor, i.e. whether it is connected or not.
     * @param statusCode 0 for no error, 100 for no connection
     * @return message buffer
     */
    public byte[] getMessageSendRufusBiosensorStatus( int statusCode)
    {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        // Here a status update goes from the app to the machine, the reverse direction of the
        // status updates parsed in processCommand.
        msgBuilder.setCommandId( RufusProtocol.CommandID.RUFUS_STATUS_UPDATE);
        msgBuilder.setTimeStamp( generateCurrentTimeStamp());

        RufusProtocol.RufusStatusUpdate.Builder rufusStatusUpdateBuilder = RufusProtocol.RufusStatusUpdate.newBuilder();
        // STATUS_TYPE marks the update as carrying a ModuleStatus rather than a machine state or
        // sensor data, matching the STATUS_TYPE branch of processCommand.
        rufusStatusUpdateBuilder.setType(RufusProtocol.RufusStatusUpdate.StatusType.STATUS_TYPE);

        RufusProtocol.ModuleStatus.Builder moduleStatusBuilder = RufusProtocol.ModuleStatus.newBuilder();
        // The module type marks the bio sensor field as the one holding the status.
        moduleStatusBuilder.setType(RufusProtocol.ModuleStatus.StatusType.BIO_SENSOR_STATUS_TYPE);

        // IRufus codes serve as case labels, so they must be compile-time constants. This switch
        // is the inverse of convertToErrorCodes(BiosensorStatus).
        switch( statusCode)
        {
            // Example: HARNESS_NO_CONNECTION becomes BIOSENSOR_NO_CONNECTION, which the converter
            // further down maps back to HARNESS_NO_CONNECTION.
            case IRufus.HARNESS_NO_CONNECTION:
                moduleStatusBuilder.setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION);
                break;
            case IRufus.NO_ERROR:
                moduleStatusBuilder.setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_ERROR);
                break;
            default:
                // other codes leave the bio sensor status unset
                Log.d(TAG, "getMessageSendRufusBiosensorStatus : unrecognized error code. Should be HARNESS_NO_CONNECTION or NO_ERROR but it is" + statusCode);

        }
        // The module status is built and attached even when the default branch left its bio sensor
        // field empty. Such a message still goes out, with only its module type set.
        rufusStatusUpdateBuilder.setStatus(moduleStatusBuilder);
        msgBuilder.setStatusUpdate( rufusStatusUpdateBuilder);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSendRufusBiosensorStatus " +"("+msg.isInitialized()+") = " + msg.toString());
        return msg.toByteArray();
    }

    /**
     * Get a message to pass in a raw training program.
     * @param trainingProgram raw program data
     * @param name program name
     * @return message buffer
     */
    public byte[] getMessageSendRufusTrainingRawProgramm(byte[] trainingProgram, String name)
    {
        RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage.newBuilder();
        msgBuilder.setCommandId( RufusProtocol.CommandID.RUFUS_TRAINING_PROGRAM);
        msgBuilder.setTimeStamp( generateCurrentTimeStamp());
        // RAW marks the program as an unparsed byte blob, labelled by name.
        RufusProtocol.RufusTrainingData.Builder trainingDataBuilder = RufusProtocol.RufusTrainingData.newBuilder();
        trainingDataBuilder.setType( RufusProtocol.RufusTrainingData.TrainingDataType.RAW);
        trainingDataBuilder.setName( name);
        // ByteString.copyFrom copies the array, so the caller may reuse or change trainingProgram
        // afterwards. A null array throws before the message is built.
        ByteString rawData = ByteString.copyFrom( trainingProgram);
        trainingDataBuilder.setRawProgram( rawData);
        msgBuilder.setTrainingData( trainingDataBuilder);
        RufusProtocol.RufusMessage msg = msgBuilder.build();
        // Programs of up to 512 bytes are dumped in full; a 2000 byte program, for example, logs
        // only its length. The check uses the raw program size, not the size of the whole message.
        if ( trainingProgram.length <= 512)
            Log.d(TAG,"getMessageSendRufusTrainingRawProgramm " +"("+msg.isInitialized()+") = " + msg.toString());
        else
            Log.d(TAG,"getMessageSendRufusTrainingRawProgramm " +"("+msg.isInitialized()+") = NOTE: Message is too large to display here, as the training programm has "+trainingProgram.length+" bytes.");
        return msg.toByteArray();
    }

    /**
     * Get a message to pass in an arbitrary file (as a part) to the training machine.
     * @param fileTransferType
     * @param cryptoType
     * @param fileData
     * @param name
     * @param currentChunk
     * @param numChunks
     * @return message buffer
     */
    public byte[] getMessageSendRufusFile( RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType,
                                           RufusProtocol.CryptoType cryptoType,
                                           byte[] fileData,
                                           String name,
                                           int currentChunk,
                                           int numChunks)
    {
        // One call produces one chunk, so splitting a file and looping over chunks is up to the
        // caller. currentChunk and numChunks are copied into the sequence fields without checks,
        // so the caller's numbering must match what the receiver expects.
        RufusFileTransfer.Builder fileTransferBuilder = RufusFileTransfer.newBuilder()
                // first set the type of the file
                .setType(fileTransferType)
                .setCryptoType(cryptoType)
                .setFile(ByteString.copyFrom(fileData))
                .setName(name)
                        // the sequence number
                .setSequenceNumber(currentChunk)
                        // the last sequence number
                .setLastSequenceNumber(numChunks)
        ;
        // in any case, it is a (part of) a file transfer command!
        RufusMessage.Builder msgBuilder = RufusMessage.newBuilder()
                .setCommandId(CommandID.RUFUS_FILE_TRANSFER)
                .setTimeStamp(generateCurrentTimeStamp())
                .setFile(fileTransferBuilder)
        ;
        // The log shows only the chunk position and payload size, for example "(true, 3/10) 4096
        // bytes.", and never the file contents.
        RufusMessage msg = msgBuilder.build();
        Log.d(TAG,"getMessageSendRufusFile " +"("+msg.isInitialized() +", "+currentChunk+"/"+numChunks+") "+fileData.length+" bytes.");
        // Each chunk is serialized on its own, so a file split into ten chunks yields ten separate
        // byte arrays, each with a full message header and timestamp.
        return msg.toByteArray();
    }

    /**
     * Parse a received message buffer and forward its contents to the given handler.
     * @param data
     * @param commandHandler
     */

    public void processCommand( byte[ ] data, Handler commandHandler){
        // Parses one serialized message and returns nothing; all results reach the caller only as
        // Messages posted to commandHandler. Java assertions run only when enabled, so this check
        // may be skipped. A null handler then throws at the first sendToTarget, and that exception
        // is not caught here.
        assert commandHandler != null;

        try {
            // parseFrom throws InvalidProtocolBufferException for bytes that are not a valid
            // RufusMessage or that lack required fields. The catch at the end drops such input
            // without posting anything.
            RufusProtocol.RufusMessage msg = RufusProtocol.RufusMessage.parseFrom(data);
            // Only status updates and parameter updates are acted on; every other command ID falls
            // through to the warning in the final else.
            if (msg.getCommandId() == CommandID.RUFUS_STATUS_UPDATE) {
                Log.d(TAG, "Recieved a status update.");
                // Without this check, the getter would return an empty default StatusUpdate. The
                // guard is what separates an absent payload from a zero-valued one.
                if (msg.hasStatusUpdate()) {
                    RufusProtocol.RufusStatusUpdate update = msg.getStatusUpdate();
                    // Status updates split three ways by type: machine state, module status and
                    // sensor data, each with its own Bundle keys.
                    switch (update.getType()) {
                        case MACHINE_STATE_TYPE: {
                            if (update.hasState()) {
                                // convertToStateCode runs twice, once for this log and once for
                                // the Bundle, so an unknown state logs its error line twice.
                                Log.d(TAG, "Recieved a new machine state: " + convertToStateCode(update.getState()));
                                Bundle b = new Bundle();
                                // Holds an IRufus state code, or -1 when the converter does not
                                // map the state.
                                b.putInt("currentState", convertToStateCode(update.getState()));
                                // Message.obtain takes a Message from the global pool with what
                                // left at 0. No branch here sets what, so a receiver can tell
                                // these messages apart only by the Bundle keys present.
                                Message m = Message.obtain();
                                m.setData(b);
                                m.setTarget(commandHandler);
                                // sendToTarget queues the message on the handler's looper.
                                // Delivery happens later on that thread, and processCommand
                                // returns without waiting.
                                m.sendToTarget();
                            } else {
                                Log.e(TAG, "Machine state values are missing.");
                            }
                            break;
                        }
                        case STATUS_TYPE: {
                            if (update.hasStatus()) {
                                // Every module status branch posts currentModuleCode, a fixed
                                // number per module, and currentStatusCode, the raw protobuf enum
                                // number. Only the motor controller, safety switch, bio sensor and
                                // handles branches also post currentError.
                                switch (update.getStatus().getType()) {
                                    case MOTOR_CONTROLLER_STATUS_TYPE: {
                                        if (update.getStatus().hasMotorController()) {
                                            // As with the machine state, the converter runs twice,
                                            // once for this log and once for the Bundle.
                                            Log.d(TAG, "Recieved a new motor controller status : " + convertToErrorCodes(update.getStatus().getMotorController()));
                                            Bundle b = new Bundle();
                                            // Example: CTL_OVERCURRENT gives currentError
                                            // MOTORCONTROLLER_OVERCURRENT, while
                                            // CTL_OVERTEMPERATURE collapses to
                                            // MOTORCONTROLLER_NO_CONNECTION. currentStatusCode
                                            // still keeps the distinct enum number.
                                            b.putInt("currentError", convertToErrorCodes(update.getStatus().getMotorController()));
                                            // Module codes are plain literals: 1 bio sensor, 2
                                            // motor controller, 3 safety switch, 5 handles, 7
                                            // watchdog, 8 file transfer, 9 crypto, 10 firmware
                                            // update, 11 training program, 12 training execution,
                                            // 14 pose estimation and 15 heading control. Receivers
                                            // must use the same numbers.
                                            b.putInt("currentModuleCode", 2);
                                            // getNumber gives the wire value of the protobuf enum,
                                            // not an IRufus code, so the two status keys use
                                            // different number spaces.
                                            b.putInt("currentStatusCode", update.getStatus().getMotorController().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Motor controller status value is missing.");
                                        }
                                        break;
                                    }
                                    // Same layout as the motor controller branch, with module code
                                    // 3 but without a debug log line.
                                    case SAFETY_SWITCH_STATUS_TYPE: {
                                        if (update.getStatus().hasSafetySwitch()) {
                                            Bundle b = new Bundle();
                                            // SWITCH_OFF maps to SAFETY_SWITCH_OFF and
                                            // SWITCH_NO_CONNECTION to SAFETY_SWITCH_NO_CONNECTION;
                                            // any other value yields -1.
                                            b.putInt("currentError", convertToErrorCodes(update.getStatus().getSafetySwitch()));
                                            b.putInt("currentModuleCode", 3);
                                            b.putInt("currentStatusCode", update.getStatus().getSafetySwitch().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Safety switch status value is missing.");
                                        }
                                        break;
                                    }
                                    case BIO_SENSOR_STATUS_TYPE: {
                                        if (update.getStatus().hasBioSensor()) {
                                            Bundle b = new Bundle();
                                            // Maps back through the inverse of the encoding used
                                            // in getMessageSendRufusBiosensorStatus, so module 1
                                            // reports the same IRufus codes the app sends out.
                                            b.putInt("currentError", convertToErrorCodes(update.getStatus().getBioSensor()));
                                            b.putInt("currentModuleCode", 1);
                                            b.putInt("currentStatusCode", update.getStatus().getBioSensor().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Bio sensor status value is missing.");
                                        }
                                        break;
                                    }
                                    case HANDLES_STATUS_TYPE: {
                                        if (update.getStatus().hasHandles()) {
                                            Bundle b = new Bundle();
                                            // HANDLES_ARE_ACTIVATED arrives as
                                            // MOTORCONTROLLER_MANUAL_STEERING, so activated
                                            // handles are reported under module 5 with that code
                                            // in currentError.
                                            b.putInt("currentError", convertToErrorCodes(update.getStatus().getHandles()));
                                            b.putInt("currentModuleCode", 5);
                                            b.putInt("currentStatusCode", update.getStatus().getHandles().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Handle bar status value is missing.");
                                        }
                                        break;
                                    }
                                    case WATCHDOG_STATUS_TYPE: {
                                        // From this branch on, none of the branches post
                                        // currentError, so a receiver must not expect that key for
                                        // module codes 7 and above.
                                        if (update.getStatus().hasWatchdog()) {
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 7);
                                            b.putInt("currentStatusCode", update.getStatus().getWatchdog().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Watch dog status value is missing.");
                                        }
                                        break;
                                    }
                                    case FILE_TRANSFER_STATUS_TYPE: {
                                        if (update.getStatus().hasFileTransfer()) {
                                            // Logs the enum name, while the Bundle carries only
                                            // its number under module code 8.
                                            Log.d(TAG, "Recieved a new file transfer status : " + update.getStatus().getFileTransfer());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 8);
                                            b.putInt("currentStatusCode", update.getStatus().getFileTransfer().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "File transfer status value is missing.");
                                        }
                                        break;
                                    }
                                    case CRYPTO_STATUS_TYPE: {
                                        if (update.getStatus().hasCryptoStatus()) {
                                            // Module code 9; as with the other later modules, only
                                            // the raw status number is forwarded.
                                            Log.d(TAG, "Recieved a new crypty  status : " + update.getStatus().getCryptoStatus());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 9);
                                            b.putInt("currentStatusCode", update.getStatus().getCryptoStatus().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Crypto status value is missing.");
                                        }
                                        break;
                                    }
                                    case FIRMWARE_UPDATE_STATUS_TYPE: {
                                        if (update.getStatus().hasFirmwareUpdate()) {
                                            // Module code 10, with the raw firmware update status
                                            // number and no mapped error code.
                                            Log.d(TAG, "Recieved a new firmware update status : " + update.getStatus().getFirmwareUpdate());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 10);
                                            b.putInt("currentStatusCode", update.getStatus().getFirmwareUpdate().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Firmware update status value is missing.");
                                        }
                                        break;
                                    }
                                    case TRAINING_PROGRAM_STATUS_TYPE: {
                                        if (update.getStatus().hasTrainingProgram()) {
                                            // Module code 11 for the training program status, sent
                                            // as its raw enum number.
                                            Log.d(TAG, "Recieved a new training program  status : " + update.getStatus().getTrainingProgram());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 11);
                                            b.putInt("currentStatusCode", update.getStatus().getTrainingProgram().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Training program status value is missing.");
                                        }
                                        break;
                                    }
                                    case TRAINING_EXECUTION_STATUS_TYPE: {
                                        if (update.getStatus().hasTrainingExecution()) {
                                            // Module code 12 for the training execution status;
                                            // there is no conversion step.
                                            Log.d(TAG, "Recieved a new training execution status : " + update.getStatus().getTrainingExecution());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 12);
                                            b.putInt("currentStatusCode", update.getStatus().getTrainingExecution().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Training execution status value is missing.");
                                        }
                                        break;
                                    }
                                    case HEADING_CONTROL_STATUS_TYPE: {
                                        if (update.getStatus().hasHeadingControl()) {
                                            Bundle b = new Bundle();
                                            // Heading control uses 15, while pose estimation,
                                            // handled next, uses 14, so the codes do not follow
                                            // the order of the cases.
                                            b.putInt("currentModuleCode", 15);
                                            b.putInt("currentStatusCode", update.getStatus().getHeadingControl().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Heading control status value is missing.");
                                        }
                                        break;
                                    }
                                    case POSE_ESTIMATION_STATUS_TYPE: {
                                        if (update.getStatus().hasPoseEstimation()) {
                                            Log.d(TAG, "Recieved a new pose estimation status : " + update.getStatus().getPoseEstimation());
                                            Bundle b = new Bundle();
                                            b.putInt("currentModuleCode", 14);
                                            b.putInt("currentStatusCode", update.getStatus().getPoseEstimation().getNumber());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Pose estimation status value is missing.");
                                        }
                                        break;
                                    }
                                    // A module type not handled above is logged, and nothing is
                                    // posted for it.
                                    default: {
                                        Log.e(TAG, "Invalid error/module status type identifier.");
                                        break;
                                    }
                                }
                            } else {
                                // A STATUS_TYPE update without its ModuleStatus posts nothing.
                                Log.e(TAG, "Error/module status values are missing.");
                            }
                            break;

                        }
                        // Data updates post float readings without currentModuleCode, so they
                        // differ from status messages only in their keys.
                        case DATA_TYPE: {
                            if (update.hasData()) {
                                switch (update.getData().getType()) {
                                    case MOTOR_CONTROLLER_DATA: {
                                        if (update.getData().hasMotorControllerData()) {
                                            Bundle b = new Bundle();
                                            // The five motor readings go out in one Bundle;
                                            // velocity is posted under currentSpeed and traveled
                                            // distance under currentPosition.
                                            b.putFloat("currentMotorVoltage", update.getData().getMotorControllerData().getVoltage());
                                            b.putFloat("currentMotorCurrent", update.getData().getMotorControllerData().getCurrent());
                                            b.putFloat("currentSpeed", update.getData().getMotorControllerData().getVelocity());
                                            b.putFloat("currentAngularVelocity", update.getData().getMotorControllerData().getAngularVelocity());
                                            b.putFloat("currentPosition", update.getData().getMotorControllerData().getTraveledDistance());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Motor controller data values are missing.");
                                        }
                                        break;
                                    }
                                    case BIO_SENSOR_DATA: {
                                        if (update.getData().hasBioSensorData()) {
                                            Bundle b = new Bundle();
                                            // Pulse and RSSI pass through unchanged as floats, the
                                            // same two values getMessageSendRufusBiosensorData
                                            // encodes in the other direction.
                                            b.putFloat("currentPulse", update.getData().getBioSensorData().getHeartBeat());
                                            b.putFloat("currentRssi", update.getData().getBioSensorData().getRssi());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Bio sensor data values are missing.");
                                        }
                                        break;
                                    }
                                    case HANDLES_DATA: {
                                        if (update.getData().hasHandlesData()) {
                                            Bundle b = new Bundle();
                                            b.putFloat("currentBeltVoltage", update.getData().getHandlesData().getSensorValue());
                                            b.putFloat("currentHandleSensorValue", update.getData().getHandlesData().getSensorValue());
                                            // handlesAreActivated is the only boolean that
                                            // processCommand posts.
                                            b.putBoolean("handlesAreActivated", update.getData().getHandlesData().getHandlesAreActivated());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Handle bar data values are missing.");
                                        }
                                        break;
                                    }
                                    case SAFETY_SWITCH_DATA: {
                                        // Safety switch data is recognised but only logged, and
                                        // nothing reaches the handler.
                                        if (update.getData().hasSafetySwitchData()) {
                                            Log.e(TAG, "SAFETY_SWITCH_DATA is not yet supported.");
                                        } else {
                                            Log.e(TAG, "Safety switch data values are missing.");
                                        }
                                        break;
                                    }
                                    case PROGRAM_SEGMENT: {
                                        // No has-check is made for program segments; this case
                                        // only logs and posts nothing.
                                        Log.e(TAG, "PROGRAM_SEGMENT is not yet supported.");
                                        break;
                                    }
                                    case POSE_DATA: {
                                        if (update.getData().hasPoseData()) {
                                            Log.d(TAG, "Recieved new pose data: " + update.getData().getPoseData().getOrientation());
                                            Bundle b = new Bundle();
                                            // Within pose data, an unset position or orientation
                                            // reads as its default instance, so missing
                                            // coordinates arrive as 0.0 rather than being absent
                                            // from the Bundle.
                                            b.putFloat("currentPosePositionX", update.getData().getPoseData().getPosition().getX());
                                            b.putFloat("currentPosePositionY", update.getData().getPoseData().getPosition().getY());
                                            b.putFloat("currentPosePositionZ", update.getData().getPoseData().getPosition().getZ());

                                            b.putFloat("currentPoseOrientationRoll", update.getData().getPoseData().getOrientation().getRoll());
                                            b.putFloat("currentPoseOrientationPitch", update.getData().getPoseData().getOrientation().getPitch());
                                            b.putFloat("currentPoseOrientationYaw", update.getData().getPoseData().getOrientation().getYaw());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Pose data values are missing.");
                                        }
                                        break;
                                    }
                                    case DEBUG_LOG_DATA: {
                                        if (update.getData().hasDebugLogData()) {
                                            Bundle b = new Bundle();
                                            // The only String payload in the status branch, posted
                                            // under a key written in a different style from the
                                            // other keys.
                                            b.putString("debug_log_data", update.getData().getDebugLogData());
                                            Message m = Message.obtain();
                                            m.setData(b);
                                            m.setTarget(commandHandler);
                                            m.sendToTarget();
                                        } else {
                                            Log.e(TAG, "Motor controller data values are missing.");
                                        }
                                        break;
                                    }
                                    default: {
                                        // A data type not handled above is logged and dropped.
                                        Log.e(TAG, "Invalid data type identifier.");
                                        break;
                                    }
                                }
                            } else {
                                // A DATA_TYPE update without its data payload posts nothing.
                                Log.e(TAG, "Data values are missing.");
                            }
                            break;
                        }
                        default: {
                            // A status update type other than machine state, module status or data
                            // is logged and dropped.
                            Log.e(TAG, "Invalid status update type.");
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "StatusUpdate values are missing.");
                }
            } else if( msg.getCommandId() == CommandID.RUFUS_SET_PARAMETER) {
                Log.d(TAG, "Recieved a dynamic configuration update.");
                // An empty parameter list posts no Message at all.
                List<RufusParameter> rufusParameters = msg.getParameterList();
                Iterator<RufusParameter> iter = rufusParameters.iterator();
                while (iter.hasNext()){
                    RufusParameter rufusParameter = iter.next();
                    // parameter name
                    String rufusParameterKey = rufusParameter.getKey();
                    // parameter value as a string
                    String rufusParameterValue = rufusParameter.getValue();
                    Log.d(TAG, "Parameter = ( " + rufusParameterKey + ", "+ rufusParameterValue + " )");
                    {
                        Bundle b = new Bundle();
                        // The key, value and type are always put as strings, while the two limits
                        // follow only when present.
                        b.putString("rufusParameterKey", rufusParameterKey);
                        b.putString("rufusParameterValue", rufusParameterValue);
                        // the type is sent as the name of its enum constant
                        b.putString("rufusParameterType",  rufusParameter.getType().toString());
                        // the limits are optional
                        if (rufusParameter.hasLowerLimit()) {
                            // parameter lower limit as a string
                            String rufusParameterLowerLimit = rufusParameter.getLowerLimit();
                            // When a limit is absent its key is never put, so Bundle.getString
                            // returns null for it on the receiving side.
                            b.putString("rufusParameterLowerLimit", rufusParameterLowerLimit);

                        }
                        // The upper limit follows the same rule, so a parameter may arrive with
                        // either limit, both or neither.
                        if (rufusParameter.hasUpperLimit()) {
                            // parameter upper limit as a string
                            String rufusParameterUpperLimit = rufusParameter.getUpperLimit();
                            b.putString("rufusParameterUpperLimit", rufusParameterUpperLimit);
                        }
                        Message m = Message.obtain();
                        m.setData(b);
                        m.setTarget(commandHandler);
                        m.sendToTarget();
                    }
                }
            }
            else {
                // Logs both the numeric wire value and the enum name, so even a command this
                // method does not handle, such as an incoming keep-alive, can be identified.
                Log.w(TAG, "Recieved an unsupported command: "+msg.getCommandId().getNumber()+" ("+msg.getCommandId()+")");

            }
        } catch (InvalidProtocolBufferException e) {
            // Only parse failures are caught. A runtime exception thrown later in processing, such
            // as from a null handler, propagates to the caller.
            Log.e(TAG, "Recieved InvalidProtocolBufferException. Ignoring message.");
            e.printStackTrace();
        }
    }

    // Maps a machine state to the app's state code; -1 if unknown.
    private int convertToStateCode(RufusProtocol.MachineState machineState) {
        // Starts at the sentinel, so any state that reaches the default branch returns -1.
        int stateCode = -1;
        switch(machineState){
            case SWITCHED_OFF:  stateCode = IRufus.SWITCHED_OFF;	break;
            case INITIALIZATION:  stateCode = IRufus.INITIALIZATION;  break;
            case IDLE:	stateCode = IRufus.IDLE; break;
            case MOVING:	stateCode = IRufus.MOVING;break;
            // Any enum constant other than the four listed lands here and leaves the sentinel in
            // place.
            default:
                Log.e(TAG, "Invalid machine state type.");
                break;
        }
        return stateCode;
    }
    /**
     * The overloads are chosen by the argument's enum type at compile time, and each returns -1
     * for values it does not list.
     */
    private int convertToErrorCodes(RufusProtocol.MotorControllerStatus motorControllerStatus) {
        int errorCode = -1;
        switch(motorControllerStatus){
            // Six of the nine listed statuses collapse to MOTORCONTROLLER_NO_CONNECTION; only no
            // error, overcurrent and undervoltage keep distinct IRufus codes.
            case CTL_NO_ERROR	           : errorCode = IRufus.NO_ERROR; break;
            case CTL_COMMUNICATION_CRC_ERROR: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            case CTL_NO_ENCODER_CONNECTION_ERROR: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            case CTL_WATCHDOG_TIMEOUT: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            case CTL_OVERTEMPERATURE: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            case CTL_OVERCURRENT: errorCode = IRufus.MOTORCONTROLLER_OVERCURRENT; break;
            case CTL_OVERVOLTAGE: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            case CTL_UNDERVOLTAGE: errorCode = IRufus.MOTORCONTROLLER_UNDERVOLTAGE; break;
            case CTL_NO_COMMUNICATION_CONNECTION_ERROR: errorCode = IRufus.MOTORCONTROLLER_NO_CONNECTION; break;
            default:
                Log.e(TAG, "Invalid motor controller state type.");
                break;

        }
        return errorCode;
    }
    private int convertToErrorCodes(RufusProtocol.SafetySwitchStatus safetySwitch) {
        // Three safety switch statuses are mapped, and any other value gives -1.
        int errorCode = -1;
        switch(safetySwitch){
            case SWITCH_NO_ERROR:  errorCode = IRufus.NO_ERROR;	break;
            case SWITCH_NO_CONNECTION:  errorCode = IRufus.SAFETY_SWITCH_NO_CONNECTION;  break;
            case SWITCH_OFF:	errorCode = IRufus.SAFETY_SWITCH_OFF; break;
            default:
                Log.e(TAG, "Invalid safety switch state type.");
                break;

        }
        return errorCode;
    }
    private int convertToErrorCodes(RufusProtocol.BiosensorStatus bioSensor) {
        int errorCode = -1;
        // Two bio sensor statuses are mapped, exactly the two that
        // getMessageSendRufusBiosensorStatus encodes.
        switch(bioSensor){
            case BIOSENSOR_NO_ERROR:  errorCode = IRufus.NO_ERROR;	break;
            case BIOSENSOR_NO_CONNECTION:  errorCode = IRufus.HARNESS_NO_CONNECTION; break;
            default:
                Log.e(TAG, "Invalid bio sensor state type.");
                break;

        }
        return errorCode;
    }
    private int convertToErrorCodes(RufusProtocol.HandlesStatus handlesStatus) {
        int errorCode = -1;
        // Two handle statuses are mapped, and any other value gives -1.
        switch(handlesStatus){
            case HANDLES_NO_ERROR:  errorCode = IRufus.NO_ERROR;	break;
            case HANDLES_ARE_ACTIVATED:  errorCode = IRufus.MOTORCONTROLLER_MANUAL_STEERING; break;
            default:
                Log.e(TAG, "Invalid bio sensor state type.");
                break;

        }
        return errorCode;
    }

    /**
     * Returns a builder so callers can pass it straight to setTimeStamp. Each call reads the clock
     * afresh.
     */
    private TimeStamp.Builder generateCurrentTimeStamp() {
        TimeStamp.Builder stamp = TimeStamp.newBuilder();
        // Integer division truncates; for example, 12,345,678 ms gives 12,345 s, dropping the 678
        // ms. The int cast keeps only the low 32 bits, so a seconds value above Integer.MAX_VALUE
        // would wrap to a negative number.
        stamp.setSeconds((int) (System.currentTimeMillis() / 1000L));
        // With nanoseconds fixed at 0, two messages built within the same second carry equal
        // stamps and cannot be ordered by them.
        stamp.setNanoseconds(0);
        return stamp;
    }

    private void writeMessageToFile (RufusMessage msg, String fileName)
    {
        // write to file
        try {

            String filePath = "/mnt/sdcard/roadrunner";

            File file = new File( filePath , fileName);

            FileOutputStream fs = new FileOutputStream( file );
            msg.writeTo(fs);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




}
