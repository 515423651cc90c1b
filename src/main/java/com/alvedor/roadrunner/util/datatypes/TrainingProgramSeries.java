/*
 * Describes a planned training program as a step curve for an Androidplot XY plot. Each
 * `addProgramValue` call appends two points with the same set point, at the start and end of an
 * interval, and advances a running end time. For example, `addProgramValue`(60, 5) followed by
 * (30, 8) yields (0,5), (60,5), (60,8), (90,8): flat segments joined by vertical jumps. Points are
 * stored in seconds and served in minutes to match the readings plotted beside them. The control
 * mode is stored alongside and is null until `setTrainingMode` is called.
 */
package com.alvedor.roadrunner.util.datatypes;

import android.util.Log;

import com.androidplot.xy.XYSeries;
import com.alvedor.roadrunner.util.ConfigurationParameters;

import java.util.ArrayList;

/**
 * Serie with data related to a training program.
 */
public class TrainingProgramSeries implements XYSeries {

    private static final String TAG = "TrainingProgramSeries";
    private ArrayList<ProgramValue> trainingProgram;
    /**
     * This is the end time in seconds of the program built so far, and the start of the next step.
     */
    private int timeStampAcumulator;
    private String title;
    private ConfigurationParameters.ControlMode trainingMode;

    public TrainingProgramSeries(String title) {
        this.trainingProgram = new ArrayList<ProgramValue>();
        this.timeStampAcumulator = 0;
        this.title = title;
    }

    // Adds a step: the set point is held from the current end of the program for the given interval
    public void addProgramValue(int timeStamp, float setPoint) {
        Log.d(TAG, "Adding program value: " + timeStampAcumulator + ", " + setPoint);
        Log.d(TAG, "Adding program value: " + (timeStampAcumulator+timeStamp) + ", " + setPoint);
        // The `timeStamp` argument is a duration, not an absolute time: both points are placed
        // relative to the accumulator.
        trainingProgram.add(new ProgramValue(timeStampAcumulator, setPoint));
        trainingProgram.add(new ProgramValue(timeStampAcumulator + timeStamp, setPoint));
        timeStampAcumulator += timeStamp;
    }

    public void addManualSetPoint(int timeStamp, float setPoint) {
        
    }

    public void setTrainingMode(ConfigurationParameters.ControlMode trainingMode) {
        Log.d(TAG, "Control mode of the training program set to: " + trainingMode);
        this.trainingMode = trainingMode;
    }

    public ConfigurationParameters.ControlMode getTrainingMode() {
        return this.trainingMode;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public int size() {
        return this.trainingProgram.size();
    }

    @Override
    public Number getX(int index) {
        if (index < this.trainingProgram.size()) {
            // Minutes on the plot, as the readings beside it: 90 s gives 1.5.
            return trainingProgram.get(index).getTimeStamp()/60.0f;
        } else {
            return -1;
        }
    }

    @Override
    public Number getY(int index) {
        // Unlike `getX`, there is no range check here, so the index must be below `size()`.
        return this.trainingProgram.get(index).getSetPoint();
    }

    public int getXInSeconds(int index) {
        if (index < this.trainingProgram.size()) {
            // Stored stamps are whole seconds, so rounding the float back returns them exactly.
            return Math.round(trainingProgram.get(index).getTimeStamp());
        } else {
            return -1;
        }
    }


}
