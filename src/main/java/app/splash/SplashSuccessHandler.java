/*
 * Success callback for the splash chain that ignores the emitted value, whether true or false, and
 * launches the main activity.
 */
package app.splash;

import io.reactivex.functions.Consumer;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashSuccessHandler implements Consumer {
   public final SplashActivity activity;

   @Override
   public final void accept(Object value) {
      this.activity.launchMainActivity();
   }

   public SplashSuccessHandler(SplashActivity activity) {
      this.activity = activity;
   }
}
