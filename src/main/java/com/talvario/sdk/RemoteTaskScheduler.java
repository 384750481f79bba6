/*
 * Runs app server tasks one at a time on a single background thread, each in the order it was
 * queued. runTask can skip a task whose label succeeded within FRESH_MS, and runUniqueTask skips a
 * label that is already queued or running. Both share the pending and lastSuccess maps under the
 * scheduler's lock. After a task runs, its own end hook runs on the worker thread. Then, on the
 * main thread, come its post-execute hook, the caller's callback and a post to the bus.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs app server tasks one after another on a background thread. Each response goes to the
 * task's hooks, then on the main thread to the callback and onto the bus.
 */
public class RemoteTaskScheduler {
    private static final String TAG = "RemoteTaskScheduler";
    /**
     * With Delay.OK a task is skipped when the same task succeeded less than this long ago.
     */
    public static final long FRESH_MS = 5 * 60 * 1000;
    private static RemoteTaskScheduler instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Labels of tasks that are queued or running. A label is added before the task is submitted
     * and removed once its background work and end hook are done.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * The completion time of the last successful run for each label. Entries are overwritten,
     * never removed, and only runTask with Delay.OK reads them.
     */
    private final Map<String, Long> lastSuccess = new HashMap<>();

    private RemoteTaskScheduler() {
    }

    public static synchronized RemoteTaskScheduler get(Context context) {
        if (instance == null) {
            instance = new RemoteTaskScheduler();
        }
        return instance;
    }

    public <P, R extends AppServerResponse> void runTask(AppServerAsyncTask<P, R> task, Delay delay,
                                                         QueuedNetworkCallback<R> callback) {
        // Any other Delay enqueues at once. It does not check pending either, so the same label
        // can sit in the queue twice.
        if (delay == Delay.OK) {
            Long last;
            synchronized (this) {
                last = lastSuccess.get(task.label);
            }
            // With a success at time t, a call at t + 4 min is skipped (240000 < 300000) and a
            // call at t + 6 min runs.
            if (last != null && Clock.now() - last < FRESH_MS) {
                CLog.i(TAG, "skipped " + task + ": fresh");
                if (callback != null) {
                    callback.skipped();
                }
                return;
            }
        }
        enqueue(task, callback);
    }

    /**
     * Runs the task now unless the same task is already queued or running.
     */
    public <P, R extends AppServerResponse> void runUniqueTask(AppServerAsyncTask<P, R> task,
                                                               QueuedNetworkCallback<R> callback) {
        synchronized (this) {
            // The check and the claim happen in one add under the lock, so two threads can't both
            // enqueue the same label.
            if (!pending.add(task.label)) {
                CLog.i(TAG, "skipped " + task + ": already queued");
                if (callback != null) {
                    callback.skipped();
                }
                return;
            }
        }
        enqueue(task, callback);
    }

    private <P, R extends AppServerResponse> void enqueue(final AppServerAsyncTask<P, R> task,
                                                          final QueuedNetworkCallback<R> callback) {
        synchronized (this) {
            // This marks runTask's tasks as pending. For runUniqueTask the label is already in the
            // set, so the add changes nothing.
            pending.add(task.label);
        }
        CLog.i(TAG, "enqueued " + task);
        if (callback != null) {
            callback.enqueued();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final R response = task.doInBackground();
                // A throwing end hook is only logged, so the pending cleanup and the callbacks
                // below still run.
                try {
                    task.doInBackgroundEndCallback(response);
                } catch (RuntimeException e) {
                    CLog.e(TAG, task + " doInBackgroundEndCallback", e);
                }
                // The label is freed before the main-thread delivery, so a runUniqueTask made from
                // inside a callback can queue the task again.
                synchronized (RemoteTaskScheduler.this) {
                    pending.remove(task.label);
                    if (response.isSuccess) {
                        lastSuccess.put(task.label, Clock.now());
                    }
                }
                CLog.i(TAG, "finished " + task + " httpCode=" + response.httpCode);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecuteCallback(response);
                        if (callback != null) {
                            // A 401 goes to deauthorized instead of post. The bus gets the
                            // response either way.
                            if (response.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                callback.deauthorized(response);
                            } else {
                                callback.post(response);
                            }
                        }
                        BusProvider.getInstance().post(response);
                    }
                });
            }
        });
    }
}
