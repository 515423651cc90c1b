/*
 * Checks how Version reads a version from a plain string or from an update file name, and how
 * versions are ordered. Also checks how update file names map to their extension and hash file.
 * Anything Version cannot read becomes 0.0.0 rather than an error.
 */
package com.alvedor.roadrunner.util.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    private static final String UPDATE = "rufus-update_1.10.2_26-11-20_10-30-00_5e6f7a8b";

    @Test
    public void versionsAreReadFromStringsAndUpdateFileNames() {
        assertEquals("1.2.3", new Version("1.2.3").toString());
        // Only .zip and .rup names yield their version; a .sha256 name, a two-part version and a
        // plain word all fall back to 0.0.0.
        assertEquals("1.10.2", new Version(UPDATE + ".zip").toString());
        assertEquals("1.10.2", new Version(UPDATE + ".rup").toString());
        assertEquals("0.0.0", new Version(UPDATE + ".sha256").toString());
        assertEquals("0.0.0", new Version("rufus-update_1.2_26-11-20_10-30-00_5e6f7a8b.zip").toString());
        assertEquals("0.0.0", new Version("latest").toString());
        assertEquals("0.0.0", new Version().toString());
    }

    @Test
    public void versionsOrderByTheirNumbers() {
        // Fields compare as numbers, not as text: 10 beats 9, and 2 is below 10.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.9")) > 0);
        assertTrue(new Version("2.0.0").compareTo(new Version("10.0.0")) < 0);
        assertTrue(new Version("1.2.3").compareTo(new Version("1.2.4")) < 0);
        assertEquals(0, new Version(UPDATE + ".zip").compareTo(new Version("1.10.2")));
    }

    @Test
    public void updateFileNamesGiveTheirExtensionAndHashFile() {
        assertEquals(".zip", Version.getUpdateFileExtension(UPDATE + ".zip"));
        assertEquals(".rup", Version.getUpdateFileExtension(UPDATE + ".rup"));
        assertEquals(UPDATE + ".sha256", Version.getUpdateHashFileName(UPDATE + ".rup"));
        // AssertionError is not an IllegalArgumentException, so the catch below does not swallow
        // it, and any name that is accepted fails the test.
        for (String name : new String[] {UPDATE + ".sha256", UPDATE + ".tar", "notes.txt"}) {
            try {
                Version.getUpdateHashFileName(name);
                throw new AssertionError(name);
            } catch (IllegalArgumentException expected) {
                // not an update file
            }
        }
    }
}
