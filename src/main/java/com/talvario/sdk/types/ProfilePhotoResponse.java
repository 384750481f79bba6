package com.talvario.sdk.types;

/**
 * The answer to a profile photo change: the photo's URL, null when the photo was deleted.
 */
public class ProfilePhotoResponse extends AppServerResponse {
    public String photoUrl;
}
