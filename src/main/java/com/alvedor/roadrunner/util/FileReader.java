/*
 * Parses a training program text file into a TrainingProgramSeries. The first line must read
 * intervalType = elapsed_time_in_seconds or elapsed_time_in_minutes, and the second setpointType =
 * speed_in_km/h or pulse_in_bpm. Each further line holds an interval and a setpoint separated by a
 * comma, for example "2.5, 9". Parsing keeps going after an error so that every bad line is
 * logged, and any error turns the result into null. A file that cannot be opened also yields null.
 */
package com.alvedor.roadrunner.util;

import android.util.Log;

import com.alvedor.roadrunner.util.datatypes.TrainingProgramSeries;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileReader {
    /** Tag used for the logging library */
    private static final String TAG = "FileReader";

    /** Training program parameters */
    private static final String FILE_KEYWORD_SEPARATOR = "=";
    private static final String FILE_KEYWORD_INTERVAL_TYPE = "intervalType";
    private static final String FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_SECONDS = "elapsed_time_in_seconds";
    private static final String FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_MINUTES = "elapsed_time_in_minutes";
    private static final String FILE_KEYWORD_DATA_SEPARATOR = ",";
    private static final float FILE_MIN_SETPOINT_VALUE = 0f;
    /**
     * Setpoint bounds are exclusive, so a setpoint must lie above 0 and below 300, whether it
     * means km/h or bpm.
     */
    private static final float FILE_MAX_SETPOINT_VALUE = 300f;
    private static final String FILE_KEYWORD_SETPOINT_TYPE = "setpointType";
    private static final String FILE_KEYWORD_SETPOINT_TYPE_SPEED = "speed_in_km/h";
    private static final String FILE_KEYWORD_SETPOINT_TYPE_PULSE = "pulse_in_bpm";
    private static final float FILE_MIN_INTERVAL_VALUE = 0f;
    /**
     * 86400 seconds, also exclusive. Minute intervals are scaled to seconds before being compared
     * with it.
     */
    private static final float FILE_MAX_INTERVAL_VALUE = 60f * 60f * 24f; // maximum one day

    public FileReader() {
    }

    /**
     * This method loads the contents of a text file formatted as .csv and creates a
     * TrainingProgramSeries, which can be used to set the RuFUS parameters.
     */
    public static TrainingProgramSeries loadProgramFromFile(String filename) {
        TrainingProgramSeries programSequence;
        FileInputStream fInput = null;
        BufferedReader reader = null;
        // Stays in effect when the first line is missing or names no known interval type.
        ConfigurationParameters.IntervalType intervalType = ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_SECONDS;
        String[] splitString;
        String thisLine;
        float interval;
        float setpoint;
        // Set instead of returning early, so all remaining lines are still checked and logged.
        boolean errorFound = false;

        programSequence = new TrainingProgramSeries(null);
        Log.i(TAG, "Trying to load training program file " + filename);

        // open the input file
        try {
            // FileNotFoundException is an IOException, so a missing file ends here with null.
            fInput = new FileInputStream(filename);
            reader = new BufferedReader(new InputStreamReader(fInput));
        } catch (IOException e) {
            Log.e(TAG, "Cannot open file " + filename);
            return null;
        }

        // read the contents and format it into a sequence of guiding parameters
        try {
            // Read the first line (intervalType)
            thisLine = reader.readLine();
            // An empty file skips both header checks and the loop, and returns an empty series
            // with no error.
            if (thisLine != null) {
                // Splits on the separator together with any surrounding spaces. "intervalType =
                // elapsed_time_in_minutes" gives two parts, while "intervalType =" gives one,
                // because trailing empty strings are dropped.
                splitString = thisLine.split("\\s*" + FILE_KEYWORD_SEPARATOR + "\\s*");
                if (splitString.length == 2) {
                    // check for intervalType
                    if (!splitString[0].equals(FILE_KEYWORD_INTERVAL_TYPE)) {
                        Log.e(TAG, "Syntax error for interval type: expecting: " + FILE_KEYWORD_INTERVAL_TYPE +
                                " but " + splitString[0] + " found.");
                        errorFound = true;
                    }
                    // An unknown value leaves intervalType at its seconds default.
                    if (splitString[1].equals(FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_SECONDS)) {
                        intervalType = ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_SECONDS;
                        Log.i(TAG, "Switching the interval type to ELAPSED_TIME with seconds.");
                    } else if (splitString[1].equals(FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_MINUTES)) {
                        intervalType = ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_MINUTES;
                        Log.i(TAG, "Switching the interval type to ELAPSED_TIME with minutes.");
                    } else {
                        Log.e(TAG, "Syntax error for interval type: expecting: " +
                                FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_SECONDS + " but " + splitString[1] + " found.");
                        errorFound = true;
                    }
                } else {
                    Log.e(TAG, "Syntax error for interval type: wrong number of arguments. Expected 2 but found " +
                            splitString.length);
                    errorFound = true;
                }
            }

            // Read the second line (setpointType)
            thisLine = reader.readLine();
            if (thisLine != null) {
                splitString = thisLine.split("\\s*" + FILE_KEYWORD_SEPARATOR + "\\s*");
                if (splitString.length == 2) {
                    // check for setpointType
                    if (!splitString[0].equals(FILE_KEYWORD_SETPOINT_TYPE)) {
                        Log.e(TAG, "Syntax error for setpoint type: expecting: " + FILE_KEYWORD_SETPOINT_TYPE +
                                " but " + splitString[0] + " found.");
                        errorFound = true;
                    }
                    // The training mode is set only in this block, so a missing or invalid second
                    // line leaves it as the series was constructed.
                    if (splitString[1].equals(FILE_KEYWORD_SETPOINT_TYPE_SPEED)) {
                        programSequence.setTrainingMode(ConfigurationParameters.ControlMode.SPEED_MODE);
                        Log.d(TAG, "Switching to setpoint type to SPEED.");
                    } else if (splitString[1].equals(FILE_KEYWORD_SETPOINT_TYPE_PULSE)) {
                        programSequence.setTrainingMode(ConfigurationParameters.ControlMode.PULSE_MODE);
                        Log.d(TAG, "Switching to setpoint type to PULSE.");
                    } else {
                        Log.e(TAG, "Syntax error for setpoint type: expecting: " +
                                FILE_KEYWORD_SETPOINT_TYPE_SPEED + " or " + FILE_KEYWORD_SETPOINT_TYPE_PULSE +
                                " but " + splitString[1] + " found.");
                        errorFound = true;
                    }
                } else {
                    Log.e(TAG, "Syntax error for setpoint type: wrong number of arguments. Expected 2 but found " +
                            splitString.length);
                    errorFound = true;
                }
            }

            // Read the value pairs (intervals) BUT don't break out if error found
            while ((thisLine = reader.readLine()) != null) {
                // For example, "30 , 8.5" gives interval 30 and setpoint 8.5.
                splitString = thisLine.split("\\s*" + FILE_KEYWORD_DATA_SEPARATOR + "\\s*");
                if (splitString.length == 2) {
                    try {
                        interval = Float.parseFloat(splitString[0]);
                        setpoint = Float.parseFloat(splitString[1]);
                        // double check that value are not negative or overflow a maximum allowed value
                        // (the interval maximum is in seconds, so minutes are compared as seconds)
                        if ((FILE_MIN_INTERVAL_VALUE < interval) && (interval * (intervalType ==
                                ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_MINUTES ? 60f : 1f) < FILE_MAX_INTERVAL_VALUE) &&
                                (FILE_MIN_SETPOINT_VALUE < setpoint) && (setpoint < FILE_MAX_SETPOINT_VALUE)) {
                            // In minute mode the range check above compares the value times 60:
                            // 1439 becomes 86340 and is accepted, while 1440 becomes 86400, which
                            // is not below the limit.
                            if (intervalType == ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_SECONDS) {
                                // don't change the interval here
                            } else if (intervalType == ConfigurationParameters.IntervalType.ELAPSED_TIME_IN_MINUTES) {
                                // convert Minutes to Seconds
                                interval = interval * 60f;
                            }
                            // The interval is truncated to whole seconds: 2.75 minutes becomes
                            // 165, and 1.9 seconds becomes 1.
                            programSequence.addProgramValue((int) interval, setpoint);
                            Log.i(TAG, "Adding (" + interval + ", " + setpoint + ") to the sequence.");
                        } else {
                            Log.e(TAG, "Syntax error for allowed data range.");
                            // Out-of-range pairs are not added to the series.
                            errorFound = true;
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Syntax error for data value.");
                        errorFound = true;
                    }

                } else {
                    Log.e(TAG, "Syntax error for setpoint type: wrong number of arguments. Expected 2 but found " +
                            splitString.length);
                    errorFound = true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read file " + filename);
            // Intervals read before the failure are discarded by the close step below.
            errorFound = true;
        }

        // finally, close the input file
        try {
            // Closing the BufferedReader also closes the wrapped input stream. Any error recorded
            // above replaces the whole series with null, including values already added.
            reader.close();
            if (errorFound) {
                programSequence = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot close file " + filename);
            // A close failure also yields null, even when the contents parsed without error.
            programSequence = null;
        }

        return programSequence;
    }
}
