/*
 * Splash mapping step that ignores its input and returns a new Single built on SplashSubscribe.
 * The remote config fetch starts only when that Single is subscribed.
 */
package app.splash;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashAuthMapper implements Function {
   public final SplashActivity activity;

   @Override
   public final Object apply(Object value) {
      SplashActivity activity = this.activity;
      SplashSubscribe subscribe = new SplashSubscribe(activity);
      return Single.create(subscribe);
   }

   public SplashAuthMapper(SplashActivity activity) {
      this.activity = activity;
   }
}
