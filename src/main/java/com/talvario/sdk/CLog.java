package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.clog.CLogLine;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.clog.UploadDeviceLogsWorker;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Logs to logcat and queues log lines for a background writer that stores them
 * in the device log, which is rotated and can be scheduled for upload.
 */
public class CLog {
    public static final String UPLOAD_DEVICE_LOGS_COMMAND = "upload_device_logs";
    private static final LinkedBlockingQueue<CLogLine> eventQueue = new LinkedBlockingQueue<>();
    private static boolean initialized = false;
    private static Context appContext = null;
    private static Map<String, String> lastMessages = new ConcurrentHashMap<>();
    /**
     * Only the first 20 info lines reach logcat, unless init has run and VERBOSE_LOGCAT is set;
     * every line is still queued.
     */
    private static int logCount = 0;
    /**
     * Six hours (21,600,000 ms) until init reads the configured value.
     */
    private static long rotateIntervalMs = 6 * 60 * 60 * 1000;
    private static SharedPreferences prefs;

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    // Logs at info the first time a message is seen for the key, at debug when it repeats.
    public static void di(String tag, String key, String message) {
        String dupKey = buildDedupKey(tag, key);
        // d is a no-op, so a repeat of the same message for a key is dropped entirely; only
        // changes are logged.
        if (message.equals(lastMessages.get(dupKey))) {
            d(tag, key + ": " + message);
        } else {
            lastMessages.put(dupKey, message);
            i(tag, key + ": " + message);
        }
    }

    public static void i(String tag, String key, String message) {
        String dupKey = buildDedupKey(tag, key);
        // Clearing the stored message makes the next di for this key log at info again.
        lastMessages.remove(dupKey);
        i(tag, key + ": " + message);
    }

    public static LinkedBlockingQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * v and d discard their messages, but callers still build the strings.
     */
    public static void v(String tag, String msg) {}

    public static synchronized void rotate(boolean allowUploadCommand) {
        if (!initialized) {
            throw new RuntimeException("CLog must be initialized before rotate");
        }

        // A last rotate time of 0 makes rotation due, so the writer rotates after handling the
        // flush event below.
        setLastRotateTime(0);
        if (allowUploadCommand) {
            DeviceLogConsumer.setPendingUpload(true);
        }

        // Enqueue a forced-flush event; with the rotate time reset, the log writer
        // closes the file and opens a new one
        enqueue("INFO", "CLog", "rotate", true);
    }

    /**
     * After a trip upload: the current device log is closed and queued for upload with it.
     */
    public static synchronized void dump(Context context) {
        if (!initialized) {
            init(context);
        }
        rotate(true);
    }

    public static boolean shouldRotate() {
        return isRotationDue();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setLastRotateTime(long rotatedAt) {
        saveLastRotateTime(rotatedAt);
    }

    private static String threadTag() {
        return new StringBuilder("(").append(Thread.currentThread().getId()).append(") ").toString();
    }

    private static void saveLastRotateTime(long now) {
        prefs.edit().putLong("com.talvario.ixviria.service.CLOG_LAST_ROTATE_TIME", now).apply();
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            msg += " stack=" + sw.toString();
        }
        // Errors and warnings always reach logcat and force a flush.
        Log.e(tag, threadTag()+msg);
        enqueue("ERROR", tag, msg, true);
    }

    public static synchronized void init(Context context) {
        // Only the first call has effect; its context's prefs, writer thread and handler stay in
        // use.
        if (initialized) {
            return;
        }

        prefs = Sp.getPersisted(context);
        Sp.get(context);
        rotateIntervalMs = Sp.getPreferenceAsLong(prefs, 60 * 60 * 1000, "clog_time_before_ship_msecs", "" + (6 * 60 * 60 * 1000));

        // Only set when missing, so a restart does not postpone a due rotation.
        if (!prefs.contains("com.talvario.ixviria.service.CLOG_LAST_ROTATE_TIME")) {
            saveLastRotateTime(Clock.now());
        }

        // Start a thread to consume events and write them to disk
        DeviceLogConsumer logWriter = new DeviceLogConsumer(context);
        Thread t = new Thread(logWriter, "DeviceLogWriter");
        t.start();

        // Set after the writer starts; the consumer checks for null before scheduling an upload.
        appContext = context.getApplicationContext();
        initialized = true;
        RemoteActionDispatcher.get(new DefaultCoreEnv(context)).registerHandler(CLog.UPLOAD_DEVICE_LOGS_COMMAND, new RemoteActionHandler() {
            @Override
            public void execute(RemoteAction action) {
                CLog.di("CLog", "RemoteActionHandler.execute", "Start of new remote message: [" + CLog.UPLOAD_DEVICE_LOGS_COMMAND + "]");
                CLog.rotate(true);
            }
        });
    }

