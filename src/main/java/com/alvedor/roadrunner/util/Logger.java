/*
 * Writes lines of timestamped values and "# " comment lines to a text file opened for appending.
 * It can also copy that file into another folder and keep writing to the copy. The log folder is
 * static and shared by every Logger: resetFolderName and open(String, boolean) set it, while
 * open() and getFolderName read it, so one of the setters must run first. Each instance owns its
 * own writer: open creates it, the log methods write only while it is non-null, and close releases
 * it. Failures are reported to Android's log and otherwise swallowed.
 */
package com.alvedor.roadrunner.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    private OutputStreamWriter writer = null;
    private File logFile;
    private String logFileName = "test_log.txt";
    /**
     * Static, so a folder set through one instance changes where every other instance's open()
     * writes.
     */
    private static File logDirectory;
    private static String logDirectoryName = "";
    private static final String commentPrefix = "# ";

    @SuppressWarnings("unused")
    private Logger() {
    }

    public Logger(String logFileName) {
        this.logFileName = logFileName;
    }

    /**
     * Opens the log file in the current log directory for appending.
     */
    @SuppressWarnings("deprecation")
    public void open() {
        try {
            // When no folder has been set yet, logDirectory is null and the file name alone is
            // resolved against the process's working directory.
            logFile = new File(logDirectory, logFileName);

            // Append mode keeps what earlier sessions wrote. If this throws, writer keeps its
            // previous value, which is null after close, so later log calls write nothing.
            FileOutputStream fileOut = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(fileOut);

        } catch (Exception e) {
            Log.w(TAG, "No log files will be created!");
            e.printStackTrace();
        }

        Log.i(TAG, "Logging to " + logFile.toString());
    }

    @SuppressWarnings("deprecation")
    public void open(String logDirectoryName, boolean addAppStartStampedFolder) {
        String folderPath;
        if (addAppStartStampedFolder) {
            // For example, a directory "D" with the flag set gives the folder "D/" followed by the
            // stamped name from ConfigurationParameters.
            folderPath = logDirectoryName + "/" + ConfigurationParameters.appStartStampedFolderName;
        } else {
            folderPath = logDirectoryName;
        }
        logDirectory = new File(folderPath);

        // A failed mkdirs is only logged; the FileOutputStream below then fails and the catch
        // handles it.
        if (!logDirectory.exists()) {
            if (logDirectory.mkdirs()) {
                Log.i(TAG, "Created: " + logDirectory.toString());
            } else {
                Log.e(TAG, "Failed to create: " + logDirectory.toString());
            }
        }

        try {
            logFile = new File(logDirectory, logFileName);

            FileOutputStream fileOut = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(fileOut);

        } catch (Exception e) {
            Log.w(TAG, "No log files will be created!");
            e.printStackTrace();
        }

        Log.i(TAG, "Logging to " + logFile.toString());
    }

    /**
     * Method to close streams after logging is finished.
     */
    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }
    }

    /**
     * @param args A string containing different values split by space separators.
     */
    public void logValues(String args) {

        // Each call writes one line of the form "<epoch millis> <args>", for example "1234 5.0
        // 80". Nothing is flushed here, so text can stay buffered until close.
        if (writer != null) {
            try {

                Long timeStamp = System.currentTimeMillis();
                writer.append(timeStamp.toString()).append(" ");
                writer.append(args);
                writer.append("\n");
                
            } catch (Exception e) {
                Log.e(TAG, "Skipping log statement!");
            }
        }
    }

    public void logComment(String comment) {
        // Writes "# " plus the text, which lets readers tell comment lines apart from the value
        // lines that begin with a timestamp.
        if (writer != null) {
            try {
                writer.append(commentPrefix);
                writer.append(comment);
                writer.append("\n");
            } catch (Exception e) {
                Log.e(TAG, "Skipping comment statement!", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void resetFolderName(long timestamp) {
        try {
            // Zero means "now", so callers can pass 0 for a folder stamped with the current time.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String stampedFolder = sdfDateTime.format(new Date(timestamp));
            Log.i(TAG, "System time:  " + stampedFolder);

            // Builds the path performanceDataDirectory/yyyy-MM-dd_HH-mm-ss. Later calls to open()
            // create their files there.
            logDirectoryName = ConfigurationParameters.performanceDataDirectory + "/" + stampedFolder;
            logDirectory = new File(logDirectoryName);

            if (!logDirectory.exists()) {
                if (logDirectory.mkdirs()) {
                    Log.i(TAG, "Created: " + logDirectory.toString());
                } else {
                    Log.e(TAG, "Failed to create: " + logDirectory.toString());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No log files will be created!");
            e.printStackTrace();
        }
    }


    public void copyToFolder(String destinationFolder) {

        // Written before the file is closed, so this line ends up in both the original and the
        // copy. If no writer is open, it is dropped.
        logComment("User logged in, copying this log file to " + destinationFolder + "/" + ConfigurationParameters.appStartStampedFolderName);
        boolean reopen = false;

        // Close file to copy it
        if (writer != null) {
            reopen = true;
            close();
        }

        FileChannel srcChannel = null, dstChannel = null;

        File originalFile = logFile;
        // Points the static folder and logFile at destinationFolder plus the stamped subfolder,
        // creating both. The writer is closed right away so that only the channel below writes to
        // the new file.
        open(destinationFolder, true);
        close();

        try {
            srcChannel = new FileInputStream(originalFile).getChannel();
            // A stream without append truncates the new file, so the copy replaces its content.
            // transferFrom copies srcChannel.size() bytes starting at position 0.
            dstChannel = new FileOutputStream(logFile).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        } catch (IOException e) {
            Log.e(TAG, "Error copying logger to user folder.", e);
        } finally {
            try {
                if (srcChannel != null)
                    srcChannel.close();
                if (dstChannel != null)
                    dstChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "Error copying logger to user folder.", e);
            }
        }

        // Re-open file to write further log statements
        if (reopen) {
            // open() now uses the redirected static folder, so further lines go to the copy, not
            // the original.
            open();
        }
    }

    public static String getFolderName() {
        // Requires that resetFolderName or open(String, boolean) has run; before that,
        // logDirectory is null.
        return logDirectory.toString();
    }
}
