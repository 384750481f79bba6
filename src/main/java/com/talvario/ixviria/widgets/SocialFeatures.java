/*
 * Wraps the Facebook SDK calls for one activity. onCreate must run first: it initializes the SDK
 * and creates the callback manager, which onActivityResult then feeds and callers fetch through
 * getCallbackManager. Every entry point checks the enabled flag, which the constructor reads once.
 * When the flag is off, login and logout do nothing and both login checks report false.
 */
package com.talvario.ixviria.widgets;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;

import java.util.Arrays;
import java.util.Set;

/**
 * The main activity's Facebook link: sign-in with the public profile and friends list, the app
 * activation event, and the login results routed back from onActivityResult. Everything is off
 * unless R.bool.isFacebookEnabled is set.
 */
public class SocialFeatures {
    private static final String TAG = "SocialFeatures";
    private static final String PERMISSION_FRIENDS = "user_friends";

    private final DwApp mActivity;
    private final boolean mEnabled;
    /**
     * Stays null when Facebook is off or before onCreate has run; onActivityResult then forwards
     * nothing, and getCallbackManager returns null.
     */
    private CallbackManager mCallbackManager;

    public SocialFeatures(DwApp activity) {
        mActivity = activity;
        mEnabled = activity.getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public void onCreate() {
        if (!mEnabled) {
            return;
        }
        // Skips initialization when the SDK is already set up, for example by an earlier instance
        // of the activity.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        }
        mCallbackManager = CallbackManager.Factory.create();
    }

    public void onStart() {
        CLog.v(TAG, "onStart facebookLoggedIn=" + isFacebookLoggedIn());
    }

    public void onStop() {
        CLog.v(TAG, "onStop");
    }

    public void activateApp() {
        if (mEnabled) {
            AppEventsLogger.activateApp(mActivity.getApplication());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public boolean isFacebookLoggedIn() {
        if (!mEnabled) {
            return false;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as signed out, even though it is still the current token.
        return token != null && !token.isExpired();
    }

    /**
     * True when the signed-in user did not share the friends list.
     */
    public boolean isFriendsPermissionDenied() {
        if (!isFacebookLoggedIn()) {
            return false;
        }
        // The current token was just checked to be non-null by isFacebookLoggedIn.
        Set<String> declined = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
        return declined != null && declined.contains(PERMISSION_FRIENDS);
    }

    public void loginWithFacebook() {
        if (!mEnabled) {
            CLog.w(TAG, "loginWithFacebook: Facebook is off");
            return;
        }
        // Requests the same permission name that isFriendsPermissionDenied looks for; the login
        // result comes back through onActivityResult and the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", PERMISSION_FRIENDS));
    }

    public void facebookLogout() {
        if (mEnabled) {
            LoginManager.getInstance().logOut();
        }
    }
}
