/*
 * Keeps a sliding window of sensor readings, with integer time stamps in seconds, and serves it to
 * an Androidplot XY plot with x in minutes. `addReading` appends to two parallel lists, where one
 * index is one sample, and stores a run of equal values only as its first and latest points. Once
 * a time stamp reaches `maxTimeStamp`, `shiftReadings` drops the samples before the new window
 * start and moves the start and end forward by `shiftTime`. The binary search in `shiftReadings`
 * relies on readings arriving in ascending time order.
 */
package com.alvedor.roadrunner.util.datatypes;

import android.util.Log;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;

public class SensorHistorySeries implements XYSeries {
    private static final String TAG = "SensorHistorySeries";
    private ArrayList<Float> sensorReadings;
    private ArrayList<Integer> timeStamps; // seconds
    private String mTitle;
    private int maxTimeStamp; // seconds
    private int shiftTime; // seconds
    private int totalShiftedTime = 0;
    private int maxSamples;


    public SensorHistorySeries(int shiftTime, int maxTimeStamp, String title) {
        Log.d(TAG, "History created for " + title);
        sensorReadings = new ArrayList<>();
        timeStamps = new ArrayList<>();
        this.mTitle = title;
        this.maxTimeStamp = maxTimeStamp;
        this.shiftTime = shiftTime;
    }


    public void addReading(float sensorValue, int timeStamp){
        Log.d(TAG, "Adding sensor reading " + sensorValue + " to " + mTitle);
        // Three equal readings in a row: only move the time stamp of the last one
        if (sensorReadings.size() > 1) {
            // The Floats from the list are unboxed here, so values are compared, not references.
            // For example, with stored values 5, 5 and a new 5 at t=30, only the last stamp
            // becomes 30.
            if (sensorReadings.get(sensorReadings.size() - 2) == sensorValue && sensorReadings.get(sensorReadings.size() - 1) == sensorValue) {
                timeStamps.set(timeStamps.size() - 1, timeStamp);
            } else {
                sensorReadings.add(sensorValue);
                timeStamps.add(timeStamp);
            }
        } else {
            sensorReadings.add(sensorValue);
            timeStamps.add(timeStamp);
        }

        // Only one shift happens per call, so the window end moves by `shiftTime` once, however
        // far past it the stamp is.
        if (timeStamp >= maxTimeStamp) {
            shiftReadings();
        }
    }

    private void resample() {
    }

    private void shiftReadings() {
        // The new window start is `totalShiftedTime` + `shiftTime`. With `shiftTime` 60 and stamps
        // [0, 30, 60, 90], an exact match is found at index 2.
        int firstIndexToUse = this.timeStamps.indexOf(this.totalShiftedTime+this.shiftTime);
        if (firstIndexToUse == -1) {
            // Binary search for the first time stamp not before the new start of the window
            int mid;
            int min = 0;
            // This is a lower-bound search over [0, size). If every stamp is earlier than the
            // start, `min` ends at size and the whole history is cleared.
            int max= this.timeStamps.size();
            while (max > min) {
                mid = min + ((max - min) / 2);
                if (timeStamps.get(mid) < this.totalShiftedTime+this.shiftTime)
                    min = mid + 1;
                else
                    max = mid;
            }
            firstIndexToUse = min;
        }
        if (firstIndexToUse > 0) {
            Log.d(TAG, "Clearing readings from index 0 to " + firstIndexToUse + " in " + mTitle + " history");
            // Both lists are cut by the same count so their indexes stay paired.
            this.timeStamps.subList(0, firstIndexToUse).clear();
            this.sensorReadings.subList(0, firstIndexToUse).clear();
        }

        // Start and end move together, so the window width stays constant; for example, 0–300 s
        // becomes 60–360 s.
        this.maxTimeStamp += this.shiftTime;
        this.totalShiftedTime += this.shiftTime;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int size() {
        return sensorReadings.size();
    }

    @Override
    public Number getX(int index) {
        if (index < sensorReadings.size()) {
            // Seconds are converted to minutes, so 90 s plots at 1.5.
            return timeStamps.get(index)/60.0f; // timeStamps[minutes]
        } else {
            // An index past the end yields -1 instead of throwing.
            return -1;
        }
    }

    @Override
    public Number getY(int index) {
        if (index < sensorReadings.size())
            return sensorReadings.get(index);
        else
            return -1;
    }

    public int getShiftTime() {
        return shiftTime;
    }

    public int getMaxTimeStamp() {
        return maxTimeStamp;
    }

    public int getMaxTimeStampInMin() {
        // Rounds to the nearest minute, so 90 s gives 2.
        return Math.round((float)maxTimeStamp/60);
    }

    public int getTotalShiftedTimeInMin() {
        return Math.round((float)totalShiftedTime/60);
    }

    public int getLastTimeStamp() {
        // Returns -1 while no reading has been stored.
        return timeStamps.size() != 0 ? timeStamps.get(timeStamps.size() - 1) : -1;
    }
}
