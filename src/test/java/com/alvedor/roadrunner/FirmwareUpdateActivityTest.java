/*
 * Walks a firmware update from start to end. A local FTP server offers update files. The update
 * screen finds a newer one and downloads it with its hash file, then sends it to the machine, asks
 * for a reboot, and finally sees it installed. Dialogs are matched by their message's string
 * resource, and each step is confirmed with the positive button. The local firmware folder is
 * deleted first, so every run starts with a download.
 */
package com.alvedor.roadrunner;

import static com.alvedor.roadrunner.RufusHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvedor.roadrunner.util.FirmwareUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    /**
     * Base name shared by the .zip update and its .sha256 file in the develop folder.
     */
    private static final String UPDATE = "rufus-update_1.2.0_26-11-20_10-30-00_5e6f7a8b";

    /**
     * True only if the newest alert dialog is still showing and its message equals the given
     * string exactly; an older dialog with that message does not count.
     */
    private static boolean showing(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication().getString(messageId)
                .equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private static boolean waitForDialog(final int messageId) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return showing(messageId);
            }
        });
    }

    /** Whether this process still holds the file open (Linux lists open files in /proc/self/fd). */
    private static boolean isOpen(File file) throws Exception {
        // Where /proc/self/fd does not exist, listFiles returns null and the loop throws.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.exists() && Files.readSymbolicLink(fd.toPath()).equals(file.getAbsoluteFile().toPath()))
                return true;
        return false;
    }

    private static void ok() {
        // Idling after the click lets the work it posted run before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RufusHelper.idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anUpdateIsFoundDownloadedSentAndInstalled() throws Exception {
        // The FTP server starts once per JVM and is reused; deleting the local folder removes
        // whatever an earlier run downloaded.
        RufusHelper.ftpServer();
        RufusHelper.delete(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH));
        // commit() writes the values at once, so they are stored before the activity starts.
        RufusHelper.prefs().edit()
                .putBoolean("prefEnableDeveloperSettings", true).putBoolean("prefEnableDebugOutput", true).commit();
        MainActivity main = RufusHelper.startOnTab(1);
        final RufusMachine machine = RufusHelper.plugIn(main, true);
        main.findViewById(R.id.firmwareButton).performClick();
        final FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertTrue(waitForDialog(R.string.updateAvailableDownloadNow));
        Spinner branches = update.findViewById(R.id.branch);
        // Two branches are expected, and the master folder must already exist locally once the
        // first dialog is shown.
        assertEquals(2, branches.getAdapter().getCount());
        assertTrue(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH, "master").isDirectory());
        ok();
        assertTrue(waitForDialog(R.string.updateAvailableInstallNow));
        // The downloaded update lands under develop, the branch searched before master is chosen
        // below.
        final File local = new File(FirmwareUpdater.FW_LOCAL_BASE_PATH + "/develop", UPDATE + ".zip");
        assertTrue(local.exists() && new File(local.getParent(), UPDATE + ".sha256").exists());
        // Neither file may still be held open when the install question appears, so the download
        // must have closed both.
        assertTrue(!isOpen(local) && !isOpen(new File(local.getParent(), UPDATE + ".sha256")));
        final TextView console = update.findViewById(R.id.console);
        assertTrue(console.getText().toString().contains("DL: 100%"));

        ok();
        assertTrue(console.getText().toString().contains(update.getString(R.string.updateSendSuccess)));
        assertTrue(waitForDialog(R.string.pleaseReboot));
        // The machine must hold a file of that name with the same byte length as the local copy.
        assertEquals(local.length(), machine.getFiles().get(UPDATE + ".zip").length);
        assertTrue(console.getText().toString().contains(update.getString(R.string.updateReceivedSuccess)));

        // until the machine restarts, Update asks for the reboot again
        ok();
        update.findViewById(R.id.buttonUpdate).performClick();
        assertTrue(showing(R.string.pleaseReboot));

        // After the reboot the console is polled for the installed message, which the app must
        // produce without further clicks.
        machine.reboot();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return console.getText().toString().contains(update.getString(R.string.updateSuccessfullyInstalled));
            }
        }));
        // the machine now runs the local update: nothing more to install
        update.findViewById(R.id.buttonUpdate).performClick();
        // A fixed wait, because the expected outcome is that no dialog appears; idle then runs
        // whatever the search posted.
        Thread.sleep(500);
        RufusHelper.idle();
        assertTrue(!showing(R.string.updateAvailableInstallNow) && !showing(R.string.updateAvailableDownloadNow));

        // another branch is searched when chosen
        branches.setSelection(((ArrayAdapter<String>) branches.getAdapter()).getPosition("master"));
        // Choosing master starts a new search, and the console must name version 1.0.5 found
        // there.
        assertTrue(waitForDialog(R.string.updateAvailableDownloadNow));
        assertTrue(console.getText().toString().contains("1.0.5"));
    }
}
