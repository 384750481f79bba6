package app.listeners;

import com.talvario.ixviria.app.DwApp;

import g.b.d0.e_2;

import lombok.RequiredArgsConstructor;

/**
 * Runs the app version check for a user id.
 */
@RequiredArgsConstructor
public final class UserIdMapper implements e_2 {

    public final DwApp app;

    @Override
    public final Object apply(Object value) {
        String userId = (String)value;
        this.app.checkAppVersion(userId);
        // The mapped result is always null.
        return null;
    }
}
