/*
 * Saves event messages to disk and uploads them to the app server from a single handler thread,
 * with a WorkManager job as a fallback when uploads fail. startUpload writes each message as JSON
 * to a temporary file in inDir, then renames it into uploadDir/<id>/<counter>; Manifest.txt in
 * each event directory names the adapter class. It then queues an upload pass on the handler.
 * uploadSync goes through the event directories with the most recently modified first, and within
 * each one sends the files oldest counter first; it reports on the first failure. The recording
 * flag and the instance lock keep the cleanup loop from removing a directory that startUpload is
 * still writing into.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EventMessage;
import com.talvario.sdk.internal.types.EventMessageAdapter;
import com.talvario.sdk.types.CompressionType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.FileUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Class which owns upload of EventMessages. Uploads run on a dedicated handler thread.
 */
public class EventUploader {

    /**
     * Temporary files are written here first, so an upload pass that lists uploadDir never sees a
     * message file that is only partly written.
     */
    private final File inDir;
    /**
     * Holds one subdirectory per message id, containing Manifest.txt and one JSON file per message
     * counter.
     */
    private final File uploadDir;

    private static EventUploader instance;
    private final UploadHandler handler;
    private final CoreEnv env;
    private final Charset charset = Charset.forName("UTF-8");

    /**
     * As a BehaviorSubject, it replays the most recently deleted directory name to each new
     * subscriber.
     */
    private final BehaviorSubject<String> deletedNames = BehaviorSubject.create();
    /**
     * Stays true from the first persisted message until the message flagged last is saved; while
     * it is true, uploadSync keeps empty event directories.
     */
    private boolean recording = false;

