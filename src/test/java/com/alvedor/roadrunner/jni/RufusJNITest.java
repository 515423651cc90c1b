/*
 * Takes the default configuration's RufusJNI handle through one motion cycle. Its state and speed
 * handlers collect messages on the main looper, and the lists are compared after
 * RufusHelper.idle() delivers them. The registry's cached instance is cleared before and after,
 * and rufus_usb is set back in finally, so a failed assertion cannot leave the default handle to
 * later tests.
 */
package com.alvedor.roadrunner.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvedor.roadrunner.RufusHelper;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RufusJNI on the native belt library stand-in (stubs/native/roadrunner-jni.c). */
@RunWith(RobolectricTestRunner.class)
public class RufusJNITest {

    @Test
    public void theDefaultConfigurationRunsTheBeltThroughItsStates() throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        final List<Float> speeds = new ArrayList<Float>();
        // With the cached instance cleared, getInstance builds a new handle for the configuration
        // set next.
        RufusHelper.clearStatics(RufusRegistry.class, "instance");
        RufusRegistry.setConfiguration("default");
        try {
            IRufus rufus = RufusRegistry.getInstance().getRufusHandle();
            assertTrue(rufus instanceof RufusJNI);
            rufus.setStateHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    states.add(msg.getData().getInt("currentState"));
                }
            });
            rufus.setSpeedHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    speeds.add(msg.getData().getFloat("currentSpeed"));
                }
            });
            rufus.initialize();
            assertEquals(IRufus.IDLE, rufus.getCurrentState());
            // 36 km/h is 10 m/s, so 200 ms at full speed covers about 2 m, past the 1 m checked
            // below.
            rufus.setTargetSpeedKmPerHour(36f);
            rufus.startMotion();
            assertEquals(IRufus.MOVING, rufus.getCurrentState());
            Thread.sleep(200);
            assertTrue(rufus.getCurrentPositionMeters() > 1f);
            rufus.resetPositionToZero();
            assertTrue(rufus.getCurrentPositionMeters() < 1f);
            rufus.stopMotion();
            // The second stop adds no state message: after MOVING the expected list has only one
            // IDLE.
            rufus.stopMotion();
            rufus.shutdown();
            RufusHelper.idle();
            assertEquals(Arrays.asList(IRufus.INITIALIZATION, IRufus.IDLE, IRufus.MOVING, IRufus.IDLE, IRufus.SWITCHED_OFF), states);
            assertEquals(36f, speeds.get(2), 0);
            assertEquals(IRufus.SWITCHED_OFF, rufus.getCurrentState());
        } finally {
            RufusHelper.clearStatics(RufusRegistry.class, "instance");
            RufusRegistry.setConfiguration("rufus_usb");
        }
    }
}
