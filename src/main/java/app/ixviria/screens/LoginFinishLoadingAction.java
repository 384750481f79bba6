/*
 * Completion action for the login request: it restores the login fragment's progress bar and login
 * button by calling finishLoading.
 */
package app.ixviria.screens;

import io.reactivex.functions.Action;

public final class LoginFinishLoadingAction implements Action {
    public final LoginFragment holder;

    public LoginFinishLoadingAction(LoginFragment holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.finishLoading(holder.progressBar, holder.loginButton);
    }
}
