/*
 * Robolectric tests of app start and login. The first checks the four tab titles, that the
 * watchdog service is started and the login dialog shown, and that start reloads the configuration
 * from the preference defaults over values set wrong on purpose. The second checks that leaving
 * and returning keeps the same login dialog and that a guest login still works. The third checks
 * that a recreated activity can still log in.
 */
package com.alvedor.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import com.alvedor.roadrunner.util.AppKillWatchdogService;
import com.alvedor.roadrunner.util.ConfigurationParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFourTabsAndTheLoginDialogWithDefaultsLoaded() throws Exception {
        // Both values are the opposite of the defaults, so the asserts at the end pass only if
        // start reloaded them.
        ConfigurationParameters.isDryRun = true;
        ConfigurationParameters.timePlotMax = 0;
        MainActivity activity = RufusHelper.startOnTab(0);

        ViewPager pager = activity.findViewById(R.id.tabsViewpager);
        String[] titles = activity.getResources().getStringArray(R.array.mainScreenTabsTitles);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));

        // The first service started must be the watchdog.
        assertEquals(AppKillWatchdogService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertTrue(login.findViewById(R.id.buttonLogin) != null);

        // defaults of preferences.xml: dry run off, plot range 60 minutes
        assertEquals(false, ConfigurationParameters.isDryRun);
        assertEquals(60.0, ConfigurationParameters.timePlotMax, 0);
    }

    @Test
    public void leavingAndComingBackWithNothingStoredKeepsTheLoginDialog() throws Exception {
        // tasks run at once, so a failing login task fails the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = RufusHelper.startOnTab(0);
        Dialog login = ShadowDialog.getLatestDialog();
        RufusHelper.leaveAndComeBack(main);
        RufusHelper.idle();
        // assertSame requires the very same dialog instance, not a new one shown on resume.
        assertSame(login, ShadowDialog.getLatestDialog());
        // Guest with an empty password and auto-login off; logIn waits until the dialog closes or
        // shows a password error.
        RufusHelper.logIn("Guest", "", false);
        assertTrue(ConfigurationParameters.isUserLoggedIn);
    }

    @Test
    public void aRecreatedActivityLogsInWithItsOwnOverviewTab() throws Exception {
        RufusHelper.startOnTab(3);
        // The controller stored by startOnTab runs the destroy and create cycle on the running
        // activity.
        RufusHelper.started.recreate();
        RufusHelper.idle();
        RufusHelper.logIn("Guest", "", false);
        assertTrue(ConfigurationParameters.isUserLoggedIn);
    }
}
