/*
 * Keeps one shared uploader that does all tick-file work on a single background HandlerThread.
 * Public methods only post messages, and TickHandler runs rotations, trip registration and syncs
 * one at a time in the order they were posted. A sync checks authentication, file readiness,
 * network and token state. It then uploads the files waiting in the uploads directory in sorted
 * order, through an S3Uploader or the inner ProxyUploader, sends pending drive notifications and
 * reports through the callback whether work remains. Retries are queued as one unique WorkManager
 * job running TickUploadWorker, and the handler's recordingTrip flag blocks plain rotations while
 * a trip is being recorded.
 */
package com.talvario.sdk;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.UploadResult;
import com.talvario.sdk.security.SecretsProvider;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.common.annotation.KeepName;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

@KeepName
public class TickUploader {

    private static final String TAG = "TickUploader";

    private final Context appContext;
    private final TickFileStore tickFileStore;
    private final TagStatusManager tagStatusManager;
    private final Configuration configuration;
    private final InternalConfiguration internalConfiguration;
    private final ConnectionManager connectionManager;
    /**
     * Set once in the constructor by probing the classpath for an AWS SDK class;
     * isAwsUploadEnabled combines it with the proxy-only setting.
     */
    private final boolean awsAvailable;
    private final AppServerAwsTokensTask awsTokensTask;
    private final File rawFilesDir;
    private final File uploadsDir;
    /**
     * Created lazily under lock by getUploadHandler and never replaced, so every posted message
     * shares one looper thread and runs in posting order.
     */
    private TickHandler handler;
    private final Object lock = new Object();
    private static TickUploader instance;

    private TickUploader(Context context) {
        appContext = context.getApplicationContext();
        internalConfiguration = InternalConfiguration.get(context);
        tickFileStore = TickFileStore.get(appContext);
        tagStatusManager = TagStatusManager.get(appContext);
        configuration = AppConfiguration.getConfiguration(appContext);
        connectionManager = ConnectionManager.get(appContext);
        awsTokensTask = new AppServerAwsTokensTask(context);
        boolean foundAws = false;
        // getDir creates these private directories if absent; uploadsDir holds the files awaiting
        // upload, and its entry count drives pendingUploads in performSync.
        rawFilesDir = appContext.getDir("fil", Context.MODE_PRIVATE);
        uploadsDir = appContext.getDir("uploads", Context.MODE_PRIVATE);
        FileUtils.dumpDirList(TAG, rawFilesDir, "ctor_rawFiles");
        FileUtils.dumpDirList(TAG, uploadsDir, "ctor_waitingFiles");
        // Class.forName succeeds only when the class is on the classpath; ClassNotFoundException
        // leaves foundAws false, so the proxy path is used.
        try {
            Class.forName("com.amazonaws.AmazonClientException");
            foundAws = true;
        } catch (ClassNotFoundException e) {
            CLog.i(TAG, "Not using Aws");
        }
        awsAvailable = foundAws;
    }

    private boolean isAwsUploadEnabled() {
        // Example: with the AWS SDK present but onlyUploadViaProxy true this is false, so
        // performSync skips the region check and token refresh and uploads through ProxyUploader.
        return awsAvailable && !internalConfiguration.onlyUploadViaProxy();
    }

