/*
 * Lists the user's recorded training sessions in a checkable list and lets the user hide the
 * checked ones or start a server sync. When loading starts, a background loader scans each folder
 * under the configured performance data directory for one training log. It parses the JSON in that
 * log's first line into an item and hands the list to the adapter through the loader callbacks.
 * Delete writes a markedAsDeleted flag into each checked item's log and reloads, and the loader
 * then skips flagged logs. Items are numbered through a static counter shared by all loads, so it
 * is reset before each reload to restart numbering at 1.
 */
package com.alvedor.roadrunner;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvedor.roadrunner.asynctasks.UserSessionManager;
import com.alvedor.roadrunner.util.ConfigurationParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the user activities list that is loaded from storage using a task separated
 * from the UI thread.
 */
public class UserActivitiesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<UserActivitiesFragment.ActivityItem>>,
        View.OnClickListener
{
    private static final String TAG = UserActivitiesFragment.class.getSimpleName();

    /**
     * Holds the loaded items and their checked state; its contents are replaced as a whole on each
     * load by setData.
     */
    private ActivitiesListAdapter mAdapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ActivitiesListAdapter(getActivity());
        setListAdapter(mAdapter);

        // Loader id 0 is the only loader; onClick and reloadActivities look it up by that id, and
        // initLoader reuses an existing loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_user_activities_tab, null);

        LinearLayout deleteButton = (LinearLayout) rootView.findViewById(R.id.activitiesDeleteButton);
        LinearLayout syncButton = (LinearLayout) rootView.findViewById(R.id.activitiesSyncButton);

        deleteButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);

        ActivityItem.resetActivitiesCounter(); // Each time the fragment view is created we reset the activities counter

        return rootView;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.activityItemCheckbox);
        // Tapping anywhere on the row toggles the row's checkbox and copies the new state into the
        // item, so the selection survives row recycling; taps on the checkbox itself go through
        // the listener set in getView.
        checkBox.setChecked(!checkBox.isChecked());
        mAdapter.getItem(position).setIsMarked(checkBox.isChecked());
    }


    @Override
    public Loader<List<ActivityItem>> onCreateLoader(int id, Bundle args)
    {
        return new ActivitiesListLoader(getActivity());
    }


    @Override
    public void onLoadFinished(Loader<List<ActivityItem>> loader, List<ActivityItem> data)
    {
        // Replaces the adapter contents with the fresh list, which drops any checks made before
        // the reload since new items start unmarked.
        mAdapter.setData(data);
    }


    @Override
    public void onLoaderReset(Loader<List<ActivityItem>> loader)
    {
        // Empties the adapter when the loader's data is discarded.
        mAdapter.setData(null);
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.activitiesDeleteButton:
                // The flags are written to the log files first, and the reload that follows leaves
                // out flagged logs, which is what removes the rows. The counter is reset in
                // between so the remaining rows are renumbered from 1, e.g. rows 1, 2, 3 with row
                // 2 deleted become 1, 2.
                mAdapter.markActivitiesAsDeleted();
                ActivityItem.resetActivitiesCounter();
                getLoaderManager().getLoader(0).forceLoad();
                break;

            case R.id.activitiesSyncButton:
                // The same sync as the Overview tab runs when it is shown
                new UserSessionManager.SyncTask().execute(ConfigurationParameters.serverCallbackURL,
                        ConfigurationParameters.serverSession, Integer.toString(ConfigurationParameters.userId));
                break;
        }
    }


    /**
     * Reloads the list from the current performance data directory, numbered from 1 again, as the
     * Delete button does. Before the first load there is nothing to reload.
     */
    public void reloadActivities()
    {
        if (getLoaderManager().getLoader(0) != null)
        {
            ActivityItem.resetActivitiesCounter();
            getLoaderManager().getLoader(0).forceLoad();
        }
    }


    /**
     * Binds ActivityItem objects to list rows and writes the deleted flag back into their log
     * files.
     */
    public static class ActivitiesListAdapter extends ArrayAdapter<ActivityItem>
    {
        private final LayoutInflater mInflater;

        public ActivitiesListAdapter(Context context)
        {
            super(context, R.layout.user_activities_list_item);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        public void setData(List<ActivityItem> data)
        {
            // clear and addAll each notify the list by default; a null list, as from
            // onLoaderReset, leaves it empty.
            clear();
            if(data != null)
            {
                addAll(data);
            }
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view;

            // Reuses a recycled row when given one, so every field and the checkbox listener below
            // must be set again for the new item.
            if(convertView == null)
            {
                view = mInflater.inflate(R.layout.user_activities_list_item, parent, false);
            }
            else
            {
                view = convertView;
            }

            // Float fields are shown with two decimals in the device locale, e.g. a distance of
            // 5.0 shows as 5.00, or 5,00 where a comma is the decimal mark; heart rates and
            // calories are already strings and are set as they are.
            ActivityItem item = getItem(position);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.activityItemCheckbox);
            checkBox.setChecked(item.isMarked());
            // The listener is replaced on each bind so the captured position matches the row's
            // current item; the clicked view is the checkbox itself, whose findViewById returns
            // itself.
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ActivitiesListAdapter.this.getItem(position).setIsMarked(((CheckBox) view.findViewById(R.id.activityItemCheckbox)).isChecked());
                }
            });
            ((TextView) view.findViewById(R.id.activityItemName)).setText(item.getName());
            ((TextView) view.findViewById(R.id.activityItemType)).setText(item.getType());
            ((TextView) view.findViewById(R.id.activityItemDate)).setText(item.getDate());
            ((TextView) view.findViewById(R.id.activityItemDuration)).setText(String.format(Locale.getDefault(), "%.2f", item.getDuration()));
            ((TextView) view.findViewById(R.id.activityItemDistance)).setText(String.format(Locale.getDefault(), "%.2f", item.getDistance()));
            ((TextView) view.findViewById(R.id.activityItemAltitude)).setText(String.format(Locale.getDefault(), "%.2f", item.getAltitude()));
            ((TextView) view.findViewById(R.id.activityItemAvgPace)).setText(String.format(Locale.getDefault(), "%.2f", item.getAvgPace()));
            ((TextView) view.findViewById(R.id.activityItemAvgVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getAvgVelocity()));
            ((TextView) view.findViewById(R.id.activityItemMaxVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getMaxVelocity()));
            ((TextView) view.findViewById(R.id.activityItemAvgHeartRate)).setText(item.getAvgHeartRate());
            ((TextView) view.findViewById(R.id.activityItemMaxHeartRate)).setText(item.getMaxHeartRate());
            ((TextView) view.findViewById(R.id.activityItemCalories)).setText(item.getCalories());

            return view;
        }

        /**
         * Rewrites the item's log with markedAsDeleted set to true in the JSON object that starts
         * at the first '{' of the first line, keeping the text before it. Returns false if
         * reading, parsing or writing fails; the adapter item itself is left unchanged either way.
         */
        public boolean markAsDeleted(int position)
        {
            boolean result = true;

            ActivityItem item = getItem(position);
            File itemFile = new File(item.getAssociatedFilePath());
            Log.d(TAG, "Marking activity as deleted! " + item.getAssociatedFilePath());

            String activityInfo; // Used to read the first line out of the user training log
            JSONObject jsonActivity; // Used to retrieve and modify the user training log

            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(itemFile));
                activityInfo = reader.readLine();
                reader.close();
                // Everything from the first '{' onward must be one JSON object; the same index is
                // used again on write to restore the prefix, e.g. a first line of prefix {...}
                // becomes prefix followed by the updated object.
                jsonActivity = new JSONObject(activityInfo.substring(activityInfo.indexOf('{')));
                jsonActivity.put("markedAsDeleted", true);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error reading file to mark activity deleted!" + e);
                return false;
            }
            catch(JSONException jse)
            {
                Log.e(TAG, "Error parsing activity JSONObject from file to mark activity deleted!" + jse);
                return false;
            }

            try
            {
                // FileWriter truncates the file, so afterwards it holds only the rewritten first
                // line.
                BufferedWriter writer = new BufferedWriter(new FileWriter(itemFile));

                writer.write(activityInfo.substring(0, activityInfo.indexOf('{')) + jsonActivity.toString());
                writer.close();
            }
            catch(IOException e)
            {
                Log.e(TAG, "Error writing file to mark activity as deleted!" + e);
                result = false;
            }

            return result;
        }

        /**
         * Walks every row and flags the checked ones on disk; the list is not changed here, so the
         * caller reloads afterwards to drop those rows.
         */
        public void markActivitiesAsDeleted()
        {
            for(int i = 0; i < getCount(); i++)
            {
                if(getItem(i).isMarked())
                {
                    markAsDeleted(i);
                }
            }
        }

    }


    /**
     * Scans the performance data directory off the UI thread and caches the last result so a
     * restarted loader can show it at once.
     */
    public static class ActivitiesListLoader extends AsyncTaskLoader<List<ActivityItem>>
    {
        /**
         * Last delivered list, handed out by onStartLoading before the reload finishes.
         */
        List<ActivityItem> mActivities;

        public ActivitiesListLoader(Context context)
        {
            super(context);
        }

        @Override
        public List<ActivityItem> loadInBackground()
        {
            List<ActivityItem> activities = new ArrayList<>();
            String rootFolderPath = ConfigurationParameters.performanceDataDirectory;
            File rootFolder = new File(rootFolderPath);
            // listFiles returns null when the directory is missing or unreadable, which gives an
            // empty list.
            File[] allSessions = rootFolder.listFiles();

            if(allSessions != null)
            {
                // Entries are visited from last to first in the order listFiles returns them,
                // which the platform does not guarantee to be sorted; numbering follows this
                // visiting order.
                for(int i = allSessions.length - 1; i >= 0; i--)
                {
                    // listFiles returns null for an entry that is a plain file rather than a
                    // folder, which the check below skips.
                    File[] trainingLogs = allSessions[i].listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.endsWith("training_performance_log.txt");
                        }
                    });

                    // Only a folder holding exactly one matching log counts; a folder with none or
                    // with several is left out.
                    if(trainingLogs != null && trainingLogs.length == 1)
                    {
                        // For folders A, B, C where B's log is flagged deleted, the loop reads C
                        // as 1, skips B without advancing the counter, and reads A as 2.
                        ActivityItem item = readActivityFile(trainingLogs[0]);

                        if (item != null && !activities.contains(item))
                        {
                            activities.add(item);
                        }
                    }
                }
            }

            return activities;
        }


        @Override
        public void deliverResult(List<ActivityItem> activityList)
        {
            if(isReset())
            {
                mActivities = null;
            }

            // Caches the list even when not started so it can be delivered on the next start.
            mActivities = activityList;

            if(isStarted())
            {
                super.deliverResult(activityList);
            }
        }


        @Override
        protected void onStartLoading()
        {
            // Shows the cached list at once, then always reloads so changes on disk appear. The
            // reload is numbered from 1 again, as after the Delete button.
            if(mActivities != null)
            {
                deliverResult(mActivities);
            }
            ActivityItem.resetActivitiesCounter();
            forceLoad();
        }


        @Override
        protected void onStopLoading()
        {
            // Cancels a load in progress; onStartLoading forces a fresh one on the next start.
            cancelLoad();
            super.onStopLoading();
        }


        /**
         * Returns the item for one log, or null when the file cannot be read or parsed, is empty,
         * or is flagged deleted. A log without the flag first gets markedAsDeleted false written
         * into it, so each log shown carries the field that markAsDeleted later sets.
         */
        private ActivityItem readActivityFile(File activityLog)
        {
            String rawString;
            ActivityItem item = null;
            JSONObject jsonActivity = null;

            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(activityLog));
                rawString = reader.readLine();
                reader.close();

            }
            catch (IOException e)
            {
                Log.e(TAG, "Error reading activity file " + activityLog.getAbsolutePath(), e);
                return item;
            }

            // For a null or empty first line jsonActivity stays null and activityFromJSON returns
            // null, so the folder is skipped.
            if(rawString != null && !rawString.equals(""))
            {
                try
                {
                    jsonActivity = new JSONObject(rawString.substring(rawString.indexOf('{'))); // Skips the prefix before the JSON object

                    if(!jsonActivity.has("markedAsDeleted"))
                    {
                        jsonActivity.put("markedAsDeleted", false);
                        BufferedWriter writer = new BufferedWriter(new FileWriter(activityLog));
                        writer.write(rawString.substring(0, rawString.indexOf('{')) + jsonActivity.toString());
                        writer.close();
                    }
                    else if(jsonActivity.getBoolean("markedAsDeleted"))
                    {
                        // Flagged logs return before activityFromJSON, so they use up no number.
                        return item;
                    }
                }
                catch(JSONException e)
                {
                    Log.e(TAG, "Error parsing activity file to JSON object!", e);
                    return item;
                }
                catch(IOException e)
                {
                    Log.e(TAG, "Error creating marked as deleted field in activity file!", e);
                    return item;
                }
            }

            // Only a parsed, unflagged log reaches here with a non-null object; this call assigns
            // the next number.
            item = ActivityItem.activityFromJSON(jsonActivity, this, activityLog.getAbsolutePath());

            return item;
        }
    }


    /**
     * One row's values read from a log's JSON, plus the mutable checked state that the list
     * toggles.
     */
    public static class ActivityItem
    {
        /**
         * Static, so it is shared by every loader and fragment in the process; each item built by
         * activityFromJSON takes the next value as its name, and callers reset it to 0 before each
         * load.
         */
        private static int mActivitiesCounter;
        private final ActivitiesListLoader mLoader;
        private boolean mIsMarked;
        private final String mName;
        private final String mType;
        private final String mDate;
        private final float mDuration;
        private final float mDistance;
        /**
         * Filled from the log's MaxAltitude value.
         */
        private final float mAltitude;
        private final float mAvgPace;
        private final float mAvgVelocity;
        private final float mMaxVelocity;
        private final String mAvgHeartRate;
        private final String mMaxHeartRate;
        private final String mCalories;
        /**
         * Absolute path of the log the item came from; markAsDeleted rewrites this file.
         */
        private final String mAssociatedFilePath;

        public ActivityItem(ActivitiesListLoader loader, boolean isMarked, String name, String type, String date, float duration, float
                distance, float altitude, float avgPace, float avgVelocity, float maxVelocity, String avgHeartRate, String maxHeartRate,
                            String calories, String associatedFilePath)
        {
            mLoader = loader;
            mIsMarked = isMarked;
            mName = name;
            mType = type;
            mDate = date;
            mDuration = duration;
            mDistance = distance;
            mAltitude = altitude;
            mAvgPace = avgPace;
            mAvgVelocity = avgVelocity;
            mMaxVelocity = maxVelocity;
            mAvgHeartRate = avgHeartRate;
            mMaxHeartRate = maxHeartRate;
            mCalories = calories;
            mAssociatedFilePath = associatedFilePath;
        }

        public boolean isMarked()
        {
            return mIsMarked;
        }

        public void setIsMarked(boolean isMarked)
        {
            mIsMarked = isMarked;
        }

        public String getName()
        {
            return mName;
        }

        public String getType()
        {
            return mType;
        }

        public String getDate()
        {
            return mDate;
        }

        public float getDuration()
        {
            return mDuration;
        }

        public float getDistance()
        {
            return mDistance;
        }

        public float getAltitude()
        {
            return mAltitude;
        }

        public float getAvgPace()
        {
            return mAvgPace;
        }

        public float getAvgVelocity()
        {
            return mAvgVelocity;
        }

        public float getMaxVelocity()
        {
            return mMaxVelocity;
        }

        public String getAvgHeartRate()
        {
            return mAvgHeartRate;
        }

        public String getMaxHeartRate()
        {
            return mMaxHeartRate;
        }

        public String getCalories()
        {
            return mCalories;
        }

        public String getAssociatedFilePath()
        {
            return mAssociatedFilePath;
        }

        public static void resetActivitiesCounter()
        {
            mActivitiesCounter = 0;
        }


        /**
         * Returns null for a null object; otherwise builds an unmarked item, using a default for
         * each missing key: Type unknown, Date today as yyyy.MM.dd, and 0 for the numbers.
         * Calories and heart rates are read as ints and turned into text, so a missing AvgHR shows
         * as 0.
         */
        public static ActivityItem activityFromJSON(JSONObject jsonObject, ActivitiesListLoader loader, String associatedFilePath)
        {
            ActivityItem item = null;

            if(jsonObject != null)
            {
                // Pre-increment makes the first item after a reset number 1.
                String name = String.valueOf(++mActivitiesCounter);
                String type = jsonObject.optString("Type", "unknown");
                String date = jsonObject.optString("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).
                        format(new Date()));
                float duration = (float) jsonObject.optDouble("Duration", 0);
                float distance = (float) jsonObject.optDouble("Distance", 0);
                String calories = String.valueOf(jsonObject.optInt("Calories", 0));
                String avgHR = String.valueOf(jsonObject.optInt("AvgHR", 0));
                String maxHR = String.valueOf(jsonObject.optInt("MaxHR", 0));
                float maxAltitude = (float) jsonObject.optDouble("MaxAltitude", 0);
                float avgVelocity = (float) jsonObject.optDouble("AvgVelocity", 0);
                float maxVelocity = (float) jsonObject.optDouble("MaxVelocity", 0);
                float avgPace = (float) jsonObject.optDouble("AvgPace", 0);

                item = new ActivityItem(loader, false, name, type, date, duration, distance, maxAltitude, avgPace,
                            avgVelocity, maxVelocity, avgHR, maxHR, calories, associatedFilePath);
            }

            return item;
        }
    }
}
