/*
 * Tests how FileReader.loadProgramFromFile parses training program files, how the sliding sensor
 * history plotted beside them behaves, and how ParametersList merges incoming parameters. A
 * program file is two header lines, intervalType and setpointType, followed by rows of duration
 * and setpoint. Any fault in the file gives null rather than an exception.
 */
package com.alvedor.roadrunner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvedor.roadrunner.util.datatypes.SensorHistorySeries;
import com.alvedor.roadrunner.util.datatypes.TrainingProgramSeries;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Program files, the program and sensor series the trainings run on, and the parameter list. */
@RunWith(RobolectricTestRunner.class)
public class TrainingProgramTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes the text to a fresh temporary file, which the rule deletes after the test,
     * and returns what the loader makes of it; a refused file gives null.
     */
    private TrainingProgramSeries load(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileReader.loadProgramFromFile(file.getPath());
    }

    @Test
    public void programFilesAreReadInSecondsOrMinutes() throws Exception {
        // Each row becomes two points, the start and the end of its step. 90 s at 120 bpm gives
        // (0, 120) and (90, 120), then 30 s at 140 gives (90, 140) and (120, 140), hence size 4
        // and the repeated 90.
        TrainingProgramSeries seconds = load("intervalType = elapsed_time_in_seconds\nsetpointType = pulse_in_bpm\n90, 120\n30 , 140\n");
        assertEquals(ConfigurationParameters.ControlMode.PULSE_MODE, seconds.getTrainingMode());
        assertEquals(4, seconds.size());
        assertEquals(0, seconds.getXInSeconds(0));
        assertEquals(90, seconds.getXInSeconds(1));
        assertEquals(90, seconds.getXInSeconds(2));
        assertEquals(120, seconds.getXInSeconds(3));
        assertEquals(140f, seconds.getY(3).floatValue(), 0);
        assertEquals(1.5f, seconds.getX(1).floatValue(), 0); // minutes on the plot, as the readings beside it
        // Asking for a point past the last one gives -1, not an exception.
        assertEquals(-1, seconds.getXInSeconds(4));

        // Spaces around = and the comma are optional; 2.5 minutes becomes 150 s at the end of the
        // first step.
        TrainingProgramSeries minutes = load("intervalType=elapsed_time_in_minutes\nsetpointType=speed_in_km/h\n2.5,8\n");
        assertEquals(ConfigurationParameters.ControlMode.SPEED_MODE, minutes.getTrainingMode());
        assertEquals(150, minutes.getXInSeconds(1));
    }

    @Test
    public void badProgramFilesAreRefused() throws Exception {
        String header = "intervalType = elapsed_time_in_seconds\nsetpointType = speed_in_km/h\n";
        // Each line below breaks one rule: an empty line after the data, a setpoint of 300, a zero
        // duration, a non-numeric setpoint, an unknown interval unit, a wrong header key, an
        // unknown setpoint type, and a file that does not exist.
        assertNull(load(header + "60, 8\n\n"));
        assertNull(load(header + "60, 300\n"));
        assertNull(load(header + "0, 8\n"));
        assertNull(load(header + "60, eight\n"));
        assertNull(load("intervalType = elapsed_time_in_hours\nsetpointType = speed_in_km/h\n60, 8\n"));
        assertNull(load("interval = elapsed_time_in_seconds\nsetpointType = speed_in_km/h\n60, 8\n"));
        assertNull(load("intervalType = elapsed_time_in_seconds\nsetpointType = watts\n60, 8\n"));
        assertNull(FileReader.loadProgramFromFile(new File(folder.getRoot(), "missing.rtp").getPath()));
    }

    @Test
    public void sensorHistoryKeepsRunsShortAndSlidesItsWindow() {
        SensorHistorySeries history = new SensorHistorySeries(60, 120, "Speed");
        // Three equal readings keep only two points, the first and last of the run, while the last
        // time stamp still moves to 30.
        history.addReading(5f, 10);
        history.addReading(5f, 20);
        history.addReading(5f, 30);
        assertEquals(2, history.size());
        assertEquals(30, history.getLastTimeStamp());
        history.addReading(6f, 70);
        // The reading at 120 s reaches the window's end. Afterwards the readings at 10 and 30 s
        // are gone, leaving 70 and 120, and the maximum time stamp becomes 180, which is 120 plus
        // the 60 s move.
        history.addReading(7f, 120);
        // the window moved by 60 s: readings before 60 s are gone
        assertEquals(2, history.size());
        // X counts minutes from the series' start, not from the window's start, so 70 s reads as
        // about 1.167.
        assertEquals(70 / 60.0f, history.getX(0).floatValue(), 0.001);
        assertEquals(180, history.getMaxTimeStamp());
        assertEquals(1, history.getTotalShiftedTimeInMin());
    }

    @Test
    public void receivedParametersDoNotOverwriteAnEditedValue() {
        ParametersList list = new ParametersList();
        list.add(new ParameterItem(ParameterItem.ParameterType.FLOAT, "p", "0.4"));
        // A second item with the same key replaces the first item's value instead of adding a row.
        list.add(new ParameterItem(ParameterItem.ParameterType.FLOAT, "p", "0.5"));
        assertEquals(1, list.size());
        assertEquals("0.5", list.get(0).getValue());
        list.get(0).setValue("0.9");
        list.get(0).setModified(true);
        // Once the item is marked modified, the edited 0.9 survives a later incoming 0.6 for the
        // same key.
        list.add(new ParameterItem(ParameterItem.ParameterType.FLOAT, "p", "0.6"));
        assertEquals("0.9", list.get(0).getValue());
        assertEquals(-1, list.findIndexByKey("q"));
    }
}
