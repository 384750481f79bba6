/*
 * Click listener holding one Profile. Each click builds a new Bundle carrying that profile as a
 * Parcelable under "profile", with "isUpdate" set to true.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.talvario.sdk.types.Profile;

public final class ProfileEditClickListener implements View.OnClickListener {
    public final Profile profile;

    public ProfileEditClickListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public final void onClick(View view) {
        Profile profile = this.profile;
        Bundle bundle = new Bundle();
        bundle.putParcelable("profile", profile);
        bundle.putBoolean("isUpdate", true);
    }
}
