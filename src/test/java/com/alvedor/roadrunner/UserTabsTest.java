/*
 * Checks three parts of a user who is logged in and synced through loggedIn(): the Plans tab
 * (pager item 2), the Overview figures (item 0) and the activities list. Switching the ViewPager
 * away and back makes a tab read its data again. RufusHelper.idle() then runs the pending
 * main-looper work before the views are read. Stopping the kept AppServer before such a switch
 * stops the sync started by the Overview tab from rewriting preferences the test has just edited.
 */
package com.alvedor.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.datatypes.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** The Plans and Overview tabs of a logged-in user, filled from the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserTabsTest {

    /**
     * Set by loggedIn, so a test can stop the server partway through.
     */
    private AppServer server;

    /**
     * Starts the server, logs the test account in and waits until user 7's first sync is done, so
     * every tab has synced runs, plans and units to show.
     */
    private MainActivity loggedIn() throws Exception {
        server = RufusHelper.appServer();
        MainActivity main = RufusHelper.startOnTab(0);
        RufusHelper.logIn("rita@runners.example", "rufus-7-secret", false);
        assertTrue(RufusHelper.waitForSync(main, 7));
        return main;
    }

    /**
     * Reads a TextView by id, trimmed so comparisons ignore surrounding whitespace.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void plansOpenTheirUnitsAndAUnitStartsItsProgram() throws Exception {
        // At plan level the grid holds one plan. Clicking it replaces the grid with that plan's
        // units, where item 0 leads back, item 1 is the first unit, and item 2 stands for a step
        // that has no unit.
        MainActivity main = loggedIn();
        ((ViewPager) main.findViewById(R.id.tabsViewpager)).setCurrentItem(2, false);
        RufusHelper.idle();
        GridView grid = main.findViewById(R.id.fileBrowserGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("First 5k", ((GridItem) grid.getAdapter().getItem(0)).getFileName());

        shadowOf(grid).performItemClick(0);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Easy intervals", ((GridItem) grid.getAdapter().getItem(1)).getFileName());
        // A step without a unit is still listed under a placeholder label, so the grid has the
        // back entry plus one entry per step: 1 + 2 = 3 for a plan with two units.
        assertEquals("(Einheit 2 nicht verfügbar)", ((GridItem) grid.getAdapter().getItem(2)).getFileName());

        // no heart rate service bound: Ignore starts the unit all the same
        shadowOf(grid).performItemClick(1);
        // With no heart rate service bound, the click first asks for confirmation; the positive
        // button goes on anyway.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Biosensor not connected!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RufusHelper.idle();
        Intent training = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingActivity.class.getName(), training.getComponent().getClassName());
        // The extras carry plan id 3, step 1, and the full path of the unit's program file in
        // trainingProgramsDirectory.
        assertTrue(training.getBooleanExtra("isTrainingProgramMode", false));
        assertEquals(3, training.getIntExtra("planId", 0));
        assertEquals(1, training.getIntExtra("planStep", 0));
        assertEquals(new File(ConfigurationParameters.trainingProgramsDirectory, "3-1-2.rtp").getPath(),
                training.getStringExtra("trainingProgramFileName"));
        // no heart rate source chosen yet: the unit is trained without a sensor service
        assertFalse(RufusHelper.showTraining(training).get().isFinishing());

        // Once the program file is gone, the same click shows an alert titled with the file name
        // followed by the wrong-file text from the string resources.
        new File(ConfigurationParameters.trainingProgramsDirectory, "3-1-2.rtp").delete();
        shadowOf(grid).performItemClick(1);
        assertEquals("3-1-2.rtp " + main.getString(R.string.programControlSelectionWrongFileAlertText),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Item 0 leads back to plan level, where the grid holds the single plan again.
        shadowOf(grid).performItemClick(0);
        assertEquals(1, grid.getAdapter().getCount());

        // a stored entry that is no plan: the tab lists no plans (the server is away, so the sync
        // that the Overview tab starts cannot store the plans again)
        server.stop();
        // The array holds one valid plan object and a bare number, and the tab then shows no plans
        // at all, so one bad entry discards the whole list.
        ConfigurationParameters.getSharedPreferencesForUser(7, main).edit()
                .putString("trainingplans", "[{\"id\":3,\"name\":\"First 5k\",\"numUnits\":2}, 5]").commit();
        ViewPager pager = main.findViewById(R.id.tabsViewpager);
        // Moving to item 0 and back to 2 makes the Plans tab reload from the edited preferences.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        RufusHelper.idle();
        assertEquals(0, ((GridView) main.findViewById(R.id.fileBrowserGridView)).getAdapter().getCount());
    }

    @Test
    public void overviewSumsUpTheRuns() throws Exception {
        MainActivity main = loggedIn();
        // a run waits for upload while the server is away; the figures are read when the tab is shown again
        server.stop();
        // The queued entry only adds the "+1 for upload" note; the sums below come from the two
        // synced runs alone.
        ConfigurationParameters.getSharedPreferencesForUser(7, main).edit()
                .putString("trainingruns_forupload", "[{\"folder\":\"none\"}]").commit();
        ViewPager pager = main.findViewById(R.id.tabsViewpager);
        // Moving to item 1 and back to 0 makes the Overview tab read its figures again.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        RufusHelper.idle();
        // synced runs: 3000 m in 1200 s and 1000 m in 300 s; the queued run could not be sent
        assertEquals("2", text(main, R.id.numberOfWorkoutsTotalValue));
        assertEquals("(+1 for upload)", text(main, R.id.numberOfWorkoutsTotalUnit));
        // The total distance is 3000 m + 1000 m = 4000 m, shown in km as 4.00, and the average
        // 2000 m as 2.00.
        assertEquals("4.00", text(main, R.id.distanceRunTotalValue));
        // The total duration is 1200 s + 300 s = 1500 s, shown in hours as 0.42; the average of
        // 750 s is shown in minutes as 12.50.
        assertEquals("0.42", text(main, R.id.durationOfWorkoutsTotalValue));
        assertEquals("12.50", text(main, R.id.durationOfWorkoutAverageValue));
        assertEquals("2.00", text(main, R.id.distanceRunAverageValue));
        // The average speed is 4.00 km in 1500 s, or 0.4167 h, which gives 9.60 km/h.
        assertEquals("9.60", text(main, R.id.velocityAverageValue));
        // The last run, 1000 m in 300 s, ran at 12 km/h and the other at 9 km/h. Each difference
        // is the last speed as a percentage of another: 12 / 9.6 = 125 of the average, 12 / 12 =
        // 100 of the best, and 12 / 9 = 133 of both the worst and the first.
        assertEquals("125", text(main, R.id.lastAndAverageVelocityDifferenceValue));
        assertEquals("100", text(main, R.id.lastAndBestVelocityDifferenceValue));
        assertEquals("133", text(main, R.id.lastAndWorstVelocityDifferenceValue));
        assertEquals("133", text(main, R.id.lastAndFirstVelocityDifferenceValue));
    }

    @Test
    public void syncButtonSyncsWithTheServer() throws Exception {
        MainActivity main = loggedIn();
        // Removing the stored units means waitForSync can only pass once the sync started by the
        // button has stored them again.
        ConfigurationParameters.getSharedPreferencesForUser(7, main).edit().remove("trainingunits").commit();
        main.findViewById(R.id.activitiesSyncButton).performClick();
        assertTrue(RufusHelper.waitForSync(main, 7));
    }

    @Test
    public void activitiesListShowsSessionsAndDeletesTheMarkedOnes() throws Exception {
        // Two session folders with a performance log and one empty folder are seeded for user 7,
        // and the list later shows two entries, so the empty folder is not listed.
        ConfigurationParameters.setUserFolder(7);
        for (String session : new String[] {"2026-12-01_10-00-00", "2026-12-02_10-00-00"}) {
            File folder = new File(ConfigurationParameters.performanceDataDirectory, session);
            folder.mkdirs();
            Files.write(new File(folder, "manual_speed_mode_training_performance_log.txt").toPath(),
                    ("12:00:00 {\"Type\":\"Velocity control\",\"Distance\":1.5,\"Date\":\"" + session + "\"}\n")
                            .getBytes(StandardCharsets.UTF_8));
        }
        new File(ConfigurationParameters.performanceDataDirectory, "2026-12-03_10-00-00").mkdirs();
        // the list is first loaded before the login, from an empty pre-login folder
        ConfigurationParameters.setUserFolder(0);
        // Deleting the pre-login folder makes the first load empty, so the wait below passes only
        // once the list has been filled from user 7's folder.
        RufusHelper.delete(new File(ConfigurationParameters.performanceDataDirectory));
        final MainActivity main = loggedIn();
        final ListView list = main.findViewById(android.R.id.list);
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        }));
        // leaving the app and coming back reloads the list, numbered from 1 again
        final Object shown = list.getAdapter().getItem(0);
        RufusHelper.leaveAndComeBack(main);
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0) != shown;
            }
        }));
        assertEquals("1", ((UserActivitiesFragment.ActivityItem) list.getAdapter().getItem(0)).getName());
        // Clicking the first row marks it; the delete button then removes the marked session, and
        // the list drops to one entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        main.findViewById(R.id.activitiesDeleteButton).performClick();
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        }));
    }
}
