/*
 * Shared support for the Robolectric suites. It resets the static state the app keeps between
 * activities, starts a fresh MainActivity on a chosen tab, and attaches the machine's USB
 * accessory. It also drives the login dialog and runs local HTTPS and FTP servers that serve test
 * data. Robolectric runs posted work only when the main looper is idled, so each helper that
 * starts UI work ends with idle or waits through waitFor. waitFor idles and polls for up to five
 * seconds. startOnTab must begin each test, because otherwise the statics carry fragments and the
 * registry instance over from the previous test.
 */
package com.alvedor.roadrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.RufusRegistry;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import appserver.AppServer;
import rufusmachine.RufusMachine;
import rufusmachine.ShadowRufusUsbManager;

/**
 * Drives the app as a user would: starts MainActivity, opens a tab, plugs in the machine.
 */
public final class RufusHelper {

    /**
     * Static, so every test attaches the same accessory object and grants permission for it.
     */
    static final UsbAccessory ACCESSORY = new UsbAccessory("Alvedor", "Rufus", "Running trainer", "1.0",
            "http://rufus.example", "0001");

    /** The activity that startOnTab started last, for a test that recreates it. */
    static ActivityController<MainActivity> started;
    private static AppServer appServer;
    private static FtpServer ftpServer;

    private RufusHelper() {
    }

    /** The app server stand-in on port 443 (HTTPS) of this machine, started anew with its data. */
    static AppServer appServer() throws Exception {
        // A server from an earlier call is stopped first, so each call gets the data directory
        // loaded fresh.
        if (appServer != null)
            appServer.stop();
        appServer = new AppServer(new File("stubs/server/data"));
        appServer.start(443);
        return appServer;
    }

