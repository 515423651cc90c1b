/*
 * Runs one training session on the device reached through the IRufus handle, in speed or
 * heart-rate control mode, with a set point typed in by hand or read from a training program file.
 * onCreate resolves the mode, opens one Logger per data stream in a single session folder, and
 * registers a Handler per device stream. Each Handler shows its value, feeds the plot histories
 * and the static TrainingPerformanceData, and appends a line to its log. Chronometer ticks apply
 * program set points over time. onResume binds the heart monitor service and battery receiver;
 * onPause and onDestroy stop motion, close the loggers and save the run.
 */
package com.alvedor.roadrunner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.FileReader;
import com.alvedor.roadrunner.util.Logger;
import com.alvedor.roadrunner.util.ParameterItem;
import com.alvedor.roadrunner.util.ParametersList;
import com.alvedor.roadrunner.util.TrainingRun;
import com.alvedor.roadrunner.util.datatypes.SensorHistorySeries;
import com.alvedor.roadrunner.util.datatypes.TrainingPerformanceData;
import com.alvedor.roadrunner.util.datatypes.TrainingProgramSeries;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusErrorDescriptions;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.biosensor.AntPlusHeartMonitorConnectionManager;
import com.alvedor.rufus.biosensor.BTHeartMonitorConnectionManager;
import com.alvedor.rufus.biosensor.BTSmartHRMConnectionManager;
import com.alvedor.rufus.biosensor.BioSensorService;
import com.alvedor.rufus.protocol.ProtocolCommandMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity plays several roles: it listens to the control panel dialog, to screen clicks, to
 * chronometer ticks, to the bio sensor service and to GPS location updates, and all of them share
 * the fields below.
 */
