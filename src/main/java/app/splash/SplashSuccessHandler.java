package app.splash;

import g.b.d0.d_2;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashSuccessHandler implements d_2 {
   public final SplashActivity activity;

   @Override
   public final void accept(Object value) {
      // The emitted value is ignored; any success opens the main activity.
      this.activity.launchMainActivity();
   }

   public SplashSuccessHandler(SplashActivity activity) {
      this.activity = activity;
   }
}
