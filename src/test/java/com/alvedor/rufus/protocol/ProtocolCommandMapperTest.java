/*
 * Feeds serialized RufusMessage bytes through ProtocolCommandMapper.processCommand and inspects
 * the Bundles it posts to a main-looper handler. The tests cover machine states, module statuses,
 * sensor data, parameters and unsupported input, then parse the byte arrays the mapper builds for
 * outgoing commands. The decode helpers wrap a payload in the nesting the mapper expects: a
 * RUFUS_STATUS_UPDATE message holding a RufusStatusUpdate whose type selects a machine state, a
 * ModuleStatus or RufusSensorData. Posted messages wait in the main looper until it is idled, so
 * every decode drains the queue before it reads the results.
 */
package com.alvedor.rufus.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusParameter;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCommandMapperTest {

    /**
     * Bundles in posting order. JUnit builds a fresh instance for each test, so nothing carries
     * over between tests.
     */
    private final List<Bundle> received = new ArrayList<Bundle>();
    private final Handler collector = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.getData());
        }
    };

    /**
     * Clears earlier results, serializes the message with an empty TimeStamp, runs the mapper and
     * returns the first posted Bundle. It returns null when nothing was posted, which is how the
     * tests check that nothing is posted.
     */
    private Bundle decode(RufusMessage.Builder msg) {
        received.clear();
        new ProtocolCommandMapper().processCommand(msg.setTimeStamp(RufusProtocol.TimeStamp.newBuilder())
                .build().toByteArray(), collector);
        // Without idling, the posted messages would stay queued and received would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(0);
    }

    private Bundle decodeUpdate(RufusStatusUpdate.Builder update) {
        return decode(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE).setStatusUpdate(update));
    }

    private Bundle decodeStatus(ModuleStatus.Builder status) {
        return decodeUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.STATUS_TYPE).setStatus(status));
    }

    private Bundle decodeData(RufusSensorData.Builder data) {
        return decodeUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.DATA_TYPE).setData(data));
    }

    @Test
    public void machineStatesBecomeStateCodes() {
        // codes is positional. The i-th MachineState must map to codes[i], 1001 never appears, and
        // a fifth state would index past the array.
        RufusProtocol.MachineState[] states = RufusProtocol.MachineState.values();
        int[] codes = {1000, 1002, 1003, 1004};
        for (int i = 0; i < states.length; i++) {
            Bundle b = decodeUpdate(RufusStatusUpdate.newBuilder()
                    .setType(RufusStatusUpdate.StatusType.MACHINE_STATE_TYPE).setState(states[i]));
            assertEquals(codes[i], b.getInt("currentState"));
        }
    }

    @Test
    public void moduleStatusesBecomeErrorAndModuleCodes() {
        Bundle b = decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.MOTOR_CONTROLLER_STATUS_TYPE)
                .setMotorController(RufusProtocol.MotorControllerStatus.CTL_OVERCURRENT));
        // Motor controller faults fall in the 200s (watchdog timeout 200, overcurrent 201,
        // undervoltage 202) with module code 2. currentStatusCode passes the raw protocol enum
        // number through.
        assertEquals(201, b.getInt("currentError"));
        assertEquals(2, b.getInt("currentModuleCode"));
        assertEquals(RufusProtocol.MotorControllerStatus.CTL_OVERCURRENT.getNumber(), b.getInt("currentStatusCode"));
        assertEquals(200, decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.MOTOR_CONTROLLER_STATUS_TYPE)
                .setMotorController(RufusProtocol.MotorControllerStatus.CTL_WATCHDOG_TIMEOUT)).getInt("currentError"));
        assertEquals(202, decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.MOTOR_CONTROLLER_STATUS_TYPE)
                .setMotorController(RufusProtocol.MotorControllerStatus.CTL_UNDERVOLTAGE)).getInt("currentError"));

        b = decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE)
                .setSafetySwitch(RufusProtocol.SafetySwitchStatus.SWITCH_OFF));
        // Safety switch faults are 300 for off and 301 for no connection, with module code 3.
        assertEquals(300, b.getInt("currentError"));
        assertEquals(3, b.getInt("currentModuleCode"));
        assertEquals(301, decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE)
                .setSafetySwitch(RufusProtocol.SafetySwitchStatus.SWITCH_NO_CONNECTION)).getInt("currentError"));

        b = decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.BIO_SENSOR_STATUS_TYPE)
                .setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION));
        // A lost biosensor connection is error 100 under module code 1.
        assertEquals(100, b.getInt("currentError"));
        assertEquals(1, b.getInt("currentModuleCode"));

        // Activated handles report 203, which lies in the motor controller's error range rather
        // than in a range of their own.
        assertEquals(203, decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.HANDLES_STATUS_TYPE)
                .setHandles(RufusProtocol.HandlesStatus.HANDLES_ARE_ACTIVATED)).getInt("currentError"));

        // later modules carry no error, only their module code
        b = decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FILE_TRANSFER_STATUS_TYPE)
                .setFileTransfer(RufusProtocol.FileTransferStatus.FILE_TRANSFER_ERROR));
        assertFalse(b.containsKey("currentError"));
        assertEquals(8, b.getInt("currentModuleCode"));
        assertEquals(15, decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.HEADING_CONTROL_STATUS_TYPE)
                .setHeadingControl(RufusProtocol.HeadingControlStatus.HEADING_CONTROL_ERROR)).getInt("currentModuleCode"));

        // a status without its value posts nothing
        assertNull(decodeStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE)));
    }

    @Test
    public void sensorDataBecomeReadings() {
        // Only the motor controller's velocity, distance, voltage and current are read back;
        // angular velocity is set but not asserted.
        Bundle b = decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.MOTOR_CONTROLLER_DATA)
                .setMotorControllerData(RufusProtocol.MotorControllerData.newBuilder().setVelocity(7.5f)
                        .setTraveledDistance(120f).setVoltage(23f).setCurrent(2f).setAngularVelocity(0.1f)));
        assertEquals(7.5f, b.getFloat("currentSpeed"), 0);
        // Traveled distance arrives under the key currentPosition.
        assertEquals(120f, b.getFloat("currentPosition"), 0);
        assertEquals(23f, b.getFloat("currentMotorVoltage"), 0);
        assertEquals(2f, b.getFloat("currentMotorCurrent"), 0);

        b = decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA)
                .setBioSensorData(RufusProtocol.BiosensorData.newBuilder().setHeartBeat(132f).setRssi(-70f)));
        assertEquals(132f, b.getFloat("currentPulse"), 0);
        assertEquals(-70f, b.getFloat("currentRssi"), 0);

        b = decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.HANDLES_DATA)
                .setHandlesData(RufusProtocol.HandlesData.newBuilder().setSensorValue(1.5f).setHandlesAreActivated(true)));
        // The handles' sensor value is posted as currentBeltVoltage.
        assertEquals(1.5f, b.getFloat("currentBeltVoltage"), 0);
        assertTrue(b.getBoolean("handlesAreActivated"));

        b = decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.POSE_DATA)
                .setPoseData(RufusProtocol.PoseData.newBuilder()
                        .setPosition(RufusProtocol.Position.newBuilder().setX(1f).setY(2f).setZ(3f))
                        .setOrientation(RufusProtocol.Orientation.newBuilder().setYaw(0.5f))));
        // Of the pose, only the Y position and the yaw are checked.
        assertEquals(2f, b.getFloat("currentPosePositionY"), 0);
        assertEquals(0.5f, b.getFloat("currentPoseOrientationYaw"), 0);

        assertEquals("boot", decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.DEBUG_LOG_DATA)
                .setDebugLogData("boot")).getString("debug_log_data"));
        // Safety switch sensor data yields no Bundle at all.
        assertNull(decodeData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.SAFETY_SWITCH_DATA)
                .setSafetySwitchData(RufusProtocol.SafetySwitchData.newBuilder())));
    }

    @Test
    public void parametersArePostedOneByOneWithTheirLimitsIfAny() {
        // Each parameter of one RUFUS_SET_PARAMETER message is posted as its own Bundle, in order.
        // The type is given as the enum name and the value stays a string. Limits appear only when
        // they are set, so b has no lower limit key.
        decode(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_SET_PARAMETER)
                .addParameter(RufusParameter.newBuilder().setKey("a").setValue("1").setType(RufusParameter.ParameterType.FLOAT)
                        .setLowerLimit("0").setUpperLimit("2"))
                .addParameter(RufusParameter.newBuilder().setKey("b").setValue("x").setType(RufusParameter.ParameterType.STRING)));
        assertEquals(2, received.size());
        assertEquals("a", received.get(0).getString("rufusParameterKey"));
        assertEquals("FLOAT", received.get(0).getString("rufusParameterType"));
        assertEquals("2", received.get(0).getString("rufusParameterUpperLimit"));
        assertEquals("x", received.get(1).getString("rufusParameterValue"));
        assertFalse(received.get(1).containsKey("rufusParameterLowerLimit"));
    }

    @Test
    public void malformedAndUnsupportedMessagesPostNothing() {
        received.clear();
        // Nothing is idled here, so anything this call posts would still be queued and would
        // surface in the next decode, which makes that assertNull cover both calls.
        new ProtocolCommandMapper().processCommand(new byte[] {1, 2, 3}, collector);
        // RUFUS_START_MOTION is a well-formed command with no incoming mapping, so it posts
        // nothing.
        assertNull(decode(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_START_MOTION)));
        assertTrue(received.isEmpty());
    }

    @Test
    public void outgoingMessagesCarryTheirCommandAndValues() throws Exception {
        ProtocolCommandMapper mapper = new ProtocolCommandMapper();
        // The outgoing builders return serialized bytes, so parsing them back checks the command
        // and its fields.
        RufusMessage speed = RufusMessage.parseFrom(mapper.getMessageSetTargetSpeedKmPerHour(8.5f));
        assertEquals(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR, speed.getCommandId());
        assertEquals(8.5f, speed.getTargetVelocity(), 0);
        // Error 100 turns back into BIOSENSOR_NO_CONNECTION, the inverse of the incoming mapping.
        // A code with no match, such as 7, leaves the bioSensor field unset.
        RufusMessage status = RufusMessage.parseFrom(mapper.getMessageSendRufusBiosensorStatus(100));
        assertEquals(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION, status.getStatusUpdate().getStatus().getBioSensor());
        assertFalse(RufusMessage.parseFrom(mapper.getMessageSendRufusBiosensorStatus(7)).getStatusUpdate().getStatus().hasBioSensor());
        // Only the heart beat is checked; the second argument, -1, is not asserted.
        RufusMessage data = RufusMessage.parseFrom(mapper.getMessageSendRufusBiosensorData(150f, -1f));
        assertEquals(150f, data.getSensorDataInput().getBioSensorData().getHeartBeat(), 0);
    }
}
