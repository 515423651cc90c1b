/*
 * Shows a splash screen until the Rufus handle reports IDLE over a USB accessory link, then a home
 * screen whose buttons start the training, program, firmware and developer activities. A broadcast
 * receiver follows USB state, permission and detach events; it hands the accessory to the Rufus
 * handle, initializes it and starts a watchdog thread that pings the handle every 500 ms.
 * updateLayout installs the error and state handlers on the Rufus handle, and those handlers drive
 * the dialogs, debug texts and button states. Heart-rate, battery and RSSI values arrive through
 * the biosensor listener while the tab is visible, and are posted to the UI thread.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.Logger;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusErrorDescriptions;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.biosensor.BioSensorService;

/**
 * Display the options to pick between different exercising modes.
 */
public class RunFragment extends Fragment
        implements View.OnClickListener, BioSensorService.IBioSensorListener {

    /**
     * Static so the static WatchdogThread can log under the same tag.
     */
    private static final String TAG = RunFragment.class.getSimpleName();

    /**
     * Switches between the splashScreen and homeScreen children, each found through mRootView and
     * selected by its index in the flipper.
     */
    private ViewFlipper flipper = null;

    private Button manualSpeedSelectionButton;
    private Button manualPulseSelectionButton;
    private Button programControlSelectionButton;
    private ImageButton devSettingsButton;
    private TextView mainMenuErrorValue;
    private TextView mainMenuStateValue;
    private TextView heartRateValueDebugText;
    private TextView heartRateLabelDebugText;
    private TextView bioSensorRSSIDebugLabel;
    private TextView bioSensorRSSIDebugValue;
    private TextView bioSensorBatteryDebugLabel;
    private TextView bioSensorBatteryDebugValue;
    private TextView mainMenuInfoText;
    private TextView userLoginInfoText;
    private Button firmwareButton;

    /**
     * Static, so every instance shares the last inflated view; onCreateView must have run before
     * updateLayout or the state handler look up screens through it.
     */
    private static View mRootView = null;
    private UsbManager mUsbManager;
    /**
     * Broadcast carrying ACTION_USB_PERMISSION, handled by mUsbReceiver once the user answers the
     * permission request.
     */
    private PendingIntent mPermissionIntent;

    // Interval of the communication watchdog
    private static final int timeOutInMiliSec = 500;

    /**
     * Set when requestPermission is issued and cleared when the permission result arrives, so
     * repeated connected broadcasts ask only once.
     */
    private boolean mPermissionRequestPending;
    /**
     * Last value of the "connected" extra of a USB_STATE broadcast; it stays false until the first
     * one, which keeps the home screen hidden unless isDryRun is set.
     */
    private boolean mUsbConnected;
    /**
     * Chosen from the accessory list on a connected broadcast and reset to null on detach, so the
     * next connect picks it again.
     */
    private UsbAccessory mAccessory;

    /**
     * Kept after unregistering, so onDestroy and the detach path can unregister once more without
     * looking it up again.
     */
    private BioSensorService.BioSensorBinder mBioSensorInterface;

    /**
     * Static so getUsbAndRufusStateLogger and onUserLoginFinished can reach it without an
     * instance; each onCreate replaces it with a new, opened logger.
     */
    private static Logger mUSBStateLogger;

    /**
     * System broadcast whose boolean "connected" extra drives mUsbConnected and the accessory
     * setup.
     */
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    /**
     * Private action, used both in mPermissionIntent and in the receiver's filter, so the
     * permission answer comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.alvedor.android.USB_PERMISSION";

    /**
     * Replaced on every successful initialization: the old thread is interrupted, which ends its
     * loop at its next sleep, and a fresh one is started.
     */
    private Thread rufusCommunicationWatchdog;

    /**
     * Shared by the error handler and the dialog's OK button.
     */
    private boolean mainGUIalertDialogIsActive = false;



    static {
        // Register the RUFUS configurations used by this application
        RufusRegistry.setConfiguration("rufus_jni");
        // Runs once when the class is loaded, so both configuration names are set before any
        // instance method reaches RufusRegistry.getInstance().
        RufusRegistry.setConfiguration("rufus_usb");
    }

    /**
     * Handler for error messages sent from the Rufus control class. This handler manages the display
     * of possible error messages on the display.
     */
    private Handler errorCallbackHandler = new Handler() {
        @Override
        public void handleMessage( final Message msg) {
            // Bundle.getInt returns 0 when the "currentError" key is absent; the value is boxed so
            // equals can compare it with the IRufus codes.
            Integer currentError = msg.getData().getInt("currentError");
            if (ConfigurationParameters.enableDebugOutput) {
                mainMenuErrorValue.setText(RufusErrorDescriptions.errorDescriptions.get(currentError));
            }

            // The flag stops repeated SAFETY_SWITCH_OFF errors from stacking dialogs. The dialog
            // cannot be cancelled, so the OK button is the only way to reset the flag.
            if (currentError.equals(IRufus.SAFETY_SWITCH_OFF) && !mainGUIalertDialogIsActive) {
                // Set before the dialog is built, so a second SAFETY_SWITCH_OFF that arrives while
                // the dialog is open skips this block.
                mainGUIalertDialogIsActive = true;
                Log.e(TAG, "EMERGENCY: Safety rope has been detached. "
                        + currentError + " " + String.valueOf(IRufus.SAFETY_SWITCH_OFF));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().
                        getString(R.string.safetyRopeInitiallyReleasedAlertText))
                        .setCancelable(false)
                        .setPositiveButton(R.string.alertOKText, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                mainGUIalertDialogIsActive = false;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // If the communication to the pulse cannot be established or any other issue
            // has been detected. Disable the pulse mode controls and set the state
            // so that it is not run from the system.
            if (currentError.equals(IRufus.HARNESS_NO_CONNECTION)) {
                Log.w(TAG, "Pulse control modes will be disabled.");
                // Disable the button only if pulse mode was on. Nothing here sets the flag back to
                // true, and the idle-state handler and updateLayout check it before enabling the
                // button again.
                if (ConfigurationParameters.enablePulseModeFunctionality) {
                    programControlSelectionButton.setEnabled(false);
                }
                // Global flag; once cleared, updateLayout passes false to the program button's
                // setEnabled and the idle handler leaves it alone.
                ConfigurationParameters.enablePulseModeFunctionality = false;
            }

            // Only logs; buttons are enabled only by the idle handler and updateLayout, both
            // bounded by enablePulseModeFunctionality.
            if (currentError.equals(IRufus.NO_ERROR)) {
                Log.i(TAG, "Recieved NO_ERROR ack. Pulse control modes will be enabled.");

            }
        }
    };

    /**
     * Handler for state messages sent from the Rufus control class. This handler updates the
     * display with the current state of the control algorithm.
     */
    private Handler stateCallbackHandler = new Handler() {
        @Override
        public void handleMessage( final Message msg) {
            // Bundle.getInt yields 0 when "currentState" is missing.
            Integer currentState = msg.getData().getInt("currentState");
            Log.d(TAG, "Received new state = " + currentState);
            // Relies on onCreate having created the logger before updateLayout installed this
            // handler.
            mUSBStateLogger.logValues("Received new RUFUS state: " + RufusErrorDescriptions.stateDescriptions.get(currentState));

            if (ConfigurationParameters.enableDebugOutput) {
                mainMenuStateValue.setText(RufusErrorDescriptions.stateDescriptions.get(currentState));
            }

            // Unlike updateLayout, this check ignores mUsbConnected and isDryRun: an IDLE message
            // alone brings up the home screen.
            if (currentState == IRufus.IDLE) {
                flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.homeScreen)));
                manualSpeedSelectionButton.setEnabled(true);
                manualPulseSelectionButton.setEnabled(true);
                // Enabled or disabled on every IDLE, following the developer flag.
                devSettingsButton.setEnabled(ConfigurationParameters.enableDeveloperSettings);
                if (ConfigurationParameters.enablePulseModeFunctionality) {
                    programControlSelectionButton.setEnabled(true);
                }
                mainMenuInfoText.setText(R.string.mainInfoText);
            }

            // Only logs; the displayed screen and the buttons stay as they were.
            if (currentState == IRufus.SWITCHED_OFF) {
                Log.e(TAG, "Initialization failed. Device switched off.");
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by the receiver to list accessories, to check permission and to request it.
        mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        mUSBStateLogger = new Logger("usb_and_rufus_state_log.txt");
        mUSBStateLogger.open(ConfigurationParameters.applicationLogsDirectory, true);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(ACTION_USB_STATE);
        // Registered on the activity for the fragment's whole life; onDestroy unregisters it, and
        // the detach path does so before exiting.
        getActivity().registerReceiver(mUsbReceiver, filter);

        // Created but not started, so onDestroy has a thread to interrupt even when USB never
        // connected; the receiver starts a replacement.
        rufusCommunicationWatchdog = new Thread(new WatchdogThread());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_run_tab, container, false);

        flipper = mRootView.findViewById(R.id.flipper1);
        // Starts on the splash screen; it is left only by an IDLE state or by updateLayout's home
        // condition.
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.splashScreen)));

        manualSpeedSelectionButton = mRootView.findViewById(R.id.manualSpeedSelectionButton);
        manualPulseSelectionButton = mRootView.findViewById(R.id.manualPulseSelectionButton);
        programControlSelectionButton = mRootView.findViewById(R.id.programControlSelectionButton);
        devSettingsButton = mRootView.findViewById(R.id.devSettingsButton);
        mainMenuErrorValue = mRootView.findViewById(R.id.mainMenuErrorValue);
        mainMenuStateValue = mRootView.findViewById(R.id.mainMenuStateValue);
        heartRateValueDebugText = mRootView.findViewById(R.id.heartRateDebugValue);
        heartRateLabelDebugText = mRootView.findViewById(R.id.heartRateDebugLabel);
        bioSensorRSSIDebugLabel = mRootView.findViewById(R.id.bioSensorRSSIDebugLabel);
        bioSensorRSSIDebugValue = mRootView.findViewById(R.id.bioSensorRSSIDebugValue);
        bioSensorBatteryDebugLabel = mRootView.findViewById(R.id.bioSensorBatteryDebugLabel);
        bioSensorBatteryDebugValue = mRootView.findViewById(R.id.bioSensorBatteryDebugValue);
        mainMenuInfoText = mRootView.findViewById(R.id.mainInfo);
        // Initial text; the idle handler replaces it with mainInfoText.
        mainMenuInfoText.setText(R.string.mainInitText);
        userLoginInfoText = mRootView.findViewById(R.id.loginInfo);
        firmwareButton = mRootView.findViewById(R.id.firmwareButton);

        TextView versionInfoText = mRootView.findViewById(R.id.versionInfo);

        // A failed lookup is only logged, and the version view keeps its layout text.
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionInfoText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error trying to read version name.", e);
        }

        // All five buttons share onClick, which branches on the view id.
        manualSpeedSelectionButton.setOnClickListener(this);
        manualPulseSelectionButton.setOnClickListener(this);
        programControlSelectionButton.setOnClickListener(this);
        devSettingsButton.setOnClickListener(this);
        firmwareButton.setOnClickListener(this);

        return mRootView;

    }

    /**
     * Called when the tab gains or loses visibility: visible attaches the biosensor listener, sets
     * the login text and refreshes the layout; hidden detaches the listener.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        if (isVisibleToUser) {
            // Assumes the host activity is MainActivity; any other host makes this cast throw.
            MainActivity mainActivityInstance = (MainActivity) getActivity();

            if (!mainActivityInstance.isBioSensorServiceBound()) {
                // The listener registers this fragment only when startup reports RESULT_OK and the
                // service interface is non-null.
                MainActivity.ServiceStartupResultListener listener = new MainActivity.ServiceStartupResultListener() {
                    @Override
                    public void onServiceStartupResult(int result) {
                        if (result == Activity.RESULT_OK) {
                            // Registering this class as listener for BioSensor data
                            mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();
                            if (mBioSensorInterface != null) {
                                mBioSensorInterface.registerBioSensorListener(RunFragment.this);
                            }
                        }
                    }
                };
                mainActivityInstance.triggerBioSensorServiceStartup(listener);
            } else {
                // With the service already bound, registration happens only if it reports
                // connected; otherwise nothing is registered until the tab becomes visible again.
                if (mainActivityInstance.getBioSensorServiceInterface() != null
                        && mainActivityInstance.getBioSensorServiceInterface().isConnected()) {
                    mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();
                    mBioSensorInterface.registerBioSensorListener(this);
                }
            }

            // The status line shows the configured user name only when isUserLoggedIn is set.
            if (ConfigurationParameters.isUserLoggedIn) {
                userLoginInfoText.setText("Eingeloggt als " + ConfigurationParameters.userName);
            } else {
                userLoginInfoText.setText("Konnte nicht einloggen");
            }

            // Also reinstalls the Rufus handlers and recomputes which screen and buttons are
            // shown.
            updateLayout();
        } else {
            // Skipped when no interface was ever obtained.
            if (mBioSensorInterface != null) {
                mBioSensorInterface.unregisterBioSensorListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroy()");
        if (mBioSensorInterface != null) {
            mBioSensorInterface.unregisterBioSensorListener(this);
        }
        // The receiver was registered on the activity in onCreate, and getContext() returns that
        // same activity while the fragment is attached.
        getContext().unregisterReceiver(mUsbReceiver);

        if (mUSBStateLogger != null) {
            // Closes the shared static logger; a later onCreate opens a new one.
            mUSBStateLogger.close();
        }

        if (rufusCommunicationWatchdog != null) {
            // Interrupting ends the watchdog loop at its sleep; clearing the field leaves no
            // reference for later code to reuse.
            rufusCommunicationWatchdog.interrupt();
        }
        rufusCommunicationWatchdog = null;

        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // Speed and pulse open TrainingActivity with the ControlMode ordinal and
        // isTrainingProgramMode false; the other buttons open their activities with no extras.
        Intent myIntent;
        switch(v.getId()){
            case R.id.manualSpeedSelectionButton:
                Log.d(TAG, "Starting manualSpeedSelectionButton");
                myIntent = new Intent(getContext(), TrainingActivity.class);
                // The ordinal is sent, so reordering the ControlMode constants changes the int the
                // training screen receives.
                myIntent.putExtra("manualControlMode",
                        ConfigurationParameters.ControlMode.SPEED_MODE.ordinal());
                myIntent.putExtra("isTrainingProgramMode", false);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(myIntent);
                break;

            case R.id.manualPulseSelectionButton:
                // Start the Pulse training session
                Log.d(TAG, "Starting manualPulseSelectionButton");
                myIntent = new Intent(getContext(), TrainingActivity.class);
                myIntent.putExtra("manualControlMode",
                        ConfigurationParameters.ControlMode.PULSE_MODE.ordinal());
                myIntent.putExtra("isTrainingProgramMode", false);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(myIntent);
                break;

            case R.id.programControlSelectionButton:
                // Start the training program activity
                Log.d(TAG, "Starting programControlSelectionButton");
                myIntent = new Intent(getContext(), FileSelectionActivity.class);
                startActivity(myIntent);
                break;

            case R.id.firmwareButton:
                // Update firmware
                Log.d(TAG, "Starting firmwareButton");
                myIntent = new Intent(getContext(), FirmwareUpdateActivity.class);
                startActivity(myIntent);
                break;

            case R.id.devSettingsButton:
                // Go to the Developer Settings screen
                Log.d(TAG, "Starting devSettingsButton");
                myIntent = new Intent(getContext(), DeveloperSettingsActivity.class);
                startActivity(myIntent);
                break;

            // Clicks from views other than the five buttons are ignored.
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Refreshes the screen and reinstalls the Rufus handlers each time the fragment returns to
        // the foreground, for example after a started activity closes.
        updateLayout();
    }

    /**
     * Reads the current state, installs this fragment's handlers, sets the debug and developer
     * views' visibility and picks the screen. Example: debug on, RSSI off gives visible error,
     * state, heart-rate and battery views but hidden RSSI views. Example: state IDLE but no
     * USB_STATE broadcast yet gives the splash screen with all buttons disabled, unless isDryRun
     * is set.
     */
    private void updateLayout() {
        int rufusCurrentState = RufusRegistry.getInstance().getRufusHandle().getCurrentState();
        RufusRegistry.getInstance().getRufusHandle().setErrorHandler(errorCallbackHandler);
        RufusRegistry.getInstance().getRufusHandle().setStateHandler(stateCallbackHandler);

        if (ConfigurationParameters.enableDebugOutput) {
            mainMenuErrorValue.setVisibility(View.VISIBLE);
            mainMenuStateValue.setVisibility(View.VISIBLE);
            heartRateLabelDebugText.setVisibility(View.VISIBLE);
            heartRateValueDebugText.setVisibility(View.VISIBLE);
            bioSensorBatteryDebugLabel.setVisibility(View.VISIBLE);
            bioSensorBatteryDebugValue.setVisibility(View.VISIBLE);

            mainMenuErrorValue.setText(RufusErrorDescriptions.errorDescriptions.get(
                    RufusRegistry.getInstance().getRufusHandle().getLastError()));
            mainMenuStateValue.setText(RufusErrorDescriptions.stateDescriptions.get(
                    RufusRegistry.getInstance().getRufusHandle().getCurrentState()));

            if (ConfigurationParameters.enableRSSIFeature) {
                bioSensorRSSIDebugLabel.setVisibility(View.VISIBLE);
                bioSensorRSSIDebugValue.setVisibility(View.VISIBLE);
            } else {
                bioSensorRSSIDebugLabel.setVisibility(View.GONE);
                bioSensorRSSIDebugValue.setVisibility(View.GONE);
            }
        } else {
            mainMenuErrorValue.setVisibility(View.GONE);
            mainMenuStateValue.setVisibility(View.GONE);
            heartRateLabelDebugText.setVisibility(View.GONE);
            heartRateValueDebugText.setVisibility(View.GONE);
            bioSensorBatteryDebugLabel.setVisibility(View.GONE);
            bioSensorBatteryDebugValue.setVisibility(View.GONE);
            bioSensorRSSIDebugLabel.setVisibility(View.GONE);
            bioSensorRSSIDebugValue.setVisibility(View.GONE);
        }

        if (ConfigurationParameters.enableDeveloperSettings) {
            devSettingsButton.setVisibility(View.VISIBLE);
            firmwareButton.setVisibility(View.VISIBLE);
        } else {
            devSettingsButton.setVisibility(View.GONE);
            firmwareButton.setVisibility(View.GONE);
        }

        // Dry run shows the home screen whatever the Rufus state or USB link; otherwise both IDLE
        // and a connected USB link are needed.
        if (ConfigurationParameters.isDryRun || (rufusCurrentState == IRufus.IDLE && mUsbConnected)) {
            flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.homeScreen)));
            manualSpeedSelectionButton.setEnabled(true);
            manualPulseSelectionButton.setEnabled(true);
            // Unlike the idle handler, this both enables and disables the program button to match
            // the flag.
            programControlSelectionButton.setEnabled(ConfigurationParameters.enablePulseModeFunctionality);
            // With the flag off the button is hidden above and keeps its previous enabled state.
            if (ConfigurationParameters.enableDeveloperSettings) {
                devSettingsButton.setEnabled(true);
            }
        } else {
            flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.splashScreen)));
            // The splash branch disables developer settings regardless of the flag.
            devSettingsButton.setEnabled(false);
            manualSpeedSelectionButton.setEnabled(false);
            manualPulseSelectionButton.setEnabled(false);
            programControlSelectionButton.setEnabled(false);
        }
    }

    @Override
    public void onBioSensorRSSIData(int rssi) {
        // Goes through updateGui so the TextView is touched on the UI thread, whatever thread
        // delivers the callback.
        updateGui(bioSensorRSSIDebugValue, String.valueOf(rssi));
        Log.d(TAG, "onBioSensorRSSIData");
    }

    @Override
    public void onBioSensorHeartRateData(int heartRate) {
        updateGui(heartRateValueDebugText, String.valueOf(heartRate));
        Log.d(TAG, "onBioSensorHeartRateData");
    }

    @Override
    public void onBioSensorBatteryData(int batteryLevel) {
        updateGui(bioSensorBatteryDebugValue, String.valueOf(batteryLevel));
        Log.d(TAG, "onBioSensorBatteryData");
    }

    /**
     * runOnUiThread only calls run() on the passed object; the Thread wrapper is never started, so
     * no extra thread exists.
     */
    private void updateGui(final TextView targetTextView, final String text){
        getActivity().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Concatenating with an empty string turns a null text into "null" instead of
                // passing null to setText.
                targetTextView.setText("" + text);
            }
        }));
    }

    /**
     * Handles four actions: the permission answer, accessory detach and attach, and USB state
     * changes, which do most of the setup.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "broadcast received " + intent.getAction());

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Here this is the receiver itself, the same object locked at the permission
                // request, so both guard mPermissionRequestPending with one lock.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // mAccessory was picked in the USB_STATE branch before permission was
                        // requested.
                        RufusRegistry.getInstance().getRufusHandle().setUsbAccessory(mAccessory);
                        RufusRegistry.getInstance().getRufusHandle().initialize();

                        if (rufusCommunicationWatchdog != null) {
                            rufusCommunicationWatchdog.interrupt();
                        }
                        rufusCommunicationWatchdog = new Thread(new WatchdogThread());
                        rufusCommunicationWatchdog.start();

                        Toast.makeText(getContext(), "USB permission granted!", Toast.LENGTH_SHORT).show();
                        mUSBStateLogger.logValues("USB permission granted!");
                    } else {
                        Log.d(TAG, "permission denied for accessory " + mAccessory);
                        mUSBStateLogger.logValues("USB permission denied!");
                    }
                    // Cleared on both grant and denial, so the next connected broadcast can ask
                    // again.
                    mPermissionRequestPending = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // If closing the accessory fails, the receiver and listener are unregistered and
                // System.exit ends the whole process; otherwise MainActivity is brought back.
                mUSBStateLogger.logValues("USB accessory detached!");
                if (ConfigurationParameters.enableDebugOutput) {
                    Toast.makeText(getContext(), "USB accessory detached!", Toast.LENGTH_SHORT).show();
                }
                // Close the connection when we have a device unplugged.
                // Quit the application if closing the accessory fails.
                if (!RufusRegistry.getInstance().getRufusHandle().closeAccessory()) {
                    getContext().unregisterReceiver(mUsbReceiver);

                    if (mBioSensorInterface != null) {
                        mBioSensorInterface.unregisterBioSensorListener(RunFragment.this);
                    }

                    System.exit(0);
                }

                // Cleared so the next connected broadcast takes a fresh accessory from the list.
                mAccessory = null;

                Intent myIntent = new Intent(getContext(), MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity
                // in the task and brings it to the front.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);


            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // Only reports the event; setup waits for the USB_STATE broadcast.
                Toast.makeText(getContext(), "USB accessory attached!", Toast.LENGTH_SHORT).show();
                mUSBStateLogger.logValues("USB accessory attached!");
            } else if (ACTION_USB_STATE.equals(action)) {
                // A missing extra counts as disconnected.
                mUsbConnected = intent.getBooleanExtra("connected", false);
                mUSBStateLogger.logValues("Usb connected: " + mUsbConnected);
                if (ConfigurationParameters.enableDebugOutput) {
                    Toast.makeText(getContext(), "Usb connected: " + mUsbConnected, Toast.LENGTH_SHORT).show();
                }

                if (mUsbConnected) {
                    // A previously chosen accessory is kept; otherwise the first listed one is
                    // taken, and a null list leaves mAccessory null.
                    if (mAccessory == null) {
                        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
                        mAccessory = (accessories == null ? null : accessories[0]);
                    }

                    if (mAccessory != null) {
                        Log.d(TAG, "hasPermission " + mUsbManager.hasPermission(mAccessory));
                        // With permission already held the handle is initialized at once;
                        // otherwise a single request is sent and the answer arrives as
                        // ACTION_USB_PERMISSION.
                        if (mUsbManager.hasPermission(mAccessory)) {
                            RufusRegistry.getInstance().getRufusHandle().setUsbAccessory(mAccessory);
                            RufusRegistry.getInstance().getRufusHandle().initialize();

                            if (rufusCommunicationWatchdog != null) {
                                rufusCommunicationWatchdog.interrupt();
                            }
                            rufusCommunicationWatchdog = new Thread(new WatchdogThread());
                            rufusCommunicationWatchdog.start();

                        } else {
                            // Same lock object as the permission-result branch.
                            synchronized (mUsbReceiver) {
                                if (!mPermissionRequestPending) {
                                    mUsbManager.requestPermission(mAccessory, mPermissionIntent);
                                    mPermissionRequestPending = true;
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "USBAccessory is null");
                        mUSBStateLogger.logValues("USBAccessory is null.");
                        // The thread made in onCreate is never started, so isAlive is false for it
                        // and the field keeps it.
                        if (rufusCommunicationWatchdog != null && rufusCommunicationWatchdog.isAlive()) {
                            rufusCommunicationWatchdog.interrupt();
                            rufusCommunicationWatchdog = null;
                        }
                    }
                } else {
                    // Close connection if the device is disconnected.
                    RufusRegistry.getInstance().getRufusHandle().closeAccessory();
                    if (rufusCommunicationWatchdog != null && rufusCommunicationWatchdog.isAlive()) {
                        rufusCommunicationWatchdog.interrupt();
                        rufusCommunicationWatchdog = null;
                    }
                    // With mUsbConnected now false this shows the splash screen and disables the
                    // buttons, unless isDryRun is set.
                    updateLayout();
                }


            }
        }
    };

    /**
     * Returns null until the first onCreate has run.
     */
    public static Logger getUsbAndRufusStateLogger() {
        return mUSBStateLogger;
    }

    /**
     * Copies the log into the logs directory; it does nothing when no instance has created the
     * logger yet.
     */
    public static void onUserLoginFinished() {
        if (mUSBStateLogger != null) {
            mUSBStateLogger.copyToFolder(ConfigurationParameters.applicationLogsDirectory);
        }
    }

    /**
     * Static and tied to no fragment, so it can outlive the view; it pings the Rufus handle after
     * each 500 ms sleep, about twice a second.
     */
    private static class WatchdogThread implements Runnable {
        @Override public void run() {
            Log.i(TAG, "Starting watchdog timer with time out: " + timeOutInMiliSec + "ms.");
            try {
                do  {
                    // The only exit is an interrupt; one that lands during keepCommunicationAlive
                    // leaves the flag set, so this sleep throws at once.
                    Thread.sleep(timeOutInMiliSec);
                    Log.v(TAG, "Ping from watchdog.");
                    RufusRegistry.getInstance().getRufusHandle().keepCommunicationAlive();

                } while (true);
            } catch (InterruptedException e) {
                Log.w(TAG, "Watchdog thread terminated!", e);
                return;
            }
        }
    }

}
