/*
 * Collects one training session's statistics in static fields shared by the whole app, so the
 * class is never instantiated. `resetTrainingSession` starts a session. Until it runs,
 * `fatBurningZone` is null and most fields hold Java defaults. Samples arrive through
 * `onNewHeartRate`, `onNewVelocity` and `onNewAltitude`, which keep running averages and extremes.
 * `setDistanceKm` derives pace from the current `durationSeconds`, so the duration should be set
 * before the distance. `getJSONObject` takes a snapshot of the current values.
 */
package com.alvedor.roadrunner.util.datatypes;

import android.util.Log;

import com.alvedor.roadrunner.util.ConfigurationParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the performance statistics of the current training session.
 */
public final class TrainingPerformanceData {
    private static final String TAG = TrainingPerformanceData.class.getSimpleName();

    // Exercise parameters
    private static int durationSeconds;
    private static int caloriesBurnt;
    /**
     * Starts at the configured rest heart beat, so the average reads that value before any heart
     * rate sample.
     */
    private static int avgHeartRate = ConfigurationParameters.restHeartBeat;
    private static long heartRateSum;
    private static long heartRateCount;
    private static int maxHeartRate;
    private static int heartRateGain;
    private static int avgCadence;
    private static int maxCadence;
    private static int elevationGain;
    private static double minAltitude;
    private static double maxAltitude;
    private static boolean altitudeReceived;
    private static String fatBurningZone;
    private static int aerobicZone;
    private static int anaerobicZone;
    private static float distanceKm;
    private static int velocityCount;
    private static float velocitySum;
    private static float avgVelocityKmH;
    private static float maxVelocityKmH;
    private static float avgPaceMinKm;
    private static float bestPaceMinKm;
    private static float avgStrideLength;

    /**
     * The private constructor keeps the class static-only.
     */
    private TrainingPerformanceData () {}


    /**
     * Every field returns to its session-start value. The average heart rate falls back to the
     * rest heart beat, and the fat burning zone becomes the text "N/A" rather than null.
     */
    public static void resetTrainingSession () {
        durationSeconds     = 0;
        caloriesBurnt       = 0;
        avgHeartRate        = ConfigurationParameters.restHeartBeat;
        heartRateSum        = 0;
        heartRateCount      = 0;
        maxHeartRate        = 0;
        heartRateGain       = 0;
        avgCadence          = 0;
        maxCadence          = 0;
        elevationGain       = 0;
        minAltitude         = 0;
        maxAltitude         = 0;
        altitudeReceived    = false;
        fatBurningZone      = "N/A";
        aerobicZone         = 0;
        anaerobicZone       = 0;
        distanceKm          = 0;
        velocityCount       = 0;
        velocitySum         = 0;
        avgVelocityKmH      = 0;
        maxVelocityKmH      = 0;
        avgPaceMinKm        = 0;
        bestPaceMinKm       = 0;
        avgStrideLength     = 0;
    }


    public static void setDurationSeconds (int durationSeconds) {
        TrainingPerformanceData.durationSeconds = durationSeconds;
    }


    public static void onNewHeartRate (int heartRate) {
        heartRateSum += heartRate;
        ++heartRateCount;
        // Long division truncates before the int cast; for example, a sum of 301 over 2 samples
        // gives 150.
        avgHeartRate = (int)(heartRateSum / heartRateCount);
        if (maxHeartRate < heartRate) {
            maxHeartRate = heartRate;
        }
    }


    public static void setDistanceKm (float distanceKm) {
        TrainingPerformanceData.distanceKm = distanceKm;
        // Requiring both values to be positive avoids dividing by zero and skips pace before any
        // time has passed.
        if ((distanceKm > 0) && (durationSeconds > 0)) {
            // Pace is minutes per km from the whole duration; for example, 1800 s over 5 km gives
            // 30 / 5 = 6.
            avgPaceMinKm = (durationSeconds / 60f) / distanceKm;
            // Best pace is seeded only from an average above 1 min/km, so an early 0.5 leaves it
            // at 0.
            if ((bestPaceMinKm == 0) && (avgPaceMinKm > 1f)) {
                bestPaceMinKm = avgPaceMinKm;
            }
            // While best pace is still 0, no positive average is smaller than it, so it stays 0
            // until seeded.
            if (avgPaceMinKm < bestPaceMinKm) {
                bestPaceMinKm = avgPaceMinKm;
            }
        }
    }