    /** The firmware FTP server: Apache FtpServer on port 83 of this machine, serving stubs/ftp. */
    public static void ftpServer() throws Exception {
        // Started once and never stopped; later calls return at once because a second server could
        // not bind the same port.
        if (ftpServer != null)
            return;
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(83);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data connections use this fixed port range on the loopback address.
        data.setPassivePorts("40000-40050");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(new File("stubs/ftp/users.properties"));
        // Passwords in users.properties are stored as plain text and compared as written.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users.createUserManager());
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    /** Types into the login dialog and presses Login; waits for the login task to end. */
    static void logIn(String email, String password, boolean autoLogin) throws Exception {
        // Works on the latest dialog, so the login dialog must be the one on top.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.userNameEditText)).setText(email);
        ((TextView) dialog.findViewById(R.id.passwordEditText)).setText(password);
        ((TextView) dialog.findViewById(R.id.passwordEditText)).setError(null);
        ((CheckBox) dialog.findViewById(R.id.autoLoginCheckbox)).setChecked(autoLogin);
        dialog.findViewById(R.id.buttonLogin).performClick();
        // The password error was cleared above, so the wait ends only on this attempt's result:
        // the dialog closing on success, or a new error.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing() || ((TextView) dialog.findViewById(R.id.passwordEditText)).getError() != null;
            }
        });
    }

    /**
     * Waits until the sync task that a login started has stored the user's plans and then written
     * the program of the one unit that the server has (its last step).
     */
    public static boolean waitForSync(final Context context, final int userId) throws Exception {
        // Returns false if either check still fails after five seconds, so the caller must assert
        // the result.
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConfigurationParameters.getSharedPreferencesForUser(userId, context).contains("trainingunits")
                        && new File(ConfigurationParameters.trainingProgramsDirectory, "3-1-2.rtp").length() > 0;
            }
        });
    }

    /**
     * Starts the app anew: the fragments, the service binding and the machine handle that the app
     * keeps in statics would otherwise live on from an earlier test.
     */
    public static MainActivity startOnTab(int tab) throws Exception {
        // the Run tab of an earlier start is never destroyed: its watchdog would go on pinging
        Field runTab = MainActivity.class.getDeclaredField("mRunFragment");
        // mRunFragment is static, so get(null) reads it without an instance.
        runTab.setAccessible(true);
        if (runTab.get(null) != null) {
            // The old fragment's watchdog thread is read by reflection, interrupted, and joined
            // for up to one second so it stops before the new start.
            Field watchdog = RunFragment.class.getDeclaredField("rufusCommunicationWatchdog");
            watchdog.setAccessible(true);
            Thread pinging = (Thread) watchdog.get(runTab.get(null));
            if (pinging != null) {
                pinging.interrupt();
                pinging.join(1000);
            }
        }
        // These static fields are set to null, so the new activity does not reuse fragments tied
        // to a destroyed one.
        clearStatics(MainActivity.class, "mUserOverviewFragment", "mRunFragment", "mPlansFragment",
                "mSettingsFragment", "mBioSensorInterface");
        clearStatics(TrainingActivity.class, "mPerformanceFragment", "mPlotsFragment", "mGMapsFragment");
        // Clears the registry's static instance, so this test does not see the previous test's
        // machine handle.
        clearStatics(RufusRegistry.class, "instance");
        Field bound = MainActivity.class.getDeclaredField("mIsBioSensorServiceBound");
        bound.setAccessible(true);
        // These two flags are primitive booleans, which clearStatics cannot set to null, so
        // setBoolean resets them to false.
        bound.setBoolean(null, false);
        Field loginDialog = MainActivity.class.getDeclaredField("isLoginDialogActive");
        loginDialog.setAccessible(true);
        loginDialog.setBoolean(null, false);
        // Login and connection statics go back to their logged-out values.
        ConfigurationParameters.isUserLoggedIn = false;
        ConfigurationParameters.userId = 0;
        ConfigurationParameters.connectionType = null;
        // setup runs create, start, postCreate, resume and visible; the controller is kept in
        // started.
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        ((ViewPager) activity.findViewById(R.id.tabsViewpager)).setCurrentItem(tab, false);
        idle();
        return activity;
    }

    /** The user leaves the app and comes back: the activity is paused, stopped, restarted and resumed. */
    static void leaveAndComeBack(Activity activity) {
        // Calls the lifecycle methods directly in the order Android uses when an activity is left
        // and revisited, without destroying it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Plugs the machine in: attached, permitted if asked, and the USB_STATE broadcast says connected. */
    public static RufusMachine plugIn(Context context, boolean permitted) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        // Permission is granted only when asked for, so a test can cover the case where the app
        // lacks it.
        if (permitted)
            shadowOf(usbManager).grantPermission(ACCESSORY);
        context.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        idle();
        // Without permission the method returns null after a single idle and waits for no state.
        if (!permitted)
            return null;
        // Returns the machine only if the handle's state reaches 1003 within five seconds; on
        // timeout it returns null, so a caller that uses the machine fails later rather than here.
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RufusRegistry.getInstance().getRufusHandle().getCurrentState() == 1003;
            }
        }) ? ShadowRufusUsbManager.getMachine() : null;
    }

    /** The app's default shared preferences, which the Settings tab edits. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Clicks a Run tab button and starts the training screen it asks for. */
    static ActivityController<TrainingActivity> startTraining(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the intent the click recorded, and the training activity is
        // built from that intent.
        return showTraining(shadowOf(main).getNextStartedActivity());
    }

    static ActivityController<TrainingActivity> showTraining(Intent intent) {
        ActivityController<TrainingActivity> training = Robolectric.buildActivity(TrainingActivity.class, intent).setup();
        // Robolectric leaves the app's window hidden to its views, so the chronometer would not tick
        training.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return training;
    }

    /** A view of the training screen's control panel. */
    static View panelView(TrainingActivity training, int id) {
        // The panel is found by its fragment tag. It must be showing, or findFragmentByTag or
        // getDialog yields null and this throws.
        DialogFragment panel = (DialogFragment) training.getFragmentManager().findFragmentByTag("Control Panel");
        return panel.getDialog().findViewById(id);
    }

    /** Deletes a folder that an earlier run left on the device's storage. */
    public static void delete(File file) {
        // Depth first, because File.delete removes only empty directories. For a missing path
        // listFiles is null and only the final delete runs, which then has no effect.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    public static void clearStatics(Class<?> cls, String... fields) throws Exception {
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // set(null, null) works only on static fields of object type; a primitive field
            // throws, which is why startOnTab resets its booleans separately.
            field.set(null, null);
        }
    }

    public static void idle() {
        // Runs the tasks queued on Robolectric's main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline. Background threads keep running during the 20 ms sleeps, while main
        // looper work runs only at each idle.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            // The condition is checked right after each idle, so any main-thread work it depends
            // on has had its chance to run.
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        // On timeout false is returned rather than thrown, so callers must assert the result.
        return false;
    }
}
