package com.talvario.sdk.types;

/**
 * Links the user's Facebook account with the server and/or sets whether Facebook friends become
 * friends in the app. A field left unset (null) is not sent and stays as the server has it.
 */
public class FacebookProfileRequest {
    private String facebookToken;
    private Boolean sharingWithFbAutoFriends;

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void setAutofriendingEnabled(boolean autofriendingEnabled) {
        this.sharingWithFbAutoFriends = autofriendingEnabled;
    }

    @Override
    public String toString() {
        // The token is a credential and is not logged.
        return "FacebookProfileRequest{" +
                "hasFacebookToken=" + (facebookToken != null) +
                ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends +
                '}';
    }
}
