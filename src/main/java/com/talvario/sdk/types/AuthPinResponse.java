package com.talvario.sdk.types;

/**
 * A successful PIN sign-in: the session and user secrets the SDK keeps, and the user's profile.
 *
 * @param <T> the profile type
 */
public class AuthPinResponse<T> extends AppServerResponse {
    public String sessionId;
    public long shortUserId;
    public String userId;
    public T profile;

    public AuthPinResponse() {
    }

    @Override
    public String toString() {
        return "AuthPinResponse{shortUserId=" + shortUserId + ", profile=" + profile + "} " + super.toString();
    }
}