    /**
     * Handles upload passes and job scheduling one at a time on the handler thread, so two passes
     * queued on this handler never overlap.
     */
    public class UploadHandler extends Handler {
        public UploadHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 1000 carries an EventUploadCallback in obj and runs one upload pass; code 1001
            // has no payload and enqueues the WorkManager job.
            switch (msg.what) {
                case RECEIVE_MSG_MSG_READY: {
                    EventUploadCallback callback = (EventUploadCallback) msg.obj;
                    uploadSync(callback);
                    break;
                }
                case RECEIVE_REQ_UPLOAD: {
                    scheduleUpload();
                    break;
                }
                default:
                    CLog.w("EventUploader", "Unhandled msg " + msg);
            }
        }
    }

    /**
     * getDir creates both private directories if they are missing; the handler is bound to the
     * looper of a newly started HandlerThread.
     */
    public EventUploader(CoreEnv env) {
        this.env = env;
        inDir = env.getContext().getDir("events-in", Context.MODE_PRIVATE);
        uploadDir = env.getContext().getDir("events-upload", Context.MODE_PRIVATE);
        HandlerThread handlerThread = new HandlerThread("EventUploadHandler");
        handlerThread.start();
        handler = new UploadHandler(handlerThread.getLooper());
    }

    private static final int RECEIVE_MSG_MSG_READY = 1000;
    private static final int RECEIVE_REQ_UPLOAD = 1001;

    /**
     * Returns the handler associated with the event uploader.
     */
    public static UploadHandler getHandler(EventUploader uploader) {
        return uploader.handler;
    }

    /**
     * Returns the event uploader (as a singleton).
     */
    public synchronized static EventUploader get(CoreEnv env) {
        // The method is synchronized, so concurrent first calls create one instance; the env
        // passed to later calls is ignored.
        if (instance == null) {
            instance = new EventUploader(env);
        }
        return instance;
    }

    /**
     * Writes the given string to the file as UTF-8.
     */
    public void writeFile(File f, String s) throws IOException {
        // FileOutputStream replaces any existing content, and the writer is closed in finally even
        // when the write throws.
        OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(f), charset);
        try {
            bw.write(s);
        } finally {
            bw.close();
        }
    }

    /**
     * Persists on the caller's thread, then queues an immediate upload pass; only the last
     * message's callback also requests the WorkManager job and, if the pass failed, one more pass
     * 5 seconds later.
     */
    public void startUpload(final EventMessage msg) {
        CLog.i("EventUploader", "startUpload: msg " + msg.getCounter() + " last=" +
                msg.isLast());
        // Setting recording and persisting under the lock means uploadSync's cleanup, which takes
        // the same lock for each directory, cannot delete the event directory between mkdir and
        // rename.
        synchronized (this) {
            setRecording(true);
            // this call blocks until the msg has been saved to the filesystem (but not necessarily uploaded):
            persistMsgSync(msg);
        }
        // Clearing the flag straight after the last message is saved lets the next upload pass
        // remove the directories it has emptied.
        if (msg.isLast()) {
            // do this as soon as we've saved the message:
            setRecording(false);
        }

        EventUploadCallback callback = new EventUploadCallback() {
            @Override
            public void finished(boolean retry) {
                CLog.i("EventUploader", "startUpload: after upload attempt, msg " +
                        msg.getCounter() + ", success=" + !retry +
                        " last=" + msg.isLast());
                if (msg.isLast()) {
                    Handler handler = EventUploader.getHandler(EventUploader.this);
                    // scheduleUpload runs on the handler thread; its KEEP policy leaves an
                    // already-queued job in place instead of adding another.
                    handler.sendEmptyMessage(RECEIVE_REQ_UPLOAD);
                    // the upload failed, so start a second upload attempt in 5 seconds:
                    if (retry) {
                        scheduleCallback(new EventUploadCallback() {
                            @Override
                            public void finished(boolean retry) {
                                CLog.i("EventUploader", "startUpload: second attempt, success=" +
                                        !retry);
                            }
                        }, 5000L);
                    }
                }
            }
        };
        scheduleCallback(callback, 0L);
    }

    /**
     * Subscribes the observer to the names of event dirs deleted after upload.
     */
    public void subscribe(Observer<String> obs) {
        // onNext is called on the handler thread inside uploadSync; observeOn delivers the names
        // to observers on the main thread.
        deletedNames.observeOn(AndroidSchedulers.mainThread()).subscribe(obs);
    }

    /**
     * With delay 0 the pass runs as soon as the handler thread is free; a pass queued while
     * another is running waits behind it.
     */
    public void scheduleCallback(EventUploadCallback callback, long delay) {
        Message body = Message.obtain();
        body.what = RECEIVE_MSG_MSG_READY;
        body.obj = callback;
        handler.sendMessageDelayed(body, delay);
    }

    /**
     * Excludes the manifest, so only message files are counted, sorted and uploaded.
     */
    private final FilenameFilter eventFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return !"Manifest.txt".equals(filename);
        }
    };

    /**
     * Compares names as integers, so "10" sorts after "9"; a non-numeric name throws
     * NumberFormatException, and uploadSync's per-directory catch then cleans that directory.
     */
    private static int compareByName(File lhs, File rhs) {
        Integer lhsName = Integer.valueOf(lhs.getName());
        Integer rhsName = Integer.valueOf(rhs.getName());
        return lhsName.compareTo(rhsName);
    }

    /**
     * Gives a descending order: a directory modified at 2000 ms sorts before one modified at 1000
     * ms.
     */
    private static int compareByModified(File lhs, File rhs) {
        Long lhsLast = lhs.lastModified();
        Long rhsLast = rhs.lastModified();
        // swap lhs and rhs to get descending sort:
        return rhsLast.compareTo(lhsLast);
    }

    /**
     * 30 seconds becomes an initial delay of 30000 ms and the starting interval of the exponential
     * backoff.
     */
    private static long TIMEOUT = 30; // initial delay and backoff, in seconds

    /**
     * Enqueues unique work named "EventUploader" that runs only with a connected network; a Retry
     * result from the worker triggers the backoff.
     */
    public void scheduleUpload() {
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(EventUploaderWorker.class);
        TimeUnit unit = TimeUnit.SECONDS;
        // initial delay of the work request
        requestBuilder.setInitialDelay(unit.toMillis(TIMEOUT), TimeUnit.MILLISECONDS);
        OneTimeWorkRequest.Builder backoffBuilder = requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, TIMEOUT, unit);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        backoffBuilder.setConstraints(constraints);
        OneTimeWorkRequest wrb = backoffBuilder.build();
        WorkManager.getInstance(env.getContext()).enqueueUniqueWork("EventUploader", ExistingWorkPolicy.KEEP, wrb);
        CLog.i("EventUploader", "scheduled upload job");
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    private synchronized void setRecording(boolean status) {
        if (status != recording) {
            CLog.i("EventUploader", "isRecording " + recording + "->" + status);
            recording = status;
        }
    }

    public synchronized void notifyRecording(boolean status) {
    }

    /**
     * Any IOException is logged and not rethrown, so startUpload schedules an upload whether or
     * not the message was saved.
     */
    public void persistMsgSync(EventMessage msg) {
        File tmp = null;
        File jsonFile = null;
        File manifestFile = null;
        try {
            tmp = new File(inDir, UUID.randomUUID().toString());
            writeFile(tmp, msg.toJson());
            File eventDir = new File(uploadDir, msg.getId());
            // Several messages with the same id share one directory; the manifest is written only
            // for the first one.
            eventDir.mkdir(); // may already exist
            manifestFile = new File(eventDir, "Manifest.txt");
            if (!manifestFile.exists()) {
                // the Manifest.txt file contains the name of the EventMessageAdapter class, for
                // polymorphic persistence.
                writeFile(manifestFile, msg.getAdapter().getClass().getName());
            }

            // the message file is named after the message counter
            jsonFile = new File(eventDir, "" + msg.getCounter());
            // Used only in log text, for example "abc/3" for counter 3 of event "abc".
            String toPath = eventDir.getName() + "/" + jsonFile.getName();
            if (!tmp.renameTo(jsonFile)) {
                throw new IOException("rename failed for " + toPath);
            }

            CLog.i("EventUploader", "persistMsgSync: persisted " + toPath + " bytes=" +
                    jsonFile.length());
        } catch (IOException err) {
            CLog.e("EventUploader", "persistMsgSync: Failed to write msg=" +
                            msg.getCounter(),
                    err);
            try {
                // delete partially written files
                if (tmp != null) {
                    tmp.delete();
                }
                if (jsonFile != null) {
                    jsonFile.delete();
                }
                if (manifestFile != null) {
                    manifestFile.delete();
                }
            } catch (Exception ioe) {
                CLog.w("EventUploader", "persistMsgSync: exception deleting msg=" +
                        msg.getCounter() + " " + err.getMessage());
            }
        }
    }

    /**
     * Each return path calls finishWith exactly once: retry=false when nothing is left in
     * uploadDir, true otherwise.
     */
    public void uploadSync(EventUploadCallback callback) {
        File[] eventDirs = uploadDir.listFiles();
        if (eventDirs.length == 0) {
            finishWith(false, "upload: nothing to upload. All done.", callback);
            return;
        }
        // Taken once, so every age check in this pass measures from the time the pass started.
        final long now = Clock.now();

        // sort newer first:
        Arrays.sort(eventDirs, EventUploader::compareByModified);

        for (final File eventDir : eventDirs) {
            final File[] eventFiles = eventDir.listFiles(eventFilter);
            if (eventFiles.length > 0) {
                // Failures outside the per-file upload, such as reading the manifest, loading the
                // class or sorting, are caught by the outer catch, which cleans the whole
                // directory.
                EventMessageAdapter adapter = null;
                try {
                    // dynamic dispatch on adapter class:
                    String className = FileUtils.readFileToString("EventUploader", eventDir,
                            "Manifest.txt", CompressionType.NONE);
                    // Creates the adapter by reflection from the class name in the manifest; its
                    // getPath chooses the endpoint for every file in this directory.
                    adapter = (EventMessageAdapter) Class.forName(className).newInstance();

                    // oldest message first:
                    Arrays.sort(eventFiles, EventUploader::compareByName);
                    for (File f : eventFiles) {
                        String toPath = eventDir.getName() + "/" + f.getName();
                        HttpURLConnection urlConnection = null;
                        try {
                            AppServerUploader uploader = new AppServerUploader(env);
                            urlConnection = uploader.doPostToDefaultEndpoint(adapter.getPath(),
                                    f, "application/json", false);
                            int code = urlConnection.getResponseCode();
                            // Any status from 200 to 499 counts as handled and the file is
                            // deleted, e.g. a 400; 500 and above throws NetworkException into the
                            // retry path.
                            if (code >= 200 && code < 500) {
                                boolean deleted = f.delete();
                                if (code == HttpURLConnection.HTTP_OK) {
                                    CLog.i("EventUploader", "upload " + toPath + " success, " +
                                            "deleted=" + deleted);
                                } else {
                                    CLog.w("EventUploader", "upload " + toPath + " failed, " +
                                            "code=" + code + ", deleted=" + deleted);
                                    // the server rejected the message; it is deleted anyway
                                }
                            } else {
                                throw new NetworkException(code);
                            }
                        } catch (Exception err) {
                            // could not upload at this time
                            finishWith(true, "upload " + toPath + " failed " + err.getMessage(),
                                    callback);
                            // Only the failing file is checked: one last modified 8 days before
                            // now gives 691200000 ms, more than 604800000, so it is deleted; the
                            // remaining files and directories wait for a later pass.
                            if ((now - f.lastModified()) > TimeUnit.DAYS.toMillis(7)) {
                                CLog.w("EventUploader", "upload: deleting " + toPath + " " +
                                        "because it is too old");
                                f.delete();
                            }
                            return;
                        } finally {
                            // finally clause comes before 'return', so:
                            if (urlConnection != null) {
                                try {
                                    urlConnection.disconnect();
                                } catch (Exception err) {
                                    CLog.e("EventUploader", "uploadSync: failed to " +
                                            "disconnect", err);
                                }
                            }
                        }
                    }

                } catch (Exception err) {
                    CLog.e("EventUploader", "Failed to process event " +
                                    eventDir.getName(),
                            err);

                    // an event that cannot be processed is dropped
                    FileUtils.cleanDir("EventUploader", eventDir);
                }
            } else {
                CLog.i("EventUploader", "upload: event dir " + eventDir.getName() + " is empty");
            }
        }

        // when not recording, delete all empty event dirs:
        if (!isRecording()) {
            // Recording is checked again under the lock for each directory, because startUpload
            // may begin after the outer check; a break stops all further deletion.
            for (File eventDir : eventDirs) {
                synchronized (this) {
                    if (isRecording()) {
                        break;
                    }
                    File[] remaining = eventDir.listFiles(eventFilter);
                    if (remaining.length == 0) {
                        String dirName = eventDir.getName();
                        long lastMod = eventDir.lastModified();
                        // delete the manifest so the dir itself can be deleted
                        new File(eventDir, "Manifest.txt").delete();
                        boolean res = eventDir.delete();
                        CLog.i("EventUploader", "upload: deleted " + dirName + " res=" + res +
                                " lastMod=" + lastMod);
                        // Published after the delete attempt, whatever res is.
                        deletedNames.onNext(eventDir.getName());
                    }
                }
            }
            // if there are no directories left, we are finally done.
            File[] eventDirsAfter = uploadDir.listFiles();
            // Only an empty uploadDir ends the pass with no retry and clears the pending-events
            // flag.
            if (eventDirsAfter.length == 0) {
                finishWith(false, "upload: all dirs deleted. All done.", callback);
                Syncher.get(env.getContext()).setEventsPending(false);
                return;
            }
        }

        // Reached when recording is on or when directories remain, so the caller is told to try
        // again.
        finishWith(true, "upload: needs reschedule", callback);
    }

    /**
     * Runs on the handler thread: it logs msg and hands retry to the callback.
     */
    public void finishWith(boolean retry, String msg, EventUploadCallback callback) {
        notifyRecording(retry);
        CLog.i("EventUploader", msg);
        callback.finished(retry);
    }
}
