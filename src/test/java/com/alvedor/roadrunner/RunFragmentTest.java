/*
 * Tests the Run tab against a simulated Rufus machine under Robolectric. setUp stores the
 * debug-output preference, then starts the activity on tab 1. Each test plugs the machine in
 * through RufusHelper and drives it with USB broadcasts or machine status messages. Assertions
 * read the view state directly, such as which flipper child is shown and which buttons are
 * enabled. Effects that arrive asynchronously are polled with RufusHelper.waitFor.
 */
package com.alvedor.roadrunner;

import static com.alvedor.roadrunner.RufusHelper.ACCESSORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.protocol.RufusProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

@RunWith(RobolectricTestRunner.class)
public class RunFragmentTest {

    /**
     * Re-created before every test by setUp, so each test starts from a fresh activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Committed before startOnTab so the value is already stored when the activity is created.
        RufusHelper.prefs().edit()
                .putBoolean("prefEnableDebugOutput", true).commit();
        activity = RufusHelper.startOnTab(1);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * True only when the flipper's current child has the home screen id; any other child gives
     * false.
     */
    private boolean onHomeScreen() {
        ViewFlipper flipper = (ViewFlipper) view(R.id.flipper1);
        return flipper.getCurrentView().getId() == R.id.homeScreen;
    }

    /**
     * Counts every shown AlertDialog whose message equals text, not just the latest one, so a
     * duplicate alert is detected; String.valueOf turns a null message into "null" instead of
     * throwing, and other dialog types are skipped.
     */
    private static long ropeAlerts(String text) {
        long count = 0;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                count++;
        return count;
    }

    @Test
    public void connectedMachineReachesHomeScreenAndIsKeptAlive() throws Exception {
        // Before any machine is attached the flipper shows something other than the home screen.
        assertFalse(onHomeScreen());
        // The permission test passes false and grants the permission itself, so true here is the
        // already-granted path.
        final RufusMachine machine = RufusHelper.plugIn(activity, true);
        assertNotNull("machine idle", machine);
        assertTrue(onHomeScreen());
        assertTrue(view(R.id.manualSpeedSelectionButton).isEnabled());
        // Keep-alive messages arrive asynchronously, so the machine's received messages are polled
        // until any COMM_KEEP_ALIVE appears.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (RufusProtocol.RufusMessage m : machine.getReceived())
                    if (m.getCommandId() == RufusProtocol.CommandID.COMM_KEEP_ALIVE)
                        return true;
                return false;
            }
        }));
    }

    @Test
    public void permissionIsAskedAndAGrantInitializes() throws Exception {
        RufusHelper.plugIn(activity, false);
        assertFalse(onHomeScreen());
        // The permission is granted on the shadow manager before the broadcast, so it is already
        // in place when the app's receiver reacts.
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).grantPermission(ACCESSORY);
        activity.sendBroadcast(new Intent("com.alvedor.android.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Initialization after the grant does not happen at once, so the home screen is polled
        // for.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return onHomeScreen();
            }
        }));
    }

    @Test
    public void detachClosesTheLinkAndDisconnectShowsSplash() throws Exception {
        RufusHelper.plugIn(activity, true);
        // idle runs the pending main-looper work, so the detach receiver has acted before the
        // started intent is read.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        RufusHelper.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A bit mask is used because other flags may be set alongside FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A USB_STATE broadcast with connected set to false is what leaves the home screen and
        // disables manual speed selection.
        activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        RufusHelper.idle();
        assertFalse(onHomeScreen());
        assertFalse(view(R.id.manualSpeedSelectionButton).isEnabled());
    }

    @Test
    public void ropeAlertShowsOnceAndHarnessLossDisablesProgramControl() throws Exception {
        // Pulse mode is switched on first so the later harness loss can be seen turning it off.
        ConfigurationParameters.enablePulseModeFunctionality = true;
        RufusMachine machine = RufusHelper.plugIn(activity, true);
        RufusProtocol.ModuleStatus.Builder rope = RufusProtocol.ModuleStatus.newBuilder()
                .setType(RufusProtocol.ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE)
                .setSafetySwitch(RufusProtocol.SafetySwitchStatus.SWITCH_OFF);
        // The same rope status is sent twice to check that a repeat does not raise a second alert.
        machine.sendStatus(rope);
        machine.sendStatus(rope);
        final String ropeText = activity.getString(R.string.safetyRopeInitiallyReleasedAlertText);
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ropeAlerts(ropeText) > 0;
            }
        }));
        // The sleep and idle give a second alert time to appear, so a count of exactly 1 shows it
        // was suppressed rather than still pending.
        Thread.sleep(200);
        RufusHelper.idle();
        assertEquals(1, ropeAlerts(ropeText));

        // A biosensor without connection must disable program control, clear the pulse-mode flag
        // and show "No harness" with state "Idle".
        machine.sendStatus(RufusProtocol.ModuleStatus.newBuilder()
                .setType(RufusProtocol.ModuleStatus.StatusType.BIO_SENSOR_STATUS_TYPE)
                .setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION));
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !view(R.id.programControlSelectionButton).isEnabled();
            }
        }));
        assertFalse(ConfigurationParameters.enablePulseModeFunctionality);
        assertEquals("No harness", ((TextView) view(R.id.mainMenuErrorValue)).getText().toString());
        assertEquals("Idle", ((TextView) view(R.id.mainMenuStateValue)).getText().toString());
        // showing the tab again keeps it off
        ViewPager pager = (ViewPager) view(R.id.tabsViewpager);
        // Passing false switches pages without the smooth-scroll animation, so the switch takes
        // effect at once and idle flushes the resulting work.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        RufusHelper.idle();
        assertFalse(view(R.id.programControlSelectionButton).isEnabled());
    }
}
