package com.talvario.sdk.types;

/**
 * A new account made by register: the session and user secrets the SDK keeps, and the profile as
 * the server stored it.
 *
 * @param <T> the profile type
 */
public class RegisterResponse<T> extends AppServerResponse {
    public String sessionId;
    public long shortUserId;
    public String userId;
    public T profile;

    public RegisterResponse() {
    }

    @Override
    public String toString() {
        return "RegisterResponse{shortUserId=" + shortUserId + ", profile=" + profile + "} " + super.toString();
    }
}