    public static synchronized void scheduleUpload(Context context) {
        // Runs only with a network connection, backs off exponentially from 30 s, and REPLACE
        // keeps just one pending upload under this name.
        OneTimeWorkRequest.Builder myWorkBuilder = new OneTimeWorkRequest.Builder(UploadDeviceLogsWorker.class);

        Constraints.Builder constraintBuilder = new Constraints.Builder();
        constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintBuilder.build();

        myWorkBuilder.setConstraints(constraints);
        OneTimeWorkRequest worker = (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) ((OneTimeWorkRequest.Builder) myWorkBuilder).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)).build();
        WorkManager.getInstance(context).enqueueUniqueWork(CLog.UPLOAD_DEVICE_LOGS_COMMAND, ExistingWorkPolicy.REPLACE, worker);
        CLog.i("CLog", "scheduleUpload: scheduled clog upload");
    }

    private static boolean isRotationDue() {
        long lastRotate = prefs.getLong("com.talvario.ixviria.service.CLOG_LAST_ROTATE_TIME", 0);
        long now = Clock.now();
        // Strictly greater: at exactly the interval rotation is not yet due. A stored 0 is always
        // due.
        return (now - lastRotate) > rotateIntervalMs;
    }

    public static void i(String tag, String msg) {
        if (logCount++ < 20 || (initialized && Sp.get().getBoolean("VERBOSE_LOGCAT", false))) {
            Log.i(tag, threadTag() + msg);
        }

        enqueue("INFO", tag, msg, false);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, threadTag()+msg);
        enqueue("WARN", tag, msg, true);
    }

    public static void d(String tag, String msg) {}

    // keys only use the tag up to its first '-', so related tags share an entry
    private static String buildDedupKey(String tag, String local) {
        // Only the tag up to its first '-' is used, so "Scan-A" and "Scan-B" share entries: key
        // "k" becomes "Scan-k".
        return new StringBuilder().append(tag.split("-")[0]).append("-").append(local).toString();
    }

    private static void enqueue(String level, String whoWhy, String message, boolean forceFlush) {
        CLogLine line = new CLogLine(Clock.now(), level, whoWhy, Thread.currentThread().getId(), message, forceFlush);
        // The queue is unbounded, so logging never blocks the caller.
        eventQueue.add(line);
    }

    public static class DeviceLogConsumer implements Runnable {
        /**
         * Static, so a second consumer would replace the writer used by the first.
         */
        private static CLogger writer;
        private static boolean pendingUpload = false;

        public DeviceLogConsumer(Context context) {
            writer = new CLogger(context);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a line arrives; an interrupt here ends the thread.
                    CLogLine line = (CLogLine) CLog.getEventQueue().take();
                    writeLine(line);
                } catch (InterruptedException e) {
                    Log.i("CLog", "DeviceLogConsumer exit");
                    break;
                }
            }
        }

        private static void writeLine(CLogLine event) {
            try {
                boolean flushed = false;
                writer.write(event);
                if (event.forceFlush) {
                    writer.flush();
                    flushed = true;
                } else {
                    // If there are no other events pending in the queue, wait for a while
                    // and flush if the queue is still empty
                    if (CLog.getEventQueue().size() == 0) {
                        // Wait 5 seconds for more items to appear in the queue
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("CLog", "consumer interrupted");
                        }

                        // If a new event popped onto the queue, then do nothing and let it be
                        // processed in the next loop iteration. If there's still no event, then flush.
                        if (CLog.getEventQueue().size() == 0) {
                            writer.flush();
                            flushed = true;
                        }
                    }
                }

                // A due rotation happens even without a flush; the size check only runs right
                // after a flush.
                if (CLog.shouldRotate() || (flushed && writer.needsRotation())) {
                    writer.rotate();

                    CLog.setLastRotateTime(Clock.now());

                    // A new log file was just started, so a pending upload can be scheduled now
                    if (pendingUpload && CLog.getAppContext() != null) {
                        CLog.scheduleUpload(CLog.getAppContext());
                        pendingUpload = false;
                    }
                }
            } catch (IOException e) {
                // The failed line is not retried.
                Log.e("CLog", new StringBuilder("IOException in writeToLog").append(e.getMessage()).toString());
            }
        }

        public static boolean setPendingUpload(boolean pendingUpload) {
            DeviceLogConsumer.pendingUpload = pendingUpload;
            // Returns the value just stored.
            return pendingUpload;
        }
    }
}
