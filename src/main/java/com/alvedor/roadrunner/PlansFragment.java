/*
 * Shows a two-level grid of training plans and their units, read as JSON arrays from the current
 * user's shared preferences. The selectedPlan field decides the level: -1 shows the plan list, and
 * any other value is an index into trainingPlans whose units are shown. Tapping a plan opens its
 * units, and ".." at position 0 returns to the plans. Tapping a unit starts TrainingActivity, but
 * only after canStartTrainingProgram finds the unit, its program file and a bound biosensor
 * service.
 */
package com.alvedor.roadrunner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.TrainingPlan;
import com.alvedor.roadrunner.util.TrainingUnit;
import com.alvedor.roadrunner.util.datatypes.GridItem;
import com.alvedor.roadrunner.util.datatypes.GridViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class PlansFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = PlansFragment.class.getSimpleName();

    private String rootDirectory = null;

    private Context mContext;
    private View mRootView;

    private TextView pathTextViewer;

    private GridView gridView;
    private GridViewAdapter gridAdapter;

    private ArrayList<GridItem> completeList;
    private ArrayList<GridItem> fileList;
    private ArrayList<GridItem> directoryList;

    private ArrayList<GridItem> trainingPlanList;
    private ArrayList<GridItem> trainingUnitList;

    // Bitmaps for icons
    private static Bitmap rtpFileIcon;
    /**
     * These icons are static, so every onCreateView decodes them again and replaces the values
     * shared by all instances.
     */
    private static Bitmap folderIcon;
    private static Bitmap rootFolderIcon;
    private static Bitmap parentFolderIcon;

    /**
     * Orders items by file name, ignoring case, so "apple" sorts before "Banana".
     */
    public class GridItemNameComparator implements Comparator<GridItem> {
        public int compare(GridItem o1, GridItem o2) {
            return o1.getFileName().compareToIgnoreCase(o2.getFileName());
        }
    }

    /**
     * Plan indices match grid positions in the plan list, so a clicked position can index this
     * array directly.
     */
    private TrainingPlan[] trainingPlans;
    private TrainingUnit[] trainingUnits;

    /**
     * As a field, this survives view recreation while the fragment instance lives, so the grid can
     * reopen at the same level.
     */
    private int selectedPlan = -1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mRootView = inflater.inflate(R.layout.file_browser_grid, container, false);
        mContext = getActivity();
        rootDirectory = ConfigurationParameters.trainingProgramsDirectory;
        pathTextViewer = (TextView) mRootView.findViewById(R.id.fileBrowserPathText);
        gridView = (GridView) mRootView.findViewById(R.id.fileBrowserGridView);

        rtpFileIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.runner_icon);
        folderIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_folder);
        rootFolderIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_home_folder);
        parentFolderIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_blue_arrow_up);

        SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(
                ConfigurationParameters.userId, getActivity());
        // The "[]" defaults make a missing key parse to an empty array rather than fail.
        String jsonPlans = pref.getString("trainingplans", "[]");
        String jsonUnits = pref.getString("trainingunits", "[]");

        // Starting with empty arrays keeps both fields non-null whatever the parse below does.
        trainingPlans = new TrainingPlan[0];
        trainingUnits = new TrainingUnit[0];

        try {
            JSONArray plansArray = new JSONArray(jsonPlans);
            trainingPlans = new TrainingPlan[plansArray.length()];
            for (int i = 0; i < plansArray.length(); i++) {
                trainingPlans[i] = new TrainingPlan(plansArray.getJSONObject(i));
            }
            JSONArray unitsArray = new JSONArray(jsonUnits);
            trainingUnits = new TrainingUnit[unitsArray.length()];
            for (int i = 0; i < unitsArray.length(); i++) {
                trainingUnits[i] = new TrainingUnit(unitsArray.getJSONObject(i));
            }
        } catch(JSONException e) {
            Log.d(TAG, "Error parsing json training plans. " + e.toString());
            // A failure part way through would leave empty slots in the arrays
            trainingPlans = new TrainingPlan[0];
            trainingUnits = new TrainingUnit[0];
        }


        fileList = new ArrayList<>();
        directoryList = new ArrayList<>();
        trainingPlanList = new ArrayList<>();
        trainingUnitList = new ArrayList<>();

        // Plans are reloaded here and may now be fewer. For example, a stored selectedPlan of 3
        // with only 2 plans falls back to the plan list.
        if (selectedPlan >= trainingPlans.length) {
            selectedPlan = -1;
        }
        if (selectedPlan == -1) {
            createPlanList();
        } else {
            createUnitList(selectedPlan);
        }

        gridView.setOnItemClickListener(this);
        return mRootView;
    }

    /**
     * Position i in the grid holds plan i, which onItemClick relies on when it stores the position
     * as selectedPlan.
     */
    private void createPlanList() {
        int i;
        pathTextViewer.setText("");
        trainingPlanList.clear();
        for (i = 0; i < trainingPlans.length; i++) {
            trainingPlanList.add(new GridItem(folderIcon, trainingPlans[i].name, ""));
        }
        gridAdapter = new GridViewAdapter(mContext, R.layout.file_browser_grid_item, trainingPlanList);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Position 0 holds "..", and position k holds step k (steps are 1-based), so a plan with
     * numUnits 3 yields four items. A step with no matching unit still gets a placeholder entry,
     * so the positions stay aligned with the steps.
     */
    private void createUnitList(int plan) {
        int i;
        pathTextViewer.setText(trainingPlans[plan].name);
        trainingUnitList.clear();
        trainingUnitList.add(0, new GridItem(parentFolderIcon, "..", ""));
        for (i = 1; i <= trainingPlans[plan].numUnits; i++) {
            TrainingUnit unit = getTrainingUnit(trainingPlans[plan].id, i);
            if (unit != null) {
                trainingUnitList.add(new GridItem(rtpFileIcon, unit.name, ""));
            } else {
                trainingUnitList.add(new GridItem(rtpFileIcon, "(Einheit " + i + " nicht verfügbar)", ""));
            }
        }
        gridAdapter = new GridViewAdapter(mContext, R.layout.file_browser_grid_item, trainingUnitList);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Linear search that returns the first unit matching both plan id and step, or null when none
     * matches.
     */
    private TrainingUnit getTrainingUnit(int planId, int step) {
        for (int i = 0; i < trainingUnits.length; i++) {
            if (trainingUnits[i].planId == planId && trainingUnits[i].step == step) {
                return trainingUnits[i];
            }
        }
        return null;
    }

    /**
     * At the plan level the position picks a plan. At the unit level, position 0 is "..", and any
     * other position equals the step number because of that one-item offset.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (selectedPlan == -1) {
            selectedPlan = position;
            createUnitList(selectedPlan);
        } else if (position == 0) {
            selectedPlan = -1;
            createPlanList();
        } else {
            if (canStartTrainingProgram(selectedPlan, position)) {
                startTrainingProgram(selectedPlan, position);
            }
        }
    }

    /**
     * Returns false both when the unit is missing and when a dialog is shown, so the caller starts
     * nothing itself. From the biosensor dialog, only "Ignore" starts the program.
     */
    private Boolean canStartTrainingProgram(final int plan, final int step) {
        TrainingUnit unit = getTrainingUnit(trainingPlans[plan].id, step);
        if (unit == null) {
            return false;
        }

        // The program file is looked up as the configured directory plus "/" plus the unit's
        // program name, the same path later passed to TrainingActivity.
        File file = new File(ConfigurationParameters.trainingProgramsDirectory + "/"
                + unit.getProgramName());
        if (!file.exists()) {
            new AlertDialog.Builder(mContext)
                    .setTitle(file.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText))
                    .setPositiveButton("OK", null)
                    .show();
            return false;
        }
        // The cast requires the host activity to be a MainActivity.
        if (!((MainActivity)getActivity()).isBioSensorServiceBound()) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Biosensor not connected!")
                    .setMessage("Configure now?")
                    .setPositiveButton("Ignore", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTrainingProgram(plan, step);
                        }
                    })
                    .setNeutralButton("Configure", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).triggerBioSensorServiceStartup(
                                    new MainActivity.ServiceStartupResultListener() {
                                        // The startup result is not acted on here, so the user has
                                        // to tap the unit again once the service is configured.
                                        @Override
                                        public void onServiceStartupResult(int result) {
                                        }
                                    });
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both callers run only after canStartTrainingProgram has found the unit, so getTrainingUnit
     * below does not return null. The extras carry the full program path, the plan id and the step
     * to TrainingActivity.
     */
    private void startTrainingProgram(int plan, int step) {
        Intent myIntent = new Intent(mContext, TrainingActivity.class);
        myIntent.putExtra("isTrainingProgramMode", true);
        myIntent.putExtra("trainingProgramFileName",
                ConfigurationParameters.trainingProgramsDirectory + "/"
                        + getTrainingUnit(trainingPlans[plan].id, step).getProgramName());
        myIntent.putExtra("planId", trainingPlans[plan].id);
        myIntent.putExtra("planStep", step);
        startActivity(myIntent);
    }

    /**
     * Does nothing beyond the base class, and no state is cleared, including the static icons.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
