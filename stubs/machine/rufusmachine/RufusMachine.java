// Stand-in for the Rufus running trainer (a device): a plain simulator that answers the app's
// RufusMessages on its end of the USB link with the generated RufusProtocol classes. It keeps a
// machine state, the target values and control mode, the distance run, its parameters and the
// training program and files it was sent.
package rufusmachine;

import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.FileTransferStatus;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import com.alvedor.rufus.protocol.RufusProtocol.MotorControllerData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusParameter;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;
import com.alvedor.rufus.protocol.RufusProtocol.TimeStamp;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingProgramStatus;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RufusMachine implements Runnable {

    public static final String CURRENT_VERSION = "deamon.version.current";
    public static final String AVAILABLE_VERSION = "deamon.version.available";
    private static final Pattern UPDATE_FILE =
            Pattern.compile("rufus-update_(\\d+\\.\\d+\\.\\d+)_.*(\\.rup|\\.zip)");

    private final FileInputStream in;
    private final FileOutputStream out;
    private final Map<String, RufusParameter> parameters = new LinkedHashMap<String, RufusParameter>();
    private final Map<String, ByteArrayOutputStream> partialFiles = new LinkedHashMap<String, ByteArrayOutputStream>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final List<RufusMessage> received = new CopyOnWriteArrayList<RufusMessage>();

    private volatile MachineState state = MachineState.SWITCHED_OFF;
    private volatile float targetSpeed, targetPulse, targetAngle;
    private volatile boolean pulseControlMode, brakesActive = true;
    private volatile double distanceMeters;
    private long lastMotionUpdate;
    private volatile String trainingProgramName;
    private volatile byte[] trainingProgram;

    RufusMachine(FileDescriptor end) {
        in = new FileInputStream(end);
        out = new FileOutputStream(end);
        parameter("session.current.key", "", RufusParameter.ParameterType.STRING, null, null);
        parameter("session.current.stamp", "", RufusParameter.ParameterType.STRING, null, null);
        parameter("config.pulsecontrol.pifuzzy.pid.p", "0.4", RufusParameter.ParameterType.FLOAT, "0", "2");
        parameter("config.handle.threshold", "0.15", RufusParameter.ParameterType.FLOAT, "0", "1");
        parameter("config.speed.max", "16", RufusParameter.ParameterType.FLOAT, "0", "25");
        parameter("config.watchdog.timeout", "2000", RufusParameter.ParameterType.INTEGER, "500", "10000");
        parameter("config.heading.enabled", "false", RufusParameter.ParameterType.BOOLEAN, null, null);
        parameter(CURRENT_VERSION, "1.0.0", RufusParameter.ParameterType.STRING, null, null);
        parameter(AVAILABLE_VERSION, "1.0.0", RufusParameter.ParameterType.STRING, null, null);
    }

    void start() {
        Thread thread = new Thread(this, "RufusMachine");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        try {
            int count;
            while ((count = in.read(buffer)) > 0)
                handle(RufusMessage.parseFrom(Arrays.copyOf(buffer, count)));
        } catch (IOException e) {
            // the link broke
        }
    }

    private synchronized void handle(RufusMessage msg) throws IOException {
        received.add(msg);
        switch (msg.getCommandId()) {
            case RUFUS_INITIALIZE:
                setState(MachineState.INITIALIZATION);
                setState(MachineState.IDLE);
                break;
            case RUFUS_START_MOTION:
                if (state == MachineState.IDLE) {
                    lastMotionUpdate = System.currentTimeMillis();
                    setState(MachineState.MOVING);
                }
                break;
            case RUFUS_STOP_MOTION:
                if (state == MachineState.MOVING)
                    setState(MachineState.IDLE);
                break;
            case RUFUS_SHUTDOWN:
                setState(MachineState.SWITCHED_OFF);
                break;
            case RUFUS_SET_TO_VELOCITY_CTRL_MODE:
                pulseControlMode = false;
                break;
            case RUFUS_SET_TO_PULSE_CTRL_MODE:
                pulseControlMode = true;
                break;
            case RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR:
                targetSpeed = msg.getTargetVelocity();
                break;
            case RUFUS_SET_TARGET_PULSE_BEAT_PER_MINUTE:
                targetPulse = msg.getTargetPulse();
                break;
            case RUFUS_SET_TARGET_ANGLE_RAD:
                targetAngle = msg.getTargetAngle();
                break;
            case RUFUS_RELAESE_BREAKS:
                brakesActive = false;
                break;
            case RUFUS_ACTIVATE_BREAKS:
                brakesActive = true;
                break;
            case RUFUS_RESET_ODOMETRY:
                distanceMeters = 0;
                break;
            case COMM_KEEP_ALIVE:
                if (state == MachineState.MOVING)
                    sendMotorData();
                break;
            case RUFUS_SENSOR_INPUT:
                send(update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.DATA_TYPE)
                        .setData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA)
                                .setBioSensorData(msg.getSensorDataInput().getBioSensorData()))));
                break;
            case RUFUS_STATUS_UPDATE:
                // the app's heart rate sensor status comes back as the machine's harness status
                send(update(msg.getStatusUpdate().toBuilder()));
                break;
            case RUFUS_SET_PARAMETER:
                for (RufusParameter p : msg.getParameterList()) {
                    if (parameters.containsKey(p.getKey())) {
                        parameters.put(p.getKey(), parameters.get(p.getKey()).toBuilder().setValue(p.getValue()).build());
                        sendParameters(parameters.get(p.getKey()));
                    } else {
                        sendParameters(parameters.values().toArray(new RufusParameter[0]));
                    }
                }
                break;
            case RUFUS_GET_PARAMETER:
                for (RufusParameter p : msg.getParameterList()) {
                    if (parameters.containsKey(p.getKey()))
                        sendParameters(parameters.get(p.getKey()));
                }
                break;
            case RUFUS_TRAINING_PROGRAM:
                trainingProgramName = msg.getTrainingData().getName();
                trainingProgram = msg.getTrainingData().getRawProgram().toByteArray();
                sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.TRAINING_PROGRAM_STATUS_TYPE)
                        .setTrainingProgram(TrainingProgramStatus.TRAINING_PROGRAM_NO_ERROR));
                break;
            case RUFUS_FILE_TRANSFER:
                receiveFile(msg.getFile());
                sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FILE_TRANSFER_STATUS_TYPE)
                        .setFileTransfer(FileTransferStatus.FILE_TRANSFER_NO_ERROR));
                break;
            default:
                break;
        }
    }

    private void sendMotorData() throws IOException {
        long now = System.currentTimeMillis();
        distanceMeters += targetSpeed / 3.6 * (now - lastMotionUpdate) / 1000.0;
        lastMotionUpdate = now;
        send(update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.DATA_TYPE)
                .setData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.MOTOR_CONTROLLER_DATA)
                        .setMotorControllerData(MotorControllerData.newBuilder()
                                .setVelocity(targetSpeed)
                                .setAngularVelocity(targetAngle)
                                .setTraveledDistance((float) distanceMeters)
                                .setVoltage(24.0f)
                                .setCurrent(0.5f + targetSpeed / 4)))));
    }

    /** Keeps a received file; an update and its hash, once both are whole, make a new available version. */
    private void receiveFile(RufusFileTransfer file) throws IOException {
        ByteArrayOutputStream data = partialFiles.get(file.getName());
        if (data == null || file.getSequenceNumber() == 1) {
            data = new ByteArrayOutputStream();
            partialFiles.put(file.getName(), data);
        }
        data.write(file.getFile().toByteArray());
        if (file.getSequenceNumber() < file.getLastSequenceNumber())
            return;
        files.put(file.getName(), partialFiles.remove(file.getName()).toByteArray());
        for (String name : files.keySet()) {
            Matcher update = UPDATE_FILE.matcher(name);
            if (update.matches() && files.containsKey(name.substring(0, update.start(2)) + ".sha256")) {
                setParameter(AVAILABLE_VERSION, update.group(1));
                sendParameters(parameters.get(AVAILABLE_VERSION), parameters.get(CURRENT_VERSION));
            }
        }
    }

    /** Restarts the machine: it then runs the version it holds. */
    public synchronized void reboot() throws IOException {
        setParameter(CURRENT_VERSION, parameters.get(AVAILABLE_VERSION).getValue());
        setState(MachineState.SWITCHED_OFF);
        sendParameters(parameters.get(AVAILABLE_VERSION), parameters.get(CURRENT_VERSION));
    }

    /** Reports a module status, e.g. a released safety rope. */
    public synchronized void sendStatus(ModuleStatus.Builder status) throws IOException {
        send(update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.STATUS_TYPE).setStatus(status)));
    }

    private void setState(MachineState newState) throws IOException {
        state = newState;
        send(update(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.MACHINE_STATE_TYPE).setState(newState)));
    }

    private void parameter(String key, String value, RufusParameter.ParameterType type, String lower, String upper) {
        RufusParameter.Builder p = RufusParameter.newBuilder().setKey(key).setValue(value).setType(type);
        if (lower != null)
            p.setLowerLimit(lower).setUpperLimit(upper);
        parameters.put(key, p.build());
    }

    private void setParameter(String key, String value) {
        parameters.put(key, parameters.get(key).toBuilder().setValue(value).build());
    }

    private void sendParameters(RufusParameter... list) throws IOException {
        send(message(CommandID.RUFUS_SET_PARAMETER).addAllParameter(Arrays.asList(list)));
    }

    private RufusMessage.Builder update(RufusStatusUpdate.Builder update) {
        return message(CommandID.RUFUS_STATUS_UPDATE).setStatusUpdate(update);
    }

    private static RufusMessage.Builder message(CommandID id) {
        return RufusMessage.newBuilder().setCommandId(id)
                .setTimeStamp(TimeStamp.newBuilder().setSeconds((int) (System.currentTimeMillis() / 1000)));
    }

    private void send(RufusMessage.Builder msg) throws IOException {
        out.write(msg.build().toByteArray());
    }

    public MachineState getState() {
        return state;
    }

    public float getTargetSpeed() {
        return targetSpeed;
    }

    public float getTargetAngle() {
        return targetAngle;
    }

    public float getTargetPulse() {
        return targetPulse;
    }

    public boolean isPulseControlMode() {
        return pulseControlMode;
    }

    public boolean areBrakesActive() {
        return brakesActive;
    }

    public String getParameter(String key) {
        return parameters.get(key).getValue();
    }

    public String getTrainingProgramName() {
        return trainingProgramName;
    }

    public byte[] getTrainingProgram() {
        return trainingProgram;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    /** Every message the app sent, in order. */
    public List<RufusMessage> getReceived() {
        return received;
    }
}
