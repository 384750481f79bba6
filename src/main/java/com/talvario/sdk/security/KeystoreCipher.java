/*
 * Decrypts secrets protected by the Android keystore. get loads the keystore once and shares a
 * single instance. decrypt splits a stored value at its first colon, decodes both halves, and runs
 * AES/GCM with the key looked up by its alias.
 */
package com.talvario.sdk.security;

import android.content.Context;
import android.util.Base64;

import com.talvario.sdk.CLog;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts secrets stored encrypted with the AES key "com.talvario.sdk.secrets" of the Android
 * keystore. A stored value is "<base64 iv>:<base64 ciphertext>" (AES/GCM, 128-bit tag). get
 * returns null when the device has no Android keystore.
 */
public class KeystoreCipher {
    private static final String TAG = "KeystoreCipher";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "com.talvario.sdk.secrets";
    private static KeystoreCipher instance;
    /**
     * Set after a failed load, so later get calls return null at once instead of retrying.
     */
    private static boolean unavailable = false;

    private final KeyStore keyStore;

    private KeystoreCipher(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public static synchronized KeystoreCipher get(Context context) {
        if (instance == null && !unavailable) {
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE);
                // A KeyStore must be loaded before its keys can be read. The AndroidKeyStore
                // provider is loaded with null parameters.
                ks.load(null);
                instance = new KeystoreCipher(ks);
            } catch (Exception e) {
                CLog.w(TAG, "no Android keystore: " + e);
                unavailable = true;
            }
        }
        return instance;
    }

    public String decrypt(String encrypted) throws Exception {
        // Base64 text has no colon, so the first colon separates the IV from the ciphertext. A
        // value without one is rejected before any decoding.
        int sep = encrypted.indexOf(':');
        if (sep < 0) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        byte[] iv = Base64.decode(encrypted.substring(0, sep), Base64.NO_WRAP);
        byte[] data = Base64.decode(encrypted.substring(sep + 1), Base64.NO_WRAP);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key == null) {
            throw new IllegalStateException("no key " + KEY_ALIAS);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV half becomes the GCM nonce with a 128-bit tag. doFinal throws if the tag does not
        // match, so a corrupted or wrongly keyed value fails instead of yielding garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), Charset.forName("UTF-8"));
    }
}
