/*
 * Shows the training screen's performance table, a list of run statistics read from static getters
 * of TrainingPerformanceData. onCreateView looks up every value view, routes taps on the table to
 * the training activity and fills the values at once. updateStatus re-reads all statistics and
 * writes them as text, and setUserVisibleHint calls it whenever the tab becomes visible; being
 * public, it may also be invoked before the views exist, in which case it only logs.
 */
package com.alvedor.roadrunner;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvedor.roadrunner.util.datatypes.TrainingPerformanceData;

import java.util.Locale;

public class TrainingPerformanceFragment extends TrainingScreenBaseTabFragment {

    private static final String TAG = TrainingPerformanceFragment.class.getSimpleName();

    // Performance status text views
    private TextView mDistance;
    private TextView mDuration;
    private TextView mCalories;
    private TextView mVelocityAverage;
    private TextView mVelocityMax;
    private TextView mPaceAverage;
    private TextView mPaceMax;
    private TextView mHeartRateAverage;
    private TextView mHeartRateMax;
    private TextView mHeartRateGain;
    private TextView mFatBurningZone;
    private TextView mAerobicZone;
    private TextView mAnaerobicZone;
    private TextView mCadenceAverage;
    private TextView mCadenceMax;
    private TextView mStrideLength;
    private TextView mElevationGain;
    private TextView mAltitudeMin;
    private TextView mAltitudeMax;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_training_performance_tab, container, false);

        mDistance = (TextView) rootView.findViewById(R.id.distanceValue);
        mDuration = (TextView) rootView.findViewById(R.id.durationValue);
        mCalories = (TextView) rootView.findViewById(R.id.caloriesValue);
        mVelocityAverage = (TextView) rootView.findViewById(R.id.velocityAverageValue);
        mVelocityMax = (TextView) rootView.findViewById(R.id.velocityMaxValue);
        mPaceAverage = (TextView) rootView.findViewById(R.id.paceAverageValue);
        mPaceMax = (TextView) rootView.findViewById(R.id.paceMaxValue);
        mHeartRateAverage = (TextView) rootView.findViewById(R.id.heartRateAverageValue);
        mHeartRateMax = (TextView) rootView.findViewById(R.id.heartRateMaxValue);
        mHeartRateGain = (TextView) rootView.findViewById(R.id.heartRateGainValue);
        mFatBurningZone = (TextView) rootView.findViewById(R.id.fatBurningZoneValue);
        mAerobicZone = (TextView) rootView.findViewById(R.id.aerobicZoneValue);
        mAnaerobicZone = (TextView) rootView.findViewById(R.id.anaerobicZoneValue);
        mCadenceAverage = (TextView) rootView.findViewById(R.id.cadenceAverageValue);
        mCadenceMax = (TextView) rootView.findViewById(R.id.cadenceMaxValue);
        mStrideLength = (TextView) rootView.findViewById(R.id.strideLengthValue);
        mElevationGain = (TextView) rootView.findViewById(R.id.elevationGainValue);
        mAltitudeMin = (TextView) rootView.findViewById(R.id.altitudeMinValue);
        mAltitudeMax = (TextView) rootView.findViewById(R.id.altitudeMaxValue);

        LinearLayout layoutPerformanceChart = (LinearLayout) rootView.findViewById(R.id.layoutPerformanceTable);
        // Taps anywhere on the table reach the training activity through the base class's shared
        // listener field.
        layoutPerformanceChart.setOnClickListener(TrainingScreenBaseTabFragment.mTrainingActivity);

        // Filled immediately so the tab shows the current data rather than the layout's
        // placeholder text.
        updateStatus();

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Refreshes on becoming visible, so the table is current even if no update reached it
        // while hidden.
        if (isVisibleToUser) {
            updateStatus();
        }
    }

    /**
     * Reads every value fresh on each call and formats it with the device locale, so decimals use
     * the local separator: a distance of 5.237 shows as "5.24" in one locale and "5,24" in
     * another. Every %d needs an integral getter result; a floating value would raise
     * IllegalFormatConversionException, which the catch below does not handle.
     */
    public void updateStatus() {
        try {
            mDistance.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getDistanceKm()));
            // Integer division truncates to whole minutes: 125 seconds shows as "2", and anything
            // under 60 seconds as "0".
            mDuration.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getDurationSeconds() / 60));
            mCalories.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getCaloriesBurnt()));

            mVelocityAverage.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getAvgVelocityKmH()));
            mVelocityMax.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getMaxVelocityKmH()));

            // Pace is shown as decimal minutes per kilometre, so 5.5 appears as "5.50", meaning
            // five and a half minutes, not 5:50.
            mPaceAverage.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getAvgPaceMinKm()));
            mPaceMax.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getBestPaceMinKm()));

            mHeartRateAverage.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getAvgHeartRate()));
            mHeartRateMax.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getMaxHeartRate()));
            mHeartRateGain.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getHeartRateGain()));

            mFatBurningZone.setText(TrainingPerformanceData.getFatBurningZone());
            mAerobicZone.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getAerobicZone()));
            mAnaerobicZone.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getAnaerobicZone()));

            mCadenceAverage.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getAvgCadence()));
            mCadenceMax.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getMaxCadence()));
            mStrideLength.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getAvgStrideLength()));

            // Elevation gain is printed as a whole number, while the minimum and maximum altitude
            // below keep two decimals.
            mElevationGain.setText(String.format(Locale.getDefault(),"%d", TrainingPerformanceData.getElevationGain()));
            mAltitudeMin.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getMinAltitude()));
            mAltitudeMax.setText(String.format(Locale.getDefault(),"%.2f", TrainingPerformanceData.getMaxAltitude()));

        } catch (NullPointerException ex) {
            Log.w(TAG, "TextView called before initialized.", ex);
        }
    }

}
