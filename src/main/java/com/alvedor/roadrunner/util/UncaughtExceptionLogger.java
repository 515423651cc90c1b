package com.alvedor.roadrunner.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the thread name and stack trace to a dump file, then passes the throwable to the wrapped
 * handler.
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private final static String TAG = UncaughtExceptionLogger.class.getSimpleName();

    //Reference to the Android context
    private final Context mContext;

    private final Class<?> mClass;

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public UncaughtExceptionLogger(Context context, Class<?> c, Thread.UncaughtExceptionHandler defaultExceptionHandler){
        mContext = context;
        mClass = c;
        // A logger installed again (say by a recreated activity) wraps the handler of the one it
        // replaces, so the throwable still reaches the system handler and the old logger is let go.
        mDefaultExceptionHandler = defaultExceptionHandler instanceof UncaughtExceptionLogger
                ? ((UncaughtExceptionLogger) defaultExceptionHandler).mDefaultExceptionHandler : defaultExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logException(thread, throwable);
        // The constructor never wraps another UncaughtExceptionLogger, so the first branch is not
        // taken; it would keep the throwable from being dumped twice.
        if(mDefaultExceptionHandler instanceof UncaughtExceptionLogger){
            Log.e(TAG, "Error sending the exception forward!");
        }
        else {
            mDefaultExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    private void logException(Thread thread, Throwable throwable){
        // Append mode, so repeated crashes collect in one file. Opening also replaces the static
        // log directory shared with other Logger instances.
        Logger uncaughtExceptionLogger = new Logger("uncaught_exception_dump.txt");
        uncaughtExceptionLogger.open(ConfigurationParameters.applicationLogsDirectory, true);
        uncaughtExceptionLogger.logValues(thread.getName());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // Only the first line of the multi-line trace gets a timestamp.
        uncaughtExceptionLogger.logValues(sw.toString());
        // Closing writes the buffered text out before the default handler runs.
        uncaughtExceptionLogger.close();
    }

}