    public static void onNewVelocity (float velocityKmH) {
        velocitySum += velocityKmH;
        ++velocityCount;
        // An unweighted mean of the samples: 10 and 14 km/h give 12 whatever time passed between
        // them.
        avgVelocityKmH = velocitySum / velocityCount;
        if (velocityKmH > maxVelocityKmH) {
            maxVelocityKmH = velocityKmH;
        }
    }

    public static void onNewAltitude (double altitude) {
        // The first fix of a training sets both, so neither keeps the 0 of the reset.
        if (!altitudeReceived) {
            minAltitude = altitude;
            maxAltitude = altitude;
            altitudeReceived = true;
        }
        else if (minAltitude > altitude) {
            minAltitude = altitude;
        }
        else if (maxAltitude < altitude) {
            maxAltitude = altitude;
        }
    }

    public static float getAvgVelocityKmH() {
        return avgVelocityKmH;
    }

    public static float getMaxVelocityKmH() {
        return maxVelocityKmH;
    }

    public static float getAvgPaceMinKm() {
        return avgPaceMinKm;
    }

    public static float getBestPaceMinKm() {
        return bestPaceMinKm;
    }

    public static int getMaxHeartRate() {
        return maxHeartRate;
    }

    public static int getHeartRateGain() {
        return heartRateGain;
    }

    public static int getAvgCadence() {
        return avgCadence;
    }

    public static int getMaxCadence() {
        return maxCadence;
    }

    public static int getElevationGain() {
        return elevationGain;
    }

    public static double getMinAltitude() {
        return minAltitude;
    }

    public static double getMaxAltitude() {
        return maxAltitude;
    }

    public static float getDistanceKm() {
        return distanceKm;
    }

    public static float getAvgStrideLength() {
        return avgStrideLength;
    }

    public static int getDurationSeconds() {
        return durationSeconds;
    }

    public static int getCaloriesBurnt() {
        return caloriesBurnt;
    }

    public static int getAvgHeartRate() {
        return avgHeartRate;
    }

    public static String getFatBurningZone() {
        return fatBurningZone;
    }

    public static int getAerobicZone() {
        return aerobicZone;
    }

    public static int getAnaerobicZone() {
        return anaerobicZone;
    }


    /**
     * Builds a snapshot keyed by fixed names. "Name" is the `Class.toString` text, and "Date" is
     * today's date in the default locale at call time.
     */
    public static JSONObject getJSONObject () {
        JSONObject json = new JSONObject();
        try {
            json.put("Name", TrainingPerformanceData.class.toString());
            json.put("Type", "unknown");
            json.put("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date()));
            // Duration is exported in minutes, so 90 s becomes 1.5.
            json.put("Duration", (float) durationSeconds / 60);
            json.put("Distance", distanceKm);
            json.put("Calories", caloriesBurnt);
            json.put("AvgHR", avgHeartRate);
            json.put("MaxHR", maxHeartRate);
            json.put("GainHR", heartRateGain);
            json.put("AvgCadence", avgCadence);
            json.put("MaxCadence", maxCadence);
            json.put("ElevationGain", elevationGain);
            json.put("MinAltitude", minAltitude);
            json.put("MaxAltitude", maxAltitude);
            json.put("AvgVelocity", avgVelocityKmH);
            json.put("MaxVelocity", maxVelocityKmH);
            json.put("AvgPace", avgPaceMinKm);
            json.put("BestPace", bestPaceMinKm);
            json.put("AvgStrideLength", avgStrideLength);
        } catch (JSONException e) {
            // Android's `JSONObject` rejects NaN or infinite numbers. In that case the object
            // returned holds only the keys put before the failure.
            Log.w(TAG, "Error creating training performance JSONObject! ", e);
        }

        return json;
    }
}
