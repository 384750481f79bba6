/*
 * Error consumer for the login request: it hands the throwable to the login fragment's
 * handleError, with a null first argument and true, then restores the progress bar and login
 * button through finishLoading.
 */
package app.ixviria.screens;

import io.reactivex.functions.Consumer;

public final class ErrorHandlingConsumer implements Consumer {
    public final LoginFragment holder;

    public ErrorHandlingConsumer(LoginFragment holder) {
        this.holder = holder;
    }

    @Override
    public final void accept(final Object throwable) {
        LoginFragment loginFragment = holder;
        // The item must be a Throwable; anything else makes this cast throw ClassCastException
        // before loading is finished.
        loginFragment.handleError(null, (Throwable) throwable, true);
        loginFragment.finishLoading(loginFragment.progressBar, loginFragment.loginButton);
    }

}
