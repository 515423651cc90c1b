/*
 * Shows the logged-in user's workout statistics: totals, averages and how the latest run's speed
 * compares with the average, best, worst and first runs. Figures are rebuilt on every refresh from
 * JSON arrays of training runs stored in the user's shared preferences, which are empty unless
 * ConfigurationParameters marks the user as logged in. The view is built in onCreateView, which
 * looks up its labels and fills them once. Each time the tab becomes visible, a server sync is
 * started with the shared session values and the labels are filled again straight away.
 */
package com.alvedor.roadrunner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvedor.roadrunner.asynctasks.UserSessionManager;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.TrainingRun;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOverviewFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = UserOverviewFragment.class
            .getSimpleName();

    /**
     * Stays null until onCreateView runs, and updateValues uses it to skip work before the labels
     * exist.
     */
    private View mRootView;
    private TextView numberOfWorkoutsTotalValue;
    private TextView numberOfWorkoutsTotalUnit;
    private TextView distanceRunTotalValue;
    private TextView durationOfWorkoutsTotalValue;
    private TextView caloriesBurnedTotalValue;

    private TextView durationOfWorkoutAverageValue;
    private TextView distanceRunAverageValue;
    private TextView velocityAverageValue;

    private TextView heartRateAverageValue;
    private TextView restingHeartRateAverageValue;

    private TextView lastAndAverageVelocityDifferenceValue;
    private TextView lastAndBestVelocityDifferenceValue;
    private TextView lastAndWorstVelocityDifferenceValue;
    private TextView lastAndFirstVelocityDifferenceValue;
    private TextView lastAndAverageAvgHeartRateDifferenceValue;
    private TextView lastAndBestAvgHeartRateDifferenceValue;
    private TextView lastAndWorstAvgHeartRateDifferenceValue;
    private TextView lastAndFirstAvgHeartRateDifferenceValue;
    private TextView lastAndAverageRestHeartRateDifferenceValue;
    private TextView lastAndBestRestHeartRateDifferenceValue;
    private TextView lastAndWorstRestHeartRateDifferenceValue;
    private TextView lastAndFirstRestHeartRateDifferenceValue;

    /**
     * All label fields must be assigned before updateValues is called at the end, since it writes
     * to them without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_overview_tab,
                container, false);

        numberOfWorkoutsTotalValue = (TextView) mRootView
                .findViewById(R.id.numberOfWorkoutsTotalValue);

        numberOfWorkoutsTotalUnit = (TextView) mRootView
                .findViewById(R.id.numberOfWorkoutsTotalUnit);
        distanceRunTotalValue = (TextView) mRootView
                .findViewById(R.id.distanceRunTotalValue);
        durationOfWorkoutsTotalValue = (TextView) mRootView
                .findViewById(R.id.durationOfWorkoutsTotalValue);
        caloriesBurnedTotalValue = (TextView) mRootView
                .findViewById(R.id.caloriesBurnedTotalValue);

        durationOfWorkoutAverageValue = (TextView) mRootView
                .findViewById(R.id.durationOfWorkoutAverageValue);
        distanceRunAverageValue = (TextView) mRootView
                .findViewById(R.id.distanceRunAverageValue);
        velocityAverageValue = (TextView) mRootView
                .findViewById(R.id.velocityAverageValue);
        heartRateAverageValue = (TextView) mRootView
                .findViewById(R.id.heartRateAverageValue);
        restingHeartRateAverageValue = (TextView) mRootView
                .findViewById(R.id.restingHeartRateAverageValue);

        lastAndAverageVelocityDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndAverageVelocityDifferenceValue);
        lastAndBestVelocityDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndBestVelocityDifferenceValue);
        lastAndWorstVelocityDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndWorstVelocityDifferenceValue);
        lastAndFirstVelocityDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndFirstVelocityDifferenceValue);
        lastAndAverageAvgHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndAverageAvgHeartRateDifferenceValue);
        lastAndBestAvgHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndBestAvgHeartRateDifferenceValue);
        lastAndWorstAvgHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndWorstAvgHeartRateDifferenceValue);
        lastAndFirstAvgHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndFirstAvgHeartRateDifferenceValue);
        lastAndAverageRestHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndAverageRestHeartRateDifferenceValue);
        lastAndBestRestHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndBestRestHeartRateDifferenceValue);
        lastAndWorstRestHeartRateDifferenceValue = (TextView) mRootView
                .findViewById(R.id.lastAndWorstRestHeartRateDifferenceValue);

        // Display current values
        updateValues();

        return mRootView;
    }

    /**
     * Can be called at any time; it does nothing until the view has been created.
     */
    public void updateValues() {
        // setUserVisibleHint can fire before onCreateView, when the label fields are still null.
        if (mRootView != null) {
            SharedPreferences pref;
            String trainingruns = "";
            String trainingruns_forupload = "";

            // If no user is logged in, both strings stay empty and every figure below is shown as
            // zero.
            if (ConfigurationParameters.isUserLoggedIn) {
                pref = ConfigurationParameters.getSharedPreferencesForUser(
                        ConfigurationParameters.userId, getActivity());
                trainingruns = pref.getString("trainingruns", "");
                trainingruns_forupload = pref.getString(
                        "trainingruns_forupload", "");

            }

            // These stay at zero whenever a JSON string cannot be parsed.
            int numberOfWorkoutsTotal = 0;
            int numberOfWorkoutsTotal_forupload = 0;
            double distanceRunTotal = 0.0;
            double durationTotal = 0.0;
            // Stays null if the first parse fails; the count then stays zero, so the best/worst
            // loop never reads it.
            double[] velocity = null;
            try {
                JSONObject json = null;
                // An empty string is not valid JSON, so this throws and skips straight to the
                // catch block.
                JSONArray jarray = new JSONArray(trainingruns);
                // The count is set before the loop, so if reading an element fails partway, it
                // still reports the full length and later speeds stay at the array's default zero.
                numberOfWorkoutsTotal = jarray.length();
                velocity = new double[numberOfWorkoutsTotal];

                for (int i = 0; i < jarray.length(); i++) {
                    json = jarray.getJSONObject(i);
                    TrainingRun run = new TrainingRun(json);
                    distanceRunTotal += run.distance;
                    durationTotal += run.effectiveDuration;
                    // A run with no positive effective duration keeps speed 0, which counts as the
                    // worst run below.
                    if (run.effectiveDuration > 0) {
                        velocity[i] = run.distance / run.effectiveDuration;
                    }
                }

                // Parsed after the main totals, so a missing or empty upload list leaves those
                // totals untouched and only the pending count at zero.
                jarray = new JSONArray(trainingruns_forupload);
                numberOfWorkoutsTotal_forupload = jarray.length();

            } catch (JSONException e) {
                // Nothing to do if no json string available
            }
            double averageDistance = 0.0;
            double averageDuration = 0.0;
            double averageVelocity = 0.0;
            if (numberOfWorkoutsTotal > 0) {
                averageDistance = distanceRunTotal / numberOfWorkoutsTotal;
                averageDuration = durationTotal / numberOfWorkoutsTotal;
                // Overall speed is total distance over total time, not the mean of per-run speeds:
                // runs of 5000 m in 1500 s and 10000 m in 3600 s give 15000 / 5100 ≈ 2.94, not
                // (3.33 + 2.78) / 2 ≈ 3.06.
                if (durationTotal > 0) {
                    averageVelocity = distanceRunTotal / durationTotal;
                }
            }

            double bestVelocity = 0.0;
            // A large starting value so that the first run's speed always replaces it; with no
            // runs it is never shown, because the comparisons need two runs.
            double worstVelocity = 10000000000.0;
            for (int i = 0; i < numberOfWorkoutsTotal; i++) {
                if (velocity[i] > bestVelocity) {
                    bestVelocity = velocity[i];
                }
                if (velocity[i] < worstVelocity) {
                    worstVelocity = velocity[i];
                }
            }

            // The divisions by 1000, 3600 and 60 and the factor 3.6 below treat distance as metres
            // and duration as seconds, giving kilometres, hours, minutes and km/h.
            numberOfWorkoutsTotalValue.setText(String.format("%4d",
                    numberOfWorkoutsTotal));
            if (numberOfWorkoutsTotal_forupload > 0) {
                numberOfWorkoutsTotalUnit.setText(String.format(
                        "(+%d for upload)", numberOfWorkoutsTotal_forupload));
            } else {
                numberOfWorkoutsTotalUnit.setText("");
            }
            // %4.2f pads to at least four characters with two decimals, so 5000 m shows as "5.00";
            // String.format uses the default locale, so the decimal mark can be a comma.
            distanceRunTotalValue.setText(String.format("%4.2f",
                    distanceRunTotal / 1000.0));
            durationOfWorkoutsTotalValue.setText(String.format("%4.2f",
                    durationTotal / 3600.0));

            durationOfWorkoutAverageValue.setText(String.format("%4.2f",
                    averageDuration / 60.0));
            distanceRunAverageValue.setText(String.format("%4.2f",
                    averageDistance / 1000.0));
            // For example, 2.94 m/s × 3.6 = 10.59 km/h.
            velocityAverageValue.setText(String.format("%4.2f",
                    averageVelocity * 3.6));

            // Comparison labels are written only with two or more runs; otherwise they keep
            // whatever text they already had. The last array element is taken as the latest run.
            if (numberOfWorkoutsTotal > 1) {
                if (averageVelocity > 0) {
                    // Shown as a whole-number percentage of the reference, e.g. a last speed of
                    // 3.0 against an average of 3.5 gives 3.0 / 3.5 × 100 ≈ 86.
                    lastAndAverageVelocityDifferenceValue
                            .setText(String
                                    .format("%3.0f",
                                            velocity[numberOfWorkoutsTotal - 1]
                                                    / averageVelocity * 100.0));
                }
                if (bestVelocity > 0) {
                    lastAndBestVelocityDifferenceValue.setText(String.format(
                            "%3.0f", velocity[numberOfWorkoutsTotal - 1]
                                    / bestVelocity * 100.0));
                }
                // If any run had zero speed, the worst speed is zero, and this guard leaves the
                // label unchanged instead of dividing by zero.
                if (worstVelocity > 0) {
                    lastAndWorstVelocityDifferenceValue
                            .setText(String
                                    .format("%3.0f",
                                            velocity[numberOfWorkoutsTotal - 1]
                                                    / worstVelocity * 100.0));
                }
                // The first element is the baseline; it is skipped when that run had no positive
                // duration.
                if (velocity[0] > 0) {
                    lastAndFirstVelocityDifferenceValue
                            .setText(String.format("%3.0f",
                                    velocity[numberOfWorkoutsTotal - 1]
                                            / velocity[0] * 100.0));
                }
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The ViewPager-style hint fires each time this tab is selected, so the sync and the
        // refresh repeat on every visit.
        if (isVisibleToUser) {
            // Sync the user's workouts with the server
            UserSessionManager.SyncTask fileSyncTask = new UserSessionManager.SyncTask();
            // The sync runs as an AsyncTask, so the updateValues call below runs at once and shows
            // the stored data as it was before the sync finishes.
            fileSyncTask
                    .execute(new String[] {
                            ConfigurationParameters.serverCallbackURL,
                            ConfigurationParameters.serverSession,
                            Integer.toString(ConfigurationParameters.userId) });

            // Display current values
            updateValues();
        }
    }
}
