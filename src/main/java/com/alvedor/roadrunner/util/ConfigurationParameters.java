/*
 * Holds the app's process-wide settings as mutable static fields and refreshes them from Android
 * SharedPreferences. updateUserPreferences loads a whole preference file at once, while
 * updateParameterFromPreference applies a single changed key. Both then recompute the derived plot
 * grid steps, refresh rate and time shift through the private setPlot...AxisMarkers helpers, so
 * these stay in step with the ranges. setConnectionType must run before setDefaultDeviceId,
 * because the device slot is chosen from connectionType. setUserFolder switches the storage
 * directories between the shared pre-login folders and per-user folders.
 */
package com.alvedor.roadrunner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.alvedor.roadrunner.R;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.biosensor.BioSensorService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigurationParameters {

    /** Tag used for logging */
    public static final String TAG = "ConfigurationParameters";

    /** System parameters - never user specific */
    public static final String SYSTEM_HOME_DIRECTORY_PATH    = Environment.getExternalStorageDirectory().getPath();
    /**
     * setUserFolder builds per-user folders under this root as USERS_ROOT_FOLDER + "/" + id,
     * followed by one of the suffixes below.
     */
    public static final String USERS_ROOT_FOLDER             = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/users";
    public static final String DEFAULT_PERFORMANCE_DATA_DIRECTORY       = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/debug";
    public static final String DEFAULT_TRAINING_PROGRAMS_DIRECTORY      = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/training_programs";
    /**
     * This is the same path as DEFAULT_PERFORMANCE_DATA_DIRECTORY, so when setUserFolder falls
     * back to the defaults, session data and application logs share one folder. The initial
     * applicationLogsDirectory uses a different folder until setUserFolder first runs.
     */
    public static final String DEFAULT_USER_APPLICATION_LOGS_FOLDER     = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/debug";
    /**
     * The extension is stored without a leading dot.
     */
    public static final String TRAINING_PROGRAM_FILE_EXTENSION          = "rtp";
    /**
     * The three suffixes start with a slash because setUserFolder appends them directly to the
     * user root, for example USERS_ROOT_FOLDER + "/7" + "/plans".
     */
    public static final String USER_PLANS_FOLDER             = "/plans";
    public static final String USER_SESSIONS_FOLDER          = "/sessions";
    public static final String USER_APPLICATION_LOGS_FOLDER  = "/application";
    /**
     * Formatted once, when the class is initialized, so every use during one process run gets the
     * same name. The pattern uses dashes and an underscore instead of colons and spaces, and
     * follows the default time zone.
     */
    public static final String appStartStampedFolderName =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(System.currentTimeMillis()));

    public static final int NUM_TABS_HOME_SCREEN     = 4;
    public static final int SERVER_CONNECTION_TIMEOUT = 5000;
    public static final int LONG_CLICK_REPETITION_DELAY = 50;  // in milliseconds
    public static final String ALVEDOR_SERVER_URL  = "http://app-server.example/rufusserver/";
    public static final String ALVEDOR_SERVER_USER_REGISTRATION_URL  = "http://app-server.example/customer/account/create/";

    /**
     * User information
     * Can be set after the user is logged in
     */
    public static String userName = "unknown";
    /**
     * setUserFolder gives its own folders only to ids above 1, so this initial 0 matches the
     * pre-login defaults.
     */
    public static int    userId   = 0;
    public static boolean isUserLoggedIn = false;
    public static boolean autoLoginUser  = false;
    public static String serverSession = "";
    public static String serverCallbackURL = "";
    /**
     * Overwritten from the string preference prefUserRestHeartBeat, whose default is also 80.
     */
    public static int    restHeartBeat = 80; // set default value to 80 bpm
    public static int    userAge       = 30;

    /** Status and communication between parcels and services parameters */
    public static BioSensorService.ConnectionType connectionType = null;
    /**
     * Indexed by the ordinal of a BioSensorService.ConnectionType. setDefaultDeviceId writes only
     * the slot of the current connectionType, and every slot stays null until that happens.
     */
    public static String[] defaultHeartMonitorDevices = new String[3];
    public static boolean autoConnectHRMonitor    = true; // Automatic connection to HRM
    /**
     * Starts as true here, but loading a full preference file that lacks prefIsDryRun sets it to
     * false.
     */
    public static boolean isDryRun                = true;
    public static boolean enableDebugOutput       = false;
    public static boolean enablePulseModeFunctionality = true;
    public static boolean enableDeveloperSettings = false;
    public static boolean enableGPS               = true;
    public static boolean enablePose              = true;
    /**
     * Starts as false here, but updateUserPreferences sets it to true when prefEnableRSSI is
     * missing from a full preference file.
     */
    public static boolean enableRSSIFeature       = false;
    public static boolean enableManualHeadingControlFeature = true;
    public static float   speedDefaultSetpoint = 1.0f;
    public static float   speedIncrementDelta = 0.1f;
    public static float   pulseDefaultSetpoint = 125f;
    public static float   pulseIncrementDelta = 1f;
    public static float   headingDefaultSetpoint = 0f;
    public static float   headingIncrementDelta = 0.1f;

    /** Storage directory parameters */
    public static String performanceDataDirectory        = DEFAULT_PERFORMANCE_DATA_DIRECTORY;
    /**
     * These storage paths start at the pre-login folders and are reassigned by setUserFolder.
     */
    public static String trainingProgramsDirectory       = DEFAULT_TRAINING_PROGRAMS_DIRECTORY;
    public static String applicationLogsDirectory        = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/application";

    /** Plotting parameters */
    public static double timeStepValue   = 5.0;
    /**
     * Each step value is a grid spacing recomputed by a setPlot...AxisMarkers method whenever its
     * range changes. The initial values equal what those methods give for the initial ranges.
     */
    public static double heartRateStepValue  = 10.0;
    public static double heartRatePlotMin = 110.0;
    public static double heartRatePlotMax = 180.0;
    /**
     * timePlotMax is a range in minutes, read from prefPlotTimeRange as a whole number.
     * setPlotTimeAxisMarkers multiplies it by 60 to get seconds.
     */
    public static double timePlotMin     = 0.0;
    public static double timePlotMax     = 60.0;
    public static double speedStepValue   = 1.0;
    public static double speedPlotMin     = 6.0;
    public static double speedPlotMax     = 12.0;
    /**
     * The cast applies to timePlotMax before the multiplication, so the minutes are truncated
     * first; 60.0 gives 3600 seconds.
     */
    public static int maxTimeStamp            = (int) timePlotMax * 60;    // in seconds
    /**
     * 900 seconds equals what setPlotTimeAxisMarkers computes for the initial 60-minute range:
     * (int)(0.25 * 60) * 60.
     */
    public static int endOfPlotTimeShift      = 15 * 60;
    /**
     * Measured in updates per second, matching the method comments below, where 0.2 means one
     * update every five seconds.
     */
    public static float maxPlottingFrequency  = 1.0f;
    public static int speedSmoothingFactor   = 10;

    /** Controller parameters */
    public static float pGainPulseController;
    /**
     * pGainPulseController and handleBarSensitivity have no initializer, so both are 0 until a
     * full preference file is loaded.
     */
    public static float  handleBarSensitivity;

    /**
     * FileReader picks SPEED_MODE or PULSE_MODE from the setpointType line of a program file.
     */
    public enum ControlMode {SPEED_MODE, PULSE_MODE};
    /**
     * FileReader produces only the two ELAPSED_TIME values; the minute variant is converted to
     * seconds there.
     */
    public enum IntervalType {ELAPSED_TIME_IN_SECONDS, ELAPSED_TIME_IN_MINUTES, TRAVELED_DISTANCE_IN_METERS, TRAVELED_DISTANCE_IN_KILOMETERS};


    /**
     * Updates the system configuration parameters with the new user preferences.
     * @param sharedPreferences - the preferences loaded from the file
     *                            It can the general preferences file or a user specific file.
     */
    public static void updateUserPreferences(SharedPreferences sharedPreferences) {
        // A ClassCastException or NumberFormatException stops the assignments at the failing key.
        // Fields set before it keep their new values and later ones keep their old values. The
        // axis-marker recomputation at the end of the block is skipped.
        try {
            // prefAutoLoginUser serves as the marker of a full settings file. A file without it
            // supplies only the user name, under the separate key nameOfUser.
            if (sharedPreferences.contains("prefAutoLoginUser")) {
                userName 	= sharedPreferences.getString("prefUserName", "unknown");
                // These numbers are stored as strings and parsed with Integer.valueOf, so a value
                // such as "80.5" or an empty string throws NumberFormatException.
                restHeartBeat   = Integer.valueOf(
                        sharedPreferences.getString("prefUserRestHeartBeat", "80"));
                // Whole minutes are parsed here and stored into a double.
                timePlotMax     = Integer.valueOf(
                        sharedPreferences.getString("prefPlotTimeRange", "60"));
                heartRatePlotMin = Integer.valueOf(
                        sharedPreferences.getString("prefHeartRatePlotMin", "110"));
                heartRatePlotMax = Integer.valueOf(
                        sharedPreferences.getString("prefHeartRatePlotMax", "180"));
                speedPlotMin = Integer.valueOf(
                        sharedPreferences.getString("prefSpeedPlotMin", "6"));
                speedPlotMax = Integer.valueOf(
                        sharedPreferences.getString("prefSpeedPlotMax", "12"));
                speedSmoothingFactor = Integer.valueOf(
                        sharedPreferences.getString("prefSpeedSmoothingFactor", "10"));
                enableDebugOutput = sharedPreferences.getBoolean("prefEnableDebugOutput", false);
                isDryRun = sharedPreferences.getBoolean("prefIsDryRun", false);
                enableDeveloperSettings = sharedPreferences.getBoolean("prefEnableDeveloperSettings", false);
                // This must run before setDefaultDeviceId near the end of this block, which
                // selects the device slot from connectionType.
                setConnectionType(sharedPreferences.getString("prefConnectionType", null));
                autoConnectHRMonitor = sharedPreferences.getBoolean("prefAutoConnectHRMonitor", true);
                enableGPS = sharedPreferences.getBoolean("prefEnableGPS", true);
                enableRSSIFeature = sharedPreferences.getBoolean("prefEnableRSSI", true);
                autoLoginUser   = sharedPreferences.getBoolean("prefAutoLoginUser", false);
                enableManualHeadingControlFeature = sharedPreferences.getBoolean("prefEnableHeadingControl", false);
                pGainPulseController = sharedPreferences.getFloat("prefPGainPulseController", 0.4f);
                handleBarSensitivity = sharedPreferences.getFloat("prefHandleBarSensitivity", 0.15f);

                // The three marker calls then bring the derived step values, refresh rate and time
                // shift in line with the ranges just loaded.
                setDefaultDeviceId(sharedPreferences);
                setPlotTimeAxisMarkers();
                setPlotHeartRateAxisMarkers();
                setPlotSpeedAxisMarkers();

            } else {
                userName = sharedPreferences.getString("nameOfUser", "unknown");
            }

        } catch (ClassCastException e) {
            Log.e(TAG, "Error casting preference parameter to a String");
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error casting the parameter to an integer");
        }
    }


    /**
     * Updates the system configuration parameter corresponding to the param key
     * @param sharedPreferences
     * @param key
     */
    public static void updateParameterFromPreference(SharedPreferences sharedPreferences, String key) {

        // Errors are handled as in updateUserPreferences: on a type or parse error the field keeps
        // its old value and only a log line is written.
        try {

            // The marker check looks at the file, not the key. A full settings file therefore
            // ignores a nameOfUser change, and a name-only file ignores every other key.
            if (sharedPreferences.contains("prefAutoLoginUser")) {
                // assign the new value to the corresponding parameter
                switch (key) {
                    // Keys not listed in this switch change nothing here, including the
                    // default-device keys; those are read only through setDefaultDeviceId.
                    case "prefAutoConnectHRMonitor":
                        autoConnectHRMonitor = sharedPreferences.getBoolean("prefAutoConnectHRMonitor", true);
                        break;
                    // No derived value depends on the rest heart beat, so nothing is recomputed.
                    case "prefUserRestHeartBeat":
                        restHeartBeat = Integer.valueOf(
                                sharedPreferences.getString("prefUserRestHeartBeat", "80"));
                        break;
                    // Each range key re-runs only the marker method for its own axis.
                    case "prefPlotTimeRange":
                        timePlotMax   = Integer.valueOf(
                                sharedPreferences.getString("prefPlotTimeRange", "60"));
                        setPlotTimeAxisMarkers();
                        break;
                    case "prefHeartRatePlotMin":
                        heartRatePlotMin = Integer.valueOf(
                                sharedPreferences.getString("prefHeartRatePlotMin", "110"));
                        setPlotHeartRateAxisMarkers();
                        break;
                    case "prefHeartRatePlotMax":
                        heartRatePlotMax = Integer.valueOf(
                                sharedPreferences.getString("prefHeartRatePlotMax", "180"));
                        setPlotHeartRateAxisMarkers();
                        break;
                    case "prefSpeedPlotMin":
                        speedPlotMin = Integer.valueOf(
                                sharedPreferences.getString("prefSpeedPlotMin", "6"));
                        setPlotSpeedAxisMarkers();
                        break;
                    case "prefSpeedPlotMax":
                        speedPlotMax = Integer.valueOf(
                                sharedPreferences.getString("prefSpeedPlotMax", "12"));
                        setPlotSpeedAxisMarkers();
                        break;
                    case "prefSpeedSmoothingFactor":
                        speedSmoothingFactor = Integer.valueOf(
                                sharedPreferences.getString("prefSpeedSmoothingFactor", "10"));
                        break;
                    case "prefEnableDebugOutput":
                        enableDebugOutput = sharedPreferences.getBoolean("prefEnableDebugOutput", false);
                        break;
                    case "prefIsDryRun":
                        isDryRun = sharedPreferences.getBoolean("prefIsDryRun", false);
                        break;
                    case "prefEnableDeveloperSettings":
                        enableDeveloperSettings = sharedPreferences.getBoolean("prefEnableDeveloperSettings", false);
                        break;
                    // A connection type change also re-reads the stored device for the new type,
                    // because the device slot depends on connectionType.
                    case "prefConnectionType":
                        setConnectionType(sharedPreferences.getString("prefConnectionType", null));
                        setDefaultDeviceId(sharedPreferences);
                        break;
                    case "prefEnableGPS":
                        enableGPS = sharedPreferences.getBoolean("prefEnableGPS", true);
                        break;
                    case "prefEnableRSSI":
                        enableRSSIFeature = sharedPreferences.getBoolean("prefEnableRSSI", true);
                        break;
                    case "prefAutoLoginUser":
                        autoLoginUser   = sharedPreferences.getBoolean("prefAutoLoginUser", false);
                        break;
                    case "prefEnableHeadingControl":
                        enableManualHeadingControlFeature  = sharedPreferences.getBoolean("prefEnableHeadingControl", false);
                        break;
                    case "prefPGainPulseController":
                        pGainPulseController = sharedPreferences.getFloat("prefPGainPulseController", 0.4f);
                        break;
                    case "prefHandleBarSensitivity":
                        handleBarSensitivity = sharedPreferences.getFloat("prefHandleBarSensitivity", 0.15f);
                        break;
                }

            } else if (key.equals("nameOfUser")) {
                userName = sharedPreferences.getString("nameOfUser", "unknown");

            }

        } catch (ClassCastException e) {
            Log.e(TAG, "Error casting preference parameter to a String");
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error casting the parameter to an integer");
        }

    }


    /**
     * Sets the time marker for the plotter according to the plotted time range
     */
    private static void setPlotTimeAxisMarkers() {
        // A quarter of the range in minutes, truncated, then converted to seconds. For example, 60
        // gives 15*60 = 900, 90 gives 22*60 = 1320, and 2 gives 0, which the check below raises to
        // 60.
        endOfPlotTimeShift = (int)((0.25f) * timePlotMax) * 60;
        if (endOfPlotTimeShift < 60) {
            endOfPlotTimeShift = 60;
        }
        Log.d(TAG, "endOfPlotTimeShift set to " + endOfPlotTimeShift);

        // The above-180 test comes before the above-60 test, so long ranges get the coarsest grid.
        // For example, 90 minutes gives step 10 and 0.5 updates per second, while 10 minutes gives
        // step 1 and 1.0.
        if (timePlotMax <= 10.0) {
            timeStepValue = 1.0;
            maxPlottingFrequency = 1.0f;
        } else if (timePlotMax > 60*3) {  //3h
            timeStepValue = 15.0;
            maxPlottingFrequency = 0.2f;  //only update every five seconds
        } else if (timePlotMax > 60) {
            timeStepValue = 10.0;
            maxPlottingFrequency = 0.5f;  //only update every two seconds
        } else {
            timeStepValue = 5.0;
            maxPlottingFrequency = 1.0f;
        }
        // Truncates then multiplies, as the field initializer does; 90.0 gives 5400 seconds.
        maxTimeStamp = (int) timePlotMax * 60;
    }


    /**
     * Sets the heart rate marker for the plotter according to the plotted heart rate range
     */
    private static void setPlotHeartRateAxisMarkers() {
        // A span under 100 bpm gets a grid of 10, otherwise 20. The defaults 110 to 180 span 70
        // and give 10.
        if ( (heartRatePlotMax - heartRatePlotMin) < 100.0 ) {
            heartRateStepValue = 10.0;
        } else {
            heartRateStepValue = 20.0;
        }
    }

    /**
     * Speed uses the same rule with a threshold of 10: 6 to 12 spans 6 and gives 1, while 4 to 16
     * spans 12 and gives 2.
     */
    private static void setPlotSpeedAxisMarkers() {
        if ( (speedPlotMax - speedPlotMin) < 10.0 ) {
            speedStepValue = 1.0;
        } else {
            speedStepValue = 2.0;
        }
    }


    /**
     * Does nothing while connectionType is null. Otherwise it stores the device preference for
     * that type, or null when the key is missing, and leaves the other slots untouched.
     */
    private static void setDefaultDeviceId(SharedPreferences sharedPreferences) {
        if (connectionType != null) {
            switch (connectionType) {
                case ANT:
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.ANT.ordinal()] =
                            sharedPreferences.getString("prefDefaultAntDevice", null);
                    Log.d(TAG, "Setting default ANT device as: " +
                            defaultHeartMonitorDevices[BioSensorService.ConnectionType.ANT.ordinal()]);
                    break;
                case BT_SMART:
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.BT_SMART.ordinal()] =
                            sharedPreferences.getString("prefDefaultBTSmartDevice", null);
                    Log.d(TAG, "Setting default Bluetooth smart device as: " +
                            defaultHeartMonitorDevices[BioSensorService.ConnectionType.BT_SMART.ordinal()]);
                    break;
                case BLUETOOTH:
                    // Unlike the other two cases, this one writes no log line.
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.BLUETOOTH.ordinal()] =
                            sharedPreferences.getString("prefDefaultBluetoothDevice", null);
                    break;
            }
        }
    }



    /**
     * Maps a display string to a ConnectionType by comparing it with the string-array entry at
     * each type's ordinal, so the array order must follow the enum order. A null or unmatched
     * string leaves connectionType unchanged. The array is read through
     * RufusRegistry.getContext(), which must already return a context.
     */
    public static void setConnectionType(String connectionTypeStr) {
        if (connectionTypeStr != null) {
            String[] list = RufusRegistry.getContext().getResources().
                    getStringArray(R.array.prefConnectionTypesList);

            if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.ANT.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.ANT;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.ANT.ordinal()]);
            } else if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.BT_SMART.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.BT_SMART;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.BT_SMART.ordinal()]);
            } else if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.BLUETOOTH.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.BLUETOOTH;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.BLUETOOTH.ordinal()]);
            }
        }
    }

    /** set user specific directories according to parameters
     * @param userId
     */
    public static void setUserFolder(int userId) {

        // Only ids above 1 get their own folders; 0, 1 and negative ids go back to the pre-login
        // defaults. For id 7, plans go to USERS_ROOT_FOLDER + "/7/plans". The parameter shadows
        // the static userId field, which this method leaves unchanged.
        if (userId > 1) {
            String rootfolder = ConfigurationParameters.USERS_ROOT_FOLDER + "/" + userId;
            trainingProgramsDirectory = rootfolder + ConfigurationParameters.USER_PLANS_FOLDER;
            performanceDataDirectory  = rootfolder + ConfigurationParameters.USER_SESSIONS_FOLDER;
            applicationLogsDirectory  = rootfolder + ConfigurationParameters.USER_APPLICATION_LOGS_FOLDER;
        } else {
            trainingProgramsDirectory = ConfigurationParameters.DEFAULT_TRAINING_PROGRAMS_DIRECTORY;
            performanceDataDirectory    = ConfigurationParameters.DEFAULT_PERFORMANCE_DATA_DIRECTORY;
            applicationLogsDirectory    = ConfigurationParameters.DEFAULT_USER_APPLICATION_LOGS_FOLDER;
        }
    }


    /**
     * Returns the shared preferences object for a specific user
     * @param userId
     * @param context
     * @return
     */
    public static SharedPreferences getSharedPreferencesForUser(int userId, Context context) {
        // File name is "user" + ID, for example "user7".
        return context.getSharedPreferences("user"+userId, Context.MODE_PRIVATE);
    }

}
