package c1x.lib.adhive.exception;

import android.app.Activity;
import android.util.Log;

import c1x.lib.adhive.dao.TrackerRequest;
import c1x.lib.adhive.dao.enums.TrackerEvent;
import c1x.lib.adhive.threads.AnalyticsTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * Reports an uncaught exception to the tracker, then hands it on to the handler that was the
 * default before this one.
 */
public final class AdHiveDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final TrackerRequest trackerRequest;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Build this before installing it as the default. Otherwise it captures itself as the previous
     * handler and recurses.
     */
    public AdHiveDefaultExceptionHandler(Activity activity, TrackerRequest trackerRequest) {
        this.activity = activity;
        this.trackerRequest = trackerRequest;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The full trace goes into the report as one string, causes included.
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        trackerRequest.setCrashLog(stackTrace.toString());
        // Records the activity's class, whatever thread or class threw.
        trackerRequest.setClassName(activity.getClass().getName());
        try {
            // The process dies after the crash is handed on, so the report must reach the tracker first.
            new AnalyticsTask(activity, TrackerEvent.ERROR_LOG).execute(trackerRequest.getCrashLogRequest())
                    .get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or a failed task is only logged, and the crash is still
            // handed on below.
            Log.e(getClass().getName(), "Crash report not sent: " + e);
        }
        // With no previous handler, nothing further is done with the crash.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
