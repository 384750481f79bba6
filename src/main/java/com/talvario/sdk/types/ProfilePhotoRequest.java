/*
 * Carries a single photo string for a profile photo request and prints it quoted under the label
 * ProfilePhoto.
 */
package com.talvario.sdk.types;

public class ProfilePhotoRequest {
    public final String photo;

    public ProfilePhotoRequest(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "ProfilePhoto{" +
                "photo='" + photo + '\'' +
                '}';
    }
}
