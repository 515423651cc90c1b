/*
 * Robolectric tests that run the app with the machine attached through RufusHelper.plugIn. The
 * first test opens developer settings from the second tab and refreshes until the machine's
 * parameters are listed. It then edits one value, applies it, and checks that a second Apply sends
 * no further set-parameter command. The second test removes the app's task through its watchdog
 * service. It checks that the machine ends switched off and that nothing sent afterwards reaches
 * it.
 */
package com.alvedor.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.AppKillWatchdogService;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsActivityTest {

    /**
     * Counts the set-parameter commands among everything the machine has received so far; counting
     * before and after shows what an Apply sent.
     */
    private static int parameterSets(RufusMachine machine) {
        int count = 0;
        for (RufusMessage m : machine.getReceived())
            if (m.getCommandId() == CommandID.RUFUS_SET_PARAMETER)
                count++;
        return count;
    }

    @Test
    public void machineParametersAreListedEditedAndApplied() throws Exception {
        // Set before startOnTab, so the flag is in place when the activity is built.
        ConfigurationParameters.enableDeveloperSettings = true;
        MainActivity main = RufusHelper.startOnTab(1);
        final RufusMachine machine = RufusHelper.plugIn(main, true);
        main.findViewById(R.id.devSettingsButton).performClick();
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = settings.findViewById(R.id.listViewParameters);
        final View refresh = settings.findViewById(R.id.buttonRefresh);
        // Refresh is clicked on every poll because the list fills only after the machine answers.
        // More than one row is needed because the search below starts at row 1.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                refresh.performClick();
                return list.getAdapter().getCount() > 1;
            }
        }));
        int row = -1;
        // The last row whose name matches wins. If none matches, row stays -1 and the getView call
        // below fails.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (((TextView) item.findViewById(R.id.textParameterName)).getText().toString().equals("config.speed.max"))
                row = i;
        }
        View item = list.getAdapter().getView(row, null, list);
        EditText edit = item.findViewById(R.id.textParameterEdit);
        edit.requestFocus();
        edit.setText("14");
        // Leaving the field is simulated by calling its focus listener directly with hasFocus
        // false.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        settings.findViewById(R.id.buttonApply).performClick();
        // Polls until the machine reports the new value 14, within waitFor's five-second limit.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "14".equals(machine.getParameter("config.speed.max"));
            }
        }));
        int sets = parameterSets(machine);
        settings.findViewById(R.id.buttonApply).performClick();
        // When nothing should be sent there is no event to wait for, so a fixed 200 ms pause gives
        // any stray command time to arrive before the count is compared.
        Thread.sleep(200);
        assertEquals("only edited values are sent", sets, parameterSets(machine));
    }

    @Test
    public void removingTheTaskShutsTheMachineDownAndClosesTheLink() throws Exception {
        MainActivity main = RufusHelper.startOnTab(1);
        final RufusMachine machine = RufusHelper.plugIn(main, true);
        // Only create is run; onTaskRemoved is then called directly with a null intent.
        ServiceController<AppKillWatchdogService> watchdog = Robolectric.buildService(AppKillWatchdogService.class).create();
        watchdog.get().onTaskRemoved(null);
        assertTrue(shadowOf(watchdog.get()).isStoppedBySelf());
        // The service is destroyed after it stopped itself, which completes its lifecycle before
        // the machine state is polled.
        watchdog.destroy();
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getState() == MachineState.SWITCHED_OFF;
            }
        }));
        // the link is closed: nothing the app sends reaches the machine any more
        int received = machine.getReceived().size();
        // initialize would send messages if the link were still open; the 700 ms sleep gives them
        // time to arrive before the count is compared.
        RufusRegistry.getInstance().getRufusHandle().initialize();
        Thread.sleep(700);
        assertEquals(received, machine.getReceived().size());
    }
}