    @KeepName
    public static synchronized TickUploader get(Context context) {
        if (instance == null) {
            // Built from the application context and only while no instance is set; later calls
            // ignore their context argument.
            setInstance(new TickUploader(context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Replaces the shared instance; get then returns the given object instead of building one.
     */
    public static synchronized void setInstance(TickUploader tickUploader) {
        instance = tickUploader;
    }

    public void rotateAtTripStart() {
        // The handler sets recordingTrip, so rotate requests are rejected until
        // enqueueTripUpload's message clears it.
        getUploadHandler().sendEmptyMessage(TickHandler.MSG_ROTATE_AT_TRIP_START);
    }

    public void rotate() {
        // Asynchronous; the handler ignores it while a trip is being recorded.
        getUploadHandler().sendEmptyMessage(TickHandler.MSG_ROTATE);
    }

    @Keep
    public EnqueuedWorkRequest scheduleTripUpload(boolean schedule) {
        WorkManager workManager = WorkManager.getInstance(appContext);
        if (schedule) {
            CLog.i(TAG, "schedule");
            Constraints.Builder builder = new Constraints.Builder();
            if (AppConfiguration.getConfiguration(appContext).isUploadOnWifiOnly()) {
                builder.setRequiredNetworkType(NetworkType.UNMETERED);
            } else {
                builder.setRequiredNetworkType(NetworkType.CONNECTED);
            }
            Constraints constraints = builder.build();
            // Retry with exponential backoff starting at 30 seconds
            long initialBackoffDelay = 30;
            TimeUnit initialBackoffTimeUnit = TimeUnit.SECONDS;
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(TickUploadWorker.class);
            requestBuilder.addTag(TAG);
            // WorkManager doubles the exponential delay on each retry: 30 s, then 60 s, then 120
            // s, and so on.
            requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, initialBackoffDelay, initialBackoffTimeUnit);
            requestBuilder.setConstraints(constraints);
            OneTimeWorkRequest request = requestBuilder.build();
            Operation operation = workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
            return new EnqueuedWorkRequest(request.getId(), operation);
        } else {
            CLog.i(TAG, "cancelling any existing Worker");
            workManager.cancelUniqueWork(TAG);
            return null;
        }
    }

    public void sync(TickUploadCallback callback) {
        // Neither reschedules the worker nor dumps the log.
        sync(callback, false, false);
    }

    public void sync(TickUploadCallback callback, boolean allowReschedule, boolean dumpLog) {
        Message msg = Message.obtain();
        msg.what = TickHandler.MSG_SYNC;
        // Flags travel as 1 or 0 in arg1 and arg2 and the callback in obj; TickHandler unpacks
        // them, so performSync and the callback run on the handler thread.
        msg.arg1 = allowReschedule ? 1 : 0;
        msg.arg2 = dumpLog ? 1 : 0;
        msg.obj = callback;
        TickHandler handler = getUploadHandler();
        handler.sendMessage(msg);
    }

    /**
     * The thread is started before getLooper, so the looper exists when the handler is built; the
     * thread is never quit.
     */
    private TickHandler getUploadHandler() {
        synchronized (lock) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("TickUploader");
                thread.start();
                handler = new TickHandler(thread.getLooper());
            }
            return handler;
        }
    }

    /**
     * Runs only on the handler thread. Early exits report false when unauthenticated and true when
     * the file is not ready. They report pendingUploads when there is no usable network, or when
     * the AWS region is unset while AWS upload is enabled. Otherwise the final report is
     * needsReschedule.
     */
    private void performSync(boolean allowReschedule, boolean dumpLog, TickUploadCallback callback) {
        final boolean authenticated = UserManager.get(appContext).isAuthenticated();
        if (!authenticated) {
            // All raw and waiting files are deleted and the current file closed, so nothing
            // remains to upload, and the callback gets false.
            clearUploadDirs();
            callback.finished(false);
            return;
        }

        tagStatusManager.registerTags();

        FileReadinessChecker fileReadinessChecker = new FileReadinessChecker(tickFileStore,
                rawFilesDir, uploadsDir, internalConfiguration.getMaxTickUploadFileSize());
        final boolean fileReadinessCheckPassed = fileReadinessChecker.isReady();
        if (!fileReadinessCheckPassed) {
            CLog.i(TAG, callback.id + " sync giving up for now because FE file is not ready");
            // Reports true so the caller treats the sync as still having work to do.
            callback.finished(true);
            return;
        }
        int uploadFileCount = getUploadFileCount();
        final boolean hadWaitingFiles = uploadFileCount > 0;
        // Recomputed only after an upload attempt, so every early return reports whether files
        // were already waiting.
        boolean pendingUploads = hadWaitingFiles;

        // Example: with wifi-only set and only mobile data connected this is false and the first
        // log branch below is taken.
        final boolean networkAvailable = connectionManager.isNetworkAvailable()
                && (!configuration.isUploadOnWifiOnly() || connectionManager.isWiFiConnected());
        if (!networkAvailable) {
            if(configuration.isUploadOnWifiOnly() && !connectionManager.isWiFiConnected()){
                CLog.i(TAG, callback.id + " deferring ticks upload because upload via wifi only is set to true and there is no wifi available");
            } else {
                CLog.i(TAG, callback.id + " deferring ticks upload because no network is available");
            }
            callback.finished(pendingUploads);
            return;
        }

        // Defaults to true, so the first sync after install attempts notifications.
        boolean hasPendingNotifications = Sp.get(appContext).getBoolean("HAS_PENDING_NOTIFICATIONS", true);
        boolean fireIntent = false;

        AwsTokens token = AwsTokens.get();

        String awsRegion = internalConfiguration.getAwsRegion();
        if (awsRegion == null && isAwsUploadEnabled()) {
            CLog.w(TAG, "Attempting to upload ticks with unset aws region");
            callback.finished(pendingUploads);
            return;
        }

        // Proceeds when a token is cached, when AWS upload is disabled, or when a fresh token
        // request succeeds; makeRequest runs only if the first two fail. On failure only the
        // upload and notification step is skipped: the tuple write, saved flag and rescheduling
        // below still run.
        if (token != null || !isAwsUploadEnabled() || awsTokensTask.makeRequest() == NetworkResultStatus.SUCCESS) {
            if (hadWaitingFiles) {
                S3Uploader s3Uploader = null;
                if (isAwsUploadEnabled()) {
                    SecretsProvider secretsProvider = UserManager.get(appContext).getSecretsProvider();
                    s3Uploader = new S3Uploader(
                            secretsProvider.getUserSecret(),
                            configuration.getDeviceID(),
                            internalConfiguration.getUploadsBucketName(),
                            internalConfiguration.getS3endpoint(),
                            awsRegion);
                }

                UploadResult result = uploadWaitingFiles(callback.id, token, s3Uploader);
                // Any uploaded file forces the notification pass and the list-changed broadcast,
                // even if no notifications were pending before.
                if (result.uploadedDatasets.size() > 0) {
                    fireIntent = true;
                    hasPendingNotifications = true;
                }
                // Recounted because uploadFiles deleted both the uploaded files and the
                // unuploadable ones.
                pendingUploads = getUploadFileCount() > 0;
            }

            if (hasPendingNotifications) {
                final boolean isAwsUploadEnabled = isAwsUploadEnabled();
                // The store returns whether notifications are still pending; when all went
                // through, the list-changed broadcast fires.
                hasPendingNotifications = tickFileStore.sendDriveNotifications(isAwsUploadEnabled);
                if (!hasPendingNotifications) {
                    fireIntent = true;
                }
            }
            // Also reached when no notifications were pending on entry.
            if (!hasPendingNotifications) {
                tickFileStore.onNotificationsSent();
            }
            if (fireIntent) {
                Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        } else {
            CLog.w(TAG, callback.id + " Failed to refresh AWS tokens");
        }

        // Written on every sync that gets this far, whether or not anything was uploaded.
        NetworkActivityTuple nat = NetworkActivityTuple.getTuple();
        if (nat != null) {
            TupleWriter.write(nat);
        }

        final boolean lastDriveExists = tickFileStore.getLastDrive() != null;
        // Saved so the next sync knows whether it must retry notifications.
        Sp.get(appContext).edit().putBoolean("HAS_PENDING_NOTIFICATIONS", hasPendingNotifications).apply();

        // Example: no waiting files and no pending notifications, but getLastDrive returns a
        // drive, still gives true.
        boolean needsReschedule = pendingUploads || hasPendingNotifications || lastDriveExists;
        CLog.i(TAG, callback.id + " sync ended needsReschedule=" + needsReschedule + " pendingUploads=" + pendingUploads
                + " pendingNotifications=" + hasPendingNotifications + " lastDriveExists=" + lastDriveExists);

        // Only the trip-upload path passes allowReschedule true; sync(callback) never reschedules.
        if (needsReschedule && allowReschedule) {
            scheduleTripUpload(needsReschedule);
        }
        if (dumpLog) {
            CLog.dump(appContext);
        }
        callback.finished(needsReschedule);
    }

    /**
     * Files TickFile.fromFile cannot parse are deleted, the rest are sorted and uploaded in that
     * order. S3Uploader is used when given, otherwise ProxyUploader; the token argument here only
     * appears in the log line as present or null.
     */
    private UploadResult uploadWaitingFiles(int id, AwsTokens token, S3Uploader s3Uploader) {
        FileUtils.dumpDirList(TAG, uploadsDir, id + " uploadWaitingFiles");

        File[] files = uploadsDir.listFiles();
        final int originalCountOfWaitingFiles = files.length;
        Long newestTimestampUploaded = 0L;
        ArrayList<String> uploadedDatasets = new ArrayList();
        boolean uploadedAll = false;

        ArrayList<TickFile> fileList = new ArrayList<>();
        for (File file : files) {
            TickFile tickFile = TickFile.fromFile(file, TAG);
            if (tickFile == null) {
                file.delete();
            } else {
                fileList.add(tickFile);
            }
        }
        Collections.sort(fileList);

        if (fileList.size() > 0 && s3Uploader != null) {
            uploadFiles(id, fileList, uploadedDatasets, s3Uploader);
        } else if (fileList.size() > 0) {
            CLog.i(TAG, id + " Switching to proxy " + getProxyServerBaseUrl() + " token=" + (token != null ? "present" : "null"));
            uploadFiles(id, fileList, uploadedDatasets, new ProxyUploader());
        }

        if (originalCountOfWaitingFiles > 0) {
            // The first entry of uploadedDatasets is the first file uploaded in sorted order.
            CLog.i(TAG, id + " uploaded " + uploadedDatasets.size() + "/" + originalCountOfWaitingFiles + " files,  oldest=" +
                    (uploadedDatasets.size() == 0 ? "null" : uploadedDatasets.get(0)));
        }
        // uploadedDatasets holds each uploaded file's timestamp as a string, in upload order.
        return new UploadResult(uploadedDatasets, files.length != 0 || uploadedAll, newestTimestampUploaded);
    }

    /**
     * Each uploaded file is deleted and removed from the list. After a failed attempt, a file that
     * isUnuploadableFile rejects is also deleted and skipped; otherwise the loop stops and the
     * remaining files wait for a later sync. Example: with files A, B and C, where A uploads and B
     * fails with a normal size and recent timestamps, C is not tried.
     */
    private void uploadFiles(int id, List<TickFile> fileList, List<String> uploadedDatasets, FileUploader uploader) {
        Iterator<TickFile> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            TickFile tickFile = iterator.next();
            boolean uploaded = false;
            try {
                uploaded = uploader.upload(id, tickFile.file);
                if (uploaded) {
                    uploadedDatasets.add("" + tickFile.timestamp);
                    tickFile.file.delete();
                    iterator.remove();
                }
            } catch (UploaderException e) {
                CLog.e(TAG, id + " UploaderException", e);
            }
            if (!uploaded) {
                if (isUnuploadableFile(id, tickFile)) {
                    tickFile.file.delete();
                    iterator.remove();
                } else {
                    CLog.i(TAG, id + " Stopping uploads");
                    break;
                }
            }
        }
    }

    /**
     * Files under 2 bytes are always discarded. Age checks need both clocks to agree: lastModified
     * and the file's timestamp must both be more than 1,209,600 s (14 days) old, or both more than
     * 259,200 s (3 days) in the future. Example: a file modified 20 days ago whose timestamp is 1
     * day old is kept.
     */
    private boolean isUnuploadableFile(int id, TickFile tickFile) {
        File file = tickFile.file;
        final long fileSize = file.length();
        if (fileSize < 2L) {
            CLog.w(TAG, id + " Failed to upload tick file " + file.getName()
                    + " due to size (" + fileSize + " bytes) below minimum threshold (2 bytes)");
            return true;
        }

        // toss files if too old or with datapack timestamps too old or too far in future
        final long lastModifiedDelta = (System.currentTimeMillis() - file.lastModified()) / 1000;
        // tickFile.timestamp is compared in the same units as Clock.now() / 1000.
        final long timestampDelta = Clock.now() / 1000 - tickFile.timestamp;
        if (lastModifiedDelta > 1209600L &&
                timestampDelta > 1209600L) {
            CLog.e(TAG, id + " Failed to upload " + file.getName());
            return true;
        }
        if (lastModifiedDelta < -259200L &&
                timestampDelta < -259200L) {
            CLog.e(TAG, id + " Tossing file with ts too far in future " + file.getName());
            return true;
        }
        return false;
    }

    /**
     * Used when the user is not authenticated; the file closed here is only logged, not registered
     * with the store.
     */
    private void clearUploadDirs() {
        FileUtils.cleanDir(TAG, rawFilesDir);
        FileUtils.cleanDir(TAG, uploadsDir);

        DataPusher dataPusher = DataPusher.get(appContext);
        String closedFile = dataPusher.closeFile();
        CLog.i(TAG, "deregisterDevice FE file " + closedFile);
    }

    private String getProxyServerBaseUrl() {
        // Read from preferences on each call, so a changed base URL applies to the next request.
        return Sp.get().getString("proxy_server_base_url", "https://mobile-proxy.example");
    }

    public int getUploadFileCount() {
        // Counts every entry, including files uploadWaitingFiles would delete as unparsable.
        return uploadsDir.listFiles().length;
    }

    /**
     * The handler closes the current file, registers it under driveId and schedules the worker; no
     * immediate sync is run.
     */
    public void onInterruptedTrip(String driveId) {
        Message msg = Message.obtain();
        msg.what = TickHandler.MSG_INTERRUPTED_TRIP;
        msg.obj = driveId;
        getUploadHandler().sendMessage(msg);
    }

    /**
     * The handler clears recordingTrip and closes the current file. It registers the file and
     * syncs only if the tuple is not phantom.
     */
    public void enqueueTripUpload(StartStopTuple tuple, TickUploadCallback callback) {
        Message msg = Message.obtain();
        msg.what = TickHandler.MSG_UPLOAD_TRIP;
        msg.obj = new UploadRequest(tuple, callback);
        getUploadHandler().sendMessage(msg);
    }

    /**
     * Only uploadWaitingFiles creates it. Codes 200 and 409 count as uploaded, so the file is
     * deleted; every other code returns false, and uploadFiles then applies isUnuploadableFile.
     */
    public class ProxyUploader implements FileUploader {
        private ProxyUploader() {}

        @Override
        public boolean upload(int id, File file) throws UploaderException {
            // the token is kept out of log and exception messages
            String redactedUrl = getProxyServerBaseUrl() + "/upload?filename=" + file.getName();
            // The token goes only into requestUrl; every log line and exception message below uses
            // redactedUrl.
            String requestUrl = redactedUrl + "&token="
                    + internalConfiguration.getAwsToken();

            HttpURLConnection uc = null;
            try {
                URL url = new URL(requestUrl);
                AppServerUploader asu = new AppServerUploader(new DefaultCoreEnv(appContext));
                uc = asu.doPost(url, file, "application/json", true);
                int code = uc.getResponseCode();
                switch (code) {
                    case 200:
                    // A 409 is treated the same as 200, so the file is deleted and its timestamp
                    // recorded.
                    case 409:
                        return true;
                    case 401:
                        CLog.e(TAG, id + " Bad api_key", null);
                        return false;
                    case 400:
                    case 404:
                        CLog.w(TAG, id + " backupUpload rejection code=" + code + " for " + file.getName());
                        return false;
                    default:
                        // Example: 403 lands here as a rejection, while a 500 goes to the else
                        // branch; both return false.
                        if (code / 100 == 4) { // all 4xx errors
                            CLog.w(TAG, id + " backupUpload rejection code=" + code + " for " + file.getName());
                            return false;
                        } else {
                            CLog.e(TAG, id + " backupUpload code=" + code + " for " + file.getName());
                            return false;
                        }
                }
            } catch (MalformedURLException e) {
                // Becomes an UploaderException, which uploadFiles logs and treats as a failed
                // attempt.
                throw new UploaderException("bad URL " + redactedUrl );
            } catch (IOException e) {
                // Network errors return false instead of throwing, so uploadFiles goes straight to
                // the unuploadable check.
                CLog.i(TAG, id + " backupUpload IOException from POST to " + redactedUrl + " " + e.getMessage());
                return false;
            } catch (Exception e) {
                throw new UploaderException(id + " backupUpload exception from POST to " + redactedUrl + " " + e.getMessage());
            } finally {
                // Runs on every path once a connection was obtained, including the early returns
                // in the switch.
                if (uc != null) {
                    uc.disconnect();
                }
            }
        }
    }

    /**
     * Runs on the HandlerThread created by getUploadHandler and handles one message at a time.
     * Message codes are private to this class; unknown codes are ignored.
     */
    public class TickHandler extends Handler {

        static final int MSG_ROTATE = 1000;
        static final int MSG_UPLOAD_TRIP = 1001;
        static final int MSG_SYNC = 1002 ;
        static final int MSG_ROTATE_AT_TRIP_START = 1003;
        static final int MSG_INTERRUPTED_TRIP = 1004;
        /**
         * Touched only on the handler thread: set at trip start, cleared by a trip upload; while
         * true, rotate requests are dropped.
         */
        private boolean recordingTrip = false;

        public TickHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROTATE_AT_TRIP_START:
                    recordingTrip = true;
                    DataPusher dataPusher = DataPusher.get(appContext);
                    // The file is closed even if a trip was already recording.
                    CLog.i(TAG, "Rotated ticks at trip start, file=" + dataPusher.closeFile());
                    break;
                case MSG_ROTATE:
                    if (recordingTrip) {
                        CLog.w(TAG, "Rejecting rotate while recording trip");
                        break;
                    }
                    dataPusher = DataPusher.get(appContext);
                    CLog.i(TAG, "Rotated ticks now, file=" + dataPusher.closeFile());
                    break;
                case MSG_INTERRUPTED_TRIP: {
                    String driveId = (String) msg.obj;
                    dataPusher = DataPusher.get(appContext);
                    String closedFile = dataPusher.closeFile();
                    CLog.i(TAG, "onInterruptedTrip: closeFile " + closedFile);
                    // Registers the closed file under the interrupted drive and leaves the upload
                    // to the scheduled worker.
                    tickFileStore.registerTripFile(closedFile, driveId);
                    scheduleTripUpload(true);
                    break;
                }
                case MSG_UPLOAD_TRIP:
                    recordingTrip = false;
                    UploadRequest uploadRequest = (UploadRequest)msg.obj;
                    StartStopTuple tuple = uploadRequest.tuple;
                    TickUploadCallback callback = uploadRequest.callback;
                    dataPusher = DataPusher.get(appContext);
                    String closedFile = dataPusher.closeFile();
                    // A phantom trip's closed file is not registered with the store, and its
                    // callback gets false.
                    if (tuple.phantom) {
                        CLog.i(TAG, "Postponing upload of phantom " + tuple);
                        callback.finished(false);
                    } else {
                        // pickup BatteryTuple as soon as we know a drive has recently been recorded
                        BatteryMonitor batteryMonitor = BatteryMonitor.get(appContext);
                        BatteryTuple batteryTuple = batteryMonitor.getBatteryTuple();
                        if (batteryTuple != null) {
                            TupleWriter.write(batteryTuple);
                        }
                        String driveId = tuple.driveId;
                        tickFileStore.registerTripFile(closedFile, driveId);
                        // Posts a new sync to this same handler, so performSync runs after this
                        // message returns, with rescheduling and log dump enabled.
                        sync(callback, true, true);
                    }
                    break;

                case MSG_SYNC:
                    performSync(msg.arg1 == 1, msg.arg2 == 1, (TickUploadCallback)msg.obj);
                    break;
            }
        }
    }

    /**
     * Carries the tuple and callback together through Message.obj for MSG_UPLOAD_TRIP.
     */
    public static class UploadRequest {
        public final StartStopTuple tuple;
        public final TickUploadCallback callback;

        public UploadRequest(StartStopTuple tuple, TickUploadCallback callback) {
            this.tuple = tuple;
            this.callback = callback;
        }
    }
}
