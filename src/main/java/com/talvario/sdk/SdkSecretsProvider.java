package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.security.KeystoreCipher;
import com.talvario.sdk.security.SecretsProvider;
import com.talvario.sdk.util.Sp;

/**
 * Secrets provider implementation for this SDK.
 */
public class SdkSecretsProvider implements SecretsProvider {
    private final SharedPreferences prefs;
    private final KeystoreCipher cipher;

    public SdkSecretsProvider(Context context) {
        this.prefs = Sp.get(context);
        this.cipher = KeystoreCipher.get(context);
    }

    @Override
    public String getSessionId() {
        // The plain value is only a fallback. An encrypted copy, when present and decryptable,
        // replaces it.
        String sessionId = prefs.getString("session_id", null);

        String encryptedSessionId = prefs.getString("encrypted_session_id", null);
        if (encryptedSessionId != null) {
            try {
                // we have an encrypted version; decrypt it
                sessionId = this.cipher.decrypt(encryptedSessionId);
            } catch (Exception e) {
                // A decryption failure is logged and the plain value, possibly null, is returned
                // instead.
                CLog.e("SdkSecretsProvider",
                        "Failed to decrypt session id in the secrets provider", e);
            }
        }

        long shortUserId = getUserID();
        // A user id of 0 means no user is stored. A missing session for a stored user is logged,
        // but null is still returned.
        if (shortUserId != 0 && sessionId == null) {
            CLog.e("SdkSecretsProvider", "getSessionId: cannot access sessionId when shortUserId="
                    + shortUserId);
        }
        return sessionId;
    }

    public long getUserID() {
        return prefs.getLong("short_user_id", 0);
    }

    @SuppressLint("NewApi")
    @Override
    public String getUserSecret() {
        String userSecret = prefs.getString("user_id", null);

        String encryptedUserSecret = prefs.getString("encrypted_user_id", null);
        // Preferences without an encrypted copy are read as plain text.
        if (encryptedUserSecret == null) {
            // not yet encrypted, fall back to unencrypted form
            return userSecret;
        }

        // Without a cipher, the plain copy is the only usable value, and it may be null.
        if (this.cipher == null) {
            // we have an encrypted version but we cannot decrypt it
            if (userSecret == null) {
                CLog.e("SdkSecretsProvider",
                        "getUserSecret: keystore not enabled, but only possible user_id is encrypted");
            }
            return userSecret;
        }

        // we DO have an encrypted version and we also have access to decrypting it;
        // return the value
        try {
            return this.cipher.decrypt(encryptedUserSecret);
        } catch (Exception e) {
            CLog.e("SdkSecretsProvider", "getUserSecret: failed", e);
        }

        // Reached only after decryption fails.
        return userSecret;
    }
}
