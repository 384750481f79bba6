package com.talvario.sdk.types;

/**
 * The server's Facebook state for the user after a FacebookProfileRequest: whether the account is
 * linked and whether auto-friending is on.
 */
public class FacebookProfileResponse extends AppServerResponse {
    public Boolean hasFacebook;
    public Boolean sharingWithFbAutoFriends;

    @Override
    public String toString() {
        return "FacebookProfileResponse{" +
                "hasFacebook=" + hasFacebook +
                ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends +
                "} " + super.toString();
    }
}
