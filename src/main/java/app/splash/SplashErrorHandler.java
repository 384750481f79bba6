/*
 * Error callback for the splash chain that ignores the error and still launches the main activity,
 * so startup goes on even when this step fails.
 */
package app.splash;

import io.reactivex.functions.Consumer;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashErrorHandler implements Consumer {
   public final SplashActivity activity;

   @Override
   public final void accept(Object error) {
      this.activity.launchMainActivity();
   }

   public SplashErrorHandler(SplashActivity activity) {
      this.activity = activity;
   }
}
