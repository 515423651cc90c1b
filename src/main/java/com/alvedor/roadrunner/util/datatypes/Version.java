/*
 * Parses a three-part version from either a bare version string or an update file name, and orders
 * versions numerically, part by part. The update file pattern is also used by the static helpers,
 * which take the extension and the base name from a name and reject anything that does not match.
 * Null or unparseable input leaves all parts at zero. Such a version prints as 0.0.0 and sorts
 * below every version with a nonzero part.
 */
package com.alvedor.roadrunner.util.datatypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Rufus firmware version "major.minor.patch", read from a plain version string or from an update
 * file name "rufus-update_x.y.z_yy-mm-dd_hh-mm-ss_xxxxxxxx.rup" (signed and encrypted) or ".zip"
 * (plain). Anything else, a hash file included, is version 0.0.0.
 */
public class Version implements Comparable<Version> {

    /**
     * matches() is used, so the whole string must be three dot-separated digit runs; "1.2" or
     * "v1.2.3" stays 0.0.0.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    /**
     * Group 1 is the name without its extension, group 2 the version and group 3 the extension;
     * the helpers below depend on these group numbers.
     */
    private static final Pattern UPDATE_FILE = Pattern.compile(
            "(rufus-update_(\\d+\\.\\d+\\.\\d+)_\\d{2}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_[0-9a-fA-F]{8})(\\.rup|\\.zip)");

    private final int[] numbers = new int[3];

    public Version() {
    }

    public Version(String version) {
        if (version == null)
            return;
        Matcher update = UPDATE_FILE.matcher(version);
        // For a matching update name, only its version part, such as 1.2.0, goes on to the plain
        // pattern.
        if (update.matches())
            version = update.group(2);
        Matcher plain = VERSION.matcher(version);
        if (plain.matches()) {
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(plain.group(i + 1));
        }
    }

    /**
     * @return ".rup" or ".zip"
     * @throws IllegalArgumentException for a name that is not an update file
     */
    public static String getUpdateFileExtension(String updateFileName) {
        return matchUpdateFile(updateFileName).group(3);
    }

    /**
     * @return the update file name with ".sha256" in place of its extension
     * @throws IllegalArgumentException for a name that is not an update file
     */
    public static String getUpdateHashFileName(String updateFileName) {
        return matchUpdateFile(updateFileName).group(1) + ".sha256";
    }

    private static Matcher matchUpdateFile(String updateFileName) {
        Matcher update = UPDATE_FILE.matcher(updateFileName);
        if (!update.matches())
            throw new IllegalArgumentException("Not an update file: " + updateFileName);
        return update;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < numbers.length; i++) {
            // The first differing part decides, so 1.10.0 sorts after 1.9.5 because 10 > 9. Later
            // parts are only looked at on a tie.
            if (numbers[i] != other.numbers[i])
                return numbers[i] < other.numbers[i] ? -1 : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return numbers[0] + "." + numbers[1] + "." + numbers[2];
    }
}
