package app.splash;

import g.b.w;
import g.b.y;

import za.co.lantetra.tawuniya.SplashActivity;

/**
 * Subscribed once per SplashAuthMapper call; each subscription starts one config fetch.
 */
public final class SplashSubscribe implements y {
   public final SplashActivity activity;

   @Override
   public final void a(w emitter) {
      SplashActivity activity = this.activity;
      activity.configFetcher.a().b(activity, new ConfigCompleteListener(emitter));
   }

   public SplashSubscribe(SplashActivity activity) {
      this.activity = activity;
   }
}
