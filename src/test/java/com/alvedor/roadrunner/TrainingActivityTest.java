/*
 * Drives TrainingActivity end to end against the simulated machine. setUp opens the Run tab, picks
 * the first heart-rate source from the dialog shown at start, makes user 5 current with its
 * folder, and plugs the machine in. Each test opens a training screen from a selection button or
 * an intent through RufusHelper and presses control-panel buttons found with panelView. It then
 * checks the machine's state and targets, the views, and the files in the session folder named by
 * Logger.getFolderName. Timed behaviour is advanced with the main looper's idleFor, machine
 * replies are awaited with waitFor, and files are read only after the controller is paused.
 */
package com.alvedor.roadrunner;

import static com.alvedor.roadrunner.RufusHelper.panelView;
import static com.alvedor.roadrunner.RufusHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.Logger;
import com.alvedor.roadrunner.util.datatypes.GridItem;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import com.androidplot.xy.XYPlot;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;

import rufusmachine.RufusMachine;

@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

    private MainActivity main;
    private RufusMachine machine;

    @Before
    public void setUp() throws Exception {
        main = RufusHelper.startOnTab(1);
        // the heart rate source: an ANT+ strap
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RufusHelper.idle();
        // The user and folder are set before the machine is plugged in, so the session and its
        // upload list belong to user 5, which the first test reads back.
        ConfigurationParameters.userId = 5;
        ConfigurationParameters.setUserFolder(5);
        ConfigurationParameters.enableDebugOutput = true;
        machine = RufusHelper.plugIn(main, true);
    }

    @Test
    public void manualSpeedTrainingRunsLogsAndIsSavedForUpload() throws Exception {
        ActivityController<TrainingActivity> controller = RufusHelper.startTraining(main, R.id.manualSpeedSelectionButton);
        final TrainingActivity training = controller.get();
        // The machine only reports MOVING after the start command has gone through, hence the
        // polling.
        panelView(training, R.id.buttonStart).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.MOVING;
            }
        }));
        // Float speeds are compared within 0.001.
        assertEquals(ConfigurationParameters.speedDefaultSetpoint, machine.getTargetSpeed(), 0.001);

        // the panel comes back on a tap; up raises the set point by one step and sends it
        training.findViewById(R.id.layoutTrainingScreen).performClick();
        RufusHelper.idle();
        // The machine's target and the displayed speed change asynchronously, so each is polled
        // separately.
        panelView(training, R.id.buttonUp).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(machine.getTargetSpeed() - 1.1f) < 0.001;
            }
        }));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) training.findViewById(R.id.speedInfoText)).getText().toString().trim().equals("1.1");
            }
        }));
        // The real sleep lets the machine's threads deliver readings, then idleFor moves the main
        // looper's clock two seconds so its timed plot and log work runs.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the plots draw the readings, the performance tab sums them up
        assertTrue(training.getSpeedHistory().size() > 0);
        assertTrue(((XYPlot) training.findViewById(R.id.plotBottom)).getSeriesSet().contains(training.getSpeedHistory()));
        ((TabLayout) training.findViewById(R.id.tabsBar)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1.10", ((TextView) training.findViewById(R.id.velocityMaxValue)).getText().toString());
        assertEquals("100%", ((TextView) training.findViewById(R.id.rufusBatteryStatusPercentage)).getText().toString());
        panelView(training, R.id.buttonStop).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.IDLE;
            }
        }));
        // The folder name is read before pause, while this session is still current.
        String session = Logger.getFolderName();
        controller.pause();

        SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(5, main);
        // The upload list is a JSON array kept in the user's preferences; its last entry is this
        // run and must name the session folder, a positive distance and an effective duration of
        // at least 1.
        JSONArray runs = new JSONArray(pref.getString("trainingruns_forupload", "[]"));
        JSONObject run = runs.getJSONObject(runs.length() - 1);
        assertEquals(new File(session).getName(), run.getString("folder"));
        assertTrue(run.getDouble("distance") > 0);
        assertTrue(run.getDouble("effective_duration") >= 1);

        String speedLog = new String(Files.readAllBytes(new File(session, "manual_speed_mode_speed_log.txt").toPath()),
                StandardCharsets.UTF_8);
        // The speed log must hold a line where both logged values are 1.1.
        assertTrue(speedLog, speedLog.contains("1.1 1.1"));
        String performance = new String(Files.readAllBytes(
                new File(session, "manual_speed_mode_training_performance_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(performance, performance.contains("Velocity control"));
    }

    @Test
    public void manualPulseTrainingFollowsTheHeartRateFromTheSensor() throws Exception {
        ActivityController<TrainingActivity> controller = RufusHelper.startTraining(main, R.id.manualPulseSelectionButton);
        final TrainingActivity training = controller.get();
        // Choosing manual pulse puts the machine in pulse control mode before anything is started.
        assertTrue(machine.isPulseControlMode());
        // Down is pressed before start, so the first target sent is pulseDefaultSetpoint minus 1.
        panelView(training, R.id.buttonDown).performClick();
        panelView(training, R.id.buttonStart).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.MOVING;
            }
        }));
        assertEquals(ConfigurationParameters.pulseDefaultSetpoint - 1, machine.getTargetPulse(), 0.001);

        // Delivers heart rate 140 with signal strength -60, the value later looked for in the rssi
        // log.
        AntPlusHeartRatePcc.deliverReading(140, -60);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) training.findViewById(R.id.heartRateInfoText)).getText().toString().trim().equals("140");
            }
        }));
        // Two seconds of looper time pass before the second reading, so the two readings are
        // logged at different times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AntPlusHeartRatePcc.deliverReading(141, -60);
        // The result is not asserted; this only waits until the second reading has reached the
        // history.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return training.getHeartRateHistory().size() > 1;
            }
        });
        String session = Logger.getFolderName();
        controller.pause();
        String pulseLog = new String(Files.readAllBytes(new File(session, "manual_pulse_mode_pulse_log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(pulseLog, pulseLog.contains("124.0 141.0"));
        String rssiLog = new String(Files.readAllBytes(new File(session, "manual_pulse_mode_rssi_log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(rssiLog, rssiLog.contains("-60"));
    }

    @Test
    public void trainingProgramIsSentAndItsSetPointsFollowTheClock() throws Exception {
        // Putting the program in a subfolder makes the browser show the folder first and its
        // contents after a click. The file has two header lines and two intervals: 60 seconds at 8
        // km/h, then 30 seconds at 10 km/h.
        File folder = new File(ConfigurationParameters.trainingProgramsDirectory, "intervals");
        folder.mkdirs();
        File program = new File(folder, "short.rtp");
        Files.write(program.toPath(), "intervalType = elapsed_time_in_seconds\nsetpointType = speed_in_km/h\n60, 8\n30, 10\n"
                .getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.programControlSelectionButton).performClick();
        // The program button only records a started intent, so that intent is replayed into a
        // Robolectric activity that the test can drive.
        FileSelectionActivity browser = Robolectric.buildActivity(FileSelectionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = browser.findViewById(R.id.fileBrowserGridView);
        assertEquals("intervals", ((GridItem) grid.getAdapter().getItem(0)).getFileName());
        shadowOf(grid).performItemClick(0);
        assertEquals(3, grid.getAdapter().getCount()); // "../", "root" and the program
        // Programs are listed without their .rtp extension.
        assertEquals("short", ((GridItem) grid.getAdapter().getItem(2)).getFileName());
        shadowOf(grid).performItemClick(2);
        // Picking the file sends it to the machine, which must receive the name with its extension
        // and the exact file bytes.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "short.rtp".equals(machine.getTrainingProgramName());
            }
        }));
        assertArrayEquals(Files.readAllBytes(program.toPath()), machine.getTrainingProgram());

        ActivityController<TrainingActivity> controller = RufusHelper.showTraining(
                shadowOf(browser).getNextStartedActivity());
        TrainingActivity training = controller.get();
        assertTrue(training.isTrainingProgramMode());
        panelView(training, R.id.buttonStart).performClick();
        // 8 and 10 are exact in float, so == is enough here.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getTargetSpeed() == 8f;
            }
        }));
        // 61 seconds takes the clock past the 60-second first interval, so the target becomes 10.
        // The 31 seconds below pass the 30-second second interval, which ends program mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getTargetSpeed() == 10f;
            }
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(training.isTrainingProgramMode());
        controller.pause();
    }

    @Test
    public void malformedProgramShowsTheErrorAndRunsManualSpeed() throws Exception {
        File program = new File(ConfigurationParameters.trainingProgramsDirectory, "broken.rtp");
        program.getParentFile().mkdirs();
        // The interval line uses ";" where the loader expects ",", so loading fails.
        Files.write(program.toPath(), "intervalType = elapsed_time_in_seconds\nsetpointType = speed_in_km/h\n60; 8\n"
                .getBytes(StandardCharsets.UTF_8));
        // The training screen is opened directly with an intent naming the file, without going
        // through the browser.
        Intent intent = new Intent(main, TrainingActivity.class).putExtra("isTrainingProgramMode", true)
                .putExtra("trainingProgramFileName", program.getPath());
        ActivityController<TrainingActivity> controller = RufusHelper.showTraining(intent);
        // The load error is shown as an alert, and the screen falls back to manual speed mode with
        // program mode off.
        assertEquals("Error loading training file!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(controller.get().isTrainingProgramMode());
        assertEquals(ConfigurationParameters.ControlMode.SPEED_MODE, controller.get().getControlMode());
        controller.pause();
    }

    /**
     * Advances the looper one second first, so each fix's elapsed-realtime stamp is one second
     * after the previous one. It then builds a GPS fix with 3 m accuracy and current times, feeds
     * it through the shadow LocationManager and idles so listeners have handled it.
     */
    private static void fix(LocationManager locations, double latitude, double longitude, double altitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        RufusHelper.idle();
    }

    @Test
    public void theMapFollowsTheRunAndGpsFixesAreLogged() throws Exception {
        ActivityController<TrainingActivity> controller = RufusHelper.startTraining(main, R.id.manualSpeedSelectionButton);
        TrainingActivity training = controller.get();
        // the map tab is created beside the plots tab
        final GoogleMap[] map = new GoogleMap[1];
        // If no TrainingGMapsFragment is found, mapTab stays null and the lookup below throws.
        Fragment mapTab = null;
        for (Fragment tab : training.getSupportFragmentManager().getFragments())
            if (tab instanceof TrainingGMapsFragment)
                mapTab = tab;
        ((SupportMapFragment) mapTab.getChildFragmentManager()
                .findFragmentById(R.id.map_layer)).getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // locked by default; the lock button unlocks it and changes its icon
        assertFalse(map[0].getUiSettings().isAllGesturesEnabled());
        View lock = training.findViewById(R.id.lockUiButton);
        lock.performClick();
        assertTrue(map[0].getUiSettings().isAllGesturesEnabled());
        assertEquals(R.drawable.ic_unlock, shadowOf(lock.getBackground()).getCreatedFromResId());
        // The second click locks the map again, so the later tap lands on a locked map.
        lock.performClick();
        // a tap on the locked map brings up the control panel
        ((DialogFragment) training.getFragmentManager().findFragmentByTag("Control Panel")).dismiss();
        RufusHelper.idle();
        map[0].performClick(new LatLng(0, 0));
        RufusHelper.idle();
        assertTrue(((DialogFragment) training.getFragmentManager().findFragmentByTag("Control Panel")).getDialog().isShowing());

        panelView(training, R.id.buttonStart).performClick();
        RufusHelper.idle();
        LocationManager locations = (LocationManager) training.getSystemService(Context.LOCATION_SERVICE);
        // The second fix is 0.001 degrees north of the first and the third moves north and east
        // again; altitudes are 410, 420 and 415.
        fix(locations, 47.3769, 8.5417, 410);
        fix(locations, 47.3779, 8.5417, 420);
        fix(locations, 47.3789, 8.5427, 415);
        // The last polyline holds all three fixes, and the camera centre is at the newest one.
        assertEquals(3, map[0].getPolylines().get(map[0].getPolylines().size() - 1).getPoints().size());
        assertEquals(47.3789, map[0].getCameraPosition().target.latitude, 1e-9);

        training.findViewById(R.id.layoutTrainingScreen).performClick();
        RufusHelper.idle();
        panelView(training, R.id.buttonStop).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.IDLE;
            }
        }));
        RufusHelper.idle();
        // After stopping, the camera centre is expected at the second fix's latitude rather than
        // the last.
        assertEquals(47.3779, map[0].getCameraPosition().target.latitude, 1e-9);

        String session = Logger.getFolderName();
        controller.pause();
        List<String> gps = Files.readAllLines(new File(session, "manual_speed_mode_GPS_log.txt").toPath());
        // A header line plus one line for each of the three fixes.
        assertEquals(4, gps.size());
        // the distance to the previous fix ends each line: about 111 m north
        String[] second = gps.get(2).split(" ");
        assertEquals(111, Float.parseFloat(second[second.length - 1]), 1);
        assertEquals("47.3779", second[1]); // latitude, then longitude, as the header says
        assertEquals("8.5417", second[2]);
        String performance = new String(Files.readAllBytes(
                new File(session, "manual_speed_mode_training_performance_log.txt").toPath()), StandardCharsets.UTF_8);
        // 410 and 420 are the lowest and highest of the three altitudes; the middle 415 is
        // neither.
        assertTrue(performance, performance.contains("\"MinAltitude\":410") && performance.contains("\"MaxAltitude\":420"));
    }

    @Test
    public void aRecreatedTrainingScreenShowsOneWorkingControlPanel() throws Exception {
        ActivityController<TrainingActivity> controller = RufusHelper.startTraining(main, R.id.manualPulseSelectionButton);
        // recreate destroys the activity and builds a new one, which must end up with exactly one
        // ControlPanelDialog rather than a restored one plus a new one.
        controller.recreate();
        RufusHelper.idle();
        TrainingActivity training = controller.get();
        int panels = 0;
        // The control panel lives in the platform fragment manager, not the support manager used
        // for the tabs.
        for (android.app.Fragment fragment : training.getFragmentManager().getFragments())
            panels += fragment instanceof ControlPanelDialog ? 1 : 0;
        assertEquals(1, panels);
        panelView(training, R.id.buttonStart).performClick();
        final TrainingActivity running = training;
        // the readings reach the restored plots tab
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.MOVING && running.getSpeedHistory().size() > 0;
            }
        }));
        controller.pause();
    }

    @Test
    public void theControlPanelRepeatsOnLongPressReleasesBrakesSteersAndGoesHome() throws Exception {
        // The heading feature is enabled so that the right button steers.
        ConfigurationParameters.enableManualHeadingControlFeature = true;
        ConfigurationParameters.userId = 1; // a guest
        ActivityController<TrainingActivity> controller = RufusHelper.startTraining(main, R.id.manualSpeedSelectionButton);
        TrainingActivity training = controller.get();
        // The wait below requires the brakes to be off, so this press releases them.
        panelView(training, R.id.buttonBrake).performClick();
        View up = panelView(training, R.id.buttonUp);
        // A long press followed by 500 ms of looper time makes up repeat, and the ACTION_UP event
        // ends the repetition; the target must end above 1.5.
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        panelView(training, R.id.buttonRight).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One press of right must leave a negative target angle.
                return !machine.areBrakesActive() && machine.getTargetSpeed() > 1.5f && machine.getTargetAngle() < 0;
            }
        }));

        // Home finishes the activity at once; the rest of the lifecycle is then run through to
        // destroy before the files are checked.
        panelView(training, R.id.buttonHome).performClick();
        assertTrue(training.isFinishing());
        String session = Logger.getFolderName();
        controller.pause().stop().destroy();
        // the guest's session keeps its performance log, and the tabs let go of the closed screen
        assertTrue(new File(session, "manual_speed_mode_training_performance_log.txt").exists());
        assertEquals(null, TrainingScreenBaseTabFragment.mTrainingActivity);
    }
}
