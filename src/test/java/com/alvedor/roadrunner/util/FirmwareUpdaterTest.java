/*
 * Tests how FirmwareUpdater picks firmware updates from a local folder tree and from the FTP
 * server RufusHelper starts, and when it counts them as available. Each test first deletes
 * FW_LOCAL_BASE_PATH, because the updater scans that folder's branch subfolders and files left by
 * an earlier test would change which version is latest. Update files come in pairs: a .zip or
 * .rup, plus a .sha256 with the same base name. A forced update is sent to a RufusMachine plugged
 * in on tab 1.
 */
package com.alvedor.roadrunner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvedor.roadrunner.MainActivity;
import com.alvedor.roadrunner.RufusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import rufusmachine.RufusMachine;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

    /**
     * Name the machine is expected to receive a forced update under, carrying version 10000.0.0,
     * in place of the update's own name; both the .zip file and the name inside the .sha256 line
     * use it.
     */
    private static final String FORCED = "rufus-update_10000.0.0_00-00-00_00-00-00_00000000";

    /**
     * Creates missing parent folders first, so tests can write into branch folders that the
     * cleanup at the start of each test removed.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void localUpdatesAreOfferedWhenNewerOrForcedAndForcedOnesAreRenamed() throws Exception {
        RufusHelper.delete(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH));
        String update = "rufus-update_1.2.0_26-11-20_10-30-00_5e6f7a8b";
        // No branch is set before the first search, so the test relies on the updater looking in
        // the develop folder from the start.
        File develop = new File(FirmwareUpdater.FW_LOCAL_BASE_PATH, "develop");
        write(new File(develop, update + ".zip"), "firmware");
        write(new File(develop, update + ".sha256"), "abc123  " + update + ".zip\n");
        // An older 1.1.0 zip without a .sha256; the search must still settle on 1.2.0.
        write(new File(develop, "rufus-update_1.1.0_26-10-01_09-00-00_1a2b3c4d.zip"), "old");

        FirmwareUpdater updater = new FirmwareUpdater("1.5.0");
        updater.searchLatestLocalVersion();
        assertEquals("1.2.0", updater.getLatestLocalVersion().toString());
        // 1.2.0 is below the current 1.5.0, so nothing is offered; lowering the current version to
        // 1.1.9 makes the same file count as newer.
        assertFalse(updater.isLocalUpdateAvailable());
        updater.setCurrentVersion("1.1.9");
        assertTrue(updater.isLocalUpdateAvailable());

        // Sending needs an attached machine, so the tab is opened and a RufusMachine plugged in
        // before the forced send.
        MainActivity main = RufusHelper.startOnTab(1);
        final RufusMachine machine = RufusHelper.plugIn(main, true);
        updater.setCurrentVersion("1.5.0");
        // Forcing makes the older 1.2.0 count as available even though the current version is back
        // at 1.5.0.
        updater.setForcedUpdate(true);
        assertTrue(updater.isLocalUpdateAvailable());
        assertTrue(updater.sendLatestLocalUpdate());
        // Files reach the machine asynchronously, so the test polls until the .sha256 arrives; the
        // .zip is then read without waiting.
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return machine.getFiles().containsKey(FORCED + ".sha256");
            }
        }));
        assertEquals("firmware", new String(machine.getFiles().get(FORCED + ".zip"), StandardCharsets.UTF_8));
        // The hash value abc123 is kept, but the file name in the hash line is rewritten to the
        // forced name.
        assertEquals("abc123  " + FORCED + ".zip\n", new String(machine.getFiles().get(FORCED + ".sha256"), StandardCharsets.UTF_8));

        // signed and encrypted updates are not forced
        File signed = new File(FirmwareUpdater.FW_LOCAL_BASE_PATH, "secure");
        write(new File(signed, update + ".rup"), "sealed");
        write(new File(signed, update + ".sha256"), "def456  " + update + ".rup\n");
        updater.setBranch("secure");
        updater.searchLatestLocalVersion();
        // Forcing is still on here, yet a .rup from the secure branch is not sent.
        assertFalse(updater.sendLatestLocalUpdate());
    }

    @Test
    public void aRemoteUpdateCountsOnlyWhenNewerThanTheLocalOne() throws Exception {
        // Starts the FTP server the remote search reads from; the test expects it to offer 1.0.5
        // on master.
        RufusHelper.ftpServer();
        RufusHelper.delete(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH));
        final FirmwareUpdater updater = new FirmwareUpdater("1.0.0");
        // A one-element array, because the anonymous Runnable can only capture final locals but
        // may change their contents.
        final boolean[] found = new boolean[1];
        updater.setNewUpdateAvailableCallback(new Runnable() {
            public void run() {
                found[0] = true;
            }
        });
        updater.setBranch("master");
        // The remote search reports through the callback rather than on return, so the test polls
        // found[0] instead of checking right after the call.
        updater.searchLatestRemoteVersion();
        assertTrue(RufusHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found[0];
            }
        }));
        assertEquals("1.0.5", updater.getLatestRemoteVersion().toString());
        assertTrue(updater.isRemoteUpdateAvailable());

        // Once the same 1.0.5 exists locally and the local search has run, the remote one is no
        // longer newer, so it stops counting.
        write(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH + "/master", "rufus-update_1.0.5_26-09-15_08-00-00_9c0d1e2f.zip"), "x");
        write(new File(FirmwareUpdater.FW_LOCAL_BASE_PATH + "/master", "rufus-update_1.0.5_26-09-15_08-00-00_9c0d1e2f.sha256"), "y");
        updater.searchLatestLocalVersion();
        assertFalse(updater.isRemoteUpdateAvailable());
    }
}