public class TrainingActivity extends AppCompatActivity implements
        ControlPanelDialog.IControlPanelDialogListener,
        View.OnClickListener,
        Chronometer.OnChronometerTickListener,
        BioSensorService.IBioSensorListener, LocationListener {

    private static final String TAG = TrainingActivity.class.getSimpleName();

    /**
     * Set by bringUpControlPanel and cleared only by onDismissControlPanel, so at most one control
     * panel dialog is opened at a time and tick updates reach the panel only while it is showing.
     */
    private boolean mIsControlPanelActive;

    /**
     * Taken from RufusRegistry in onCreate; every mode change, set point, parameter and stream
     * handler goes through this one handle.
     */
    private IRufus mRufusHandler;
    /**
     * Each handler is built with new Handler() inside onCreate, which binds it to the main
     * thread's looper, so the handleMessage bodies may touch views directly.
     */
    private Handler mStateCallbackHandler;
    private Handler mErrorCallbackHandler;
    private Handler mMotorVoltageCallbackHandler;
    private Handler mHandleBarsVoltageCallbackHandler;
    private Handler motorCurrentCallbackHandler;
    private Handler mSpeedCallbackHandler;
    private Handler mPositionCallbackHandler;
    private Handler mModuleStatusHandler;
    private Handler mConfigurationCallbackHandler;
    private Handler mPulseCallbackHandler;
    private Handler mDebugLogDataHandler;
    private Handler mPoseHandler;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy checks it
     * before unregistering the listener.
     */
    private BioSensorService.BioSensorBinder mBioSensorInterface;
    /**
     * Set when bindService is called in onResume and cleared in onDestroy after unbindService, so
     * the bind happens once per activity instance.
     */
    private boolean mIsBioSensorServiceBound;

    private Chronometer mChronometer;
    /**
     * Wall-clock start in milliseconds; it names the session folder and becomes the run's start
     * time in saveTrainingRunInitial.
     */
    private long timeActivityStarted;
    /**
     * Gates addToHistory and onStopButtonClicked, so histories only grow while the session clock
     * runs and a stop is recorded once.
     */
    private boolean mIsChronometerRunning;
    /**
     * Elapsed milliseconds on the chronometer at the last stop; onStartButtonClicked resumes from
     * it and saveTrainingRun turns it into the run duration.
     */
    private long mTimeWhenStopped;

    private TabLayout mTabLayout;
    private ControlPanelDialog mControlPanel;

    /**
     * Heart-rate readings in whole seconds since the chronometer base, filled by addToHistory.
     */
    private SensorHistorySeries mHeartRateHistory;
    /**
     * Smoothed speed readings in whole seconds since the chronometer base, filled by addToHistory.
     */
    private SensorHistorySeries mSpeedHistory;
    /**
     * Static, so it is shared by every instance; onCreate replaces it with a fresh list, and the
     * configuration handler fills it with each parameter the device reports.
     */
    private static ParametersList mParametersList;
    /**
     * In manual mode it receives the current set point each time a sensor reading is accepted; it
     * is rebuilt when a training program ends.
     */
    private SensorHistorySeries mManualSetPointHistory;

    private TrainingProgramSeries mTrainingProgram;
    /**
     * Position in mTrainingProgram of the next entry to read; it grows by two on each set point
     * change.
     */
    private int mCurrentSetpointIndex;
    /**
     * Program time in seconds at which the next set point applies, compared against the rounded
     * chronometer time in onChronometerTick.
     */
    private int mNextTimeSetpointChange;
    private boolean mIsTrainingProgramMode;
    private boolean mErrorLoadingTrainningProgram = false;
    /**
     * Unit follows mCurrentControlMode: km/h in SPEED_MODE, beats per minute in PULSE_MODE.
     */
    private float mCurrentSetpoint;
    private float mCurrentHeadingSetpoint;
    private ConfigurationParameters.ControlMode mCurrentControlMode;

    /**
     * Previous GPS fix; null until the first fix, so the first logged distance is zero.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private Logger speedLogger = null;
    private Logger pulseLogger = null;
    private Logger errorLogger = null;
    private Logger moduleStatusLogger = null;
    private Logger stateLogger = null;
    private Logger motorVoltageLogger = null;
    private Logger handleBarVoltageLogger = null;
    private Logger motorCurrentLogger = null;
    private Logger beltVoltageLogger = null;
    private Logger traveledDistanceLogger = null;
    private Logger mRSSILogger = null;
    private Logger mParameterLogger = null;
    private Logger mMetaDataLogger = null;
    private Logger gpsLogger = null;
    private Logger mTrainingPerformanceDataLogger = null;
    private Logger mDebugLogDataLogger = null;
    private Logger mPoseLogger = null;

    private TextView mSystemBatteryPercentage;
    private ProgressBar mSystemBatteryStatusBar;

    private TextView mRufusBatteryPercentage;
    private ProgressBar mRufusBatteryStatusBar;

    private TextView mHeartRateInfoText;
    private TextView mSpeedInfoText;
    private TextView mDistanceInfoText;

    /**
     * Smoothing state for speed; it starts at 0, so the displayed speed climbs toward the first
     * readings rather than jumping to them.
     */
    private float mSpeedAcumulator = 0.0f;
    /**
     * Low-pass state for motor voltage, seeded in onCreate.
     */
    private float mMotorVoltageAcumulator;
    /**
     * Keeps repeated safety-switch errors from stacking several alert dialogs; cleared when the
     * user confirms the dialog.
     */
    private boolean mAlertDialogIsActive = false;

    /**
     * Static and assigned by TrainingTabsFragmentPagerAdapter, which has no outer instance; null
     * until the pager creates each tab.
     */
    private static TrainingPerformanceFragment mPerformanceFragment;
    private static TrainingPlotsFragment mPlotsFragment;
    private static TrainingGMapsFragment mGMapsFragment;

    /**
     * Connects the activity to the heart monitor service bound in onResume; the binder is cast to
     * BioSensorBinder, so the bound service has to return that binder type.
     */
    private ServiceConnection mBioSensorServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Biosensor service disconnected");
            mBioSensorInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registering here is what starts the RSSI and battery callbacks below; before the
            // connection they cannot arrive.
            mBioSensorInterface = (BioSensorService.BioSensorBinder) service;
            mBioSensorInterface.registerBioSensorListener(TrainingActivity.this);
        }
    };

    /**
     * Receives ACTION_BATTERY_CHANGED broadcasts registered in onResume and turns level and scale
     * into a percentage for the system battery bar.
     */
    BroadcastReceiver mSystemPowerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Multiplying before the float division keeps the precision, e.g. level 45 and scale
            // 50 give 4500 / 50.0 = 90 percent.
            int batteryPct = (int) ((level * 100) / (float) scale);
            updateSystemBattery(batteryPct);
        }
    };



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById below.
        setContentView(R.layout.training_status_screen);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tabsViewpager);
        // Creating the adapter is what later fills the static fragment fields used by addToHistory
        // and onChronometerTick.
        viewPager.setAdapter(new TrainingTabsFragmentPagerAdapter(getSupportFragmentManager(), this));

        mTabLayout = (TabLayout) findViewById(R.id.tabsBar);
        mTabLayout.setupWithViewPager(viewPager);

        // Clears the static performance totals so a new session does not carry over the previous
        // distance, heart rate or duration.
        TrainingPerformanceData.resetTrainingSession();

        timeActivityStarted = System.currentTimeMillis();

        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        // Sets the base to now; the chronometer does not run until onStartButtonClicked, and all
        // history timestamps are measured from this base.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setOnChronometerTickListener(this);
        mTimeWhenStopped = 0;

        // Seeding the filter at 26 V means the battery display starts full, since (26 - 22) * 50 =
        // 200 is clamped to 100 percent.
        mMotorVoltageAcumulator = 26.0f;

        mRufusHandler = RufusRegistry.getInstance().getRufusHandle();
        // Zeroes the device's position so the distance stream and the distance saved in
        // saveTrainingRun cover this session only.
        mRufusHandler.resetPositionToZero();

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTrainingScreen);
        mSystemBatteryPercentage = (TextView) findViewById(R.id.systemBatteryStatusPercentage);
        mSystemBatteryStatusBar = (ProgressBar) findViewById(R.id.systemBatteryProgressBar);
        mRufusBatteryPercentage = (TextView) findViewById(R.id.rufusBatteryStatusPercentage);
        mRufusBatteryStatusBar = (ProgressBar) findViewById(R.id.rufusBatteryProgressBar);
        mHeartRateInfoText = (TextView) findViewById(R.id.heartRateInfoText);
        mSpeedInfoText = (TextView) findViewById(R.id.speedInfoText);
        mDistanceInfoText = (TextView) findViewById(R.id.distanceInfoText);
        layout.setOnClickListener(this);

        // Has to run before the switch below: it reads the intent extras and sets the mode, the
        // program flag and, for a program, the first set point.
        setControlMode();

        // In program mode the program's first set point is sent straight to the device; in manual
        // mode only the default is stored here, and it reaches the control panel through
        // bringUpControlPanel.
        switch (mCurrentControlMode) {
        case SPEED_MODE:
            Log.d(TAG, "Entering manual SPEED contol mode.");
            mRufusHandler.setToSpeedControlMode();
            if (mIsTrainingProgramMode) {
                mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetpoint);
            } else {
                mCurrentSetpoint = ConfigurationParameters.speedDefaultSetpoint;
            }
            break;
        case PULSE_MODE:
            Log.d(TAG, "Entering manual PULSE control mode.");
            mRufusHandler.setToPulseControlMode();
            if (mIsTrainingProgramMode) {
                mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetpoint);
            } else {
                mCurrentSetpoint = ConfigurationParameters.pulseDefaultSetpoint;
            }
            break;
        default:
            Log.e(TAG, "Undefined contol mode!");
            // setControlMode always leaves a speed or pulse mode, so this branch only triggers
            // when assertions are enabled and the enum gains another value.
            assert false;
        }

        // Both values size the history series below; the manual set point history uses the same
        // ones so the plots line up.
        final int maxTimeStamp = ConfigurationParameters.maxTimeStamp;
        final int endOfPlotTimeShift = ConfigurationParameters.endOfPlotTimeShift;

        mCurrentHeadingSetpoint = ConfigurationParameters.headingDefaultSetpoint;

        // The labels are the series names; all three series share the same time shift and maximum
        // timestamp.
        mHeartRateHistory = new SensorHistorySeries(endOfPlotTimeShift, maxTimeStamp, "HRM");
        mSpeedHistory = new SensorHistorySeries(endOfPlotTimeShift, maxTimeStamp, "Speed");
        mManualSetPointHistory = new SensorHistorySeries(endOfPlotTimeShift, maxTimeStamp, "ManualSetpoints");

        // The prefix encodes mode and source in every log file name, e.g. a program run in pulse
        // mode writes program_pulse_mode_speed_log.txt.
        String loggerPrefix = "unknown_mode_";
        switch (mCurrentControlMode) {
        case SPEED_MODE:
            if (!mIsTrainingProgramMode) {
                loggerPrefix = "manual_speed_mode_";
            } else {
                loggerPrefix = "program_speed_mode_";
            }
            break;
        case PULSE_MODE:
            if (!mIsTrainingProgramMode) {
                loggerPrefix = "manual_pulse_mode_";
            } else {
                loggerPrefix = "program_pulse_mode_";
            }
            break;
        default:
            // Keep default prefix name
            break;
        }
        // Derives the session folder from the start time before any Logger is built; the same
        // folder name is sent to the device, written to the metadata log and stored as the run's
        // folder.
        Logger.resetFolderName(timeActivityStarted);



        // Each stream logger is opened at once and gets a header line naming its columns, which
        // the matching handler then fills.
        speedLogger = new Logger(loggerPrefix + "speed_log.txt");
        speedLogger.open();
        speedLogger.logComment("Timestamp, Desired speed, measured speed, angular speed");
        pulseLogger = new Logger(loggerPrefix + "pulse_log.txt");
        pulseLogger.open();
        pulseLogger.logComment("Timestamp, Desired pulse, measured pulse");
        errorLogger = new Logger(loggerPrefix + "error_log.txt");
        errorLogger.open();
        errorLogger.logComment("Timestamp, Occured errors ");
        moduleStatusLogger = new Logger(loggerPrefix + "module_status_log.txt");
        moduleStatusLogger.open();
        moduleStatusLogger.logComment("Timestamp, Module Code, Status Code, Combined Code");
        stateLogger = new Logger(loggerPrefix + "state_log.txt");
        stateLogger.open();
        stateLogger.logComment("Timestamp, States");
        mRSSILogger = new Logger(loggerPrefix + "rssi_log.txt");
        mRSSILogger.open();
        mRSSILogger.logComment("Timestamp, rssi info");
        mParameterLogger = new Logger(loggerPrefix + "parameters_log.txt");
        mParameterLogger.open();
        mParameterLogger.logComment("Timestamp, parameter key, parameter value");
        mMetaDataLogger = new Logger(loggerPrefix + "meta_data_log.txt");
        mMetaDataLogger.open();
        mMetaDataLogger.logComment("Timestamp, meta data key, meta data value");
        motorVoltageLogger = new Logger(loggerPrefix + "motor_voltage_log.txt");
        motorVoltageLogger.open();
        motorVoltageLogger.logComment("Timestamp, Motor Voltage [V]");
        handleBarVoltageLogger = new Logger(loggerPrefix + "handle_bar_voltage_log.txt");
        handleBarVoltageLogger.open();
        handleBarVoltageLogger.logComment("Timestamp, Handle bars Voltage (analog 1) [V]");
        motorCurrentLogger = new Logger(loggerPrefix + "motor_current_log.txt");
        motorCurrentLogger.open();
        motorCurrentLogger.logComment("Timestamp, Motor Current [A]");
        beltVoltageLogger = new Logger(loggerPrefix + "belt_voltage_log.txt");
        beltVoltageLogger.open();
        beltVoltageLogger.logComment("Timestamp, Belt Voltage [V]");
        traveledDistanceLogger = new Logger(loggerPrefix + "traveled_distance_log.txt");
        traveledDistanceLogger.open();
        traveledDistanceLogger.logComment("Timestamp, Traveled distance [V]");
        // opened only at the end of the training run
        mTrainingPerformanceDataLogger = new Logger(loggerPrefix + "training_performance_log.txt");

        // Without GPS the logger stays null, so onLocationChanged writes nothing and
        // closeAllLoggers skips it.
        if (ConfigurationParameters.enableGPS) {
            gpsLogger = new Logger(loggerPrefix + "GPS_log.txt");
            gpsLogger.open();
            gpsLogger.logComment("Timestamp, Latitude, Longitude, Altitude, Accuracy, Speed, Bearing, Distance");
        }

        // Debug lines from the device are written as received by mDebugLogDataHandler.
        mDebugLogDataLogger = new Logger(loggerPrefix + "debug_data_log.txt");
        mDebugLogDataLogger.open();
        mDebugLogDataLogger.logComment("Timestamp, Timestamp on RUFUS, [LOGLEVEL], Message ");

        // The pose logger exists only when pose is enabled, matching the conditional
        // setPoseHandler registration further down.
        if (ConfigurationParameters.enablePose) {
            mPoseLogger = new Logger(loggerPrefix + "pose_log.txt");
            mPoseLogger.open();
            mPoseLogger.logComment("Timestamp, X, Y, Z, R, P, Y (RAD)");
        }

        // Receives each device state change, forwards it to an open control panel, logs it, and
        // ends the running part of the session when the device reports IDLE.
        mStateCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Boxing to Integer lets the value be printed with toString and used as a key into
                // the state descriptions map.
                Integer currentState = msg.getData().getInt("currentState");
                if (mControlPanel != null) {
                    mControlPanel.updateState(currentState);
                }
                // The USB/RUFUS state log is written only while this activity's own state logger
                // is still open, so after closeAllLoggers neither gets entries.
                if (stateLogger != null) {
                    stateLogger.logValues(currentState.toString());
                    // Additionally log to the USB/RUFUS state logger if it is available
                    if (RunFragment.getUsbAndRufusStateLogger() != null) {
                        RunFragment.getUsbAndRufusStateLogger()
                                .logValues("Received new RUFUS state: "
                                        + RufusErrorDescriptions.stateDescriptions.get(currentState));
                    }
                }
                // IDLE stops the training
                if (currentState == IRufus.IDLE) {
                    // Stops the chronometer only; the activity stays open so the user can restart
                    // from the control panel.
                    onStopButtonClicked();
                }
            }
        };

        // Feeds the battery display through the low-pass filter before logging the raw voltage.
        mMotorVoltageCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Float currentMotorVoltage = msg.getData().getFloat("currentMotorVoltage");
                updateMotorBattery(currentMotorVoltage);
                if (motorVoltageLogger != null) {
                    motorVoltageLogger.logValues(currentMotorVoltage.toString());
                }
            }
        };

        // Only logs the received value; nothing is shown on screen.
        mHandleBarsVoltageCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Float currentBeltVoltage = msg.getData().getFloat("currentBeltVoltage");
                if (handleBarVoltageLogger != null) {
                    handleBarVoltageLogger.logValues(currentBeltVoltage.toString());
                }
            }
        };

        // Only logs the motor current; nothing is shown on screen.
        motorCurrentCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Float currentMotorCurrent = msg.getData().getFloat("currentMotorCurrent");
                if (motorCurrentLogger != null) {
                    motorCurrentLogger.logValues(currentMotorCurrent.toString());
                }
            }
        };

        // Handles each speed sample: smooths it, stores it in the plot history, shows it, adds it
        // to the performance totals and logs desired, measured and angular speed.
        mSpeedCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();

                Float currentSpeed = b.getFloat("currentSpeed");
                final Float currentAngularVelocity = b.getFloat("currentAngularVelocity");
                // Time since the chronometer base, which onStartButtonClicked shifts forward on
                // restart so paused time is left out.
                final long timeStamp = SystemClock.elapsedRealtime() - mChronometer.getBase();

                // Smoothing applies only when debug output is off, e.g. factor 20, accumulator
                // 10.0 and a reading of 12.0 give (10 * 80 + 12 * 20) / 100 = 10.4 km/h.
                if (!ConfigurationParameters.enableDebugOutput) {
                    final int smoothingFactor = ConfigurationParameters.speedSmoothingFactor;
                    mSpeedAcumulator = (mSpeedAcumulator * (100 - smoothingFactor) + currentSpeed * smoothingFactor) / 100.0f;
                    currentSpeed = mSpeedAcumulator;
                }
                // addToHistory drops the sample while the chronometer is stopped, but the text
                // view and performance data are still updated.
                addToHistory(mSpeedHistory, currentSpeed, timeStamp);
                mSpeedInfoText.setText(String.format("%3.1f", currentSpeed));
                TrainingPerformanceData.onNewVelocity(currentSpeed);

                if (speedLogger != null) {
                    // In pulse mode the set point is in beats per minute, so the speed log writes
                    // 0 as the desired speed.
                    float loggerSetPoint = mCurrentSetpoint;
                    if (mCurrentControlMode == ConfigurationParameters.ControlMode.PULSE_MODE) {
                        loggerSetPoint = 0.0f;
                    }
                    speedLogger.logValues(
                            loggerSetPoint +
                                    " " + currentSpeed.toString() +
                                    " " + currentAngularVelocity.toString());
                }
            }
        };

        // Converts the device position from metres to km for the distance view, the performance
        // data and the distance log, e.g. 1500 m shows as 1.50.
        mPositionCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();

                Float currentPosition = b.getFloat("currentPosition");
                currentPosition /= 1000.0f; // show distance in km

                mDistanceInfoText.setText(String.format("%2.2f", currentPosition));
                TrainingPerformanceData.setDistanceKm(currentPosition);

                if (traveledDistanceLogger != null) {
                    traveledDistanceLogger.logValues(currentPosition.toString());
                }
            }
        };

        // Logs every error code; a safety switch error also stops the chronometer and shows one
        // non-cancelable alert.
        mErrorCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Integer currentError = msg.getData().getInt("currentError");

                if (errorLogger != null) {
                    errorLogger.logValues(currentError.toString());
                }
                // The stop runs on every such error, while the flag lets only the first one open a
                // dialog until it is confirmed.
                if (currentError.equals(IRufus.SAFETY_SWITCH_OFF)) {  // Safety rope detached
                    onStopButtonClicked();
                    if (mAlertDialogIsActive == false) {
                        mAlertDialogIsActive = true;
                        Log.e(TAG, "EMERGENCY: Safety rope has been detached. " + currentError + " " + IRufus.SAFETY_SWITCH_OFF);
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrainingActivity.this);
                        builder.setMessage(
                                Html.fromHtml(
                                        "<font color='#000000'> " +
                                                getResources().getString(R.string.safetyRopeReleasedAlertText) +
                                                " </font>"))
                                .setCancelable(false).setPositiveButton(R.string.alertOKText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Clearing the flag lets a later safety error show a new
                                        // alert; reopening the control panel lets the user
                                        // restart.
                                        mAlertDialogIsActive = false;
                                        bringUpControlPanel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        };

        // Logs module and status codes together with a combined code, e.g. module 3 and status 7
        // give 3 * 100 + 7 = 307.
        mModuleStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                Integer currentModuleCode = b.getInt("currentModuleCode");
                Integer currentStatusCode = b.getInt("currentStatusCode");
                int combinedCode = currentModuleCode * 100 + currentStatusCode;

                if (moduleStatusLogger != null) {
                    String statusCodes = currentModuleCode + " " + currentStatusCode + " " + combinedCode;
                    moduleStatusLogger.logValues(statusCodes);
                }
            }
        };

        mPulseCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Readings are clamped to 0–300 before use, e.g. 350 shows and is stored as 300.
                float currentPulse = msg.getData().getFloat("currentPulse");
                currentPulse = clampValueFloat(0.0f, 300.0f, currentPulse);
                mHeartRateInfoText.setText(String.format("%3.0f %n", currentPulse));
                // The clamped value is truncated to int for the performance totals, e.g. 72.9
                // becomes 72.
                TrainingPerformanceData.onNewHeartRate((int) currentPulse);

                final long timeStamp = SystemClock.elapsedRealtime() - mChronometer.getBase();
                addToHistory(mHeartRateHistory, currentPulse, timeStamp);


                if (pulseLogger != null) {
                    // In speed mode the set point is in km/h, so the pulse log writes 0 as the
                    // desired pulse.
                    float loggerSetPoint = mCurrentSetpoint;
                    if (mCurrentControlMode == ConfigurationParameters.ControlMode.SPEED_MODE) {
                        loggerSetPoint = 0.0f;
                    }
                    pulseLogger.logValues(loggerSetPoint + " " + currentPulse);
                }

                if (ConfigurationParameters.connectionType == BioSensorService.ConnectionType.ANT) {

                }
            }
        };

        // A fresh list per onCreate, so values logged as changes are compared only against what
        // this session has received.
        mParametersList = new ParametersList();

        // Runs for each parameter the device reports; lower and upper limits are read only when
        // the bundle holds them.
        mConfigurationCallbackHandler = new Handler() {

            boolean firstHeadingCalibrationSet;

            @Override
            // run whenever a parameter is received from RUFUS
            // key, value, type, upper and lower limit (limits are optional, only sent if available)
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                Log.d(TAG, "Received new dynamic reconfigure update: ");
                final String key = b.getString("rufusParameterKey");
                final String value = b.getString("rufusParameterValue");
                final String strType = b.getString("rufusParameterType");
                Log.d(TAG, "\t\t[ " + key + ", " + value + ", " + strType + " ]");

                // A null type is only logged; the item is still built with it and stored.
                ParameterItem.ParameterType type = ParameterItem.getTypeFromString(strType);
                if (type == null) {
                    Log.e(TAG, "Received parameter type is invalid!! Setting to null..");
                }

                ParameterItem item = new ParameterItem(type, key, value);
                
                // check for lower and upper limit
                if (b.get("rufusParameterLowerLimit") != null) {
                    // Limits travel as strings, as the value does, and are passed to the item
                    // unchanged.
                    final String lowerLimit = b.getString("rufusParameterLowerLimit");
                    Log.d(TAG, "\t\t\twith lower limit = " + lowerLimit);
                    item.setLowerLimit(lowerLimit);
                }
                if (b.get("rufusParameterUpperLimit") != null) {
                    final String upperLimit = b.getString("rufusParameterUpperLimit");
                    Log.d(TAG, "\t\t\twith upper limit = " + upperLimit);
                    item.setUpperLimit(upperLimit);
                }

                // A parameter is logged when its key is new or its value differs from the stored
                // one, e.g. receiving the same key with the same value twice logs it once.
                if (mParametersList.findIndexByKey(item.getKey()) >= 0) {
                    ParameterItem oldItem = mParametersList.get(mParametersList.findIndexByKey(item.getKey()));
                    // Values are compared as strings, so "1.0" and "1" count as different.
                    if (!oldItem.getValue().equals(item.getValue())) {
                        if (mParameterLogger != null) {
                            mParameterLogger.logValues(item.getKey() + " " + item.getValue());
                        }
                    }
                } 
                else {
                    if (mParameterLogger != null) {
                        mParameterLogger.logValues(item.getKey() + " " + item.getValue());
                    }
                }
                // The item is added whether or not it was logged, so the list always sees the
                // latest report.
                mParametersList.add(item);
            }
        };

        // Writes each debug line from the device as received while its logger is open.
        mDebugLogDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String debugData = msg.getData().getString("debug_log_data");
                if (mDebugLogDataLogger != null) {
                    mDebugLogDataLogger.logValues(debugData);
                }
            }
        };

        // Logs position X, Y, Z and roll, pitch, yaw as one space-separated line; the handler is
        // registered only when pose is enabled.
        mPoseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               Bundle b = msg.getData();
               Float x = b.getFloat("currentPosePositionX");
               Float y = b.getFloat("currentPosePositionY");
               Float z = b.getFloat("currentPosePositionZ");
               Float roll = b.getFloat("currentPoseOrientationRoll");
               Float pitch = b.getFloat("currentPoseOrientationPitch");
               Float yaw = b.getFloat("currentPoseOrientationYaw");

                if (mPoseLogger != null) {
                    mPoseLogger.logValues(x.toString()
                            + " " + y.toString()
                            + " "+ z.toString()
                            + " " + roll.toString()
                            + " " + pitch.toString()
                            + " " + yaw.toString());
                }
            }
        };

        // Registration comes after every handler and logger above is set up, so no device callback
        // can find a field still unset.
        mRufusHandler.setDynamicReconfiguration(mConfigurationCallbackHandler);
        mRufusHandler.setPositionHandler(mPositionCallbackHandler);
        mRufusHandler.setSpeedHandler(mSpeedCallbackHandler);
        mRufusHandler.setMotorVoltageHandler(mMotorVoltageCallbackHandler);
        mRufusHandler.setMotorCurrentHandler(motorCurrentCallbackHandler);
        mRufusHandler.setStateHandler(mStateCallbackHandler);
        mRufusHandler.setErrorHandler(mErrorCallbackHandler);
        mRufusHandler.setModuleStatusHandler(mModuleStatusHandler);
        mRufusHandler.setPulseHandler(mPulseCallbackHandler);
        mRufusHandler.setBeltVoltageHandler(mHandleBarsVoltageCallbackHandler);
        mRufusHandler.setDebugLogDataHandler(mDebugLogDataHandler);
        if (ConfigurationParameters.enablePose) {
            mRufusHandler.setPoseHandler(mPoseHandler);
        }

        // Cleared so the first GPS fix of this session logs a distance of zero.
        lastLocation = null;

        // Acquire a reference to the system Location Manager
        if (ConfigurationParameters.enableGPS) {
            // Updates are asked for at most every 100 ms and at least 1 m of movement; without
            // location permission the session runs without GPS logging.
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Register the listener with the Location Manager to receive location updates
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, this);
            } catch (SecurityException e) {
                // Location permission not granted, run without GPS updates
            }
        }

        // Tells the device the session folder name and start time, and adds the folder name itself
        // as a parameter key with value "0".
        mRufusHandler.setParameter("session.current.key", Logger.getFolderName());
        Long sessionTimeStamp = System.currentTimeMillis();
        mRufusHandler.setParameter("session.current.stamp", sessionTimeStamp.toString());
        mRufusHandler.setParameter(Logger.getFolderName(), "0");

        // Sends the pulse controller gain and handle bar sensitivity from the app settings to the
        // device as strings.
        mRufusHandler.setParameter("config.pulsecontrol.pifuzzy.pid.p", String.valueOf(ConfigurationParameters.pGainPulseController));
        mRufusHandler.setParameter("config.handle.threshold", String.valueOf(ConfigurationParameters.handleBarSensitivity));

        // Each metadata line is a key, one space, then the value, matching the header written when
        // the logger was opened.
        if (mMetaDataLogger != null) {
            // entry format: [key, value]
            mMetaDataLogger.logValues("userDataFolder " + ConfigurationParameters.performanceDataDirectory);
            mMetaDataLogger.logValues("userProgramsFolder " + ConfigurationParameters.trainingProgramsDirectory);
            String appVersionName;
            try {
                // The app's version name comes from the package manager; if it cannot be found,
                // the error text is logged in place of the version.
                appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                mMetaDataLogger.logValues("appVersion " + appVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                mMetaDataLogger.logValues("Error trying to read version name. " + e.getMessage());
                Log.e(TAG, "Error recovering version name.", e);
            }
            mMetaDataLogger.logValues("rufusProtocolVersion " + ProtocolCommandMapper.getProtocolVersion());

            // Heart monitor traits
            String connectionType = "unknown";
            String connectionDeviceId = "unknown";
            // Without a chosen heart monitor both type and device id stay "unknown".
            if (ConfigurationParameters.connectionType != null) {
                switch (ConfigurationParameters.connectionType) {
                    case ANT:
                        connectionType = "ANT";
                        break;
                    case BT_SMART:
                        connectionType = "BT_SMART";
                        break;
                    case BLUETOOTH:
                        connectionType = "BLUETOOTH";
                        break;
                    default:
                        // Nothing to do
                }
                // The default device id is looked up by the enum ordinal, so the array order has
                // to follow the ConnectionType declaration order.
                connectionDeviceId = ConfigurationParameters.defaultHeartMonitorDevices
                        [ConfigurationParameters.connectionType.ordinal()];
            }
            mMetaDataLogger.logValues("bioSensorConnectionType " + connectionType);
            mMetaDataLogger.logValues("bioSensorConnectionId " + connectionDeviceId);

            mMetaDataLogger.logValues("sessionFolder " + Logger.getFolderName());
            String fileName = "unknown";
            // The program name is logged only in program mode; a missing file name logs as an
            // empty value.
            Bundle parameterBundle = this.getIntent().getExtras();
            if (parameterBundle != null && parameterBundle.getBoolean("isTrainingProgramMode", false)) {
                fileName = parameterBundle.getString("trainingProgramFileName", "");
            }
            mMetaDataLogger.logValues("programName " + fileName);
            mMetaDataLogger.logValues("androidVersion " + Build.VERSION.RELEASE);
            mMetaDataLogger.logValues("androidSdk " + Build.VERSION.SDK_INT);

            mMetaDataLogger.logValues("tabletBuildManufacturer " + Build.MANUFACTURER);
            mMetaDataLogger.logValues("tabletBuildModel " + Build.MODEL);
            mMetaDataLogger.logValues("tabletBuildSerial " + Build.SERIAL);
            mMetaDataLogger.logValues("tabletBuildId " + Build.ID);
            mMetaDataLogger.logValues("tabletBuildDevice " + Build.DEVICE);
            mMetaDataLogger.logValues("tabletBuildProduct " + Build.PRODUCT);
            mMetaDataLogger.logValues("tabletBuildHardware " + Build.HARDWARE);
            mMetaDataLogger.logValues("tabletBuildDisplay " + Build.DISPLAY);
            // Reads one system property through reflection; any failure leaves that line out of
            // the metadata log.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                String serial = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
                mMetaDataLogger.logValues("tabletSamsungSerial " + serial);
            } catch (Exception e0) {
                // Ignore if serial cannot be recovered
            }

            // Some GUI user options
            mMetaDataLogger.logValues("guiOptionIsDryRun " + ConfigurationParameters.isDryRun);
            mMetaDataLogger.logValues("guiOptionEnableDebugOutput " + ConfigurationParameters.enableDebugOutput);
            mMetaDataLogger.logValues("guiOptionEnableDeveloperSettings " + ConfigurationParameters.enableDeveloperSettings);
            mMetaDataLogger.logValues("guiOptionEnableManualHeadingControlFeature " + ConfigurationParameters.enableManualHeadingControlFeature);
            mMetaDataLogger.logValues("guiOptionEnableGPS " + ConfigurationParameters.enableGPS);
            mMetaDataLogger.logValues("guiOptionEnablePose " + ConfigurationParameters.enablePose);
            mMetaDataLogger.logValues("guiOptionEnableRSSIFeature " + ConfigurationParameters.enableRSSIFeature);
        }

        // Runs after the loggers are opened, so the file count stored with the initial run covers
        // what the session folder holds at this point.
        saveTrainingRunInitial();

        // If the program failed to load, the error dialog opened by setControlMode brings up the
        // control panel when confirmed instead.
        if (!mErrorLoadingTrainningProgram) {
            // Start the training by showing the control panel
            bringUpControlPanel();
        }
    }

    /**
     * Binds the heart monitor service chosen in the settings and registers for battery updates
     * every time the activity comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the service bound once per activity instance across pause and resume;
        // only onDestroy clears it. With no heart-rate source chosen, no service is bound.
        if (!mIsBioSensorServiceBound && ConfigurationParameters.connectionType != null) {
            Intent bioSensorServiceIntent = null;
            switch (ConfigurationParameters.connectionType) {
            case ANT:
                bioSensorServiceIntent = new Intent(this, AntPlusHeartMonitorConnectionManager.class);
                break;
            case BT_SMART:
                bioSensorServiceIntent = new Intent(this, BTSmartHRMConnectionManager.class);
                break;
            case BLUETOOTH:
                bioSensorServiceIntent = new Intent(this, BTHeartMonitorConnectionManager.class);
                break;
            default:
                // Nothing to do
            }
            // BIND_IMPORTANT raises the service's priority to that of the foreground activity
            // while bound.
            this.bindService(bioSensorServiceIntent, mBioSensorServiceConnection, Context.BIND_IMPORTANT);
            mIsBioSensorServiceBound = true;
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering and the bar fills in at once.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mSystemPowerConnectionReceiver, ifilter);
    }

    /**
     * Leaving the foreground ends the session: the clock and device motion stop, GPS updates end,
     * all loggers are closed and the run is saved.
     */
    @Override
    public void onPause() {
        onStopButtonClicked();
        mRufusHandler.stopMotion();
        mChronometer.destroyDrawingCache();

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // closeAllLoggers nulls every logger, so handler messages that still arrive afterwards
        // skip their logging.
        closeAllLoggers();
        // Runs after the loggers are closed so the file count it stores reflects the finished
        // session folder.
        saveTrainingRun();

        super.onPause();
    }

    /**
     * Repeats the onPause steps; the loggers are already null by then and the performance log was
     * nulled after its first write, so nothing is closed or written twice.
     */
    @Override
    public void onDestroy() {
        onStopButtonClicked();
        mRufusHandler.stopMotion();
        mChronometer.destroyDrawingCache();

        closeAllLoggers();
        saveTrainingRun();

        // The listener is unregistered before unbinding so the service no longer calls back into
        // this activity.
        if (mBioSensorInterface != null) {
            mBioSensorInterface.unregisterBioSensorListener(this);
        }
        if (mIsBioSensorServiceBound) {
            unbindService(mBioSensorServiceConnection);
            mIsBioSensorServiceBound = false;
        }
        unregisterReceiver(mSystemPowerConnectionReceiver);

        super.onDestroy();
    }

    /**
     * A tap on any of the four training layouts opens the control panel; bringUpControlPanel
     * ignores the tap if it is already showing.
     */
    @Override
    public void onClick(final android.view.View v) {
        Log.v(TAG, "Screen clicked! view Id: " + v.getId());
        switch (v.getId()) {
            case R.id.layout_map_tab:
                bringUpControlPanel();
                break;
            case R.id.layoutPerformanceTable:
                bringUpControlPanel();
                break;
            case R.id.layoutPlots:
                bringUpControlPanel();
                break;
            case R.id.layoutTrainingScreen:
                bringUpControlPanel();
                break;
            default:
                // Ignore other clicks
                break;
        }
    }

    /**
     * Called on each chronometer tick while it runs; it advances the training program, updates the
     * session duration and refreshes the performance tab.
     */
    @Override
    public void onChronometerTick(final Chronometer chronometer) {
        final long timeStamp = SystemClock.elapsedRealtime() - chronometer.getBase();
        // Rounds to the nearest second, e.g. 2499 ms gives 2 and 2500 ms gives 3.
        int timeStampInSeconds = (int) Math.round(timeStamp / 1000.0);

        // Apply the next program set point, or switch to manual mode if the program ended
        if (timeStampInSeconds >= mNextTimeSetpointChange && mIsTrainingProgramMode) {
            Log.d(TAG, "Training mode, reached next set point change: " + mNextTimeSetpointChange);

            // The entry at the index gives the new set point and the one after it the time of the
            // following change, so the index grows by two, e.g. index 2 reads the set point from
            // entry 2 and the time from entry 3, leaving 4.
            if (mCurrentSetpointIndex < mTrainingProgram.size()) {
                // There are still set points in the program
                mCurrentSetpoint = mTrainingProgram.getY(mCurrentSetpointIndex++).floatValue();
                mNextTimeSetpointChange = mTrainingProgram.getXInSeconds(mCurrentSetpointIndex++);

                Log.d(TAG, "New set point: " + mCurrentSetpoint);
                // The panel is updated only while open, since mControlPanel still points at the
                // last dialog after it is dismissed.
                if (mIsControlPanelActive) {
                    mControlPanel.setCurrentSetPoint(mCurrentSetpoint);
                }

                // The new set point is sent to the device in the unit of the current mode.
                switch (mCurrentControlMode) {
                case SPEED_MODE:
                    mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetpoint);
                    break;
                case PULSE_MODE:
                    mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetpoint);
                    break;
                default:
                    break;
                }
            } else {
                // With no program entries left, the device stops, the clock stops and the session
                // continues in manual mode with the last set point.
                Log.d(TAG, "Training program ended! Entering manual mode...");
                mRufusHandler.stopMotion();

                // Stop chronometer
                mTimeWhenStopped = SystemClock.elapsedRealtime() - mChronometer.getBase();
                // The time at stop is saved first, so a later start resumes from the program's
                // end.
                mChronometer.stop();
                mIsChronometerRunning = false;

                // Initialize set point history with the last manual set point
                mManualSetPointHistory = new SensorHistorySeries(
                    mSpeedHistory.getShiftTime(),
                    mSpeedHistory.getMaxTimeStamp(),
                    "ManualSetpoints");
                // Reseeds the manual set point history with the last program value at the current
                // second, so the manual plot starts where the program ended.
                mManualSetPointHistory.addReading(mCurrentSetpoint, timeStampInSeconds);

                if (mPlotsFragment != null) {
                    mPlotsFragment.changeToManualControlMode();
                }

                // From here addToHistory records manual set points and this tick branch no longer
                // runs.
                mIsTrainingProgramMode = false;
            }
        }

        // The cast happens before the division, so 90500 ms gives 90 seconds.
        TrainingPerformanceData.setDurationSeconds((int) timeStamp / 1000);

        // Tab position 2 holds the performance fragment in TrainingTabsFragmentPagerAdapter, so it
        // is refreshed only while visible.
        if (mTabLayout.getSelectedTabPosition() == 2) {
            mPerformanceFragment.updateStatus();
        }
    } 

    /**
     * Opens a new control panel showing the current mode, set point and heading set point, unless
     * one is already open.
     */
    private void bringUpControlPanel() {
        if (!mIsControlPanelActive) {
            mIsControlPanelActive = true;
            mControlPanel = new ControlPanelDialog(mCurrentControlMode, mCurrentSetpoint, mCurrentHeadingSetpoint);
            mControlPanel.show(getFragmentManager(), "Control Panel");
        }
    }

    /**
     * Resolves the mode from the intent extras: a valid manualControlMode index wins, then a
     * training program file, then SPEED_MODE, e.g. index 1 picks values()[1] while -1 or an index
     * past the enum falls through.
     */
    public void setControlMode() {
        Bundle parameterBundle = this.getIntent().getExtras();
        int tmpControlMode = -1;
        String fileName = "";
        if (parameterBundle != null) {
            tmpControlMode = parameterBundle.getInt("manualControlMode", -1);
            mIsTrainingProgramMode = parameterBundle.getBoolean("isTrainingProgramMode", false);
            fileName = parameterBundle.getString("trainingProgramFileName", "");
        }
        
        if (tmpControlMode >= 0 && tmpControlMode < ConfigurationParameters.ControlMode.values().length) {
            mCurrentControlMode = ConfigurationParameters.ControlMode.values()[tmpControlMode];
        } else if (mIsTrainingProgramMode) {
            // A null result means the file could not be loaded and switches to the error path
            // below.
            mTrainingProgram = FileReader.loadProgramFromFile(fileName);
            if (mTrainingProgram != null) {
                mCurrentControlMode = mTrainingProgram.getTrainingMode();
                mCurrentSetpointIndex = 0;
                // Reads the first set point and the time of the first change, leaving the index at
                // 2 for the first tick.
                mCurrentSetpoint = mTrainingProgram.getY(mCurrentSetpointIndex++).floatValue();
                mNextTimeSetpointChange = mTrainingProgram.getXInSeconds(mCurrentSetpointIndex++);
            } else {
                mErrorLoadingTrainningProgram = true;
            }
        } else {
            Log.w(TAG, "No control mode parameter found. Taking default: SPEED_MODE");
            mCurrentControlMode = ConfigurationParameters.ControlMode.SPEED_MODE;
        }

        // On a load failure the session falls back to manual speed mode, and confirming the dialog
        // opens the control panel.
        if (mErrorLoadingTrainningProgram) {
            Log.e(TAG, "Error loading program: " + fileName + " changing to manual SPEED_MODE");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error loading training file!")
            .setMessage("This might be due to syntax errors.\nStarting manual speed control mode...")
            .setCancelable(false).setPositiveButton(
                    R.string.alertOKText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Clears the shared alert flag as the safety alert does, then opens the
                    // control panel.
                    mAlertDialogIsActive = false;
                    bringUpControlPanel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            mIsTrainingProgramMode = false;
            mCurrentControlMode = ConfigurationParameters.ControlMode.SPEED_MODE;
        }
    }

    /**
     * Smooths the motor voltage, maps it to a percentage rounded to tens, and redraws the device
     * battery bar only when that text changes.
     */
    private void updateMotorBattery(float currentVoltage) {
        // first-order low pass filter
        mMotorVoltageAcumulator = mMotorVoltageAcumulator * 0.9f + 0.1f * currentVoltage;

        // Maps 22 V to 0 and 24 V to 100 percent, e.g. 23 V gives (23 - 22) * 50 = 50; values
        // outside that range are clamped.
        float voltageInPercent = (mMotorVoltageAcumulator - 22.0f) * 50.0f;
        voltageInPercent = clampValueFloat(0.0f, 100.0f, voltageInPercent);

        // Compares against the text it would show so the drawable and progress are not reset on
        // every sample.
        if (!mRufusBatteryPercentage.getText()
                .equals(String.format("%2.0f", voltageInPercent / 10.0f) + "0%")) { // Only if value has changed...

            if (mRufusBatteryStatusBar != null) {
                // Below 20 percent the bar turns red, otherwise green.
                if (voltageInPercent < 20.0f) {
                    mRufusBatteryStatusBar.setProgressDrawable(ContextCompat.getDrawable(this,
                            R.drawable.battery_progress_color_red));
                } else {
                    mRufusBatteryStatusBar.setProgressDrawable(ContextCompat.getDrawable(this,
                            R.drawable.battery_progress_color_green));
                }
            }

            // Dividing by ten and appending "0" rounds to tens, e.g. 57 percent becomes 5.7,
            // formats as " 6" and shows as " 60%".
            voltageInPercent = voltageInPercent / 10.0f;
            mRufusBatteryPercentage.setText(String.format("%2.0f", voltageInPercent) + "0%");

            // The formatted digits plus "0" are parsed back, so the bar shows the same rounded
            // value as the text, e.g. " 60" gives 60.
            int batteryStatus = (int) Float.parseFloat(String.format("%2.0f", voltageInPercent) + "0");
            batteryStatus = clampValueInt(0, 100, batteryStatus);
            mRufusBatteryStatusBar.setProgress(batteryStatus);
        }
    }


    /**
     * Called from the battery receiver; the Thread object serves only as a Runnable, which
     * runOnUiThread runs on the UI thread.
     */
    private void updateSystemBattery(final int batteryPct) {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                if (!mSystemBatteryPercentage.getText().equals(batteryPct + "%")) { // Only if value has changed...
                    if (mSystemBatteryStatusBar != null) {
                        // Below 20 percent the bar turns red, otherwise green; the work is skipped
                        // if the text already shows this percentage.
                        if (batteryPct < 20) {
                            mSystemBatteryStatusBar
                                    .setProgressDrawable(ContextCompat.getDrawable(TrainingActivity.this,
                                            R.drawable.battery_progress_color_red));
                        } else {
                            mSystemBatteryStatusBar
                                    .setProgressDrawable(ContextCompat.getDrawable(TrainingActivity.this,
                                            R.drawable.battery_progress_color_green));
                        }
                    }
                    mSystemBatteryPercentage.setText(batteryPct + "%");
                    mSystemBatteryStatusBar.setProgress(batteryPct);
                }
            }
        }));
    }

    /**
     * Adds a reading to a plot history while the chronometer runs, at most once per plotting
     * interval, and tells the plots tab about it.
     */
    private void addToHistory(final SensorHistorySeries history, final float sensorReading, final long timeStamp) {
        if (history != null && mIsChronometerRunning) {
            // Timestamps are rounded to whole seconds, e.g. 3600 ms becomes 4.
            int timeStampInSeconds = (int) Math.round(timeStamp / 1000.0);
            // Add to history only if enough time has passed since the last
            // recorded value (limited by the maximum plotting frequency)
            if (timeStampInSeconds - history.getLastTimeStamp() >= 1.0f / ConfigurationParameters.maxPlottingFrequency) {
                history.addReading(sensorReading, timeStampInSeconds);

                if (!mIsTrainingProgramMode) {
                    // In manual mode each accepted speed or heart-rate reading also appends the
                    // current set point, so the set point line covers the same seconds.
                    mManualSetPointHistory.addReading(mCurrentSetpoint, timeStampInSeconds);
                }

                // The plots fragment is told only while tab 0, the plots tab, is selected.
                if (timeStampInSeconds > history.getMaxTimeStampInMin() && mTabLayout.getSelectedTabPosition() == 0) {
                    mPlotsFragment.onSensorHistoryTimeLimitReached(history);
                }

                if (mTabLayout.getSelectedTabPosition() == 0) {
                    mPlotsFragment.onSensorHistoryChanged(history);
                }
            }
        }
    }

    /**
     * Limits a value to min..max, e.g. clamping 350 to 0..300 gives 300.
     */
    private float clampValueFloat(final float min, final float max, float value) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Integer form of the same clamp, e.g. clamping -5 to 0..100 gives 0.
     */
    private int clampValueInt(final int min, final int max, int value) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Closes every stream logger that is still open and sets it to null, so a second call does
     * nothing and later handler messages skip logging.
     */
    private void closeAllLoggers() {
        Log.i(TAG, "Closing all loggers.");
        if (speedLogger != null) {
            speedLogger.close();
            speedLogger = null;
        }
        if (pulseLogger != null) {
            pulseLogger.close();
            pulseLogger = null;
        }
        if (errorLogger != null) {
            errorLogger.close();
            errorLogger = null;
        }
        if (moduleStatusLogger != null) {
            moduleStatusLogger.close();
            moduleStatusLogger = null;
        }
        if (stateLogger != null) {
            stateLogger.close();
            stateLogger = null;
        }
        if (motorVoltageLogger != null) {
            motorVoltageLogger.close();
            motorVoltageLogger = null;
        }
        if (motorCurrentLogger != null) {
            motorCurrentLogger.close();
            motorCurrentLogger = null;
        }
        if (handleBarVoltageLogger != null) {
            handleBarVoltageLogger.close();
            handleBarVoltageLogger = null;
        }
        if (beltVoltageLogger != null) {
            beltVoltageLogger.close();
            beltVoltageLogger = null;
        }
        if (traveledDistanceLogger != null) {
            traveledDistanceLogger.close();
            traveledDistanceLogger = null;
        }
        if (mRSSILogger != null) {
            mRSSILogger.close();
            mRSSILogger = null;
        }
        if (mParameterLogger != null) {
            mParameterLogger.close();
            mParameterLogger = null;
        }
        if (mMetaDataLogger != null) {
            mMetaDataLogger.close();
            mMetaDataLogger = null;
        }
        if (gpsLogger != null) {
            gpsLogger.close();
            gpsLogger = null;
        }
        if (mPoseLogger != null) {
            mPoseLogger.close();
            mPoseLogger = null;
        }
        if (mDebugLogDataLogger != null) {
            mDebugLogDataLogger.close();
            mDebugLogDataLogger = null;
        }

        // mTrainingPerformanceDataLogger is closed after it is written...
    }

    @Override
    public void onStartButtonClicked() {
        // Moves the base back by the time already run, e.g. after stopping at 90000 ms the clock
        // restarts at 1:30 and history timestamps continue from 90 s.
        mChronometer.setBase(SystemClock.elapsedRealtime() - mTimeWhenStopped);
        mChronometer.start();
        mIsChronometerRunning = true;

        if (mGMapsFragment != null) {
            // The map tab is told of the start only if the pager has created it.
            mGMapsFragment.onTrainingStarted();
        }
    }

    @Override
    public void onStopButtonClicked() {
        // Guarded by the running flag, so repeated calls from IDLE, SAFETY_SWITCH_OFF, onPause and
        // onDestroy record the stop time only once.
        if (mIsChronometerRunning) {
            mIsChronometerRunning = false;
            // Stores the elapsed time for the next start and for the duration in saveTrainingRun,
            // e.g. 90500 ms.
            mTimeWhenStopped = SystemClock.elapsedRealtime() - mChronometer.getBase();
            mChronometer.stop();

            if (mGMapsFragment != null) {
                mGMapsFragment.onTrainingStopped();
            }
        }
    }

    /**
     * Only records the value shown by the control panel and used in the logs and manual history.
     */
    @Override
    public void onNewSetPoint(float setPoint) {
        mCurrentSetpoint = setPoint;
    }

    /**
     * Only stores the heading; it is passed to the next control panel that is opened.
     */
    @Override
    public void onNewHeadingSetPoint(float headingSetPoint) {
        mCurrentHeadingSetpoint = headingSetPoint;
    }

    /**
     * Dismisses the panel, stops the clock and closes the activity; stopping motion, closing
     * loggers and saving happen in onPause and onDestroy.
     */
    @Override
    public void onHomeButtonClicked() {
        mControlPanel.dismiss();
        mChronometer.stop();
        this.finish();
    }

    /**
     * Allows the next tap or alert to open a new control panel.
     */
    @Override
    public void onDismissControlPanel() {
        mIsControlPanelActive = false;
    }

    /**
     * Writes each RSSI value from the heart monitor service while the RSSI logger is open.
     */
    @Override
    public void onBioSensorRSSIData(final int rssi) {
        if (mRSSILogger != null) {
            mRSSILogger.logValues(String.valueOf(rssi));
        }
    }

    @Override
    public void onBioSensorHeartRateData(final int heartRate) {
    }

    /**
     * The heart monitor's battery level is written to the belt voltage log.
     */
    @Override
    public void onBioSensorBatteryData(final int batteryLevel) {
        if (beltVoltageLogger != null) {
            beltVoltageLogger.logValues(String.valueOf(batteryLevel));
        }
    }

    /**
     * Logs each GPS fix with its distance in metres from the previous one and passes the altitude
     * to the performance data.
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Called when a new location is found by the GPS location provider.

        float distance = 0.0f;

        // Location.distanceTo gives metres between the two fixes; the first fix of a session logs
        // 0.
        if (lastLocation != null) {
            distance = location.distanceTo(lastLocation);
        }
        lastLocation = location;

        TrainingPerformanceData.onNewAltitude(location.getAltitude());

        if (gpsLogger != null) {
            gpsLogger.logValues(Double.toString(location.getLatitude()) +
                    " " + Double.toString(location.getLongitude()) +
                    " " + Double.toString(location.getAltitude()) +
                    " " + Float.toString(location.getAccuracy()) +
                    " " + Float.toString(location.getSpeed()) +
                    " " + Float.toString(location.getBearing()) +
                    " " + Float.toString(distance));
        }
    }

    @Override
    public void onProviderEnabled(final String provider) {

    }

    @Override
    public void onProviderDisabled(final String provider) {

    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }

    /**
     * Posts a text update to the UI thread; concatenating with "" makes a null text show as
     * "null".
     */
    private void updateGui(final TextView targetTextView, final String text) {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                targetTextView.setText("" + text);
            }

        }));
    }
    
    /**
     * For users with an id above 1, appends a placeholder run for this session to the upload list
     * in that user's preferences; saveTrainingRun later fills in its end time, duration and
     * distance.
     */
    protected void saveTrainingRunInitial() {
        int userid = ConfigurationParameters.userId;
        if (userid > 1) {
            Bundle parameterBundle = this.getIntent().getExtras();

            SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userid, this);
            // The upload list is a JSON array string, read as an empty array when nothing has been
            // stored yet.
            String runs = pref.getString("trainingruns_forupload", "[]");
            
            try {
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String tStarted = sdfDateTime.format(new Date(timeActivityStarted));
           
                // Keeps only the last path segment of the session folder, e.g. a/b/c gives c;
                // saveTrainingRun uses it to find this run again.
                String folder = Logger.getFolderName().substring(Logger.getFolderName().lastIndexOf("/") + 1);
                            
                TrainingRun run = new TrainingRun();
                run.id = 0;
                run.userid = userid;
                run.plan = parameterBundle != null ? parameterBundle.getInt("planId", 0) : 0;
                run.unit = parameterBundle != null ? parameterBundle.getInt("planStep", 0) : 0;
                run.timeStart = tStarted;
                // End time is formatted from the epoch as a placeholder until saveTrainingRun
                // replaces it.
                run.timeEnd = sdfDateTime.format(new Date(0));
                run.effectiveDuration = 0.0;
                run.distance = 0.0;
                run.folder = folder;
                // The file count reflects the loggers opened so far; saveTrainingRun counts again
                // at the end.
                run.numFiles = (new File(Logger.getFolderName())).list().length;
            
                JSONArray jarray = new JSONArray(runs);
                jarray.put(run.getJSON());
                runs = jarray.toString();

                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("trainingruns_forupload", runs);
                // commit writes the preferences synchronously, so the placeholder is stored before
                // the session goes on.
                prefEditor.commit(); 
            } catch (JSONException e) {
                Log.i(TAG, "Exception in saveTrainingRunInitial(): " + e.toString());
            }
        }
    }    
    
    /**
     * For users with an id above 1, completes this session's entry in the upload list; in every
     * case it then writes the performance summary.
     */
    protected void saveTrainingRun() {
        int userid = ConfigurationParameters.userId;
        if (userid > 1) {
            SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userid, this);
            String runs = pref.getString("trainingruns_forupload", "[]");
            
            // Distance comes from the device's position, which onCreate reset to zero at session
            // start.
            double distance = mRufusHandler.getCurrentPositionMeters();
            // Duration is the chronometer time at the last stop in whole seconds, e.g. 90500 ms
            // gives 90.
            double duration = (int)(mTimeWhenStopped / 1000.0);

            try {
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String tStopped = sdfDateTime.format(new Date(System.currentTimeMillis()));
           
                String folder = Logger.getFolderName().substring(Logger.getFolderName().lastIndexOf("/") + 1);
                            
                // only the last stored run can belong to this session
                JSONArray jarray = new JSONArray(runs);
                // An empty list, or a last entry from another session, leaves the preferences
                // untouched. The session's performance data is still saved.
                int i = jarray.length() - 1;
                if (i < 0) {
                    saveTrainingPerformanceData();
                    return;
                }
                JSONObject json = jarray.getJSONObject(i);
                TrainingRun run = new TrainingRun(json);
                // Only an entry whose folder matches this session's folder is updated.
                if (!run.folder.equals(folder)) {
                    saveTrainingPerformanceData();
                    return;
                }
                run.timeEnd = tStopped;
                run.effectiveDuration = duration;
                run.distance = distance;
                // Counts the folder's entries again now that the loggers are closed.
                run.numFiles = (new File(Logger.getFolderName())).list().length;
                // replace the last element of the array
                jarray.put(i, run.getJSON());
                runs = jarray.toString();

                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("trainingruns_forupload", runs);
                prefEditor.commit(); 
            } catch (JSONException e) {
                Log.i(TAG, "Exception in saveTrainingRun(): " + e.toString());
            }



            // Also reached after a JSON error, so the performance summary is written even if the
            // upload list could not be updated.
            saveTrainingPerformanceData();
        } else {
            // guests keep the performance log of their sessions too
            saveTrainingPerformanceData();
        }
    }
    
    /**
     * Opens the performance log, writes the session summary as one JSON line tagged with the
     * control type, closes it and nulls the field, so later calls write nothing.
     */
    private void saveTrainingPerformanceData() {
        if (mTrainingPerformanceDataLogger != null) {
            mTrainingPerformanceDataLogger.open();
            try {
                switch (mCurrentControlMode) {
                case SPEED_MODE:
                    mTrainingPerformanceDataLogger.logValues(
                            TrainingPerformanceData.getJSONObject().put("Type", "Velocity control").toString());
                    break;
                case PULSE_MODE:
                    mTrainingPerformanceDataLogger.logValues(
                            TrainingPerformanceData.getJSONObject().put("Type", "Heart rate control").toString());
                    break;
                default:
                    // Nothing to do
                }
            } catch (JSONException e) {
                // If adding the type fails, the summary is written without a type.
                Log.w(TAG, "Error adding a mode to the training performance log. Logging with mode 'unknown'.");
                mTrainingPerformanceDataLogger.logValues(TrainingPerformanceData.getJSONObject().toString());
            }
            mTrainingPerformanceDataLogger.close();
            mTrainingPerformanceDataLogger = null;
        }
    }

    /**
     * Accessors for the session state; the history and program objects are returned by reference,
     * so readers see later readings too.
     */
    public ConfigurationParameters.ControlMode getControlMode() {
        return mCurrentControlMode;
    }

    public SensorHistorySeries getManualSetPointHistory() {
        return mManualSetPointHistory;
    }

    public SensorHistorySeries getHeartRateHistory() {
        return mHeartRateHistory;
    }

    public SensorHistorySeries getSpeedHistory() {
        return mSpeedHistory;
    }

    public TrainingProgramSeries getTrainingProgram() {
        return mTrainingProgram;
    }

    public boolean isTrainingProgramMode() {
        return mIsTrainingProgramMode;
    }

    /**
     * Static adapter for the three tabs (plots, map, performance); it records each fragment in the
     * activity's static fields because it holds no reference to the activity.
     */
    public static class TrainingTabsFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 3;
        /**
         * Static, so each new adapter overwrites the titles used by every adapter.
         */
        private static String tabTitles[];

        public TrainingTabsFragmentPagerAdapter(final FragmentManager fm, final Context context) {
            super(fm);
            // The titles array has to hold at least PAGE_COUNT entries, since getPageTitle indexes
            // it by tab position.
            tabTitles = context.getResources().getStringArray(R.array.trainingScreenTabsTitles);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions 0, 1 and 2 map to plots, map and performance; getCount keeps other
            // positions from being asked for.
            TrainingScreenBaseTabFragment fragment = null;
            switch (position) {
            case 0:
                mPlotsFragment = new TrainingPlotsFragment();
                fragment = mPlotsFragment;
                break;
            case 1:
                mGMapsFragment = new TrainingGMapsFragment();
                fragment = mGMapsFragment;
                break;
            case 2:
                mPerformanceFragment = new TrainingPerformanceFragment();
                fragment = mPerformanceFragment;
                break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles come from the string array in the same order as the tabs.
            return tabTitles[position];
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // FragmentPagerAdapter reuses a fragment already attached under its tag and calls
            // getItem only when none exists.
            Object fragment = super.instantiateItem(container, position);
            // a recreated activity gets its restored fragments here, not the ones from getItem
            if (fragment instanceof TrainingPlotsFragment) mPlotsFragment = (TrainingPlotsFragment) fragment;
            if (fragment instanceof TrainingGMapsFragment) mGMapsFragment = (TrainingGMapsFragment) fragment;
            if (fragment instanceof TrainingPerformanceFragment) mPerformanceFragment = (TrainingPerformanceFragment) fragment;
            return fragment;
        }

    }
}
