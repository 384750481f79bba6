package app.ixviria.screens;

import android.view.View;

import io.reactivex.functions.Consumer;

public final class ProgressVisibilityConsumer implements Consumer {
    public final LoginFragment holder;

    public ProgressVisibilityConsumer(LoginFragment holder) {
        this.holder = holder;
    }

    @Override
    public final void accept(final Object subscription) {
        // Shows progress and removes the login button, so it cannot be tapped again while the
        // request runs. ErrorHandlingConsumer or LoginFinishLoadingAction undo this.
        LoginFragment loginFragment = holder;
        loginFragment.progressBar.setVisibility(View.VISIBLE);
        loginFragment.loginButton.setVisibility(View.GONE);
    }

}
