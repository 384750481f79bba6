/*
 * Runs as a WorkManager job: doWork lists the rotated files from CLogger and posts each one with
 * the API key and device id from the app configuration. It then turns the outcome of all the posts
 * into one Result. The file CLogger is still writing is never listed, so only closed files are
 * sent.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the rotated device logs, one POST per file to /mobile/v3/upload_device_logs, and deletes
 * each file the server accepts (2xx). Any other outcome keeps the file and asks WorkManager to
 * retry with the backoff set in CLog.scheduleUpload.
 */
public class UploadDeviceLogsWorker extends Worker {
    private static final String TAG = "UploadDeviceLogsWorker";
    public static final String PATH = "/mobile/v3/upload_device_logs";
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    public UploadDeviceLogsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        List<File> files = CLogger.getRotatedFiles(context);
        CLog.i(TAG, "doWork: " + files.size() + " files");
        // Nothing has been rotated yet, so the job succeeds at once without reading the
        // configuration or building a client.
        if (files.isEmpty()) {
            return Result.success();
        }

        Configuration configuration = AppConfiguration.getConfiguration(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        boolean retry = false;
        // A failed file does not stop the loop and later files are still tried; retry only records
        // that at least one upload failed.
        for (File file : files) {
            Request request = new Request.Builder()
                    .url(configuration.getEndpoint() + PATH + "?filename=" + file.getName())
                    .header("X-Cmt-Api-Key", configuration.getApiKey())
                    .header("X-Cmt-Deviceid", configuration.getDeviceID())
                    .post(RequestBody.create(TEXT, file))
                    .build();
            // try-with-resources closes the response, which releases its body and connection
            // before the next file is posted.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // A file that cannot be deleted still counts as uploaded, so it causes no
                    // retry, but it stays on disk and is sent again on the next run.
                    if (!file.delete()) {
                        CLog.w(TAG, "could not delete " + file.getName());
                    }
                    CLog.i(TAG, "uploaded " + file.getName());
                } else {
                    CLog.w(TAG, "upload of " + file.getName() + " failed: HTTP " + response.code());
                    retry = true;
                }
            } catch (IOException e) {
                CLog.e(TAG, "upload of " + file.getName() + " failed", e);
                retry = true;
            }
        }
        // Files the server accepted were deleted, so a retried run only resends the files that are
        // left.
        return retry ? Result.retry() : Result.success();
    }
}
