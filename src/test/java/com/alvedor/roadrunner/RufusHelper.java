package com.alvedor.roadrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.RufusRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;
import rufusmachine.ShadowRufusUsbManager;

/**
 * Drives the app as a user would: starts MainActivity, opens a tab, plugs in the machine.
 */
final class RufusHelper {

    static final UsbAccessory ACCESSORY = new UsbAccessory("Alvedor", "Rufus", "Running trainer", "1.0",
            "http://rufus.example", "0001");

    private RufusHelper() {
    }

    /**
     * Starts the app anew: the fragments, the service binding and the machine handle that the app
     * keeps in statics would otherwise live on from an earlier test.
     */
    static MainActivity startOnTab(int tab) throws Exception {
        clearStatics(MainActivity.class, "mUserOverviewFragment", "mRunFragment", "mPlansFragment",
                "mSettingsFragment", "mBioSensorInterface");
        clearStatics(TrainingActivity.class, "mPerformanceFragment", "mPlotsFragment", "mGMapsFragment");
        clearStatics(RufusRegistry.class, "instance");
        Field bound = MainActivity.class.getDeclaredField("mIsBioSensorServiceBound");
        bound.setAccessible(true);
        bound.setBoolean(null, false);
        Field loginDialog = MainActivity.class.getDeclaredField("isLoginDialogActive");
        loginDialog.setAccessible(true);
        loginDialog.setBoolean(null, false);
        ConfigurationParameters.isUserLoggedIn = false;
        ConfigurationParameters.userId = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.tabsViewpager)).setCurrentItem(tab, false);
        idle();
        return activity;
    }

    /** Plugs the machine in: attached, permitted if asked, and the USB_STATE broadcast says connected. */
    static RufusMachine plugIn(Context context, boolean permitted) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        if (permitted)
            shadowOf(usbManager).grantPermission(ACCESSORY);
        context.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        idle();
        if (!permitted)
            return null;
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RufusRegistry.getInstance().getRufusHandle().getCurrentState() == 1003;
            }
        }) ? ShadowRufusUsbManager.getMachine() : null;
    }

    /** Clicks a Run tab button and starts the training screen it asks for. */
    static ActivityController<TrainingActivity> startTraining(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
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
        DialogFragment panel = (DialogFragment) training.getFragmentManager().findFragmentByTag("Control Panel");
        return panel.getDialog().findViewById(id);
    }

    static void clearStatics(Class<?> cls, String... fields) throws Exception {
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
