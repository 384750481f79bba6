// Stands in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login). The served
// one opens Facebook's own sign-in screen (the Facebook app or a browser tab), which Robolectric
// cannot show. This one answers on the main thread as the person at the phone would: with the
// Facebook account already signed in on the device (AccessToken.setCurrentAccessToken) if there is
// one, else as a person who cancels.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    /** As with the served SDK's one callback manager, the callback registered last gets the answer. */
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken signedIn = AccessToken.getCurrentAccessToken();
            if (callback == null) {
                return;
            }
            if (signedIn != null && !signedIn.isExpired()) {
                callback.onSuccess(new LoginResult(signedIn));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
