/*
 * Posts the profile through AppServerTask; after a 2xx answer, onSuccess checks it and writes the
 * session fields to the SDK preferences on the calling thread.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

/**
 * Signs the device up without a PIN (for apps that need no account) and keeps the session it
 * gets, as a PIN sign-in does.
 */
public class AppServerSelfAuthenticateTask extends AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> {

    public AppServerSelfAuthenticateTask(CoreEnv env, CoreProfile profile) {
        // The anonymous TypeToken keeps the generic argument, so Gson fills the CoreProfile fields
        // rather than raw maps.
        super(env.getContext(), PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/self_authenticate", profile,
                new TypeToken<RegisterResponse<CoreProfile>>() {
                }.getType());
    }

    @Override
    protected void onSuccess(RegisterResponse<CoreProfile> response) {
        // A zero user id or a null session still returns SUCCESS to the caller, but nothing is
        // stored.
        if (response.shortUserId == 0 || response.sessionId == null) {
            CLog.e("AppServerSelfAuthenticateTask", "answered without a user or session");
            return;
        }
        SharedPreferences.Editor editor = Sp.get(getContext()).edit();
        editor.putLong("short_user_id", response.shortUserId);
        editor.putString("session_id", response.sessionId);
        editor.putString("user_id", response.userId);
        // No encrypted copy from an earlier session is left beside the new values.
        editor.remove("encrypted_session_id");
        editor.remove("encrypted_user_id");
        // commit writes synchronously, so the values are stored before makeRequest returns.
        editor.commit();
    }
}
