/*
 * Builds the app's main screen as four tabbed pages in a ViewPager and runs both the user login
 * and the startup of the heart-rate sensor service. On resume with no logged-in user, it either
 * replays stored credentials through an asynchronous login task or shows a blocking login dialog,
 * and both paths end in setupAfterUserLogin, which fills the static ConfigurationParameters that
 * the fragments read. Sensor startup is always triggerBioSensorServiceStartup, then
 * configureBioSensor, then startBioSensorService, possibly a detour through the system
 * Bluetooth-enable request and onActivityResult, then bindService, and finally onServiceConnected
 * reports to the listener. The binder, the bound flag, the dialog flag and the tab fragments are
 * static, so they outlive a single activity instance.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvedor.roadrunner.asynctasks.UserSessionManager;
import com.alvedor.roadrunner.util.AppKillWatchdogService;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.UncaughtExceptionLogger;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.biosensor.AntPlusHeartMonitorConnectionManager;
import com.alvedor.rufus.biosensor.BTHeartMonitorConnectionManager;
import com.alvedor.rufus.biosensor.BTSmartHRMConnectionManager;
import com.alvedor.rufus.biosensor.BioSensorService;

import java.util.Map;
import java.util.Set;

/**
 * The main screen of the app is implemented by the MainActivity. MainActivity
 * is divided into four tabs: UserOverviewFragment, RunFragment, PlansFragment,
 * SettingsFragment. Each tab is implemented by it's own fragment implementation
 * and is under complete control of the fragment. Fragment can
 * access the MainActivity and thus gain access to the biosensor service.
 *
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Binder interface of the background BioSensorService
     */
    private static BioSensorService.BioSensorBinder mBioSensorInterface;
    /**
     * Used to indicate that the BioSensorService is bound
     */
    private static boolean mIsBioSensorServiceBound = false;

    /**
     * Request code for the system Bluetooth-enable request, matched in onActivityResult to tell
     * its answer apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * True while the system Bluetooth-enable request is open, so a second startup attempt does not
     * launch another request; onActivityResult clears it whatever the user answered.
     */
    private boolean mBTActivationRequestPending = false;

    /**
     * Callback for the outcome of a sensor service startup: Activity.RESULT_OK once the service is
     * connected, Activity.RESULT_CANCELED when there is no Bluetooth adapter or the user declines
     * to enable it.
     */
    public static interface ServiceStartupResultListener {
        public void onServiceStartupResult(int result);
    }
    /**
     * Replaced on every triggerBioSensorServiceStartup call and may be null, so every use checks
     * for null first; resetBioSensorService passes null, so a reconnect it starts reports to
     * nobody.
     */
    private ServiceStartupResultListener mServiceStartupResultListener;

    /**
     * Static so it survives recreation of the activity; onResume treats a true value like auto
     * login, retrying stored credentials or re-showing the dialog. It becomes true when the dialog
     * is shown and false only after a successful login through the dialog.
     */
    private static boolean isLoginDialogActive = false;
    /**
     * Dialog shown by this instance; onResume checks it so that a resume with no stored login does
     * not stack a second dialog over an open one.
     */
    private Dialog mLoginDialog;
    /**
     * Manages the service communication and is ready to receive messages from
     * the service
     */
    private ServiceConnection mBioSensorServiceConnection = new ServiceConnection() {

        // Android keeps the binding after an unexpected disconnect, so only the binder is cleared
        // and the bound flag stays true; callers of getBioSensorServiceInterface then see null
        // until the service reconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Biosensor service disconnected");
            mBioSensorInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while the bound service hands back a BioSensorBinder; this also
            // runs again when a restarted service reconnects, so the listener can hear RESULT_OK
            // more than once.
            mBioSensorInterface = (BioSensorService.BioSensorBinder) service;
            if (mServiceStartupResultListener != null)
                mServiceStartupResultListener.onServiceStartupResult(Activity.RESULT_OK);
        }
    };



    /**
     * The fragments of each tab are initiialy null and will only be instantiated when actually used by the user for the first time.
     * After they have been used, they will stay in memory
     */
    private static UserOverviewFragment mUserOverviewFragment;
    private static RunFragment mRunFragment;
    private static PlansFragment mPlansFragment;
    private static SettingsFragment mSettingsFragment;

    /**
     * This Adapter initializes and manages the individual tabs and creates a
     * new Fragment as required
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the cases handled in getItem and the length of the tab title array, because
         * getPageTitle indexes that array directly.
         */
        private static final int NUM_TABS = 4;
        /**
         * Static and overwritten by each new adapter, so it always holds the titles loaded by the
         * latest constructor.
         */
        private static String[] tabTitles;

        public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            tabTitles = context.getResources().getStringArray(R.array.mainScreenTabsTitles);
        }


        /**
         * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
         * position yet. Handing back the cached static instance keeps one object per tab, which
         * lets setupAfterUserLogin reach the overview fragment directly.
         */
        @Override
        public Fragment getItem(int i) {

            Fragment fragment = null;

            switch (i) {
                case 0:
                    if (mUserOverviewFragment == null) mUserOverviewFragment = new UserOverviewFragment();
                    fragment = mUserOverviewFragment;
                    break;

                case 1:
                    if (mRunFragment == null) mRunFragment = new RunFragment();
                    fragment = mRunFragment;
                    break;

                case 2:
                    if (mPlansFragment == null) mPlansFragment = new PlansFragment();
                    fragment = mPlansFragment;
                    break;

                case 3:
                    if (mSettingsFragment == null) mSettingsFragment = new SettingsFragment();
                    fragment = mSettingsFragment;
                    break;

                // Not reached in practice, since getCount limits positions to 0 through 3.
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position runs from 0 to 3, so the resource array needs at least four titles or this
            // throws ArrayIndexOutOfBoundsException.
            return tabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held by the FragmentManager for this
            // position, and calls getItem only when none exists.
            Object fragment = super.instantiateItem(container, position);
            // a recreated activity gets its restored fragment here, not the one from getItem
            if (fragment instanceof UserOverviewFragment) mUserOverviewFragment = (UserOverviewFragment) fragment;
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which happens below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Class handed to UncaughtExceptionLogger as the recipient of logged crashes.
        Class<?> cLogRecipient = TrainingActivity.class;

        /*
         * Set a persistent exception logger that chains to the current handler
         */
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is passed on, so after logging, the platform's normal crash
        // handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(this, cLogRecipient, currentHandler));

        // provide the current context to the Rufus registry
        RufusRegistry.setContext(this);

        // The layout must be set before the ViewPager and TabLayout lookups below, or findViewById
        // returns null.
        setContentView(R.layout.main);

        // after a recreation, the overview fragment kept from before is detached: it is replaced
        // when the pager hands out the restored one
        if (savedInstanceState != null) mUserOverviewFragment = null;

        // Load default values for preferences if missing
        PreferenceManager.setDefaultValues(getApplicationContext(),
                R.xml.preferences, false);

        // Initialize configuration from user settings
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Loads the user settings into the static ConfigurationParameters that onResume and the
        // fragments read, so it must run before the tabs are built.
        ConfigurationParameters.updateUserPreferences(sharedPref);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.tabsViewpager);
        // The adapter supplies fragments and titles; the TabLayout below takes its tab labels from
        // getPageTitle.
        viewPager.setAdapter(new AppSectionsPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabsBar);
        tabLayout.setupWithViewPager(viewPager);

        Intent watchdogService = new Intent(this, AppKillWatchdogService.class);
        // Started here and stopped in onDestroy, so it runs for the lifetime of this activity
        // instance.
        startService(watchdogService);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Either flag counts as no user, and 0 serves as the no-user id, since every failure and
        // onDestroy reset userId to 0.
        if (!ConfigurationParameters.isUserLoggedIn || ConfigurationParameters.userId == 0) {

            // Example: the user presses Register with auto login off, so the dialog is open and
            // the flag is true. On return this branch runs, finds no stored email and mLoginDialog
            // already set, and returns without a second dialog.
            if (ConfigurationParameters.autoLoginUser || isLoginDialogActive) {
                // retrieve settings from preferences
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Written by the dialog's confirm listener after a successful login, so it is null
                // until the first login through the dialog succeeds.
                final String userLogin = pref.getString(
                        "prefAutoLoginUserEmail", null);
                // Nothing stored to log in with: keep the login dialog of this activity, or show one
                if (userLogin == null) {
                    // Returning here starts no login task, so the user stays logged out until the
                    // dialog succeeds.
                    if (mLoginDialog == null) showLoginDialog();
                    return;
                }
                String password = pref.getString(
                        "prefAutoLoginUserPassword", null);
                // Same success handling as the dialog path, except that no credentials are
                // written, because they came from storage.
                UserSessionManager.LoginTask ut = new UserSessionManager.LoginTask(
                        new UserSessionManager.UserLoginResultListener() {
                            @Override
                            public void onLoginTaskResult(String nameOfUser,
                                                          String sessionId, int userId, boolean loginSuccessful, String callbackURL, String errorMsg) {

                                if (loginSuccessful) {

                                    // update userId for userLogin
                                    updateUserIdForEmail(userId, userLogin);

                                    setupAfterUserLogin(userId, nameOfUser, sessionId, callbackURL);

                                } else {
                                    Log.w(TAG, "Auto login failed!");
                                    ConfigurationParameters.isUserLoggedIn = false;
                                    ConfigurationParameters.userId = 0;

                                    // A failed stored login falls back to the interactive dialog,
                                    // so the user is never left on the main screen without a
                                    // login.
                                    Toast.makeText(MainActivity.this, "Auto login failed!", Toast.LENGTH_SHORT).show();

                                    // request user to activate login
                                    showLoginDialog();
                                }
                            }
                        });
                // Arguments are passed in the order login, password, as the dialog path does.
                ut.execute(userLogin, password);

            } else {
                // Auto login off and no dialog active; once this dialog is shown, later resumes
                // take the branch above.
                showLoginDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        // reset user info
        ConfigurationParameters.isUserLoggedIn = false;
        // Clearing the static login state makes the next activity instance ask for a login again
        // in onResume.
        ConfigurationParameters.userId = 0;

        // unbind from biosensor service
        if (mIsBioSensorServiceBound) {
            // Guarded by the flag because unbinding a connection that is not bound throws
            // IllegalArgumentException.
            unbindService(mBioSensorServiceConnection);
            mBioSensorInterface = null;

            // update state variable
            mIsBioSensorServiceBound = false;
        }

        // Matches the startService call in onCreate.
        stopService(new Intent(this, AppKillWatchdogService.class));

        super.onDestroy();
    }

    private void showLoginDialog() {

        // A full-screen blank dialog placed behind the login dialog hides the main screen; the
        // login dialog's dismiss listener closes it.
        final Dialog emptyDialog = new Dialog(this,
                android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        emptyDialog.show();

        // create the login dialog
        final Dialog loginDialog = new Dialog(this);
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setTitle("Login");

        WindowManager.LayoutParams lp = loginDialog.getWindow()
                .getAttributes();
        // A low dim amount, so the blank backdrop behind the login dialog is barely darkened.
        lp.dimAmount = 0.1f;
        loginDialog.getWindow().setAttributes(lp);

        // get previously stored usernames and passwords
        final SharedPreferences pref = this.getSharedPreferences(
                "UserCachedPasswords", Context.MODE_PRIVATE);
        // The keys of this private preferences file are the logins saved after successful dialog
        // logins; only the keys are used here, to feed the autocomplete list.
        Map<String, ?> userCachedPasswords = pref.getAll();
        Set<String> cachedUsersLoginSet = userCachedPasswords.keySet();
        String[] cachedUsersLogins = new String[cachedUsersLoginSet.size()];
        cachedUsersLoginSet.toArray(cachedUsersLogins);

        // prepare array adapter for username auto completion
        ArrayAdapter<String> usersAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_dropdown_item_1line,
                cachedUsersLogins);

        // configure user interaction views
        final AutoCompleteTextView userNameView = (AutoCompleteTextView) loginDialog
                .findViewById(R.id.userNameEditText);
        final EditText passwordView = (EditText) loginDialog
                .findViewById(R.id.passwordEditText);
        final CheckBox autoLoginCheckbox = (CheckBox) loginDialog
                .findViewById(R.id.autoLoginCheckbox);
        final Button confirmButton = (Button) loginDialog
                .findViewById(R.id.buttonLogin);
        Button registerButton = (Button) loginDialog
                .findViewById(R.id.buttonRegister);

        // Suggestions appear only after two typed characters.
        userNameView.setThreshold(2);
        userNameView.setAdapter(usersAdapter);
        userNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Picking a suggested login moves focus straight to the password field.
                passwordView.requestFocus();
            }
        });

        userNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the Next action is consumed; any other action falls through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        passwordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,
                                                  int actionId, KeyEvent event) {

                        // Handle login ime button actions
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                            confirmButton.callOnClick();
                            return true;

                        } else {
                            // if error message is displayed, remove it,
                            // perform no action
                            if (passwordView.getError() != null) {
                                // Clearing a visible error consumes the action, so the first key
                                // action after a failed login only removes the error.
                                passwordView.setError(null);
                                return true;

                            } else {
                                // otherwise the event is not handled
                                return false;
                            }
                        }
                    }
                });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast t;
                t = Toast.makeText(MainActivity.this, "Logging in",
                        Toast.LENGTH_SHORT);
                t.show();

                // Read at click time and captured as final, so the login callback works on the
                // values that were actually submitted.
                final String userLogin = userNameView.getText().toString();
                final String password = passwordView.getText().toString();

                UserSessionManager.LoginTask ut = new UserSessionManager.LoginTask(
                        new UserSessionManager.UserLoginResultListener() {
                            @Override
                            public void onLoginTaskResult(String nameOfUser,
                                                          String sessionId, int userId, boolean loginSuccessful, String callbackURL, String errorMsg) {

                                if (loginSuccessful) {

                                    // update userId for userLogin
                                    updateUserIdForEmail(userId, userLogin);

                                    // user successfully authenticated
                                    // save credentials to be able to log in next time without network; the
                                    // offline login cache keeps a salted hash of the password
                                    SharedPreferences pref = MainActivity.this.getSharedPreferences(
                                            "UserCachedPasswords", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor prefEditor = pref.edit();
                                    // commit writes synchronously, so the entry exists before the
                                    // auto-login settings below are written.
                                    prefEditor.putString(userLogin, UserSessionManager.LoginTask.hashPassword(password, null));
                                    prefEditor.commit();

                                    // update shared preferences to enable automatic login
                                    prefEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                            .edit();
                                    // These are the keys onResume reads for auto login; the login
                                    // and password are written whether or not the checkbox is
                                    // ticked, and the checkbox only sets prefAutoLoginUser.
                                    prefEditor.putString(
                                            "prefAutoLoginUserEmail",
                                            userLogin);
                                    prefEditor.putString(
                                            "prefAutoLoginUserPassword",
                                            password);
                                    prefEditor.putBoolean("prefAutoLoginUser",
                                            autoLoginCheckbox.isChecked());
                                    prefEditor.commit();
                                    setupAfterUserLogin(userId, nameOfUser, sessionId, callbackURL);

                                    // Set after setupAfterUserLogin, so the checkbox value is what
                                    // remains in ConfigurationParameters, whatever the preferences
                                    // loaded there hold.
                                    ConfigurationParameters.autoLoginUser = autoLoginCheckbox.isChecked();

                                    // Dismissing also closes the blank backdrop through the
                                    // dismiss listener below.
                                    loginDialog.dismiss();
                                    isLoginDialogActive = false;
                                } else {
                                    // report that the login failed on the UI
                                    ConfigurationParameters.isUserLoggedIn = false;
                                    ConfigurationParameters.userId = 0;
                                    // The server's message appears on the password field; the next
                                    // key action there clears it, as handled above.
                                    passwordView.setError(errorMsg);
                                }
                            }
                        });

                ut.execute(userLogin, password);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://demo.store.example/customer/account/create/";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Opens the registration page in a browser; this activity pauses, and onResume
                // runs again on return.
                startActivity(browserIntent);
            }
        });

        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ties the backdrop's lifetime to the login dialog, so neither stays on screen
                // alone.
                emptyDialog.dismiss();
            }
        });
        loginDialog.setCancelable(false);
        // With back and outside taps disabled, only a successful login closes the dialog.
        loginDialog.setCanceledOnTouchOutside(false);

        loginDialog.show();
        isLoginDialogActive = true;
        // Set after show so that onResume sees this dialog as the open one.
        mLoginDialog = loginDialog;
    }

    /**
     * Keeps a map from login email to server user id in its own preferences file. An unchanged id
     * returns without writing; a new or changed id is stored, and a change is also logged.
     * Example: the stored id is 12 and the login returns 15, so a warning is logged and 15
     * replaces 12.
     */
    public void updateUserIdForEmail(int id, String email) {
        SharedPreferences pref = getSharedPreferences("userEmailToId", Context.MODE_PRIVATE);
        if (pref.contains(email)) {
            // user email already registered: check if still the same, issue warning if not
            int previousId = pref.getInt(email, 0);
            if (id == previousId)
                return;
            else
                Log.w(TAG, "User id changed for " + email + " from " + previousId + " to " + id);
        }
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(email, id);
        prefEditor.commit();
    }

    /**
     * Fills the global login state before any notification, because RunFragment, the sync task and
     * the overview fragment all read ConfigurationParameters.
     */
    public void setupAfterUserLogin(int userId, String nameOfUser, String session, String callbackURL) {
        ConfigurationParameters.isUserLoggedIn = true;
        ConfigurationParameters.userId = userId;
        ConfigurationParameters.setUserFolder(userId);
        ConfigurationParameters.serverSession = session;
        ConfigurationParameters.serverCallbackURL = callbackURL;

        // The user's own preferences file, chosen by userId; the name is stored there and its
        // settings are then loaded into ConfigurationParameters.
        SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(userId, this);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString("nameOfUser", nameOfUser);
        prefEditor.commit();
        ConfigurationParameters.updateUserPreferences(pref);

        // notify RunFragment that the user login has finished
        RunFragment.onUserLoginFinished();

        // start file synchronization with the server
        UserSessionManager.SyncTask fileSyncTask = new UserSessionManager.SyncTask();
        // Arguments are passed in the order callback URL, session, user id as a string.
        fileSyncTask.execute(callbackURL, session, Integer.toString(userId));

        // notify user overview fragment that the user has changed
        if (mUserOverviewFragment != null) mUserOverviewFragment.updateValues();
        // and reload its activities list from the user's folder
        if (mUserOverviewFragment != null && mUserOverviewFragment.isAdded()) {
            Fragment activities = mUserOverviewFragment.getChildFragmentManager().findFragmentById(R.id.userActivities);
            if (activities != null) ((UserActivitiesFragment) activities).reloadActivities();
        }
    }

    /**
     * With false this only unbinds; with true it reruns the full startup through
     * configureBioSensor with no listener.
     */
    public void resetBioSensorService(boolean tryReconnect) {
        // unbind from biosensor service
        if (mIsBioSensorServiceBound) {
            unbindService(mBioSensorServiceConnection);
            mBioSensorInterface = null;

            // update state variable
            mIsBioSensorServiceBound = false;
        }

        if (tryReconnect) {
            triggerBioSensorServiceStartup(null);
        }
    }

    /**
     * Starts up the BioSensorService.
     */
    public void triggerBioSensorServiceStartup(
            ServiceStartupResultListener startupListener) {
        // start biosensor service; the listener is set first, so a failure at once reaches it
        mServiceStartupResultListener = startupListener;
        // The listener is set before startup runs, so a failure reported synchronously in
        // startBioSensorService already reaches it.
        configureBioSensor();
    }

    private void configureBioSensor() {
        // A null connection type means none has been chosen yet; the dialog cannot be cancelled,
        // so startup continues only from a choice in its click handler.
        if (ConfigurationParameters.connectionType == null) {
            // ask the user to choose a connection type
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prefConnectionTypeDialogTitle)
                    .setItems(R.array.prefConnectionTypesList, new DialogInterface.OnClickListener() {
                        // which is the index of the tapped row in the same array used for the
                        // items, so connTypes[which] is the chosen label.
                        public void onClick(DialogInterface dialog, int which) {
                            // Save user preference for later use
                            String[] connTypes = getResources().getStringArray(
                                    R.array.prefConnectionTypesList);
                            SharedPreferences.Editor edit = PreferenceManager
                                    .getDefaultSharedPreferences(MainActivity.this).edit();
                            edit.putString(
                                    "prefConnectionType",
                                    connTypes[which]);
                            edit.commit();

                            // Converts the label to the connection enum; its ordinal then indexes
                            // the default device array in the log line below.
                            ConfigurationParameters.setConnectionType(connTypes[which]);
                            Log.d(TAG,
                                    "Setting up connection through " + ConfigurationParameters.connectionType.toString());
                            Log.d(TAG,
                                    "Default device id is " + ConfigurationParameters.defaultHeartMonitorDevices[ConfigurationParameters.connectionType.ordinal()]);

                            startBioSensorService();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            startBioSensorService();
        }
    }

    private void startBioSensorService() {
        Intent bioSensorServiceIntent = null;

        // configureBioSensor calls this only once connectionType is set, since switching on a null
        // enum would throw NullPointerException.
        switch (ConfigurationParameters.connectionType) {
            case ANT:
                bioSensorServiceIntent = new Intent(this,
                        AntPlusHeartMonitorConnectionManager.class);
                // ANT binds at once, with no Bluetooth checks; the flag is set when binding is
                // requested, before onServiceConnected arrives.
                bindService(bioSensorServiceIntent, mBioSensorServiceConnection, Context.BIND_AUTO_CREATE);
                mIsBioSensorServiceBound = true;
                break;

            case BT_SMART:
                // BT_SMART sets its intent and falls into the BLUETOOTH case, whose null check
                // keeps that intent; both then continue into the Bluetooth checks below.
                bioSensorServiceIntent = new Intent(this, BTSmartHRMConnectionManager.class);
                // ** notice the fall through here **

            case BLUETOOTH:
                if (bioSensorServiceIntent == null)
                    bioSensorServiceIntent = new Intent(this, BTHeartMonitorConnectionManager.class);

            default:
                // use Bluetooth?
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Fail if the device does not have a Bluetooth radio
                if (bluetoothAdapter == null) {
                    Log.e(TAG, "No Bluetooth adapter found!");
                    if (mServiceStartupResultListener != null)
                        mServiceStartupResultListener.onServiceStartupResult(Activity.RESULT_CANCELED);
                    break;
                }

                // Bluetooth adapter available but not enabled
                if (!bluetoothAdapter.isEnabled() && !mBTActivationRequestPending) {
                    Intent enableBluetoothIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
                    mBTActivationRequestPending = true;
                    Log.i(TAG, "Enabling Bluetooth...");
                }
                // bluetooth already enabled (while a request is pending, its result binds)
                else if (bluetoothAdapter.isEnabled()) {
                    bindService(bioSensorServiceIntent, mBioSensorServiceConnection, Context.BIND_AUTO_CREATE);
                    mIsBioSensorServiceBound = true;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Cleared first, so a later startup can ask again whichever way the user answered.
                mBTActivationRequestPending = false;
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "Bluetooth ready!");
                    Intent bioSensorServiceIntent = null;
                    // The intent is rebuilt from the current connection type, because
                    // startBioSensorService did not keep it.
                    switch (ConfigurationParameters.connectionType) {
                        case BT_SMART:
                            bioSensorServiceIntent = new Intent(this,
                                    BTSmartHRMConnectionManager.class);
                            break;
                        case BLUETOOTH:
                            bioSensorServiceIntent = new Intent(this, BTHeartMonitorConnectionManager.class);
                            break;
                    }

                    bindService(bioSensorServiceIntent, mBioSensorServiceConnection, Context.BIND_AUTO_CREATE);
                    mIsBioSensorServiceBound = true;
                } else if (mServiceStartupResultListener != null)
                    mServiceStartupResultListener.onServiceStartupResult(Activity.RESULT_CANCELED);
                break;
        }
    }

    /**
     * True from the moment binding is requested, so it can be true while
     * getBioSensorServiceInterface still returns null.
     */
    public boolean isBioSensorServiceBound() {
        return mIsBioSensorServiceBound;
    }

    public BioSensorService.BioSensorBinder getBioSensorServiceInterface() {
        // Null until onServiceConnected, and again after a disconnect, reset or destroy, so
        // callers must check before use.
        return mBioSensorInterface;
    }
}
