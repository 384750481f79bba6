/*
 * Runs self-authentication requests one at a time on a single lazily started HandlerThread and
 * reports the HTTP-style result code to a callback. authenticate wraps an optional first name in a
 * CoreProfile and sends it in a message with what set to 1000; AuthHandler picks the message up
 * and calls runAuthentication. If the user manager already reports authentication, the result is
 * 200 with no request; otherwise an AppServerSelfAuthenticateTask runs on that thread and its code
 * is reported. notifyResult moves to the main looper when dispatchOnMain is set. deliverResult
 * then broadcasts a configuration change before onSuccess when the code is 200, or calls onFailure
 * with the code.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.SelfAuthCallback;

/**
 * Performs self-authentication on a background thread and reports the result to a callback.
 */
public class SelfAuthenticator {

    public static class AuthRequest {
        public final CoreProfile profile;
        public final SelfAuthCallback callback;

        public AuthRequest(CoreProfile profile, SelfAuthCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    public class AuthHandler extends Handler {

        public AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are ignored; 1000 is the value authenticate sets.
            if (msg.what == 1000) {
                startAuthentication(SelfAuthenticator.this, (AuthRequest) msg.obj);
            }
        }
    }

    private final boolean dispatchOnMain;
    private final CoreEnv env;
    private AuthHandler handler = null; // lazy-loaded

    private static SelfAuthenticator instance;

    private void notifyResult(SelfAuthCallback callback, int rc) {
        // execute method on main thread, if needed
        if (this.dispatchOnMain && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(env.getContext().getMainLooper()).post(() -> deliverResult(callback, rc));
        } else {
            deliverResult(callback, rc);
        }
    }

    public SelfAuthenticator(CoreEnv env, boolean dispatchOnMain) {
        this.env = env;
        this.dispatchOnMain = dispatchOnMain;
    }

    public static void startAuthentication(SelfAuthenticator authenticator, AuthRequest authRequest) {
        authenticator.runAuthentication(authRequest);
    }

    /**
     * The shared instance always dispatches on main; a caller constructing its own instance can
     * choose otherwise, and each instance starts its own thread on its first authenticate call.
     */
    public static synchronized SelfAuthenticator get(Context context) {
        if (instance == null) {
            instance = new SelfAuthenticator(new DefaultCoreEnv(context), true);
        }
        return instance;
    }

    public synchronized void authenticate(SelfAuthCallback callback) {
        authenticate(null, callback);
    }

    private void ensureHandler() {
        // Both authenticate overloads are synchronized, so two concurrent first calls cannot
        // create two threads.
        if (this.handler == null) {
            HandlerThread mAuthThread = new HandlerThread("SelfAuthenticator");
            mAuthThread.start();
            handler = new AuthHandler(mAuthThread.getLooper());
        }
    }

    public synchronized void authenticate(String firstName, SelfAuthCallback callback) {
        ensureHandler();

        // package to the right thread
        CoreProfile p = new CoreProfile();
        p.firstName = firstName;
        Message message = Message.obtain();
        message.what = 1000;
        message.obj = new AuthRequest(p, callback);
        handler.sendMessage(message);
    }

    private void runAuthentication(AuthRequest authRequest) {
        CLog.i("SelfAuthenticator", "start");

        if (env.getUserManager().isAuthenticated()) {
            // Return early if we've already authenticated
            notifyResult(authRequest.callback, 200);
            return;
        }

        AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> task =
                new AppServerSelfAuthenticateTask(env, authRequest.profile);
        // The request runs on the handler thread and getCode is read as soon as makeRequest
        // returns, so requests queued behind a slow one wait in the looper.
        task.makeRequest();

        long shortUserId = env.getUserManager().getUserID();
        notifyResult(authRequest.callback, task.getCode());

        CLog.i("SelfAuthenticator", "end, shortUserId=" + shortUserId);
    }

    private void deliverResult(SelfAuthCallback callback, int rc) {
        if (rc == 200) {
            // on success, broadcast a configuration change
            Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");

            env.getLocalBroadcastManager().sendBroadcast(intent);
            callback.onSuccess();
        } else {
            callback.onFailure(rc);
        }
    }
}
