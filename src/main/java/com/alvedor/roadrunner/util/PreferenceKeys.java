/*
 * Holds the string keys used to store and read settings and user data in Android
 * SharedPreferences, grouped into nested classes. Every class here only carries constants, and
 * each private constructor throws AssertionError. That rules out instances even when a constructor
 * is reached through reflection. Renaming a value changes the key under which data is stored, so
 * entries saved under the old string are no longer found.
 */
package com.alvedor.roadrunner.util;

/**
 * Class to collect all string keys for shared preferences.
 */
public final class PreferenceKeys {

    /**
     * User preferences
     */
    public final class SharedSettings {
        /**
         * Login keys: the last user's email and password, the auto-login flag and the user name.
         */
        public static final String LAST_LOGIN_USER_EMAIL = "prefAutoLoginUserEmail";
        public static final String LAST_LOGIN_USER_PASSWORD = "prefAutoLoginUserPassword";
        public static final String AUTO_LOGIN = "prefAutoLoginUser";
        public static final String USER_NAME = "prefUserName";

        /**
         * Connection and feature switches, including the developer, debug and dry-run flags.
         */
        public static final String CONNECTION_TYPE = "prefConnectionType";
        public static final String AUTO_CONNECT_HR_MONITOR = "prefAutoConnectHRMonitor";
        public static final String ENABLE_HEADING_CONTROL = "prefEnableHeadingControl";
        public static final String ENABLE_DEVELOPER_SETTINGS = "prefEnableDeveloperSettings";
        public static final String ENABLE_DEBUG_OUTPUT = "prefEnableDebugOutput";
        public static final String IS_DRY_RUN = "prefIsDryRun";
        public static final String ENABLE_GPS = "prefEnableGPS";
        public static final String ENABLE_RSSI = "prefEnableRSSI";
        public static final String HANDLE_BAR_SENSITIVITY = "prefHandleBarSensitivity";
        public static final String PULSE_CONTROLLER_P_GAIN = "prefPGainPulseController";
        public static final String REST_HEART_BEAT = "prefUserRestHeartBeat";
        public static final String SPEED_SMOOTHING_FACTOR = "prefSpeedSmoothingFactor";
        /**
         * Remembered default devices, one key for each connection type.
         */
        public static final String DEFAULT_BLUETOOTH_DEVICE = "prefDefaultBluetoothDevice";
        public static final String DEFAULT_ANT_DEVICE = "prefDefaultAntDevice";
        public static final String DEFAULT_BT_SMART_DEVICE = "prefDefaultBTSmartDevice";
        /**
         * Axis bounds and time window for the heart-rate and speed plots.
         */
        public static final String HEART_RATE_PLOT_MIN = "prefHeartRatePlotMin";
        public static final String HEART_RATE_PLOT_MAX = "prefHeartRatePlotMax";
        public static final String SPEED_PLOT_MIN = "prefSpeedPlotMin";
        public static final String SPEED_PLOT_MAX = "prefSpeedPlotMax";
        public static final String PLOT_TIME_RANGE = "prefPlotTimeRange";

        private SharedSettings() {
            throw new AssertionError();
        }

    }

    /**
     * These two keys sit at top level, outside both nested groups.
     */
    public static final String SHARED_PREF_USER_EMAIL_TO_ID = "userEmailToId";
    public static final String SHARED_PREF_USER_CACHED_PASSWORDS = "UserCachedPasswords";

    public final class User {
        /**
         * Keys for the data kept for each user: the name and the lists of runs, runs waiting for
         * upload, plans and units.
         */
        public static final String NAME_OF_USER = "nameOfUser";
        public static final String TRAINING_RUNS = "trainingruns";
    	public static final String TRAINING_RUNS_FOR_UPLOAD = "trainingruns_forupload";
        public static final String TRAINING_PLANS = "trainingplans";
        public static final String TRAINING_UNITS = "trainingunits";

        private User() {
            throw new AssertionError();
        }

    }

    private PreferenceKeys() {
        throw new AssertionError();
    }
}
