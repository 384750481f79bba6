package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authorizes the phone to a secure tag. Reading the auth characteristic gives the tag's flags
 * (TagStatus.AUTH_FLAG_*) followed by a fresh 16-byte challenge; the phone answers with the first
 * 16 bytes of HMAC-SHA256 of the challenge under the session key the backend issued for the tag,
 * and the tag then reports AUTH_FLAG_AUTHENTICATED.
 */
public class TagAuthorizer {
    private static final String TAG = "TagAuthorizer";
    private static final int CHALLENGE_LENGTH = 16;

    public enum AuthorizeResult {
        SUCCESS,
        /** the backend issued no session key for this tag */
        FAIL_SERVER_REJECTION,
        /** the tag could not be read or written, or refused the answer */
        FAIL_TAG
    }

    private final Context context;
    private final String tagMacAddress;
    private final BluetoothGattCharacteristic authCharacteristic;
    private final TagSynchronousAccess access;
    private TagSessionKey sessionKey;

    public TagAuthorizer(Context context, String tagMacAddress, BluetoothGattCharacteristic authCharacteristic,
                         TagSynchronousAccess access) {
        this.context = context;
        this.tagMacAddress = tagMacAddress;
        this.authCharacteristic = authCharacteristic;
        this.access = access;
    }

    /**
     * The tag's current challenge, or null when it cannot be read.
     */
    public byte[] readChallenge() {
        byte[] value = access.read(authCharacteristic);
        if (value == null || value.length < 1 + CHALLENGE_LENGTH) {
            CLog.w(TAG, "readChallenge: no challenge from " + tagMacAddress);
            return null;
        }
        return Arrays.copyOfRange(value, 1, 1 + CHALLENGE_LENGTH);
    }

    public AuthorizeResult authorize() {
        byte[] value = access.read(authCharacteristic);
        if (value == null || value.length < 1 + CHALLENGE_LENGTH) {
            return AuthorizeResult.FAIL_TAG;
        }
        if ((value[0] & TagStatus.AUTH_FLAG_AUTH_REQUIRED) == 0) {
            // an open tag needs no answer
            return AuthorizeResult.SUCCESS;
        }
        String key = getSessionKey();
        if (key == null) {
            CLog.w(TAG, "authorize: no session key for " + tagMacAddress);
            return AuthorizeResult.FAIL_SERVER_REJECTION;
        }
        byte[] challenge = Arrays.copyOfRange(value, 1, 1 + CHALLENGE_LENGTH);
        byte[] answer;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "HmacSHA256"));
            answer = Arrays.copyOf(mac.doFinal(challenge), CHALLENGE_LENGTH);
        } catch (Exception e) {
            CLog.e(TAG, "authorize", e);
            return AuthorizeResult.FAIL_TAG;
        }
        if (!access.write(authCharacteristic, answer, TagSynchronousAccess.WriteMode.Authenticated)) {
            return AuthorizeResult.FAIL_TAG;
        }
        byte[] after = access.read(authCharacteristic);
        if (after != null && after.length > 0 && (after[0] & TagStatus.AUTH_FLAG_AUTHENTICATED) != 0) {
            return AuthorizeResult.SUCCESS;
        }
        return AuthorizeResult.FAIL_TAG;
    }

    /**
     * Writes the backend's key installation instructions to the auth characteristic; the key they
     * install is used for the next authorizations.
     */
    public void installSessionKey(TagSessionKey key, List<TagInstruction> instructions) {
        for (TagInstruction ins : instructions) {
            if (!access.write(authCharacteristic, Base64.decode(ins.data, Base64.DEFAULT),
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                CLog.w(TAG, "installSessionKey: write failed for " + tagMacAddress);
                return;
            }
        }
        sessionKey = key;
    }

    private String getSessionKey() {
        if (sessionKey != null) {
            return sessionKey.sessionKey;
        }
        TagConnectionResponse response = TagDb.get(context).loadServerResponse(tagMacAddress);
        return response == null ? null : response.sessionKey;
    }
}
